/*
 * Drives the reminder and account-push flows end to end through the activity, the page's prompt
 * bridge, the job services and the site server that AppTest starts. enableReminders is the shared
 * entry point. It signs in, loads the page, accepts the reminders dialog and answers the
 * notification permission request if one was made. It then waits until both the AccountPush and
 * ReminderJobService preferences show the account registered, and most tests build on that state.
 * Tests then queue items on the site, run jobs as JobScheduler would, and check posted
 * notifications, preferences, pending jobs and the site's request log.
 */
package com.dorvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import site.SiteServer;

/** Jobs 9 to 12 and 15: reminder setting, reminder fetch, account push, native status. */
public class AccountNotificationsTest extends AppTest {
  /**
   * The account id used for sign-in, for queuing items on the site and as accountId in the native
   * status messages.
   */
  static final String ACCOUNT = "member:42";

  /** The signed-in user turns reminders on from the page's dialog and allows notifications. */
  MainActivity enableReminders(String account) throws Exception {
    // The site is started once per test, so a second call for another account reuses the same
    // server and the bindings it already holds.
    if (site == null) site();
    signIn(account);
    // A second call reuses the running activity instead of launching another one.
    MainActivity activity = controller == null ? launch(launcher()) : controller.get();
    pageReady(activity);
    // The prompt's value is the account id; the claim must succeed and leave the reminders dialog
    // as the latest one.
    assertTrue(prompt(activity, "TKJ_NATIVE_NOTIFY_V1", account));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // Robolectric does not answer permission requests, so when the activity made one, the grant is
    // given here and the result is passed back by hand with the request code the activity must
    // use.
    if (shadowOf(activity).getLastRequestedPermission() != null) {
      assertEquals(176, shadowOf(activity).getLastRequestedPermission().requestCode);
      grantNotifications();
      activity.onRequestPermissionsResult(176, new String[] {Manifest.permission.POST_NOTIFICATIONS},
          new int[] {PackageManager.PERMISSION_GRANTED});
    }
    // Registration runs in the background, so both stores are polled: AccountPush must reach state
    // "registered" and ReminderJobService must hold this account before callers inspect either.
    await(() -> "registered".equals(AccountPush.prefs(activity).getString("state", ""))
        && account.equals(ReminderJobService.prefs(activity).getString("account", "")));
    return activity;
  }

  NotificationManager notifications() {
    return app().getSystemService(NotificationManager.class);
  }

  JobScheduler jobs() {
    return app().getSystemService(JobScheduler.class);
  }

  int registers() {
    // Counts every register call in the site's log, duplicates included, so each retry adds one.
    return Collections.frequency(site.requests(), "POST /api/notifications/native/register");
  }

  @Test
  public void enablingRemindersRegistersAndTheReminderJobPostsTheQueuedItem() throws Exception {
    MainActivity activity = enableReminders(ACCOUNT);
    SharedPreferences push = AccountPush.prefs(activity);
    // The stored binding must pass the same identifier shape check that AccountPushPolicyTest pins
    // down, which needs at least 16 characters and no spaces.
    assertTrue(AccountPushPolicy.identifier(push.getString("binding", "")));
    // expiresAt is in epoch milliseconds and must still lie in the future right after
    // registration.
    assertTrue(push.getLong("expiresAt", 0) > System.currentTimeMillis());
    assertNotNull(jobs().getPendingJob(ReminderJobService.JOB_ID));
    assertEquals(1, registers());
    assertTrue(AccountPush.cookie().contains(SiteServer.SESSION + "="));

    // The item's match id "12345" is what the notification's content intent must carry back.
    site.queue(ACCOUNT, "spotlight", "แมตช์สำคัญ · Liverpool พบ Man City", "เริ่ม 20:00", "12345", "2026-12-16");
    runJob(ReminderJobService.class, ReminderJobService.JOB_ID);
    // noticeId(0) is the first notice slot, used for the first posting after reminders are
    // enabled.
    Notification posted = shadowOf(notifications()).getNotification(NotificationDeliveryPolicy.noticeId(0));
    assertEquals("แมตช์สำคัญ · Liverpool พบ Man City", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(NotificationDeliveryPolicy.ACTION, shadowOf(posted.contentIntent).getSavedIntent().getAction());
    assertEquals("12345", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("matchId"));
    // A single spotlight gets the match card, with the names a Thai reader knows.
    View card = posted.bigContentView.apply(activity, new FrameLayout(activity));
    assertEquals("ลิเวอร์พูล", ((TextView) view(card, R.id.spotlight_home)).getText().toString());
    assertEquals("แมนเชสเตอร์ ซิตี้", ((TextView) view(card, R.id.spotlight_away)).getText().toString());
    assertEquals("เริ่ม 20:00", ((TextView) view(card, R.id.spotlight_time)).getText().toString());

    // The next start restores Firebase for the registered push.
    freshProcess();
    // freshProcess cleared the default FirebaseApp, so it exists again only if onCreate set it up
    // from the stored registration.
    app().onCreate();
    assertNotNull(com.google.firebase.FirebaseApp.getInstance());
  }

  @Test
  public void malformedAccountGetsNoDialogAndLogoutClearsItAll() throws Exception {
    MainActivity activity = enableReminders(ACCOUNT);
    ShadowAlertDialog.reset();
    // The value is not a valid account id, so the bridge must show no dialog at all.
    prompt(activity, "TKJ_NATIVE_NOTIFY_V1", "not an id!");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // Logout must turn reminders off, drop the push registration and cancel the pending reminder
    // job in one step.
    prompt(activity, "TKJ_NATIVE_LOGOUT_V1", "");
    assertFalse(ReminderJobService.prefs(activity).getBoolean("enabled", false));
    assertFalse(AccountPush.prefs(activity).getBoolean("registered", true));
    assertNull(jobs().getPendingJob(ReminderJobService.JOB_ID));
    // The revoke call to the site runs in the background, so the request log is polled instead of
    // checked at once.
    await(() -> site.requests().contains("POST /api/notifications/native/revoke"));
  }

  @Test
  public void reminderJobSkipsSeenItemsClearsOnSignOutAndTurnsOffForAnotherAccount() throws Exception {
    MainActivity activity = enableReminders(ACCOUNT);
    site.queue(ACCOUNT, "owner", "มีรายการรอตรวจ", "", "", "");
    site.queue(ACCOUNT, "payment", "ชำระเงินสำเร็จ", "", "", "");
    runJob(ReminderJobService.class, ReminderJobService.JOB_ID);
    // Two queued items give one grouped notice: the first item's title with the count of the rest
    // appended, and one text line per item.
    assertEquals(1, shadowOf(notifications()).size());
    Notification grouped = shadowOf(notifications()).getNotification(NotificationDeliveryPolicy.noticeId(0));
    assertEquals("มีรายการรอตรวจ · อีก 1 เรื่อง", grouped.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(2, grouped.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
    // The same item again is seen: nothing new is posted, and the slot stays where it moved.
    runJob(ReminderJobService.class, ReminderJobService.JOB_ID);
    // The slot moved from 0 to 1 on the first posting and stays at 1 when nothing new arrives.
    assertEquals(1, ReminderJobService.prefs(activity).getInt("noticeSlot", 0));
    assertEquals(1, shadowOf(notifications()).size());
    // The site no longer knows the session: visible notices go, reminders stay on.
    CookieManager.getInstance().setCookie(SITE, SiteServer.SESSION + "=expired");
    // With the session rejected, the job removes the visible notices but leaves the reminder
    // setting on.
    runJob(ReminderJobService.class, ReminderJobService.JOB_ID);
    assertEquals(0, shadowOf(notifications()).size());
    assertTrue(ReminderJobService.prefs(activity).getBoolean("enabled", false));
    // The page's session is now another account's: reminders turn off.
    signIn("member:43");
    runJob(ReminderJobService.class, ReminderJobService.JOB_ID);
    assertFalse(ReminderJobService.prefs(activity).getBoolean("enabled", false));
  }

  @Test
  public void registrationRetriesAConflictWithAFreshInstallation() throws Exception {
    MainActivity activity = enableReminders(ACCOUNT);
    String first = AccountPush.prefs(activity).getString("installation", "");
    // Another member signs in on the page and turns reminders on: the site still binds the
    // installation to the first account, answers 409, and the retry registers a new one.
    enableReminders("member:43");
    // Three register calls are expected: the first account's, the second account's attempt
    // answered with 409, and the retry with a new installation.
    await(() -> registers() == 3);
    // The retry must have replaced the stored installation id, not reused the first one.
    assertNotEquals(first, AccountPush.prefs(activity).getString("installation", ""));
    assertTrue(AccountPush.enabled(activity));
  }

  @Test
  public void rejectedSessionNeedsSignInAndANewTokenRegistersAgain() throws Exception {
    site();
    grantNotifications();
    // A session value the site does not know, set before launch.
    CookieManager.getInstance().setCookie(SITE, SiteServer.SESSION + "=forged");
    MainActivity activity = launch(launcher());
    // enable accepts the request at once; the rejection only shows later as the push state
    // "sign-in-required".
    assertTrue(ReminderJobService.enable(activity, ACCOUNT));
    await(() -> "sign-in-required".equals(AccountPush.prefs(activity).getString("state", "")));
    assertFalse(AccountPush.enabled(activity));

    signIn(ACCOUNT);
    // A token refresh after a valid sign-in triggers registration again, giving the second
    // register call.
    Robolectric.setupService(GoalMessagingService.class).onNewToken("rotated-token");
    await(() -> AccountPush.enabled(activity));
    assertEquals(2, registers());
  }

  @Test
  public void accountPushHintRunsTheJobThatPostsTheItemAndReceiptsIt() throws Exception {
    MainActivity activity = enableReminders(ACCOUNT);
    site.queue(ACCOUNT, "payment", "ชำระเงินสำเร็จ", "สมาชิกรายเดือน", "", "");
    // The site records each push it sends; exactly one is expected for the single queued item.
    List<Map<String, String>> pushes = site.takePushes();
    assertEquals(1, pushes.size());
    // A hint for another binding is dropped.
    Map<String, String> foreign = new java.util.HashMap<>(pushes.get(0));
    // Only bindingId is changed, so the hint is dropped purely for its binding and nothing is
    // added to the pending list.
    foreign.put("bindingId", "another-binding-000000");
    push(foreign);
    assertEquals("[]", AccountPush.prefs(activity).getString("pending", "[]"));
    push(pushes.get(0));
    // A matching hint does not post directly; it schedules the account notification job.
    assertNotNull(jobs().getPendingJob(AccountPush.JOB_ID));
    runJob(AccountNotificationJobService.class, AccountPush.JOB_ID);
    Notification posted = shadowOf(notifications()).getNotification(NotificationDeliveryPolicy.noticeId(0));
    assertEquals("ชำระเงินสำเร็จ", posted.extras.getString(Notification.EXTRA_TITLE));
    // Displaying the item sends a "displayed" receipt for the push's delivery id and empties the
    // pending list.
    assertEquals(Collections.singletonList("displayed"), site.receipts(pushes.get(0).get("deliveryId")));
    assertEquals("[]", AccountPush.prefs(activity).getString("pending", "[]"));
  }

  /** The page asks for a device test; returns the gesture check's callback, before anything runs. */
  static android.webkit.ValueCallback<String> testRequest(MainActivity activity, String action, String requestId) {
    // Uses send rather than prompt so that nothing queued runs before the caller answers the
    // gesture check with "true" or "false".
    send(activity, "TKJ_NATIVE_STATUS_V1",
        "{\"action\":\"" + action + "\",\"requestId\":\"" + requestId + "\",\"accountId\":\"" + ACCOUNT + "\"}");
    return shadowOf(web(activity)).getLastEvaluatedJavascriptCallback();
  }

  static View view(View root, int id) {
    // Asserting here makes a missing view id fail at the lookup instead of as a cast or null error
    // later.
    View found = root.findViewById(id);
    assertNotNull(found);
    return found;
  }

  @Test
  public void nativeStatusAndTheDeviceSelfTestEndWithTheTestCardDisplayed() throws Exception {
    MainActivity activity = enableReminders(ACCOUNT);
    String page = shadowOf(web(activity)).getLastEvaluatedJavascript();
    prompt(activity, "TKJ_NATIVE_STATUS_V1", "{\"action\":\"status\",\"requestId\":\"r1\",\"accountId\":\"" + ACCOUNT + "\"}");
    String status = shadowOf(web(activity)).getLastEvaluatedJavascript();
    // The status answer must be a new script evaluation, distinct from the one left by page
    // loading.
    assertNotEquals(page, status);
    assertTrue(status.startsWith("document.dispatchEvent(new CustomEvent('tkj:native-status'"));
    // The status payload must carry registration, quality, device and self-test sections and echo
    // the request id.
    for (String part : new String[] {"\"registered\":true", "\"quality\":{", "\"device\":{", "\"selfTest\":{", "\"requestId\":\"r1\""}) {
      assertTrue(part, status.contains(part));
    }
    // Without a user gesture the test doesn't start.
    testRequest(activity, "test", "r2").onReceiveValue("false");
    assertEquals("gesture-required", NativeDeviceTest.prefs(activity).getString("errorCode", ""));
    // With the gesture confirmed, the test request reaches the site and the state becomes
    // "accepted" once it answers.
    testRequest(activity, "test", "r3").onReceiveValue("true");
    await(() -> "accepted".equals(NativeDeviceTest.prefs(activity).getString("state", "")));

    // The site's test push moves the state to "received"; only the job run then moves it to
    // "displayed".
    push(site.takePushes().get(0));
    assertEquals("received", NativeDeviceTest.prefs(activity).getString("state", ""));
    runJob(AccountNotificationJobService.class, AccountPush.JOB_ID);
    assertEquals("displayed", NativeDeviceTest.prefs(activity).getString("state", ""));
    Notification card = shadowOf(notifications()).getNotification(NativeDeviceTest.NOTICE_ID);
    View expanded = card.bigContentView.apply(activity, new FrameLayout(activity));
    assertEquals("อาร์เซนอล", ((TextView) view(expanded, R.id.spotlight_home)).getText().toString());
    assertEquals("Arsenal", ((TextView) view(expanded, R.id.home_original)).getText().toString());
    assertEquals("เชลซี", ((TextView) view(expanded, R.id.spotlight_away)).getText().toString());
    assertEquals("ทดสอบ", ((TextView) view(expanded, R.id.spotlight_vs)).getText().toString());
    ImageView crest = (ImageView) view(expanded, R.id.away_crest);
    // A known away team gets its crest drawable shown and the initial-letter fallback hidden.
    assertEquals(View.VISIBLE, crest.getVisibility());
    assertEquals(R.drawable.notice_badge_chelsea, shadowOf(crest.getDrawable()).getCreatedFromResId());
    assertEquals(View.GONE, view(expanded, R.id.away_initial).getVisibility());

    // The page polls the status a few seconds later.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    prompt(activity, "TKJ_NATIVE_STATUS_V1", "{\"action\":\"test-status\",\"requestId\":\"r4\",\"accountId\":\"" + ACCOUNT + "\"}");
    // The poll must reach the site's test status endpoint while the display time stays recorded
    // and the state stays "displayed".
    await(() -> site.requests().contains("POST /api/notifications/native/test/status")
        && NativeDeviceTest.prefs(activity).getLong("displayedAt", 0) > 0);
    assertEquals("displayed", NativeDeviceTest.prefs(activity).getString("state", ""));
  }
}
