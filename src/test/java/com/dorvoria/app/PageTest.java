/*
 * Drives MainActivity under Robolectric as the launcher, the page and the system would. It covers
 * launch, readiness and failure screens, link, download and pop-up routing, sign-in return, file
 * picking, notification taps, back handling, recreation and cookie flushing. Each test launches
 * with launch, then calls the WebView's client and chrome client directly. It reads results from
 * shadows: the WebView's URL, evaluated scripts and reload counts, started activities and toasts.
 * Visible text is found with labelled and checked with shows.
 */
package com.dorvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5 and 17 to 19: MainActivity as the launcher, the page and the system drive it. */
public class PageTest extends AppTest {
  /**
   * A GET request for url with a gesture and no headers, in the main frame or a sub-frame. It
   * gives the client's override and error callbacks the URL and frame they inspect.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /**
   * The WebViewClient the activity installed, taken from the WebView's shadow so tests can invoke
   * its callbacks.
   */
  static WebViewClient client(Activity activity) {
    return shadowOf(web(activity)).getWebViewClient();
  }

  /**
   * True only if a view labelled value exists and isShown holds, which needs the view and all its
   * ancestors visible and attached; a removed or hidden label gives false.
   */
  static boolean shows(Activity activity, String value) {
    View view = labelled(activity.getWindow().getDecorView(), value);
    return view != null && view.isShown();
  }

  @Test
  public void launchRunsTheApplicationShowsSplashAndIntroAndLoadsFreshHome() {
    MainActivity activity = launch(launcher());
    assertTrue(activity.getApplication() instanceof GoalAlertsApplication);
    // The splash title, emblem and intro are all on screen straight after launch.
    assertTrue(shows(activity, "TK&J Match AI"));
    assertNotNull(find(activity.getWindow().getDecorView(), LaunchScene.Emblem.class));
    assertNotNull(find(activity.getWindow().getDecorView(), GoalIntro.class));
    // The home load carries the build and a numeric launch parameter, so each cold start requests
    // a fresh page.
    assertTrue(web(activity).getUrl().matches(
        "https://footballhub\\.example/index\\.html\\?app_build=1\\.0\\.9&launch=[0-9]+"));
    // The first launch clears the WebView cache.
    assertTrue(shadowOf(web(activity)).wasClearCacheCalled());
    // The cache is cleared once: a later launch leaves it.
    controller.pause().stop().destroy();
    MainActivity again = launch(launcher());
    assertFalse(shadowOf(web(again)).wasClearCacheCalled());
    // A prompt the bridge doesn't know gets the page's own dialog.
    assertFalse(prompt(again, "SOMETHING_ELSE", "{}"));
  }

  @Test
  public void readyPageRevealsAndMainFrameErrorShowsFailureWithRetry() {
    MainActivity activity = launch(launcher());
    WebView web = web(activity);
    pageReady(activity);
    // Readiness hides the loading label and records a startup time in NativeQuality's prefs.
    assertFalse(shows(activity, "กำลังเตรียมข้อมูลฟุตบอล…"));
    assertTrue(NativeQuality.prefs(activity).getLong("lastStartupMs", -1) >= 0);
    // A failed sub-resource leaves the page as it is.
    client(activity).onReceivedHttpError(web, request(SITE + "/app.css", false),
        new WebResourceResponse("text/css", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0])));
    assertFalse(shows(activity, "ลองเชื่อมต่ออีกครั้ง"));
    // A 503 for the main frame's own URL replaces the page with the unavailable message and a
    // second button.
    client(activity).onReceivedHttpError(web, request(web.getUrl(), true),
        new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, new ByteArrayInputStream(new byte[0])));
    assertTrue(shows(activity, "บริการยังไม่พร้อม กรุณาลองใหม่อีกครั้ง"));
    assertTrue(shows(activity, "เปิดผ่านเบราว์เซอร์ ↗"));
    // The retry label reloads the WebView once and brings the loading label back.
    labelled(activity.getWindow().getDecorView(), "ลองเชื่อมต่ออีกครั้ง").performClick();
    assertEquals(1, shadowOf(web).getReloadInvocations());
    assertTrue(shows(activity, "กำลังเตรียมข้อมูลฟุตบอล…"));
  }

  @Test
  public void watchdogShowsFailureAfterTwentySeconds() {
    MainActivity activity = launch(launcher());
    WebView web = web(activity);
    // The watchdog is armed by onPageStarted. After 19 s of idling no failure shows; 2 s more, 21
    // s in all, passes the limit.
    client(activity).onPageStarted(web, web.getUrl(), null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
    assertFalse(shows(activity, "เชื่อมต่อนานกว่าปกติ ตรวจอินเทอร์เน็ตหรือกดลองใหม่"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(shows(activity, "เชื่อมต่อนานกว่าปกติ ตรวจอินเทอร์เน็ตหรือกดลองใหม่"));
  }

  @Test
  public void goneRendererShowsFailureAndRetryRecreatesTheActivity() {
    MainActivity activity = launch(launcher());
    WebView web = web(activity);
    // Returning true claims the renderer crash; on Android, false would let the system kill the
    // app.
    assertTrue(client(activity).onRenderProcessGone(web, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    assertTrue(shadowOf(web).wasDestroyCalled());
    // The dead WebView is destroyed and detached, so web() finds none.
    assertNull(web(activity));
    assertTrue(shows(activity, "หน้าจอแอปหยุดทำงาน กดลองใหม่เพื่อเปิดหน้าจออีกครั้ง"));
    // The crash code is stored in NativeQuality's prefs.
    assertEquals("RENDERER_GONE", NativeQuality.prefs(activity).getString("lastErrorCode", ""));
    labelled(activity.getWindow().getDecorView(), "ลองเชื่อมต่ออีกครั้ง").performClick();
    // Retry recreates the activity; after idling, the controller's new activity has a fresh
    // WebView.
    idle();
    assertNotNull(web(controller.get()));
  }

  @Test
  public void linksStayOnTheOwnHostAndOthersOpenOutside() {
    MainActivity activity = launch(launcher());
    WebView web = web(activity);
    WebViewClient client = client(activity);
    // Own-host main-frame links and any sub-frame load stay in the WebView.
    assertFalse(client.shouldOverrideUrlLoading(web, request(SITE + "/about", true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/frame", false)));
    for (String link : new String[] {"https://elsewhere.example/", "mailto:a@b.example", "tel:+6620000000", "line://ti/p/x"}) {
      // Foreign hosts and mailto, tel and other schemes are consumed and handed to an ACTION_VIEW
      // intent with the exact link.
      assertTrue(client.shouldOverrideUrlLoading(web, request(link, true)));
      Intent opened = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, opened.getAction());
      assertEquals(link, opened.getDataString());
    }
    // own(): http, another port, user info and a look-alike host are not the app's origin.
    for (String foreign : new String[] {"http://footballhub.example/", "https://footballhub.example:8443/",
        "https://user@footballhub.example/", "https://footballhub.example.evil.example/"}) {
      // Each is consumed and opened outside; the started intent is taken so the next check sees
      // only its own.
      assertTrue(client.shouldOverrideUrlLoading(web, request(foreign, true)));
      shadowOf(activity).getNextStartedActivity();
    }
    // Scheme and host compare case-insensitively, and the default port 443 counts as the app's own
    // origin.
    assertFalse(client.shouldOverrideUrlLoading(web, request("HTTPS://FootballHub.Example:443/x", true)));
    // intent: links are consumed but start nothing; a toast is shown instead.
    assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;end", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals("ไม่รองรับลิงก์นี้ เปิดผ่าน Chrome แทน", ShadowToast.getTextOfLatestToast());
    // Downloads: https opens outside, other schemes show a message.
    shadowOf(web).getDownloadListener().onDownloadStart("https://footballhub.example/card.pdf", "", "", "application/pdf", 1);
    // An https download is opened outside with its URL.
    assertEquals("https://footballhub.example/card.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    // A blob download starts nothing and only shows a toast.
    shadowOf(web).getDownloadListener().onDownloadStart("blob:https://footballhub.example/1", "", "", "image/png", 1);
    assertEquals("ดาวน์โหลดไฟล์นี้ผ่าน Chrome", ShadowToast.getTextOfLatestToast());
    // A pop-up from a tap: its first navigation goes to the main view (own host) or outside.
    android.os.Message message = new android.os.Handler(Looper.getMainLooper()).obtainMessage();
    // As the system does for window.open, the new WebView goes back through the transport held in
    // the message.
    WebView.WebViewTransport transport = web.new WebViewTransport();
    message.obj = transport;
    // Without a user gesture, the third argument, no window is created.
    assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, message));
    assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
    WebView popup = transport.getWebView();
    // The pop-up's first own-host navigation is loaded in the main WebView, and the pop-up is
    // destroyed.
    assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(SITE + "/help", true)));
    assertEquals(SITE + "/help", web.getUrl());
    assertTrue(shadowOf(popup).wasDestroyCalled());
    // The page's camera or microphone request is denied.
    boolean[] denied = {false};
    // The request asks only for video capture; deny must be called on it.
    shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(SITE); }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { }
      @Override public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
  }

  @Test
  public void signInReturnLoadsTheCallbackOnceAndStaleFlowsAreRefused() {
    MainActivity activity = launch(launcher());
    // A 48-character flow id; its native-launch URL is intercepted and opened outside.
    String flow = "0123456789abcdef0123456789abcdef0123456789abcdef";
    assertTrue(client(activity).shouldOverrideUrlLoading(web(activity),
        request(SITE + "/api/auth/native-launch?id=" + flow, true)));
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    Intent back = new Intent(Intent.ACTION_VIEW,
        Uri.parse("dorvoria://auth/callback?flow=" + flow + "&code=abc123"));
    controller.newIntent(back);
    assertEquals(SITE + "/api/auth/callback?code=abc123&native_flow=" + flow, web(activity).getUrl());
    // The flow works once: the same link again is stale.
    controller.newIntent(back);
    assertEquals("ลิงก์เข้าสู่ระบบหมดอายุ กรุณาเริ่มใหม่", ShadowToast.getTextOfLatestToast());
    // A cancelled sign-in ends on the home page.
    client(activity).shouldOverrideUrlLoading(web(activity), request(SITE + "/api/auth/native-launch?id=" + flow, true));
    controller.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("dorvoria://auth/callback?flow=" + flow + "&error=cancelled")));
    assertEquals(SITE + "/index.html?auth=cancelled#join", web(activity).getUrl());
  }

  /**
   * The system WebView's part of FileChooserParams.parseResult, which Robolectric lacks: the
   * picked item's Uri when the picker returned OK, else null.
   */
  static void systemWebView() throws Exception {
    // The Statics proxy answers any call from its first two arguments. A result code of OK with a
    // non-null Intent gives that Intent's data as a one-element array; otherwise it gives null.
    Object statics = java.lang.reflect.Proxy.newProxyInstance(PageTest.class.getClassLoader(),
        new Class<?>[] {android.webkit.WebViewFactoryProvider.Statics.class}, (proxy, method, args) ->
            (int) args[0] == Activity.RESULT_OK && args[1] != null ? new Uri[] {((Intent) args[1]).getData()} : null);
    // The provider proxy returns statics for every method; set then puts it into WebViewFactory's
    // sProviderInstance field.
    Object provider = java.lang.reflect.Proxy.newProxyInstance(PageTest.class.getClassLoader(),
        new Class<?>[] {android.webkit.WebViewFactoryProvider.class}, (proxy, method, args) -> statics);
    set(android.webkit.WebViewFactory.class, "sProviderInstance", provider);
  }

  @Test
  public void fileChooserOpensThePickerAndHandsItsResultToThePage() throws Exception {
    // Installed before launch, ahead of any chooser result being parsed.
    systemWebView();
    MainActivity activity = launch(launcher());
    Uri[][] received = new Uri[1][];
    ValueCallback<Uri[]> page = value -> received[0] = value;
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };
    // true means the app has taken the callback and must answer it.
    assertTrue(shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(web(activity), page, params));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The started picker carries CATEGORY_OPENABLE, although createIntent did not add it.
    assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
    Uri picked = Uri.parse("content://media/external/images/1");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(picked, received[0][0]);
    // A cancelled picker still answers the page, with null, so its input works again.
    received[0] = new Uri[0];
    shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(web(activity), page, params);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    assertNull(received[0]);
  }

  @Test
  public void notificationTapsOpenTheMatchOrTheInboxColdAndRunning() {
    // A cold start from a goal tap loads the match page in place of the home URL.
    MainActivity cold = launch(new Intent(GoalNotifications.ACTION)
        .putExtra("matchId", "af_123").putExtra("day", "2026-12-16"));
    String match = SITE + "/index.html?goalMatch=af_123&goalDay=2026-12-16#today";
    assertEquals(match, web(cold).getUrl());
    // The page loaded for a tap is the app's own, so it is revealed.
    pageReady(cold);
    assertFalse(shows(cold, "กำลังเตรียมข้อมูลฟุตบอล…"));
    // On a running activity, NotificationDeliveryPolicy.ACTION with an empty day leaves goalDay
    // out.
    controller.newIntent(new Intent(NotificationDeliveryPolicy.ACTION)
        .putExtra("matchId", "77").putExtra("day", ""));
    assertEquals(SITE + "/index.html?goalMatch=77#today", web(cold).getUrl());
    // The open-notifications action loads the inbox.
    controller.newIntent(new Intent("com.dorvoria.app.OPEN_NOTIFICATIONS"));
    assertEquals(NotificationDeliveryPolicy.INBOX_URL, web(cold).getUrl());
    // A goal tap with a malformed match id starts the app normally.
    controller.pause().stop().destroy();
    // A semicolon in the match id fails validation, so the normal home URL with app_build loads.
    MainActivity bad = launch(new Intent(GoalNotifications.ACTION).putExtra("matchId", "12;drop"));
    assertTrue(web(bad).getUrl().startsWith(SITE + "/index.html?app_build="));
  }

  @Test
  public void backClosesTheIntroThenAsksThePageThenGoesBackThenLeaves() {
    MainActivity activity = launch(launcher());
    WebView web = web(activity);
    // The first back only closes the intro.
    activity.onBackPressed();
    assertNull(find(activity.getWindow().getDecorView(), GoalIntro.class));
    // The next back asks the page, through a script that looks for an open dialog, whether it
    // handled back. The answer true keeps the activity open.
    activity.onBackPressed();
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("dialog[open]"));
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    // The page answers false and history exists, so back goes back once.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    // A page off the app's host isn't asked: back goes straight to history.
    web.loadUrl("https://elsewhere.example/");
    String asked = shadowOf(web).getLastEvaluatedJavascript();
    activity.onBackPressed();
    assertEquals(2, shadowOf(web).getGoBackInvocations());
    // No new script was evaluated for the foreign page.
    assertEquals(asked, shadowOf(web).getLastEvaluatedJavascript());
    web.loadUrl(SITE + "/index.html");
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    // With no history and the page declining, back finishes the activity.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void recreatedActivityRestoresItsPageAndReloadsIt() {
    MainActivity activity = launch(launcher());
    web(activity).loadUrl(SITE + "/learn/?tab=2");
    // loadUrl alone does not enter the shadow's history, so the entry is pushed to give saving a
    // current page.
    shadowOf(web(activity)).pushEntryToHistory(SITE + "/learn/?tab=2");
    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    // The saved page keeps the path and drops the query; nextSaveRequest starts at 4096.
    assertEquals(SITE + "/learn/", state.getString("lastSafePage"));
    assertEquals(4096, state.getInt("nextSaveRequest"));
    controller.pause().stop().destroy();
    ActivityController<MainActivity> restored = org.robolectric.Robolectric
        .buildActivity(MainActivity.class, launcher()).setup(state);
    WebView web = web(restored.get());
    // The restored WebView holds the full URL, query included, and is reloaded once.
    assertEquals(SITE + "/learn/?tab=2", web.getUrl());
    assertEquals(1, shadowOf(web).getReloadInvocations());
    // The intro plays only on a fresh start.
    assertNull(find(restored.get().getWindow().getDecorView(), GoalIntro.class));
    // A saved counter below the save codes' range comes back at its floor.
    restored.pause().stop().destroy();
    // 31 is below the range's floor, so it is saved again as 4096.
    state.putInt("nextSaveRequest", 31);
    Bundle again = new Bundle();
    org.robolectric.Robolectric.buildActivity(MainActivity.class, launcher()).setup(state).saveInstanceState(again);
    assertEquals(4096, again.getInt("nextSaveRequest"));
  }

  /** A cookie store that records the threads its flushes run on. */
  static final class RecordingCookies extends android.webkit.RoboCookieManager {
    /**
     * Copy-on-write, so flushes from a background thread can be added while the test thread reads
     * the list.
     */
    final java.util.List<String> flushThreads = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Records the calling thread's name in place of flushing.
     */
    @Override public void flush() {
      flushThreads.add(Thread.currentThread().getName());
    }
  }

  @Test
  public void pageFinishAndPauseFlushCookiesOnOneBackgroundThread() throws Exception {
    RecordingCookies cookies = new RecordingCookies();
    set(org.robolectric.shadows.ShadowCookieManager.class, "cookieManager", cookies);
    MainActivity activity = launch(launcher());
    client(activity).onPageFinished(web(activity), web(activity).getUrl());
    controller.pause();
    await(() -> !cookies.flushThreads.isEmpty());
    // Page finish and pause both flush; every recorded flush must come from the thread named
    // TKJ-cookie-persist.
    assertTrue(cookies.flushThreads.stream().allMatch("TKJ-cookie-persist"::equals));
  }
}
