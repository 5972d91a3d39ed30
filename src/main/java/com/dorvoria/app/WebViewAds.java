/*
 * Helpers for an ad-capable WebView: register it with the Mobile Ads SDK through reflection,
 * recognise the single rewards page URL, and enable third-party cookies and gesture-free media
 * playback only on that page. Another helper appends a capability token to the user agent.
 */
package com.dorvoria.app;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.net.URI;

/** Google Mobile Ads WebView setup. */
final class WebViewAds {
    static final String CAPABILITY = "TKJWebViewAds/1";

    private WebViewAds() {}

    /**
     * Reflection lets the app run without the SDK. Any lookup, invocation or linkage failure
     * returns false, as does a call off the main thread.
     */
    static boolean register(WebView webView, boolean prerequisitesReady) {
        if (!prerequisitesReady || webView == null || Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        try {
            Class.forName("com.google.android.gms.ads.MobileAds")
                    .getMethod("registerWebView", WebView.class)
                    .invoke(null, webView);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Accepts only https, the one fixed host, no user info, a default or explicit 443 port, and
     * the two rewards paths. A port of 8443, a string over 2,000 characters, or an unparsable URI
     * all give false.
     */
    static boolean rewardDocument(String raw) {
        if (raw == null || raw.length() > 2_000) return false;
        try {
            URI uri = new URI(raw);
            String path = uri.getPath();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "matchday.example".equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("/rewards".equals(path) || "/rewards.html".equals(path));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Meant to run per document: any other page gets third-party cookies off and a gesture
     * requirement for media, undoing what a reward page enabled.
     */
    static void configureDocument(WebView webView, String url, boolean prerequisitesReady) {
        if (webView == null || Looper.myLooper() != Looper.getMainLooper()) return;
        boolean rewardPage = prerequisitesReady && rewardDocument(url);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, rewardPage);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(!rewardPage);
    }

    static String userAgent(String base, boolean enabled) {
        return base + (enabled ? " " + CAPABILITY : "");
    }
}
