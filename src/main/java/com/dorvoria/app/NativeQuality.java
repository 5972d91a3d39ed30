/*
 * Collects opt-in native quality data (startup time, slow interactions and a fixed set of error
 * codes) into a JSON queue kept in shared preferences, and uploads it in batches on one background
 * thread. initialize installs an uncaught-exception handler that stores a crash time and the
 * consent state, so the next launch can queue a crash entry and decide whether Crashlytics may
 * send its unsent reports or must delete them. consent changes the opt-in, bumps a generation
 * counter and clears the queue, so an upload started under an earlier generation skips both its
 * request and its queue rewrite. The uploading flag and last attempt time are read and written
 * under the class lock; they allow one running upload and at most one new attempt per minute.
 */
package com.dorvoria.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeQuality {
    /**
     * One worker thread, so uploads run one after another and never on the caller's thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> new Thread(r, "TKJ-quality"));
    /**
     * Incremented on every consent change; an upload records it at the start and only sends, or
     * rewrites the queue, if it is still the same.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    private static volatile boolean firebaseConfigured;
    /**
     * Set by the first initialize call so that later calls return at once.
     */
    private static boolean installed;
    private static boolean uploading;
    private static long lastAttempt;
    /**
     * True when a crash from the previous process may be sent; applyCrashConsent uses it at most
     * once and then clears it.
     */
    private static boolean consentedCrashReady;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tkj-quality", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    /**
     * A stored value that fails to parse is read as an empty queue, so the next add or sweep
     * overwrites it.
     */
    private static JSONArray queue(Context context) {
        try {
            return new JSONArray(prefs(context).getString("pending", "[]"));
        } catch (Exception ignore) {
            return new JSONArray();
        }
    }

    static synchronized void initialize(Context context) {
        if (installed) return;
        installed = true;
        Context app = context.getApplicationContext();
        SharedPreferences p = prefs(app);
        // Upload needs consent now, consent at crash time and a crash under 24 hours old; a
        // consented crash 2 hours ago gives true, one 25 hours ago gives false.
        long crashAt = p.getLong("crashAt", 0L);
        boolean consented = p.getBoolean("crashConsented", false);
        consentedCrashReady = NativeQualityPolicy.crashUpload(
                enabled(app), consented, crashAt, System.currentTimeMillis());
        if (crashAt > 0) {
            // Markers are removed so each crash is handled on one launch only, while status still
            // reports it as the last error.
            p.edit().remove("crashAt").remove("crashConsented")
                    .putLong("lastErrorAt", crashAt)
                    .putString("lastErrorCode", "NATIVE_CRASH").apply();
            if (consentedCrashReady) {
                add(app, "error", 0, "NATIVE_CRASH");
            } else {
                // Without consent the next applyCrashConsent deletes the unsent Crashlytics
                // reports instead of sending them.
                p.edit().putBoolean("crashResetPending", true).apply();
            }
        }
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                // commit writes synchronously, because the process may end as soon as the handler
                // returns.
                prefs(app).edit().putLong("crashAt", System.currentTimeMillis())
                        .putBoolean("crashConsented", enabled(app))
                        .commit();
            } catch (Throwable ignore) {
                // Preserve the original crash handling even if storage fails.
            }
            if (previous != null) previous.uncaughtException(thread, error);
            else {
                // With no earlier handler to end the process, it is killed here.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
        if (enabled(app)) ensureFirebase(app, false);
        flush(app);
    }

    /**
     * Sets up Crashlytics once, with automatic collection off, and then applies the stored
     * consent.
     */
    static synchronized void firebaseReady(Context context) {
        if (firebaseConfigured) return;
        try {
            FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
            crash.setCrashlyticsCollectionEnabled(false);
            firebaseConfigured = true;
            applyCrashConsent(context, crash);
        } catch (Exception ignore) {
            // Firebase failure must not affect quality reporting.
        }
    }
    /**
     * A true requestWipe sets the reset flag, so that the consent step below deletes reports from
     * before opt-in. Returns false if any Firebase call throws.
     */
    private static boolean ensureFirebase(Context context, boolean requestWipe) {
        try {
            NativeFirebase.get(context, null);
            FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
            crash.setCrashlyticsCollectionEnabled(false);
            firebaseConfigured = true;
            if (requestWipe) prefs(context).edit()
                    .putBoolean("crashResetPending", true).apply();
            applyCrashConsent(context, crash);
            GoalNotifications.refreshAutoInit(context);
            return true;
        } catch (Exception ignore) {
            // The opt-in quality summary must not depend on Firebase.
            return false;
        }
    }

    private static void applyCrashConsent(Context context, FirebaseCrashlytics crash) {
        // The reset flag is cleared only while enabled, so while disabled it stays set until a
        // later call runs with consent.
        if (!enabled(context) || prefs(context).getBoolean("crashResetPending", false)) {
            // Without consent, or while a reset is pending, drop any unsent crash reports.
            crash.deleteUnsentReports();
            consentedCrashReady = false;
            if (enabled(context)) prefs(context).edit()
                    .remove("crashResetPending").apply();
        } else if (consentedCrashReady) {
            consentedCrashReady = false;
            crash.sendUnsentReports();
        }
    }
    static synchronized void consent(Context context, boolean enabled) {
        boolean was = enabled(context);
        consentedCrashReady = false;
        GENERATION.incrementAndGet();
        // Reset is pending when turning off, or when turning on from off; re-enabling while
        // already enabled (was=true, enabled=true) leaves it false.
        prefs(context).edit().putBoolean("enabled", enabled)
                .putBoolean("crashResetPending", !enabled || !was)
                .remove("pending").remove("crashAt")
                .remove("crashConsented").apply();
        if (enabled) ensureFirebase(context, !was);
        else try {
            FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
            crash.setCrashlyticsCollectionEnabled(false);
            applyCrashConsent(context, crash);
        } catch (Exception ignore) {
            // Firebase is optional.
        }
    }
    static void startup(Context context, long ms) {
        // Clamped to 0..120000 ms, so 150000 is stored as 120000 and -5 as 0.
        long bounded = NativeQualityPolicy.duration(ms);
        prefs(context).edit().putLong("lastStartupMs", bounded).apply();
        add(context, "native_startup_ms", bounded, null);
    }

    static void interaction(Context context, long ms) {
        // Only 100..120000 ms count; 99 and 130000 are both dropped rather than clamped.
        if (!NativeQualityPolicy.slow(ms)) return;
        prefs(context).edit().putLong("lastSlowInteractionMs", ms)
                .putLong("lastSlowInteractionAt", System.currentTimeMillis()).apply();
        add(context, "native_slow_interaction_ms", ms, null);
    }

    static void error(Context context, String code) {
        // Codes outside the fixed policy list are ignored without recording anything.
        if (!NativeQualityPolicy.error(code)) return;
        prefs(context).edit().putLong("lastErrorAt", System.currentTimeMillis())
                .putString("lastErrorCode", code).apply();
        add(context, "error", 0, code);
    }

    private static synchronized void add(Context context, String metric, long value, String code) {
        // Drops the entry when disabled, or when the metric is neither a known duration nor an
        // error with an accepted code.
        if (!enabled(context) || (!NativeQualityPolicy.metric(metric)
                && !("error".equals(metric) && NativeQualityPolicy.error(code))))
            return;
        try {
            SharedPreferences p = prefs(context);
            // Ids rise by one per entry and let a finished upload remove exactly the entries it
            // sent.
            long id = p.getLong("sequence", 0L) + 1L;
            // Keep only the latest recent entries so the queue stays at 20 items.
            JSONArray old = queue(context);
            JSONArray fresh = new JSONArray();
            // At most the last 19 stored entries are kept, plus the new one; with 25 stored,
            // indices 6 to 24 are checked and those over 24 hours old or future-dated are dropped.
            for (int i = Math.max(0, old.length() - 19); i < old.length(); i++) {
                JSONObject o = old.optJSONObject(i);
                if (o != null && NativeQualityPolicy.recent(o.optLong("_at"),
                        System.currentTimeMillis())) fresh.put(o);
            }
            JSONObject item = new JSONObject()
                    .put("_id", id)
                    .put("_at", System.currentTimeMillis())
                    .put("metric", metric)
                    .put("page", "native");
            if ("error".equals(metric)) item.put("code", code);
            else item.put("value", NativeQualityPolicy.duration(value));
            fresh.put(item);
            p.edit().putLong("sequence", id)
                    .putString("pending", fresh.toString()).apply();
            // Each add tries an upload; flush's own limits decide whether one starts.
            flush(context);
        } catch (Exception ignore) {
            // Quality reporting failures are ignored.
        }
    }

    static synchronized void flush(Context context) {
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        // lastAttempt changes only when an upload actually starts, so an empty queue does not
        // start the one-minute wait.
        if (!enabled(app) || uploading || now - lastAttempt < 60_000L) return;
        JSONArray old = queue(app);
        JSONArray swept = new JSONArray();
        for (int j = 0; j < old.length(); j++) {
            JSONObject o = old.optJSONObject(j);
            if (o != null && NativeQualityPolicy.recent(o.optLong("_at"), now))
                swept.put(o);
        }
        // Stale entries are written back as removed only when the sweep found any.
        if (swept.length() != old.length())
            prefs(app).edit().putString("pending", swept.toString()).apply();
        if (swept.length() == 0) return;
        uploading = true;
        lastAttempt = now;
        // Captured under the lock so the worker can detect a consent change that happens during
        // the upload.
        int generation = GENERATION.get();
        IO.execute(() -> {
            boolean attempted = false;
            boolean ok = false;
            Set<Long> sent = new HashSet<>();
            try {
                if (!NativeQualityPolicy.maySend(
                        enabled(app), generation, GENERATION.get())) return;
                JSONArray samples = new JSONArray();
                // Up to 20 samples are built with only metric, page and either a clamped value or
                // an accepted code; the ids of those included go into sent.
                for (int i = 0; i < swept.length() && samples.length() < 20; i++) {
                    JSONObject o = swept.optJSONObject(i);
                    if (o == null || !NativeQualityPolicy.recent(o.optLong("_at"),
                            System.currentTimeMillis())) continue;
                    String metric = o.optString("metric");
                    JSONObject s = new JSONObject()
                            .put("metric", metric).put("page", "native");
                    if (NativeQualityPolicy.metric(metric))
                        s.put("value", NativeQualityPolicy.duration(o.optLong("value")));
                    else if ("error".equals(metric)
                            && NativeQualityPolicy.error(o.optString("code")))
                        s.put("code", o.optString("code"));
                    else continue;
                    samples.put(s);
                    sent.add(o.optLong("_id"));
                }
                if (samples.length() == 0) return;
                JSONObject payload = new JSONObject().put("v", 1)
                        .put("platform", "android")
                        .put("release", MainActivity.VERSION)
                        .put("device", app.getResources().getConfiguration().smallestScreenWidthDp >= 600
                                ? "tablet" : "mobile")
                        .put("samples", samples);
                // Checked again because consent may have changed while the payload was being
                // built.
                if (!NativeQualityPolicy.maySend(enabled(app), generation, GENERATION.get())) return;
                // Once the request is made, the sent samples leave the queue whatever the outcome.
                attempted = true;
                NativeHttp.Result r = NativeHttp.request("/api/quality", "", payload);
                // Only a 2xx status counts as success, and that only decides whether lastReportAt
                // is updated.
                ok = r.status >= 200 && r.status < 300;
            } catch (Exception ignore) {
                // Upload failures are not surfaced in diagnostics.
            } finally {
                // Runs under the class lock so it cannot interleave with add's read-modify-write
                // of the queue; the queue is read again because entries may have been added during
                // the upload.
                synchronized (NativeQuality.class) {
                    if (attempted && NativeQualityPolicy.maySend(
                            enabled(app), generation, GENERATION.get())) {
                        JSONArray current = queue(app);
                        JSONArray remain = new JSONArray();
                        for (int i = 0; i < current.length(); i++) {
                            JSONObject o = current.optJSONObject(i);
                            // Removes only the sent ids and entries that aged out, so anything
                            // added in the meantime stays.
                            if (o != null && !sent.contains(o.optLong("_id"))
                                    && NativeQualityPolicy.recent(o.optLong("_at"),
                                    System.currentTimeMillis()))
                                remain.put(o);
                        }
                        SharedPreferences.Editor edit = prefs(app).edit()
                                .putString("pending", remain.toString());
                        if (ok) edit.putLong("lastReportAt", System.currentTimeMillis());
                        edit.apply();
                    }
                    // Cleared on every path, including early returns, so later flushes are not
                    // blocked.
                    uploading = false;
                }
            }
        });
    }
    static JSONObject status(Context context) throws JSONException {
        SharedPreferences p = prefs(context);
        return new JSONObject().put("enabled", enabled(context))
                .put("lastStartupMs", p.getLong("lastStartupMs", 0))
                .put("lastSlowInteractionMs", p.getLong("lastSlowInteractionMs", 0))
                .put("lastSlowInteractionAt", p.getLong("lastSlowInteractionAt", 0))
                .put("lastErrorAt", p.getLong("lastErrorAt", 0))
                .put("lastErrorCode", p.getString("lastErrorCode", ""))
                .put("lastReportAt", p.getLong("lastReportAt", 0))
                .put("crashlytics", firebaseConfigured
                        ? (enabled(context) ? "consented" : "disabled")
                        : "not-initialized");
    }

    private NativeQuality() {}
}
