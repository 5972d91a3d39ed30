/*
 * Pure rules for native quality reporting: which metrics and error codes are accepted, how
 * durations are clamped, whether a timestamp is recent and whether an upload may still proceed.
 */
package com.dorvoria.app;

/** Framework-free rules for native quality reporting. */
public final class NativeQualityPolicy {
    private NativeQualityPolicy() {}

    public static boolean metric(String name) {
        return "native_startup_ms".equals(name)
                || "native_slow_interaction_ms".equals(name);
    }

    public static boolean error(String code) {
        return "NATIVE_CRASH".equals(code)
                || "WEBVIEW_ERROR".equals(code)
                || "RENDERER_GONE".equals(code);
    }

    public static long duration(long ms) {
        // Clamps to 0..120000 ms.
        return Math.max(0, Math.min(120_000L, ms));
    }

    public static boolean crashUpload(boolean consent, boolean recorded,
            long recordedAt, long now) {
        return consent && recorded && recent(recordedAt, now);
    }

    public static boolean maySend(boolean consent, int started, int current) {
        // The generation must be unchanged since the upload started.
        return consent && started == current;
    }

    public static boolean recent(long at, long now) {
        // Accepts times within the last 86,400,000 ms (24 hours); zero, negative and future times
        // fail, as does now minus 86,400,001.
        return at > 0 && at <= now && now - at <= 86_400_000L;
    }

    /**
     * Both bounds are inclusive.
     */
    public static boolean slow(long ms) {
        return ms >= 100 && ms <= 120_000L;
    }
}
