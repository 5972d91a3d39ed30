package com.dorvoria.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import site.SiteServer;

/** Plays the host's part: the launcher, the page's prompt(), pushes, jobs and the site. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  static final String SITE = "https://footballhub.example";
  protected SiteServer site;
  protected ActivityController<MainActivity> controller;

  protected Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Starts the site stand-in with the app's own Firebase configuration. */
  protected SiteServer site() throws Exception {
    Context context = app();
    site = SiteServer.start(new JSONObject()
        .put("appId", context.getString(R.string.google_app_id))
        .put("projectId", context.getString(R.string.project_id))
        .put("apiKey", context.getString(R.string.google_api_key))
        .put("senderId", context.getString(R.string.gcm_defaultSenderId)));
    return site;
  }

  /** Signs the account in on the site and puts its session cookie into the WebView's store. */
  protected void signIn(String account) {
    CookieManager.getInstance().setCookie(SITE, site.signIn(account));
  }

  protected void grantNotifications() {
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  protected MainActivity launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle();
    return controller.get();
  }

  static WebView web(Activity activity) {
    return find(activity.getWindow().getDecorView(), WebView.class);
  }

  static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        T found = find(((ViewGroup) view).getChildAt(index), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The text view with this text, or the control whose description starts with "label.". */
  static View labelled(View root, String label) {
    CharSequence description = root.getContentDescription();
    if (root instanceof TextView && label.contentEquals(((TextView) root).getText())
        || description != null && description.toString().startsWith(label + ".")) return root;
    if (root instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
        View found = labelled(((ViewGroup) root).getChildAt(index), label);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The page calls prompt(message, value); returns whether the app claimed it. Nothing queued runs. */
  static boolean send(Activity activity, String message, String value) {
    WebView web = web(activity);
    return shadowOf(web).getWebChromeClient().onJsPrompt(
        web, web.getUrl(), message, value, new JsPromptResult(result -> { }));
  }

  /** As send, then the main thread runs what the message queued. */
  static boolean prompt(Activity activity, String message, String value) {
    boolean claimed = send(activity, message, value);
    idle();
    return claimed;
  }

  /** The page finishes loading and its readiness script answers true. */
  static void pageReady(Activity activity) {
    WebView web = web(activity);
    shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    idle();
  }

  static void push(Map<String, String> data) {
    GoalMessagingService service = Robolectric.setupService(GoalMessagingService.class);
    service.onMessageReceived(new RemoteMessage(data));
    idle();
  }

  static JobParameters parameters(int jobId) {
    return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
  }

  /** Starts the job as JobScheduler would and waits until it calls jobFinished. */
  static <T extends JobService> T runJob(Class<T> type, int jobId) {
    T service = Robolectric.setupService(type);
    if (service.onStartJob(parameters(jobId))) await(() -> shadowOf(service).getIsJobFinished());
    return service;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper while background work goes on, until the condition holds. */
  static void await(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 15_000;
    while (System.currentTimeMillis() < deadline) {
      idle();
      if (condition.getAsBoolean()) return;
      try {
        Thread.sleep(10);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        return;
      }
    }
    fail("timed out");
  }

  /** Waits until the work already handed to the class's background thread (its IO) has run. */
  static void drain(Class<?> type) throws Exception {
    ((ExecutorService) get(type, "IO")).submit(() -> { }).get(15, TimeUnit.SECONDS);
  }

  /**
   * Robolectric keeps one process for all tests: the process-wide state the app and the Firebase
   * stand-in keep is set back to a fresh start's after each test.
   */
  @After
  public void stopSite() throws Exception {
    if (site != null) site.stop();
    freshProcess();
  }

  static void freshProcess() throws Exception {
    set(FirebaseApp.class, "defaultApp", null);
    for (String flag : new String[] {"installed", "uploading", "consentedCrashReady", "firebaseConfigured"}) {
      set(NativeQuality.class, flag, false);
    }
    set(NativeQuality.class, "lastAttempt", 0L);
    ((AtomicInteger) get(AccountPush.class, "ACTIVE_SYNC")).set(0);
    set(AccountPush.class, "lastSync", 0L);
    set(AccountPush.class, "pendingToken", null);
    set(AccountPush.class, "foreground", new WeakReference<>(null));
    set(GoalNotifications.class, "lastSync", 0L);
    set(GoalNotifications.class, "foreground", new WeakReference<>(null));
    ((AtomicInteger) get(NativeDeviceTest.class, "ACTIVE")).set(0);
    set(NativeDeviceTest.class, "lastPoll", 0L);
    set(CookiePersistence.class, "shared", null);
    set(android.webkit.WebViewFactory.class, "sProviderInstance", null);
  }

  private static Object get(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  static void set(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
