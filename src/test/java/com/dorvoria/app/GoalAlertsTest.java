/*
 * Drives goal alerts end to end through the app. Each test first enrols the device with enable.
 * That helper sets the page's installation cookie, launches the activity, sends the enable action
 * over the TKJ_GOAL_ALERTS_V1 prompt and grants the notification permission under request code
 * 177. Tests then post goals to the site object, take the single push each goal produces and feed
 * it back with push. They check either the notification manager's shadow or the last script the
 * WebView evaluated. Pausing or resuming controller decides which of the two a push must reach.
 */
package com.dorvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 13 and 14: goal alerts from the page, goal pushes. */
public class GoalAlertsTest extends AppTest {
  /**
   * Baseline with every alert kind on, quiet hours off and scope following. Tests take a fresh
   * copy and override single keys, as the quiet-hours test does with quietEnabled, quietStart and
   * quietEnd.
   */
  static JSONObject settings() throws Exception {
    return new JSONObject().put("enabled", true).put("goals", true).put("corrections", true)
        .put("fullTime", true).put("sound", true).put("vibrate", true).put("quietEnabled", false)
        .put("quietStart", "22:00").put("quietEnd", "07:00").put("scope", "following");
  }

  /** The page has goal alerts on for Arsenal; the user turns them on for this device. */
  MainActivity enable(JSONObject settings) throws Exception {
    site();
    // One team follow dated a minute before now, so it predates every goal posted later; under
    // scope following, only this team's goals are selected.
    JSONArray follows = new JSONArray().put(new JSONObject().put("kind", "team").put("key", "arsenal")
        .put("createdAt", System.currentTimeMillis() - 60_000));
    // Set before launch, so the first page load already carries the settings and follows the page
    // will enrol with.
    CookieManager.getInstance().setCookie(SITE, site.goalInstallation(settings, follows));
    MainActivity activity = launch(launcher());
    pageReady(activity);
    assertTrue(prompt(activity, "TKJ_GOAL_ALERTS_V1", "{\"action\":\"enable\"}"));
    // The permission request is made asynchronously, so the test waits for it before reading its
    // code; 177 must equal the code passed to onRequestPermissionsResult below.
    await(() -> shadowOf(activity).getLastRequestedPermission() != null);
    assertEquals(177, shadowOf(activity).getLastRequestedPermission().requestCode);
    grantNotifications();
    // The grant is delivered by calling the callback directly with the same code 177 and a granted
    // result for POST_NOTIFICATIONS.
    activity.onRequestPermissionsResult(177, new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_GRANTED});
    // Enrolment counts as done only when the stored enabled flag is true and the page has been
    // told so; waiting on one alone could return before the other.
    await(() -> GoalNotifications.prefs(activity).getBoolean("enabled", false)
        && String.valueOf(lastEvent(activity)).contains("\"enabled\":true"));
    return activity;
  }

  /**
   * Native code reports status and pushes by evaluating script in the WebView, so the last
   * evaluated script is what tests inspect.
   */
  static String lastEvent(MainActivity activity) {
    return shadowOf(web(activity)).getLastEvaluatedJavascript();
  }

  /**
   * Posts one goal for home against chelsea in match matchId on a fixed day and returns the push
   * the site queued; the assertion fails on zero or several pushes.
   */
  Map<String, String> goal(String home, String matchId) throws Exception {
    // Events made in the same millisecond as the enrolment are not after it.
    Thread.sleep(5);
    // The title is a fixed prefix plus home, which the background test reads back as the
    // notification title.
    site.goal("goal", matchId, "2026-12-16", home, "chelsea", "epl", "ประตู! " + home, "นาที 12");
    List<Map<String, String>> pushes = site.takePushes();
    assertEquals(1, pushes.size());
    return pushes.get(0);
  }

  NotificationManager notifications() {
    return app().getSystemService(NotificationManager.class);
  }

  @Test
  public void enableRegistersTheTokenTellsThePageAndSeenAndDisableFollow() throws Exception {
    MainActivity activity = enable(settings());
    // Enrolment must have posted the device token to the site.
    assertTrue(site.requests().contains("POST /api/goal-alerts/native-token"));
    assertTrue(lastEvent(activity).startsWith("document.dispatchEvent(new CustomEvent(\"tkj:goal-native-status\""));
    assertTrue(lastEvent(activity).contains("\"enabled\":true"));
    // A malformed request from the page is dropped.
    int before = site.requests().size();
    prompt(activity, "TKJ_GOAL_ALERTS_V1", "{not json");
    // Runs pending GoalNotifications work first, so a request sent late would still be counted
    // before the sizes are compared.
    drain(GoalNotifications.class);
    assertEquals(before, site.requests().size());

    String installation = GoalNotifications.prefs(activity).getString("installation", "");
    // The seen action must carry the installation id stored at enrolment for its event key to be
    // recorded.
    prompt(activity, "TKJ_GOAL_ALERTS_V1", new JSONObject().put("action", "seen").put("eventKey", "goal:9:1")
        .put("matchId", "9").put("observedAt", System.currentTimeMillis()).put("installationId", installation).toString());
    assertTrue(GoalNotifications.prefs(activity).getStringSet("seen", null).contains("goal:9:1"));

    prompt(activity, "TKJ_GOAL_ALERTS_V1", "{\"action\":\"disable\"}");
    assertFalse(GoalNotifications.prefs(activity).getBoolean("enabled", true));
    assertTrue(lastEvent(activity).contains("\"enabled\":false"));
    // The local flag and the page event are checked at once, but removal from the site is awaited
    // because it is sent later.
    await(() -> site.requests().contains("POST /api/goal-alerts/remove-device"));
  }

  @Test
  public void goalPushNotifiesInTheBackgroundAndGoesToThePageInFront() throws Exception {
    MainActivity activity = enable(settings());
    // With the activity paused, the next push must become a system notification rather than a page
    // event.
    controller.pause();
    Map<String, String> push = goal("arsenal", "777");
    push(push);
    // Goal notifications are tagged with tkj-goal: plus the match id and use id 0, so one match
    // holds one notification.
    Notification shown = shadowOf(notifications()).getNotification("tkj-goal:777", 0);
    assertNotNull(shown);
    assertEquals("ประตู! arsenal", shown.extras.getString(Notification.EXTRA_TITLE));
    // Quiet hours are off in settings(), so the sounding channel is used.
    assertEquals("tkj-goals-sound-v1", shown.getChannelId());
    Intent open = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(GoalNotifications.ACTION, open.getAction());
    // The tap intent carries GoalNotifications.ACTION and a URL with goalMatch, goalDay and the
    // today fragment.
    assertEquals(SITE + "/index.html?goalMatch=777&goalDay=2026-12-16#today", open.getDataString());
    // The same event again is dropped.
    notifications().cancelAll();
    push(push);
    assertNull(shadowOf(notifications()).getNotification("tkj-goal:777", 0));

    // Once resumed, a push is dispatched to the page as a tkj:goal-push event carrying the match
    // id, and no notification is posted.
    controller.resume();
    push(goal("arsenal", "778"));
    assertTrue(lastEvent(activity).startsWith("document.dispatchEvent(new CustomEvent(\"tkj:goal-push\""));
    assertTrue(lastEvent(activity).contains("\"matchId\":\"778\""));
    assertNull(shadowOf(notifications()).getNotification("tkj-goal:778", 0));
  }

  @Test
  public void quietHoursSilenceAlertsAndUnfollowedTeamsAreSkipped() throws Exception {
    ZonedDateTime bangkok = ZonedDateTime.now(ZoneId.of("Asia/Bangkok"));
    // Quiet hours run from an hour before to two hours after the current Bangkok hour, so now is
    // inside them. For example, at 14:37 the window is 13:00 to 16:00; the test relies on the app
    // judging quiet hours in that zone.
    JSONObject quiet = settings().put("quietEnabled", true)
        .put("quietStart", String.format("%02d:00", bangkok.minusHours(1).getHour()))
        .put("quietEnd", String.format("%02d:00", bangkok.plusHours(2).getHour()));
    enable(quiet);
    controller.pause();
    push(goal("arsenal", "801"));
    // A followed team's goal still notifies inside quiet hours, but on the silent channel.
    assertEquals("tkj-goals-silent-v1", shadowOf(notifications()).getNotification("tkj-goal:801", 0).getChannelId());
    // liverpool is not followed and the scope is following, so no notification is posted.
    push(goal("liverpool", "802"));
    assertNull(shadowOf(notifications()).getNotification("tkj-goal:802", 0));
  }
}
