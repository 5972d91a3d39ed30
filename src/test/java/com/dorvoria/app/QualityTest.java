package com.dorvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/** Job 16: quality reports from startup, slow touches, errors and crashes. */
public class QualityTest extends AppTest {
  @Test
  public void consentedReportsUploadAndWaitAMinuteBetweenUploads() throws Exception {
    site();
    NativeQuality.consent(app(), true);
    MainActivity activity = launch(launcher());
    pageReady(activity);
    await(() -> site.qualityReports().size() == 1);
    JSONObject report = site.qualityReports().get(0);
    assertEquals(1, report.getInt("v"));
    assertEquals("android", report.getString("platform"));
    assertEquals("1.0.9", report.getString("release"));
    JSONObject sample = report.getJSONArray("samples").getJSONObject(0);
    assertEquals("native_startup_ms", sample.getString("metric"));
    assertFalse(sample.has("_at"));
    // The site answers 204 with no body: a success all the same.
    await(() -> NativeQuality.prefs(activity).getLong("lastReportAt", 0) > 0);
    drain(NativeQuality.class);
    // An error once that upload has finished is kept for the next, a minute on.
    PageTest.client(activity).onReceivedError(web(activity), PageTest.request(web(activity).getUrl(), true), null);
    drain(NativeQuality.class);
    assertTrue(NativeQuality.prefs(activity).getString("pending", "").contains("WEBVIEW_ERROR"));
    assertEquals(1, site.qualityReports().size());
  }

  @Test
  public void slowTouchIsTimedToTheNextFrame() {
    MainActivity activity = launch(launcher());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    long now = SystemClock.uptimeMillis();
    activity.dispatchTouchEvent(MotionEvent.obtain(now - 150, now - 150, MotionEvent.ACTION_UP, 10, 10, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    assertTrue(NativeQuality.prefs(activity).getLong("lastSlowInteractionMs", 0) >= 150);
  }

  @Test
  public void crashIsReportedNextLaunchOnlyIfReportsWereOn() throws Exception {
    site();
    NativeQuality.consent(app(), true);
    // The last run crashed with reports on: the handler's record, then the next launch.
    NativeQuality.prefs(app()).edit().putLong("crashAt", System.currentTimeMillis() - 1_000)
        .putBoolean("crashConsented", true).commit();
    freshProcess();
    app().onCreate();
    await(() -> site.qualityReports().size() == 1);
    assertEquals("NATIVE_CRASH", site.qualityReports().get(0).getJSONArray("samples").getJSONObject(0).getString("code"));
    await(() -> "[]".equals(NativeQuality.prefs(app()).getString("pending", "")));
    // A crash while reports were off is not sent, and Crashlytics' copy is dropped.
    NativeQuality.prefs(app()).edit().putLong("crashAt", System.currentTimeMillis() - 1_000)
        .putBoolean("crashConsented", false).commit();
    freshProcess();
    app().onCreate();
    assertEquals("[]", NativeQuality.prefs(app()).getString("pending", "[]"));
    assertEquals("NATIVE_CRASH", NativeQuality.prefs(app()).getString("lastErrorCode", ""));
    assertEquals(1, site.qualityReports().size());
  }
}
