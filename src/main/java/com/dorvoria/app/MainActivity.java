/*
 * Hosts one WebView for the home site and puts a native splash, failure overlay and tool sheets
 * around it. Page prompts act as a bridge to native features: sharing or saving exported PNG
 * cards, notification settings, goal alerts and a device-test status channel. Each page load gets
 * a new loadTicket and each image export gets a new exportTicket. Timeouts, script callbacks and
 * background export results compare their captured ticket with the current one, so they are
 * dropped once superseded. own() splits navigation: home-host pages stay in the WebView and other
 * links go to other apps. A native-launch URL starts a sign-in flow whose return deep link is
 * checked in handleAuthReturn, and the nested ShareProvider serves cached share images read-only.
 */
package com.dorvoria.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle callbacks reset the shared state below in a fixed order: onPause stops the intro, the
 * reward video and the bridges before pausing the WebView, and onDestroy cancels exports and
 * posted callbacks before destroying it.
 */
public final class MainActivity extends Activity {
    /**
     * Base page of the app. It is the first value of lastSafePage, the page the failure screen's
     * browser button opens, and the root that freshHome, the notification intents and the auth
     * fallback add a query or fragment to.
     */
    private static final String HOME = "https://footballhub.example/index.html";
    /**
     * PICK_FILE is the file-chooser request code. Every request code at or above SAVE_IMAGE_FIRST
     * is treated as a save-document result in onActivityResult, so PICK_FILE must stay below
     * SAVE_IMAGE_FIRST.
     */
    private static final int PICK_FILE = 31, SAVE_IMAGE_FIRST = 4096;
    /**
     * Package-visible version string, used in the user agent, the splash footer, the freshHome
     * query and the tool sheets.
     */
    static final String VERSION = "1.0.9";

    private WebView web;
    private LinearLayout root;
    private FrameLayout stage, splash;
    private ProgressBar splashSpinner;
    private TextView splashStatus;
    private LinearLayout splashActions;
    private LaunchScene launchScene;
    private LaunchScene.Emblem emblem;
    /**
     * Pending file-chooser callback from the page. It is answered with null when a new chooser
     * replaces it, when launching fails, when the renderer dies and in onDestroy, so the page is
     * not left waiting.
     */
    private ValueCallback<Uri[]> upload;
    private AlertDialog exportDialog;
    private AppToolsSheet toolsSheet;
    /**
     * Callback held across the notification-permission request in askGoalNotificationPermission;
     * onRequestPermissionsResult runs it only when permission was granted.
     */
    private Runnable pendingGoalPermission;
    private GoalIntro launchIntro;
    private View rewardVideoView;
    private WebChromeClient.CustomViewCallback rewardVideoCallback;
    /**
     * True when WebViewAds.register accepted the WebView. It decides whether reward-video custom
     * views are shown and is passed to the user-agent and document setup.
     */
    private boolean webViewAdsRegistered;
    /**
     * Set when the current page sends a goal-alert prompt and cleared at each page start;
     * emitGoalEvent delivers nothing while it is false.
     */
    private boolean goalBridgeReady;
    /**
     * Same gating as goalBridgeReady, but for native status events: set by a valid status prompt,
     * cleared at each page start, and checked by emitNativeEvent.
     */
    private boolean nativeBridgeReady;
    /**
     * Request id of the latest accepted status prompt. It is echoed in every native event and
     * compared in the device-test callback, so a newer request makes an older test check bail.
     */
    private String nativeStatusRequestId = "";
    /**
     * PNG bytes waiting for the save-document screen to return; cleared once onActivityResult
     * reads them or the export ends.
     */
    private byte[] pendingImage;
    /**
     * Account id waiting for the reminder-permission result; finishReminderEnable consumes it.
     */
    private String pendingReminderAccount;
    /**
     * footerPolishScript is the asset script, or empty if it is missing or too large. lastSafePage
     * is the last own, restorable URL with its query removed, used when the current URL cannot be
     * reloaded.
     */
    private String footerPolishScript = "", lastSafePage = HOME;
    /**
     * hasContent turns true once a page passes the reveal check in revealReady. revealing is true
     * while the splash is fading out. startupMeasured makes the startup time reported at most once
     * per activity instance.
     */
    private boolean hasContent = false, revealing = false, startupMeasured;
    /**
     * Incremented at every page start and when the renderer dies. Delayed tasks and script
     * callbacks capture it and do nothing if it has changed since.
     */
    private int loadTicket = 0;
    /**
     * launchStarted uses the elapsedRealtime clock and lastTouchMeasured uses the uptime clock,
     * matching the clocks each is later subtracted from.
     */
    private long launchStarted, lastTouchMeasured;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * failed means the splash currently shows a failure. fatalLoad marks a main-frame error in
     * this load and blocks revealing. exportBusy means one export is in progress. resumed is true
     * only between onResume and onPause.
     */
    private boolean failed = false, fatalLoad = false, exportBusy = false, resumed = false;
    /**
     * exportTicket grows with every new export and every cancel. nextSaveRequest is the next save
     * request code; it is persisted in the saved state so codes keep rising after recreation.
     * pendingSaveRequest is -1 when no save screen is open.
     */
    private int exportTicket = 0, pendingSaveTicket = 0, nextSaveRequest = SAVE_IMAGE_FIRST,
            pendingSaveRequest = -1, deferredExportTicket = 0;
    /**
     * Export result that arrived while the activity was paused. Only the most recent one is kept,
     * together with its ticket in deferredExportTicket.
     */
    private Consumer<MainActivity> deferredExportResult;

    /**
     * Static pool with zero core threads and one thread at most, idling out after 30 seconds, with
     * a one-slot queue. At most one export job runs and one waits; a third submission is rejected,
     * and submitExport turns that into a busy message. Because the pool outlives any activity,
     * jobs reach the activity only through a WeakReference.
     */
    private static final ExecutorService EXPORT_IO = new ThreadPoolExecutor(0, 1,
            30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), r -> new Thread(r, "TKJ-image-export"));
    /**
     * Background step of an export. It returns the action to apply on the main thread; throwing
     * turns the step into an export failure with the caller's message.
     */
    private interface ExportWork { Consumer<MainActivity> run() throws Exception; }
    /**
     * Validated export: PNG bytes, a title of at most 250 characters and an own URL of at most
     * 1000 characters.
     */
    private static final class ExportImage {
        final byte[] bytes; final String title; final String url;
        ExportImage(byte[] b, String t, String u) { bytes = b; title = t; url = u; }
    }

    /**
     * Converts dp to pixels at the screen density and rounds; at density 2.75, dp(16) is 44 pixels
     * and dp(28) is 77.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the views first, then configures the WebView, its clients and the download handling,
     * and only then chooses the first page from the launching intent or the saved state.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Taken before any views are built, so the reported startup time covers layout, network
        // and the first successful reveal.
        launchStarted = SystemClock.elapsedRealtime();
        footerPolishScript = readFooterPolish();
        getWindow().setStatusBarColor(Color.rgb(11, 23, 33));
        getWindow().setNavigationBarColor(Color.rgb(11, 23, 33));
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(16, 25, 35));
        // Pads the root by the system bar insets and consumes them, so the stage and WebView sit
        // between the bars instead of under them.
        root.setOnApplyWindowInsetsListener((v, i) -> {
            v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
            return i.consumeSystemWindowInsets();
        });
        web = new WebView(this); web.setBackgroundColor(Color.rgb(12, 19, 29));
        stage = new FrameLayout(this);
        // Zero height with weight 1 makes the stage take all of the root's remaining height.
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        stage.addView(web, new FrameLayout.LayoutParams(-1, -1));
        // buildSplash adds the splash after the WebView inside the same FrameLayout, so it draws
        // on top until revealReady fades it out.
        buildSplash(); setContentView(root);
        WebSettings settings = web.getSettings();
        // The appended tokens let the page detect which native bridges this build offers;
        // WebViewAds.userAgent may change the string again below.
        settings.setUserAgentString(settings.getUserAgentString() + " DorvoRiaAndroid/" + VERSION + " TKJNativeNotifications/1 TKJGoalAlerts/1 TKJNativeStatus/1 TKJNativeDeviceTest/1");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setSupportMultipleWindows(true);
        // Multiple windows are on so onCreateWindow is called, while automatic script-opened
        // windows stay off; onCreateWindow also refuses windows opened without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Registration result is kept because custom-view handling and document setup depend on
        // it.
        webViewAdsRegistered = WebViewAds.register(web, false);
        settings.setUserAgentString(WebViewAds.userAgent(settings.getUserAgentString(), webViewAdsRegistered));
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only main-frame navigations are routed; route returns false to keep own pages in
                // this WebView.
                return route(request.getUrl(), request.isForMainFrame());
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page hides any reward video, resets both bridges and the status request
                // id, and clears the failure flags before the new load is tracked.
                hideRewardVideo(); WebViewAds.configureDocument(view, url, webViewAdsRegistered); rememberPage(url);
                goalBridgeReady = false; nativeBridgeReady = false; nativeStatusRequestId = ""; failed = false; fatalLoad = false;
                // New ticket for this load; the watchdog below and revealReady compare against it.
                int ticket = ++loadTicket;
                // Shows the loading splash only before the first reveal or while the splash is
                // still up, so in-app navigation after that does not flash it.
                if (!hasContent || splash.getVisibility() == View.VISIBLE) showLoading();
                // Watchdog after 20000 ms. It shows the slow-connection failure only if no later
                // load began, nothing was revealed and no failure is already showing.
                ui.postDelayed(() -> {
                    if (ticket == loadTicket && !hasContent && !failed) showFailure("เชื่อมต่อนานกว่าปกติ ตรวจอินเทอร์เน็ตหรือกดลองใหม่");
                }, 20000);
            }
            // Both this callback and onPageFinished try to reveal; the revealing flag and the
            // ticket check in revealReady stop a second fade.
            @Override public void onPageCommitVisible(WebView view, String url) { revealReady(view, url); }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only a main-frame status of 400 or more counts; failing subresources never show
                // the failure screen.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    NativeQuality.error(MainActivity.this, "WEBVIEW_ERROR");
                    fatalLoad = true; showFailure("บริการยังไม่พร้อม กรุณาลองใหม่อีกครั้ง");
                }
            }
            // Cookies are handed to CookiePersistence after every finished page, as well as in
            // onPause.
            @Override public void onPageFinished(WebView view, String url) { revealReady(view, url); CookiePersistence.request(CookieManager.getInstance()); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    NativeQuality.error(MainActivity.this, "WEBVIEW_ERROR");
                    fatalLoad = true; showFailure("เชื่อมต่อไม่ได้ ตรวจอินเทอร์เน็ตแล้วลองใหม่");
                }
            }
            // Returning true keeps the app running after the renderer is lost. The dead view must
            // not be used again, so it is detached, destroyed and web is set to null.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                hideRewardVideo();
                NativeQuality.error(MainActivity.this, "RENDERER_GONE");
                // Bumping the ticket invalidates pending reveal and status callbacks, and clearing
                // the handler removes the load watchdog.
                loadTicket++; ui.removeCallbacksAndMessages(null);
                if (upload != null) { upload.onReceiveValue(null); upload = null; }
                cancelImageExport();
                hasContent = false; fatalLoad = true; revealing = false;
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                // With web null, reloadPage and onNewIntent call recreate to build a fresh
                // WebView.
                view.destroy(); if (web == view) web = null;
                showFailure("หน้าจอแอปหยุดทำงาน กดลองใหม่เพื่อเปิดหน้าจออีกครั้ง");
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Page prompts act as a message channel. Only the six recognised messages are handled
            // here; any other prompt returns false and gets the default dialog.
            @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                if (!"TKJ_SHARE_V1".equals(message) && !"TKJ_TOOLS_V1".equals(message) &&
                        !"TKJ_NATIVE_NOTIFY_V1".equals(message) && !"TKJ_NATIVE_LOGOUT_V1".equals(message) &&
                        !"TKJ_GOAL_ALERTS_V1".equals(message) && !"TKJ_NATIVE_STATUS_V1".equals(message))
                    return false;
                // Cancelling the prompt means no dialog is shown and the page's prompt call ends
                // without input.
                result.cancel();
                // Acts only when the prompt comes from the current WebView and both the prompting
                // document and the top-level page are own URLs.
                if (web == view && own(Uri.parse(url)) && web.getUrl() != null
                        && own(Uri.parse(web.getUrl()))) {
                    if ("TKJ_NATIVE_STATUS_V1".equals(message)) handleNativeStatus(defaultValue, url);
                    else if ("TKJ_GOAL_ALERTS_V1".equals(message)) {
                        goalBridgeReady = true;
                        try {
                            // The payload is JSON; action "seen" acknowledges delivered alerts,
                            // and any other action string is passed to GoalNotifications.request.
                            // Malformed JSON is ignored.
                            JSONObject request = new JSONObject(defaultValue);
                            if ("seen".equals(request.optString("action")))
                                GoalNotifications.acknowledge(MainActivity.this, request);
                            else GoalNotifications.request(MainActivity.this, request.optString("action"));
                        } catch (Exception ignored) {}
                    } else if ("TKJ_TOOLS_V1".equals(message)) showAppTools();
                    else if ("TKJ_NATIVE_NOTIFY_V1".equals(message)) showNotificationSettings(defaultValue);
                    else if ("TKJ_NATIVE_LOGOUT_V1".equals(message)) ReminderJobService.disable(MainActivity.this);
                    else prepareImageExport(defaultValue);
                }
                return true;
            }
            // Only one chooser is tracked at a time, so an earlier callback still waiting is
            // answered with null before the new one is stored.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (upload != null) upload.onReceiveValue(null);
                upload = callback;
                try {
                    Intent intent = params.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, PICK_FILE);
                } catch (Exception exception) {
                    upload.onReceiveValue(null); upload = null;
                    Toast.makeText(MainActivity.this, "เปิดตัวเลือกไฟล์ไม่ได้", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            // Windows opened without a user gesture are refused. Otherwise a hidden WebView is
            // handed back, and its first navigation is redirected: own URLs go to the main WebView
            // and others go to an external app. The hidden view is then destroyed.
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message message) {
                if (!user) return false;
                WebView temporary = new WebView(MainActivity.this);
                temporary.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView child, WebResourceRequest request) {
                        Uri uri = request.getUrl(); if (own(uri)) web.loadUrl(uri.toString()); else external(uri);
                        child.destroy(); return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
                transport.setWebView(temporary); message.sendToTarget(); return true;
            }
            // A full-screen custom view is shown only on a reward document, when ads are
            // registered and no reward video is already up. Any other request is closed at once
            // through its callback.
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                if (!webViewAdsRegistered || web == null ||
                        !WebViewAds.rewardDocument(web.getUrl()) || rewardVideoView != null) {
                    callback.onCustomViewHidden(); return;
                }
                rewardVideoView = view; rewardVideoCallback = callback;
                // The WebView is hidden rather than removed, so hideRewardVideo can make it
                // visible again unchanged.
                web.setVisibility(View.INVISIBLE);
                stage.addView(view, new FrameLayout.LayoutParams(-1, -1));
            }
            @Override public void onHideCustomView() { hideRewardVideo(); }
            // Every page request for camera, microphone or other media permissions is denied.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
        // Downloads are not saved by the app: https links go to an external app, and any other
        // scheme only gets a toast.
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> {
            Uri uri = Uri.parse(url);
            if ("https".equals(uri.getScheme())) external(uri);
            else Toast.makeText(this, "ดาวน์โหลดไฟล์นี้ผ่าน Chrome", Toast.LENGTH_LONG).show();
        });
        SharedPreferences prefs = getSharedPreferences("tkj-app", MODE_PRIVATE);
        // One-time cache wipe for installs whose stored revision is below 3; raising both numbers
        // forces another wipe on the next launch.
        if (prefs.getInt("cacheRevision", 0) < 3) {
            web.clearCache(true); prefs.edit().putInt("cacheRevision", 3).apply();
        }
        if (state != null) {
            // Restores the last restorable page, and keeps save request codes at SAVE_IMAGE_FIRST
            // or above so they continue past earlier saves.
            rememberPage(state.getString("lastSafePage", HOME));
            nextSaveRequest = Math.max(SAVE_IMAGE_FIRST, state.getInt("nextSaveRequest", SAVE_IMAGE_FIRST));
        }
        // Plays the intro only on a fresh launcher start; showLaunchIntro returns early in every
        // other case.
        showLaunchIntro(getIntent(), state);
        // Intents are checked in order: goal alert, account notification, notifications shortcut,
        // auth return. Only when none applies is the saved WebView state restored or a page
        // loaded.
        if (!handleGoalIntent(getIntent()) && !handleAccountNotificationIntent(getIntent())) {
            if (getIntent() != null && "com.dorvoria.app.OPEN_NOTIFICATIONS".equals(getIntent().getAction())) {
                web.loadUrl(HOME + "#notifications");
                return;
            }
            if (!handleAuthReturn(getIntent())) {
                // restoreState returns null when nothing could be restored. A restored own page is
                // reloaded for fresh content; a foreign restored page is left as is.
                if (state != null && web.restoreState(state) != null) {
                    if (own(Uri.parse(web.getUrl() != null ? web.getUrl() : HOME))) web.reload();
                } else web.loadUrl(state == null ? freshHome() : lastSafePage);
            }
        }
    }

    /**
     * Runs only for a launcher MAIN intent without saved state and with animations enabled. While
     * the intro plays, the WebView and splash are hidden from accessibility services so only the
     * intro is announced.
     */
    private void showLaunchIntro(Intent intent, Bundle state) {
        if (state != null || intent == null || !Intent.ACTION_MAIN.equals(intent.getAction()) ||
                !intent.hasCategory(Intent.CATEGORY_LAUNCHER) || !ValueAnimator.areAnimatorsEnabled()) return;
        closeLaunchIntro();
        GoalIntro intro = new GoalIntro(this);
        launchIntro = intro;
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        splash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        stage.addView(intro, new FrameLayout.LayoutParams(-1, -1));
        intro.play(() -> {
            // A completion from an intro that was dismissed and replaced must not restore
            // accessibility for the newer one.
            if (launchIntro != intro) return;
            launchIntro = null;
            if (web != null) web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            splash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        });
    }

    private void closeLaunchIntro() {
        GoalIntro intro = launchIntro;
        if (intro != null) intro.dismiss();
    }

    /**
     * Fields are cleared before the callback runs, so a nested onHideCustomView finds nothing left
     * to hide.
     */
    private void hideRewardVideo() {
        View view = rewardVideoView; WebChromeClient.CustomViewCallback callback = rewardVideoCallback;
        rewardVideoView = null; rewardVideoCallback = null;
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        if (web != null) web.setVisibility(View.VISIBLE);
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * Centered text view; size is in scaled pixels, the TextView default unit.
     */
    private TextView label(String text, int size, int color) {
        TextView value = new TextView(this);
        value.setText(text); value.setTextSize(size); value.setTextColor(color); value.setGravity(Gravity.CENTER);
        return value;
    }

    /**
     * Splash layers inside one FrameLayout: the animated LaunchScene backdrop, a scroll view
     * holding the centered emblem, texts, progress bar and hidden action buttons, and a fixed 80
     * dp footer at the bottom.
     */
    private void buildSplash() {
        splash = new FrameLayout(this); splash.setBackgroundColor(Color.rgb(11, 23, 33));
        stage.addView(splash, new FrameLayout.LayoutParams(-1, -1));
        launchScene = new LaunchScene(this);
        splash.addView(launchScene, new FrameLayout.LayoutParams(-1, -1));
        // fillViewport with a centered container keeps the content centered on tall screens and
        // lets it scroll on short ones or with large fonts.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false); scroll.setBackgroundColor(Color.TRANSPARENT);
        splash.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout container = new LinearLayout(this); container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER); container.setPadding(dp(28), dp(26), dp(28), dp(76));
        scroll.addView(container, new FrameLayout.LayoutParams(-1, -1));
        emblem = new LaunchScene.Emblem(this); emblem.setContentDescription("โลโก้ TKJ — TK&J Match AI");
        LinearLayout.LayoutParams emblemLayout = new LinearLayout.LayoutParams(dp(200), dp(200));
        emblemLayout.bottomMargin = dp(10); container.addView(emblem, emblemLayout);
        TextView title = label("TK&J Match AI", 28, Color.rgb(244, 247, 251));
        title.setTypeface(getResources().getFont(R.font.plex_bold));
        title.setLetterSpacing(-0.025f); container.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView mark = label("FOOTBALL INTELLIGENCE", 9, Color.rgb(195, 247, 90));
        mark.setLetterSpacing(0.19f);
        LinearLayout.LayoutParams markLayout = new LinearLayout.LayoutParams(-1, dp(30));
        markLayout.topMargin = dp(5); container.addView(mark, markLayout);
        TextView sub = label("ทุกแมตช์ เริ่มต้นด้วยข้อมูล", 14, Color.rgb(227, 237, 231));
        LinearLayout.LayoutParams subLayout = new LinearLayout.LayoutParams(-1, -2);
        subLayout.topMargin = dp(16); container.addView(sub, subLayout);
        splashSpinner = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        splashSpinner.setIndeterminate(true);
        splashSpinner.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(195, 247, 90)));
        splashSpinner.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(40, 65, 62)));
        splashSpinner.setContentDescription("กำลังเชื่อมต่อแอป");
        LinearLayout.LayoutParams loading = new LinearLayout.LayoutParams(dp(116), dp(4));
        loading.topMargin = dp(26); loading.bottomMargin = dp(16);
        container.addView(splashSpinner, loading);
        splashStatus = label("กำลังเตรียมข้อมูลฟุตบอล…", 12, Color.rgb(169, 193, 192));
        splashStatus.setLineSpacing(dp(5), 1f);
        splashStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        container.addView(splashStatus, new LinearLayout.LayoutParams(-1, -2));

        splashActions = new LinearLayout(this); splashActions.setGravity(Gravity.CENTER);
        splashActions.setOrientation(LinearLayout.VERTICAL);
        splashActions.setPadding(0, dp(20), 0, 0);
        Button retry = new Button(this); retry.setText("ลองเชื่อมต่ออีกครั้ง");
        retry.setAllCaps(false); retry.setTextSize(14); retry.setTextColor(Color.rgb(15, 29, 21));
        GradientDrawable retryBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.rgb(200, 255, 105), Color.rgb(159, 223, 71)});
        retryBackground.setCornerRadius(dp(16)); retry.setBackground(retryBackground);
        // Retry reloads without clearing the cache; the browser button below opens HOME in an
        // external app.
        retry.setOnClickListener(view -> reloadPage(false));
        splashActions.addView(retry, new LinearLayout.LayoutParams(-1, dp(52)));
        Button browser = new Button(this); browser.setText("เปิดผ่านเบราว์เซอร์ ↗");
        browser.setAllCaps(false); browser.setTextSize(13); browser.setTextColor(Color.rgb(208, 227, 216));
        GradientDrawable browserBackground = new GradientDrawable();
        browserBackground.setColor(Color.rgb(16, 32, 40)); browserBackground.setCornerRadius(dp(16));
        browserBackground.setStroke(dp(1), Color.rgb(57, 82, 78)); browser.setBackground(browserBackground);
        browser.setOnClickListener(view -> external(Uri.parse(HOME)));
        LinearLayout.LayoutParams browserLayout = new LinearLayout.LayoutParams(-1, dp(48));
        browserLayout.topMargin = dp(10); splashActions.addView(browser, browserLayout);
        // The buttons stay hidden until showFailure makes them visible.
        splashActions.setVisibility(View.GONE);
        container.addView(splashActions, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout footer = new LinearLayout(this); footer.setOrientation(LinearLayout.VERTICAL);
        footer.setGravity(Gravity.CENTER); footer.setPadding(dp(24), 0, dp(24), dp(24));
        // The footer only repeats the version, so it is hidden from accessibility.
        footer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        TextView footerText = label("ANDROID  /  " + VERSION + " OFFICIAL", 9, Color.rgb(90, 119, 123));
        footer.addView(footerText, new LinearLayout.LayoutParams(-1, dp(18)));
        FrameLayout.LayoutParams footerBar = new FrameLayout.LayoutParams(-1, dp(80), Gravity.BOTTOM);
        splash.addView(footer, footerBar);
    }

    /**
     * Starts or stops both splash animations; either view may still be null while the splash is
     * being built.
     */
    private void setLaunchAnimation(boolean running) {
        if (launchScene != null) launchScene.setRunning(running);
        if (emblem != null) emblem.setRunning(running);
    }

    /**
     * Cancels any fade in progress and restores full opacity, otherwise the fade's end action
     * could hide the splash that is now loading again.
     */
    private void showLoading() {
        failed = false; revealing = false; splash.animate().cancel(); splash.setAlpha(1f);
        splashStatus.setText("กำลังเตรียมข้อมูลฟุตบอล…");
        splashSpinner.setVisibility(View.VISIBLE); splashActions.setVisibility(View.GONE);
        splash.setVisibility(View.VISIBLE); setLaunchAnimation(true);
    }

    /**
     * Setting failed makes a fade end action already under way bail out, and stops onResume from
     * restarting the animation.
     */
    private void showFailure(String message) {
        failed = true; revealing = false; splash.animate().cancel(); splash.setAlpha(1f);
        splashSpinner.setVisibility(View.GONE); splashStatus.setText(message);
        splashActions.setVisibility(View.VISIBLE); splash.setVisibility(View.VISIBLE);
        setLaunchAnimation(false);
    }

    /**
     * Reads the asset in 2048-byte chunks up to 65536 bytes in total and decodes it as UTF-8. A
     * missing or unreadable asset also yields an empty string, which disables the polish step in
     * revealReady.
     */
    private String readFooterPolish() {
        try (InputStream input = getAssets().open("footer-polish.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048]; int count;
            while ((count = input.read(buffer)) != -1) {
                // An oversized script is ignored entirely.
                if (output.size() + count > 65536) return "";
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        } catch (IOException exception) { return ""; }
    }

    /**
     * Checks the page's DOM before hiding the splash. The script returns true when the trimmed
     * body text is longer than 20 characters, and on the home path also requires the mobile bottom
     * navigation element.
     */
    private void revealReady(WebView view, String url) {
        if (view != web || fatalLoad || url == null || !own(Uri.parse(url)) ||
                isFinishing() || isDestroyed()) return;
        int ticket = loadTicket;
        String path = Uri.parse(url).getPath();
        // On the home path, the footer polish script runs first inside its own try block, so an
        // error in it cannot block the reveal check.
        String script = ("/".equals(path) || "/index.html".equals(path)) && !footerPolishScript.isEmpty()
                ? "(()=>{try{" + footerPolishScript + "}catch(ignored){}return Boolean(document.body && document.body.innerText.trim().length>20 && ((!['/','/index.html'].includes(location.pathname)) || document.getElementById('mobile-bottom-nav')));})()"
                : "Boolean(document.body && document.body.innerText.trim().length>20 && ((!['/','/index.html'].includes(location.pathname)) || document.getElementById('mobile-bottom-nav')))";
        view.evaluateJavascript(script, value -> {
            // Everything is checked again in the async callback, because a new load, an error or
            // destruction may have happened while the script ran.
            if (view != web || fatalLoad || ticket != loadTicket || isFinishing() ||
                    isDestroyed() || revealing || !"true".equals(value)) return;
            // Startup time is reported from the first successful reveal only.
            if (!startupMeasured) {
                startupMeasured = true;
                NativeQuality.startup(this, SystemClock.elapsedRealtime() - launchStarted);
            }
            hasContent = true; failed = false;
            if (splash.getVisibility() == View.VISIBLE) {
                // revealing stops a second reveal from starting another fade; the buttons are
                // hidden and the progress bar is made invisible, which keeps the layout height
                // unchanged during the fade.
                revealing = true; splashActions.setVisibility(View.GONE);
                splashSpinner.setVisibility(View.INVISIBLE);
                // Fade of 220 ms, or 0 when the system has animations turned off.
                long duration = ValueAnimator.areAnimatorsEnabled() ? 220 : 0;
                splash.animate().alpha(0f).setDuration(duration).withEndAction(() -> {
                    // If a new load started or a failure appeared during the fade, the splash
                    // stays visible; showLoading and showFailure have already reset its alpha.
                    if (ticket != loadTicket || failed || isDestroyed()) return;
                    splash.setVisibility(View.GONE); splash.setAlpha(1f); revealing = false;
                    setLaunchAnimation(false);
                }).start();
            }
        });
    }

    /**
     * True only for the export that is still in progress and while the activity is alive; every
     * export callback checks this before doing anything.
     */
    private boolean currentExport(int ticket) {
        return exportBusy && ticket == exportTicket && !isFinishing() && !isDestroyed();
    }

    /**
     * Ignores stale tickets, so a late finish from a cancelled export cannot clear a newer one.
     */
    private void finishExport(int ticket) {
        if (ticket != exportTicket) return;
        exportBusy = false; pendingImage = null; pendingSaveTicket = 0;
        pendingSaveRequest = -1; deferredExportResult = null; deferredExportTicket = 0;
    }

    /**
     * Shows the message only for the current export; stale failures are dropped silently.
     */
    private void exportFailure(int ticket, String message) {
        if (!currentExport(ticket)) return;
        finishExport(ticket); Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Bumping the ticket invalidates every queued or posted result. Dismissing the dialog fires
     * its dismiss listener, whose finishExport then sees an old ticket and does nothing.
     */
    private void cancelImageExport() {
        exportTicket++; exportBusy = false; pendingImage = null; pendingSaveTicket = 0;
        pendingSaveRequest = -1; deferredExportResult = null; deferredExportTicket = 0;
        AlertDialog dialog = exportDialog; exportDialog = null;
        if (dialog != null) dialog.dismiss();
    }

    /**
     * A result for a paused activity is parked and replayed by onResume; it is checked again
     * there, so a cancel in between discards it.
     */
    private void acceptExportResult(int ticket, Consumer<MainActivity> result) {
        if (!currentExport(ticket)) return;
        // Results arriving in the background are held until onResume.
        if (!resumed) { deferredExportResult = result; deferredExportTicket = ticket; return; }
        result.accept(this);
    }

    /**
     * Clears the parked result before applying it, so a result that parks itself again is not lost
     * or applied twice.
     */
    private void resumeExportResult() {
        Consumer<MainActivity> result = deferredExportResult;
        int ticket = deferredExportTicket;
        deferredExportResult = null; deferredExportTicket = 0;
        if (result != null) acceptExportResult(ticket, result);
    }

    /**
     * Runs on the export thread. It keeps only a weak reference, so a finished activity can be
     * collected, and the result is applied on the main thread.
     */
    private static void postExport(WeakReference<MainActivity> owner, int ticket,
            Consumer<MainActivity> result) {
        MainActivity activity = owner.get(); if (activity == null) return;
        activity.ui.post(() -> {
            MainActivity current = owner.get();
            if (current != null) current.acceptExportResult(ticket, result);
        });
    }

    /**
     * Any exception from the work becomes a failure with the given message. If the pool rejects
     * the job because one runs and one waits, a busy message is shown instead, through the same
     * parking rules.
     */
    private void submitExport(int ticket, ExportWork work, String message) {
        WeakReference<MainActivity> owner = new WeakReference<>(this);
        try {
            EXPORT_IO.execute(() -> {
                Consumer<MainActivity> result;
                try { result = work.run(); } catch (Exception ignored) {
                    result = activity -> activity.exportFailure(ticket, message);
                }
                postExport(owner, ticket, result);
            });
        } catch (RejectedExecutionException ignored) {
            acceptExportResult(ticket, activity -> activity.exportFailure(
                    ticket, "มีภาพกำลังบันทึกอยู่ กรุณารอสักครู่แล้วลองใหม่"));
        }
    }

    /**
     * Only one export at a time, and only while resumed. The 3,000,000-character limit is checked
     * here as well, so an oversized payload shows a toast without starting background work.
     */
    private void prepareImageExport(String message) {
        if (exportBusy || pendingImage != null || !resumed || isFinishing() || isDestroyed())
            return;
        if (message == null || message.length() > 3_000_000) {
            Toast.makeText(this, "ภาพไม่ถูกต้องหรือใหญ่เกินไป กรุณาลองใหม่", Toast.LENGTH_LONG).show();
            return;
        }
        // Marks the export busy and takes a new ticket before the background work starts, so later
        // callbacks can be matched to this request.
        exportBusy = true; int ticket = ++exportTicket;
        Toast.makeText(this, "กำลังเตรียมภาพ…", Toast.LENGTH_SHORT).show();
        submitExport(ticket, () -> {
            ExportImage image = decodeExportImage(message);
            return activity -> activity.showImageExport(image, ticket);
        }, "ภาพไม่ถูกต้องหรือใหญ่เกินไป กรุณาลองใหม่");
    }

    /**
     * Runs on the export thread. Needs JSON with an "image" data URL and an own "url"; "title" is
     * optional. Every check failure throws, which submitExport turns into the invalid-image
     * message.
     */
    private static ExportImage decodeExportImage(String message) throws Exception {
        if (message == null || message.length() > 3_000_000) throw new Exception();
        JSONObject input = new JSONObject(message);
        String encoded = input.getString("image");
        String title = input.optString("title", "TK&J Match AI");
        String url = input.getString("url");
        if (!own(Uri.parse(url)) || title.length() > 250 || url.length() > 1000 ||
                !encoded.startsWith("data:image/png;base64,")) throw new Exception();
        // The prefix checked above is 22 characters long ("data:" 5, "image/" 6, "png;" 4,
        // "base64," 7), so substring(22) leaves only the base64 body.
        byte[] data = Base64.decode(encoded.substring(22), Base64.DEFAULT);
        // Requires the PNG signature bytes \x89 P N G.
        if (data.length < 8 || data.length > 2_000_000 || (data[0] & 0xFF) != 0x89 ||
                data[1] != 0x50 || data[2] != 0x4E || data[3] != 0x47) throw new Exception();
        // Reads only the image header to get its size, without allocating pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // An image that cannot be decoded leaves no positive size and fails here too; images
        // larger than 2048 pixels on either side are refused.
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 2048 ||
                bounds.outHeight > 2048) throw new Exception();
        return new ExportImage(data, title, url);
    }

    /**
     * Offers share or save in a list dialog. The chosen flag keeps the dismissal that follows a
     * tap from ending the export; dismissing by cancel or back ends it through finishExport.
     */
    private void showImageExport(ExportImage image, int ticket) {
        if (!currentExport(ticket)) return;
        final boolean[] chosen = {false};
        try {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("การ์ดแมตช์ TK&J Match AI")
                    .setItems(new String[]{"แชร์ภาพผ่านแอปอื่น", "บันทึกภาพลงเครื่อง"}, (dialogInterface, which) -> {
                        if (!currentExport(ticket)) return;
                        chosen[0] = true;
                        if (which == 0) shareImage(image, ticket);
                        else chooseImageDestination(image, ticket);
                    }).setNegativeButton("ยกเลิก", null).create();
            dialog.setOnDismissListener(finished -> {
                if (exportDialog == dialog) exportDialog = null;
                if (!chosen[0]) finishExport(ticket);
            });
            exportDialog = dialog; dialog.show();
        } catch (RuntimeException exception) {
            exportDialog = null;
            exportFailure(ticket, "เปิดเมนูภาพไม่ได้ กรุณาลองใหม่");
        }
    }

    /**
     * Each save opens a create-document screen with its own request code, counting up from 4096,
     * so a result from an older save screen cannot match the current one.
     */
    private void chooseImageDestination(ExportImage image, int ticket) {
        // Request codes must stay within 16 bits.
        if (nextSaveRequest > 0xFFFF) {
            exportFailure(ticket, "เปิดหน้าบันทึกภาพไม่ได้ กรุณาเปิดแอปใหม่");
            return;
        }
        // Bytes and ticket are stored for onActivityResult before the screen is started.
        pendingImage = image.bytes; pendingSaveTicket = ticket;
        pendingSaveRequest = nextSaveRequest++;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_TITLE, "TKJ-match.png");
        try { startActivityForResult(intent, pendingSaveRequest); }
        catch (Exception exception) { exportFailure(ticket, "เปิดหน้าบันทึกภาพไม่ได้"); }
    }

    /**
     * The work uses the application context, so the background job holds no reference to the
     * activity.
     */
    private void shareImage(ExportImage image, int ticket) {
        Context appContext = getApplicationContext();
        submitExport(ticket, () -> {
            Uri uri = writeSharedImage(appContext, image.bytes);
            return activity -> activity.openImageShare(uri, image, ticket);
        }, "แชร์ภาพไม่ได้ กรุณาลองบันทึกภาพแทน");
    }

    /**
     * Writes the PNG under cache/shared with a random UUID name and returns a content URI that
     * ShareProvider serves. The URI uses authority "<package>.share" and the path
     * "shared/<uuid>.png".
     */
    private static Uri writeSharedImage(Context context, byte[] data) throws IOException {
        File directory = new File(context.getCacheDir(), "shared");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException();
        File[] existing = directory.listFiles();
        // Shared images older than a day are removed.
        if (existing != null) for (File file : existing)
            if (file.lastModified() < System.currentTimeMillis() - 86_400_000L) file.delete();
        File file = new File(directory, UUID.randomUUID().toString() + ".png");
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(data); }
        // The URI is built by hand so that it exactly matches the authority and path checks in
        // ShareProvider.file.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".share")
                .appendPath("shared").appendPath(file.getName()).build();
    }

    /**
     * The stream is attached both as an extra and as ClipData, and the read grant flag applies to
     * it, so the app the user picks can open the URI.
     */
    private void openImageShare(Uri uri, ExportImage image, int ticket) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND); share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_TEXT, image.title + "\n" + image.url);
            share.setClipData(ClipData.newRawUri("TKJ match", uri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "แชร์การ์ดแมตช์"));
            // The export ends once the chooser opens; what the user then picks is not tracked.
            finishExport(ticket);
        } catch (Exception exception) {
            exportFailure(ticket, "แชร์ภาพไม่ได้ กรุณาลองบันทึกภาพแทน");
        }
    }

    /**
     * Writes to the document the user created, on the export thread. The start toast appears only
     * while resumed, and the success toast comes through acceptExportResult.
     */
    private void saveImage(Uri uri, byte[] data, int ticket) {
        Context appContext = getApplicationContext();
        if (resumed) Toast.makeText(this, "กำลังบันทึกภาพ…", Toast.LENGTH_SHORT).show();
        submitExport(ticket, () -> {
            try (OutputStream output = appContext.getContentResolver()
                    .openOutputStream(uri)) {
                // openOutputStream can return null, which is treated as a failed write.
                if (output == null) throw new IOException();
                output.write(data);
            }
            return activity -> {
                activity.finishExport(ticket);
                Toast.makeText(activity, "บันทึกภาพแล้ว", Toast.LENGTH_SHORT).show();
            };
        }, "บันทึกภาพไม่ได้ กรุณาลองใหม่");
    }

    /**
     * The timestamp makes each cold-start URL unique, e.g. "?app_build=1.0.9&launch=<millis>", so
     * a cached copy of the plain HOME URL is not reused.
     */
    private String freshHome() {
        return HOME + "?app_build=" + VERSION + "&launch=" + System.currentTimeMillis();
    }

    /**
     * Keeps only own URLs whose path NativePagePolicy.restorable accepts, and drops the query but
     * not the fragment. For example, ".../match.html?id=5#x" is stored as ".../match.html#x".
     */
    private void rememberPage(String url) {
        if (url == null) return;
        try {
            Uri parsed = Uri.parse(url);
            String path = parsed.getPath();
            if (own(parsed) && NativePagePolicy.restorable(path))
                lastSafePage = parsed.buildUpon().clearQuery().build().toString();
        } catch (Exception ignored) {}
    }

    /**
     * A destroyed WebView forces recreate. cold also clears the WebView cache. hasContent is reset
     * so the splash stays up until the new page passes revealReady.
     */
    private void reloadPage(boolean cold) {
        if (web == null) { recreate(); return; }
        if (cold) web.clearCache(true);
        hasContent = false; showLoading();
        String current = web.getUrl();
        // Foreign pages, a missing URL and paths under /api/ are not reloaded; the last safe page
        // is loaded instead.
        if (current == null || !own(Uri.parse(current)) || Uri.parse(current).getPath().startsWith("/api/")) {
            web.loadUrl(lastSafePage);
        } else web.reload();
    }

    /**
     * Builds the main tools sheet, but not while another tools sheet is showing. Each action opens
     * a further sheet or an external app.
     */
    private void showAppTools() {
        if (isFinishing() || isDestroyed() || (toolsSheet != null && toolsSheet.isShowing())) return;
        AppToolsSheet sheet = new AppToolsSheet(this, "เครื่องมือแอป", "TK&J Match AI · " + VERSION + " · รุ่นทางการ", AppToolsSheet.TOOLS);
        sheet.group("แอปและความช่วยเหลือ")
            .action(AppToolsSheet.INFO, "ข้อมูลแอป / อัปเดต", "ดูเวอร์ชันและตรวจอัปเดตล่าสุด", this::showAppInfo)
            .action(AppToolsSheet.MAIL, "ติดต่อทีมงาน", "แจ้งปัญหาหรือขอความช่วยเหลือ", () -> external(
                    Uri.parse("mailto:support@footballhub.example?subject=" + Uri.encode("TKJ Match AI " + VERSION + " support"))))
            .group("จัดการหน้าเว็บ")
            .action(AppToolsSheet.REFRESH, "โหลดหน้าใหม่", "อัปเดตเนื้อหาในหน้าที่เปิดอยู่", () -> confirmReload(false))
            .action(AppToolsSheet.CACHE, "ล้างแคชหน้าเว็บ", "ช่วยแก้หน้าค้างหรือแสดงผลผิดปกติ", () -> confirmReload(true))
            .action(AppToolsSheet.EXTERNAL, "เปิดในเบราว์เซอร์", "เปิดหน้าปัจจุบันในเบราว์เซอร์ของเครื่อง", () -> {
                // Records the current page first, so the browser opens the page being viewed
                // (without its query) when it is restorable.
                if (web != null) rememberPage(web.getUrl());
                external(Uri.parse(lastSafePage));
            })
            .closeAction("กลับไปใช้งาน");
        presentToolsSheet(sheet);
    }

    /**
     * Lists the installed app and WebView versions; the WebView package can be null, in which case
     * a placeholder is shown.
     */
    private void showAppInfo() {
        if (isFinishing() || isDestroyed()) return;
        PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
        String webView = webViewPackage != null ? webViewPackage.versionName : "ยังไม่ระบุ";
        AppToolsSheet sheet = new AppToolsSheet(this, "ข้อมูลแอป", "TK&J Match AI", AppToolsSheet.INFO);
        sheet.group("เวอร์ชันที่ติดตั้ง").detail("TK&J Match AI", VERSION + " · รุ่นทางการ")
                .paragraph("ตรวจเวอร์ชันใหม่และดูวิธีติดตั้งได้จากหน้าดาวน์โหลดอย่างเป็นทางการ")
                .primary("ตรวจสอบอัปเดต", () -> {
                    // The download page opens in the app when a WebView exists, and in an external
                    // app after the renderer was lost.
                    if (web != null) web.loadUrl("https://footballhub.example/download.html");
                    else external(Uri.parse("https://footballhub.example/download.html"));
                })
                .group("คุณภาพแอป")
                .action(AppToolsSheet.INFO, "สถานะและรายงานคุณภาพ", "ดูเวลาเปิดแอปและเลือกช่วยส่งรายงาน",
                        this::showQualityInfo)
                .group("ข้อมูลสำหรับแจ้งปัญหา")
                .detail("Android", Build.VERSION.RELEASE)
                .detail("WebView", webView)
                .detail("ติดต่อทีมงาน", "support@footballhub.example")
                .closeAction("ปิดหน้าต่าง");
        presentToolsSheet(sheet);
    }

    /**
     * Reads the last startup and slow-touch times stored by NativeQuality, where 0 means no data.
     * Startup is shown in seconds with one decimal, e.g. 1234 ms becomes "1.2".
     */
    private void showQualityInfo() {
        if (isFinishing() || isDestroyed()) return;
        SharedPreferences quality = NativeQuality.prefs(this);
        boolean consent = NativeQuality.enabled(this);
        long startup = quality.getLong("lastStartupMs", 0L);
        long interaction = quality.getLong("lastSlowInteractionMs", 0L);
        AppToolsSheet sheet = new AppToolsSheet(this, "คุณภาพแอป", "ข้อมูลล่าสุดบนเครื่องนี้", AppToolsSheet.INFO);
        sheet.detail("เวลาเปิดหน้าล่าสุด", startup > 0
                ? String.format(Locale.US, "%.1f วินาที", startup / 1000.0)
                : "ยังไม่มีข้อมูล")
                .detail("การสัมผัสที่ช้าล่าสุด", interaction > 0
                        ? interaction + " มิลลิวินาที" : "ยังไม่พบรายการที่เกิน 100 มิลลิวินาที")
                .paragraph("เวลาสัมผัสวัดถึงจังหวะวาดถัดไปของ Android ใช้ติดตามอาการช้า ไม่ใช่ผลทดสอบความลื่นทั้งหน้าจอ")
                .detail("ส่งรายงานคุณภาพ", consent ? "เปิดโดยคุณ" : "ปิด")
                .action(AppToolsSheet.INFO, consent ? "ปิดการส่งรายงาน" : "ช่วยปรับปรุงคุณภาพแอป",
                        consent ? "หยุดส่งข้อมูลใหม่และลบรายงานที่ยังไม่ส่ง"
                                : "เลือกส่งข้อมูลเทคนิคเพื่อช่วยแก้ปัญหา",
                        () -> confirmQuality(!consent))
                .closeAction("ปิดหน้าต่าง");
        presentToolsSheet(sheet);
    }

    /**
     * After the choice is confirmed, saves the consent, reopens the quality sheet so it shows the
     * new state, and notifies AccountPush.
     */
    private void confirmQuality(boolean enabled) {
        new AlertDialog.Builder(this)
                .setTitle(enabled ? "ช่วยปรับปรุงคุณภาพแอป?" : "ปิดการส่งรายงานคุณภาพ?")
                .setMessage(enabled
                        ? "TK&J รับเฉพาะเวลาเปิดแอป เวลาตอบสนอง และรหัสข้อผิดพลาด\n\nFirebase Crashlytics จะรับรายงานเมื่อเปิดแอปอีกครั้ง หลังเกิดข้อขัดข้องขณะเปิดการรายงานไว้ เช่น ลำดับการทำงาน รุ่นเครื่อง ระบบปฏิบัติการ และรหัสติดตั้งที่ SDK สร้าง แอปไม่แนบชื่อสมาชิก สลิป หรือข้อความแจ้งเตือน\n\nปิดได้ทุกเวลาในหน้านี้"
                        : "หยุดส่งรายงานใหม่และลบรายงานที่ยังไม่ได้ส่ง ข้อมูลที่ส่งไปก่อนหน้านี้ไม่ถูกเรียกคืน")
                .setPositiveButton(enabled ? "เปิดส่งรายงาน" : "ปิดการส่ง", (dialog, which) -> {
                    NativeQuality.consent(this, enabled); showQualityInfo(); AccountPush.emit(this);
                })
                .setNegativeButton("ยกเลิก", null)
                .show();
    }

    /**
     * Confirmation sheet for reloadPage; cold means the WebView cache is cleared first.
     */
    private void confirmReload(boolean cold) {
        if (isFinishing() || isDestroyed()) return;
        AppToolsSheet sheet = new AppToolsSheet(this,
                cold ? "ล้างแคชหน้าเว็บ?" : "โหลดหน้าใหม่?", "จัดการหน้าเว็บที่กำลังเปิด", cold ? AppToolsSheet.CACHE : AppToolsSheet.REFRESH);
        sheet.paragraph(cold ? "ล้างเฉพาะไฟล์เว็บที่บันทึกไว้ แล้วโหลดหน้าปัจจุบันอีกครั้ง ไม่ลบคุกกี้หรือข้อมูลบัญชีที่เก็บในเว็บ" : "ระบบจะโหลดหน้าปัจจุบันอีกครั้ง เพื่ออัปเดตเนื้อหาล่าสุด")
                .notice("ข้อมูลที่กำลังกรอกหรือไฟล์ที่ยังไม่ส่งอาจต้องเลือกใหม่")
                .primary(cold ? "ล้างแคชและโหลดใหม่" : "โหลดหน้าใหม่", () -> reloadPage(cold))
                .closeAction("ยกเลิก");
        presentToolsSheet(sheet);
    }

    /**
     * Replaces any open tools sheet. The dismiss listener clears the field only if this sheet is
     * still current, so dismissing a replaced sheet leaves the new one tracked.
     */
    private void presentToolsSheet(AppToolsSheet sheet) {
        if (isFinishing() || isDestroyed()) return;
        dismissToolsSheet(); toolsSheet = sheet;
        sheet.setOnDismissListener(dialog -> {
            if (toolsSheet == sheet) toolsSheet = null;
        });
        sheet.show();
    }

    private void dismissToolsSheet() {
        AppToolsSheet sheet = toolsSheet; toolsSheet = null;
        if (sheet != null) sheet.dismiss();
    }

    /**
     * Handles status prompts of at most 512 characters. NativeDeviceTestPolicy.bridge validates
     * the action and request id, and every action except "status" also needs the prompting
     * document to pass ownedDocument. Malformed JSON is ignored.
     */
    private void handleNativeStatus(String payload, String sourceDocument) {
        if (payload == null || payload.length() > 512 || web == null || web.getUrl() == null)
            return;
        try {
            JSONObject request = new JSONObject(payload);
            String action = request.optString("action");
            String requestId = request.optString("requestId");
            String accountId = request.optString("accountId");
            if (!NativeDeviceTestPolicy.bridge(action, requestId) || accountId.length() > 150)
                return;
            if (!"status".equals(action) &&
                    !NativeDeviceTestPolicy.ownedDocument(sourceDocument, web.getUrl()))
                return;
            // Marks the bridge ready and remembers this request id, which emitNativeEvent echoes
            // and which lets a newer request cancel the device-test check below.
            nativeBridgeReady = true; nativeStatusRequestId = requestId;
            if ("status".equals(action)) AccountPush.status(this, accountId);
            else if ("test-status".equals(action)) NativeDeviceTest.refresh(this, accountId);
            else {
                // A device test only starts from a top-level page marked for this request during a user gesture.
                WebView origin = web; int ticket = loadTicket;
                String originUrl = web.getUrl();
                String script = "(()=>{const root=document.documentElement;const marker=root&&root.getAttribute('data-tkj-device-test-request');const ok=window===window.top&&marker===" +
                        JSONObject.quote(requestId) +
                        "&&Boolean(navigator.userActivation&&navigator.userActivation.isActive);if(marker===" +
                        JSONObject.quote(requestId) +
                        ")root.removeAttribute('data-tkj-device-test-request');return ok})()";
                web.evaluateJavascript(script, value -> {
                    // The test starts only if nothing changed while the script ran: same WebView,
                    // same load, still resumed, same request id and same URL.
                    if (web != origin || ticket != loadTicket || !resumed || isFinishing() ||
                            isDestroyed() || !requestId.equals(nativeStatusRequestId) ||
                            !originUrl.equals(web.getUrl())) return;
                    if ("true".equals(value))
                        NativeDeviceTest.start(this, accountId);
                    else NativeDeviceTest.rejectGesture(this);
                });
            }
        } catch (Exception ignored) {}
    }

    /**
     * Package-visible entry point. On API 33 and above, a missing runtime permission is requested
     * first and the callback is held until the result arrives. If notifications are still disabled
     * for the app, the page is told the status and the callback does not run.
     */
    void askGoalNotificationPermission(Runnable callback) {
        if (isFinishing() || isDestroyed()) return;
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            pendingGoalPermission = callback;
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 177);
            return;
        }
        if (!GoalNotifications.allowed(this)) {
            Toast.makeText(this, "เปิดสิทธิ์แจ้งเตือนของ TK&J Match AI ในการตั้งค่า Android ก่อน", Toast.LENGTH_LONG).show();
            GoalNotifications.request(this, "status");
            return;
        }
        callback.run();
    }

    /**
     * Dispatches a DOM CustomEvent with the given type and the JSON as detail. Returns false
     * without delivering when the page has not announced the goal bridge, is not own, or the
     * activity is not resumed.
     */
    boolean emitGoalEvent(String type, JSONObject event) {
        if (!resumed || !goalBridgeReady || web == null || web.getUrl() == null ||
                !own(Uri.parse(web.getUrl())) || isFinishing() || isDestroyed()) return false;
        // The type is JSON-quoted, so any string arrives in the script as a string literal.
        web.evaluateJavascript("document.dispatchEvent(new CustomEvent(" + JSONObject.quote(type) +
                ",{detail:" + event.toString() + "}));", null);
        return true;
    }

    /**
     * Like emitGoalEvent but for the status bridge. The current request id is added to the event
     * before it is dispatched as a 'tkj:native-status' event.
     */
    void emitNativeEvent(JSONObject event) {
        if (!resumed || !nativeBridgeReady || web == null || web.getUrl() == null ||
                !own(Uri.parse(web.getUrl())) || isFinishing() || isDestroyed()) return;
        try {
            event.put("requestId", nativeStatusRequestId);
            web.evaluateJavascript("document.dispatchEvent(new CustomEvent('tkj:native-status',{detail:" +
                    event.toString() + "}));", null);
        } catch (JSONException ignored) {}
    }

    /**
     * Opens the match page for a goal-notification intent. An invalid match id returns false, so
     * onCreate continues with its normal page load.
     */
    private boolean handleGoalIntent(Intent intent) {
        if (intent == null || !"com.dorvoria.app.OPEN_GOAL"
                .equals(intent.getAction())) return false;
        String matchId = intent.getStringExtra("matchId");
        String day = intent.getStringExtra("day");
        if (!GoalNotificationPolicy.validMatch(matchId)) return false;
        web.loadUrl(GoalNotificationPolicy.matchUrl(matchId, day));
        return true;
    }

    /**
     * Opens the page that NotificationDeliveryPolicy.target builds from the intent's match id and
     * day. Any intent with the right action is consumed here.
     */
    private boolean handleAccountNotificationIntent(Intent intent) {
        if (intent == null || !"com.dorvoria.app.OPEN_ACCOUNT_NOTIFICATION"
                .equals(intent.getAction())) return false;
        web.loadUrl(NotificationDeliveryPolicy.target(1, "match",
                intent.getStringExtra("matchId"),
                intent.getStringExtra("day")));
        return true;
    }

    /**
     * Opens the reminder channel's own settings screen when that channel exists, otherwise the
     * app's notification settings; if neither screen can be opened, a toast tells the user the
     * path instead.
     */
    private void openNotificationChannelSettings() {
        Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        try {
            if (getSystemService(NotificationManager.class)
                    .getNotificationChannel("tkj-reminders-v1") != null)
                settings.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "tkj-reminders-v1");
            startActivity(settings);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "เปิดการตั้งค่า Android > แอป > TK&J Match AI > การแจ้งเตือน", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The account id must be 1 to 150 characters of letters, digits, colon, underscore or dash.
     * The dialog counts reminders as on only when they are enabled and bound to this same account.
     */
    private void showNotificationSettings(String accountId) {
        if (accountId == null || !accountId.matches("[A-Za-z0-9:_-]{1,150}")) return;
        SharedPreferences prefs = ReminderJobService.prefs(this);
        boolean enabled = prefs.getBoolean("enabled", false) &&
                accountId.equals(prefs.getString("account", ""));
        new AlertDialog.Builder(this)
                .setTitle("แจ้งเตือนบน Android")
                .setMessage("รับรายการใหม่แม้ไม่ได้เปิดหน้าแอป พร้อมตรวจสำรองตามรอบของ Android\n" +
                        "เครือข่ายและโหมดประหยัดแบตเตอรี่อาจทำให้แจ้งเตือนช้า\n" +
                        "การกดยุติการทำงานแอปจะหยุดงานจนเปิดแอปอีกครั้ง\n\n" +
                        "สถานะ: " + (enabled ? "เปิดแล้ว" : "ยังไม่เปิด") +
                        "\nผูกกับบัญชีที่เข้าสู่ระบบนี้เท่านั้น\n" +
                        "เลือกเสียงและการแสดงผลได้ในการตั้งค่า Android")
                .setPositiveButton(enabled ? "ปิดแจ้งเตือน" : "เปิดแจ้งเตือน", (dialog, which) -> {
                    if (enabled) {
                        ReminderJobService.disable(this);
                        Toast.makeText(this, "ปิดแจ้งเตือนบนเครื่องนี้แล้ว", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The account waits in pendingReminderAccount while the permission is
                    // requested, and is used at once when no request is needed.
                    pendingReminderAccount = accountId;
                    if (Build.VERSION.SDK_INT >= 33 && !ReminderJobService.allowed(this))
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 176);
                    else finishReminderEnable();
                })
                .setNeutralButton("เสียงและการแสดงผล",
                        (dialog, which) -> openNotificationChannelSettings())
                .setNegativeButton("ปิดหน้าต่าง", null)
                .show();
    }

    /**
     * Consumes the pending account exactly once, so a repeated permission result cannot enable
     * reminders twice.
     */
    private void finishReminderEnable() {
        String accountId = pendingReminderAccount; pendingReminderAccount = null;
        if (accountId == null) return;
        Toast.makeText(this, ReminderJobService.enable(this, accountId) ?
                "เปิดแจ้งเตือนแล้ว กำลังเชื่อมต่อการรับรายการใหม่" :
                "ยังเปิดไม่ได้ ตรวจสิทธิ์แจ้งเตือนของแอปแล้วลองใหม่", Toast.LENGTH_LONG).show();
    }

    /**
     * The two request codes are the goal-permission and reminder-permission requests made above.
     * An empty result array, as from a cancelled request, counts as denied.
     */
    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (request == 177) {
            Runnable callback = pendingGoalPermission; pendingGoalPermission = null;
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && callback != null)
                callback.run();
            else {
                Toast.makeText(this, "ยังไม่ได้อนุญาตแจ้งเตือนประตู", Toast.LENGTH_LONG).show();
                GoalNotifications.request(this, "status");
            }
        } else if (request == 176) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) finishReminderEnable();
            else { pendingReminderAccount = null;
                Toast.makeText(this, "ยังไม่ได้อนุญาตแจ้งเตือน", Toast.LENGTH_LONG).show(); }
        }
    }

    /**
     * A native-launch URL is an own URL with path /api/auth/native-launch and an "id" of exactly
     * 48 lowercase hex characters.
     */
    private boolean nativeLaunch(Uri uri) {
        return own(uri) && "/api/auth/native-launch".equals(uri.getPath()) &&
                uri.getQueryParameter("id") != null && uri.getQueryParameter("id").matches("[a-f0-9]{48}");
    }

    private boolean handleAuthReturn(Intent intent) {
        if (intent == null || intent.getData() == null) return false;
        Uri uri = intent.getData();
        if (!"dorvoria".equals(uri.getScheme()) || !"auth".equals(uri.getHost()) ||
                !"/callback".equals(uri.getPath())) return false;
        SharedPreferences preferences = getSharedPreferences("tkj-auth", MODE_PRIVATE);
        String expected = preferences.getString("flow", null);
        String actual = uri.getQueryParameter("flow");
        // The returned flow id must match the one stored at launch and still be unexpired.
        if (expected == null || !expected.equals(actual) ||
                preferences.getLong("expires", 0L) < System.currentTimeMillis()) {
            Toast.makeText(this, "ลิงก์เข้าสู่ระบบหมดอายุ กรุณาเริ่มใหม่", Toast.LENGTH_LONG).show();
            return false;
        }
        // Stored flow data is cleared on the first accepted return, so the same link cannot be
        // used a second time.
        preferences.edit().clear().apply();
        String code = uri.getQueryParameter("code");
        String error = uri.getQueryParameter("error");
        // A non-empty code of at most 2048 characters is forwarded with the flow id to the site's
        // callback endpoint. Otherwise home opens with auth=cancelled when the error says so, and
        // auth=oauth_failed in every other case.
        if (code != null && !code.isEmpty() && code.length() <= 2048) {
            Uri callback = Uri.parse("https://footballhub.example/api/auth/callback").buildUpon()
                    .appendQueryParameter("code", code).appendQueryParameter("native_flow", actual).build();
            hasContent = false; showLoading();
            web.loadUrl(callback.toString());
        } else web.loadUrl(HOME + "?auth=" + ("cancelled".equals(error) ? "cancelled" : "oauth_failed") + "#join");
        return true;
    }

    /**
     * The new intent replaces the activity's intent and any running intro is closed. If the
     * renderer was lost, the activity is recreated so onCreate handles the new intent.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); closeLaunchIntro();
        if (web == null) { recreate(); return; }
        showLaunchIntro(intent, null);
        if (handleGoalIntent(intent)) return;
        if (handleAccountNotificationIntent(intent)) return;
        // Intents that match none of these checks are ignored by handleAuthReturn, and the current
        // page stays.
        if ("com.dorvoria.app.OPEN_NOTIFICATIONS".equals(intent.getAction()))
            web.loadUrl(HOME + "#notifications");
        else handleAuthReturn(intent);
    }

    /**
     * Own means https, the home host (case-insensitive), no user info, and either no port or port
     * 443. For example, the home host on port 8443 is not own.
     */
    private static boolean own(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && "footballhub.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Subframe navigations are always left to the WebView. For a native-launch URL, the flow id is
     * stored with an expiry 180,000 ms (3 minutes) ahead and the URL opens externally.
     */
    private boolean route(Uri uri, boolean mainFrame) {
        if (!mainFrame) return false;
        if (nativeLaunch(uri)) {
            getSharedPreferences("tkj-auth", MODE_PRIVATE).edit()
                    .putString("flow", uri.getQueryParameter("id"))
                    .putLong("expires", System.currentTimeMillis() + 180_000).apply();
            external(uri); return true;
        }
        if (own(uri)) return false;
        external(uri); return true;
    }

    /**
     * Only https, mailto, tel and line links are handed to other apps; other schemes get a toast,
     * and a missing handler is caught.
     */
    private void external(Uri uri) {
        String scheme = uri.getScheme();
        try {
            if ("https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme) ||
                    "tel".equalsIgnoreCase(scheme) || "line".equalsIgnoreCase(scheme))
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            else Toast.makeText(this, "ไม่รองรับลิงก์นี้ เปิดผ่าน Chrome แทน", Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "ไม่พบแอปสำหรับเปิดลิงก์นี้", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Save results are matched against the single pending request code. The pending fields are
     * cleared before the ticket check, so a cancelled export leaves nothing behind.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request >= SAVE_IMAGE_FIRST) {
            if (request != pendingSaveRequest) return;
            byte[] image = pendingImage; int ticket = pendingSaveTicket; pendingImage = null;
            pendingSaveTicket = 0; pendingSaveRequest = -1;
            if (!currentExport(ticket)) return;
            // A cancelled or empty pick ends the export without a message.
            if (result == RESULT_OK && data != null && data.getData() != null && image != null)
                saveImage(data.getData(), image, ticket);
            else finishExport(ticket);
            return;
        }
        // parseResult yields null for a cancelled pick, which tells the page nothing was chosen.
        if (request != PICK_FILE || upload == null) return;
        upload.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
        upload = null;
    }

    /**
     * Records the current page and saves the WebView's state, the safe page and the next save
     * request code; onCreate reads them back.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        if (web != null) { rememberPage(web.getUrl()); web.saveState(state); }
        state.putString("lastSafePage", lastSafePage);
        state.putInt("nextSaveRequest", nextSaveRequest); super.onSaveInstanceState(state);
    }

    /**
     * Back first closes the intro, then the reward video. On a foreign or empty page it goes
     * straight to native back.
     */
    @Override public void onBackPressed() {
        if (launchIntro != null) { closeLaunchIntro(); return; }
        if (rewardVideoView != null) { hideRewardVideo(); return; }
        if (web == null || web.getUrl() == null || !own(Uri.parse(web.getUrl()))) { nativeBack(); return; }
        // The page first gets a chance to close an open dialog or return to the today tab.
        web.evaluateJavascript(
            "(()=>{const d=document.querySelector('dialog[open]');if(d){d.close();return true}if(location.hash&&location.hash!=='#today'){location.hash='today';return true}return false})()",
            value -> { if (!"true".equals(value)) nativeBack(); });
    }

    /**
     * Goes back in WebView history when possible, otherwise uses the default back, which leaves
     * the activity.
     */
    private void nativeBack() {
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    /**
     * Measures at most one ACTION_UP every 500 ms while resumed. The delay runs from the event
     * time to the next frame callback; for example, an event at uptime 10,000 ms and a frame at
     * 10,140 ms record 140 ms.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        boolean touchEnd = event.getActionMasked() == MotionEvent.ACTION_UP;
        boolean timedTouch = touchEnd && resumed && SystemClock.uptimeMillis() - lastTouchMeasured >= 500;
        long started = event.getEventTime();
        // The event is dispatched before the frame callback is posted, so the handling work counts
        // toward the next frame.
        boolean handled = super.dispatchTouchEvent(event);
        if (timedTouch) {
            lastTouchMeasured = SystemClock.uptimeMillis();
            // Measures touch-to-next-frame latency.
            Choreographer.getInstance().postFrameCallback(frame -> {
                if (resumed && !isFinishing() && !isDestroyed())
                    NativeQuality.interaction(this, SystemClock.uptimeMillis() - started);
            });
        }
        return handled;
    }

    /**
     * Stops the intro and the reward video, marks the activity not resumed so export results get
     * parked, pauses the notification bridges and the WebView, and flushes cookies.
     */
    @Override protected void onPause() {
        closeLaunchIntro(); hideRewardVideo(); resumed = false;
        GoalNotifications.pause(this); AccountPush.pause(this);
        super.onPause(); setLaunchAnimation(false);
        if (web != null) web.onPause();
        CookiePersistence.request(CookieManager.getInstance());
    }
    /**
     * Restarts the splash animation only while loading, not during a failure. Parked export
     * results are replayed, and quality reports are flushed.
     */
    @Override protected void onResume() {
        super.onResume(); resumed = true;
        if (web != null) web.onResume();
        if (splash != null && splash.getVisibility() == View.VISIBLE && !failed)
            setLaunchAnimation(true);
        resumeExportResult(); GoalNotifications.resume(this); AccountPush.resume(this);
        NativeQuality.flush(this);
    }
    /**
     * Tools sheets are dismissed on configuration changes the activity handles itself.
     */
    @Override public void onConfigurationChanged(Configuration next) {
        dismissToolsSheet(); super.onConfigurationChanged(next);
    }
    /**
     * Cancels exports and posted callbacks before the WebView is destroyed. A pending file chooser
     * gets null, and the WebView is detached from the stage before destroy.
     */
    @Override protected void onDestroy() {
        closeLaunchIntro(); hideRewardVideo(); GoalNotifications.pause(this); AccountPush.pause(this);
        pendingGoalPermission = null; dismissToolsSheet(); cancelImageExport();
        ui.removeCallbacksAndMessages(null); setLaunchAnimation(false);
        if (upload != null) upload.onReceiveValue(null);
        if (web != null) { ui.removeCallbacksAndMessages(null); stage.removeView(web); web.destroy(); }
        super.onDestroy();
    }

    /**
     * Read-only provider for the share URIs that writeSharedImage builds. Every method that can
     * write throws.
     */
    public static final class ShareProvider extends ContentProvider {
        // Only files named by a UUID inside cache/shared are served.
        private File file(Uri uri) throws FileNotFoundException {
            // Requires the "<package>.share" authority, exactly two path segments, and a last
            // segment of 36 lowercase hex or dash characters plus .png. This is the UUID.toString
            // form, which also rules out "..".
            if (!getContext().getPackageName().concat(".share").equals(uri.getAuthority())
                    || uri.getPathSegments().size() != 2 || !"shared".equals(uri.getPathSegments().get(0))
                    || !uri.getLastPathSegment().matches("[a-f0-9-]{36}\\.png")) {
                throw new FileNotFoundException();
            }
            File file = new File(new File(getContext().getCacheDir(), "shared"), uri.getLastPathSegment());
            if (!file.isFile()) throw new FileNotFoundException();
            return file;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any mode other than plain "r" is refused.
            if (!"r".equals(mode)) throw new FileNotFoundException();
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "image/png"; }

        /**
         * Answers the display-name and size columns that receivers commonly ask for, with those
         * two as the default projection. The name is always TKJ-match.png, unknown columns get
         * null, and a missing file returns a null cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            try {
                File file = file(uri);
                if (projection == null) projection = new String[]{"_display_name", "_size"};
                MatrixCursor cursor = new MatrixCursor(projection, 1);
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = "_display_name".equals(projection[i]) ? "TKJ-match.png"
                            : "_size".equals(projection[i]) ? Long.valueOf(file.length()) : null;
                }
                cursor.addRow(row);
                return cursor;
            } catch (FileNotFoundException exception) {
                return null;
            }
        }

        /**
         * Inserts, deletes and updates are not supported by this provider.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

        @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        /**
         * Nothing to set up; paths are resolved per call.
         */
        @Override public boolean onCreate() { return true; }
    }
}
