package com.dorvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 9 to 12 and 15: reminder setting, reminder fetch, account push, native status. */
public class AccountNotificationsTest extends AppTest {
  static final String ACCOUNT = "member:42";

  /** The user turns reminders on from the page's dialog, as a signed-in member. */
  MainActivity enableReminders() throws Exception {
    site();
    grantNotifications();
    signIn(ACCOUNT);
    MainActivity activity = launch(launcher());
    pageReady(activity);
    assertTrue(prompt(activity, "TKJ_NATIVE_NOTIFY_V1", ACCOUNT));
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> "registered".equals(AccountPush.prefs(activity).getString("state", "")));
    return activity;
  }

  NotificationManager notifications() {
    return app().getSystemService(NotificationManager.class);
  }

  @Test
  public void enablingRemindersRegistersAndTheReminderJobPostsTheQueuedItem() throws Exception {
    MainActivity activity = enableReminders();
    SharedPreferences push = AccountPush.prefs(activity);
    assertTrue(AccountPushPolicy.identifier(push.getString("binding", "")));
    assertTrue(push.getLong("expiresAt", 0) > System.currentTimeMillis());
    assertTrue(site.requests().contains("POST /api/notifications/native/register"));

    site.queue(ACCOUNT, "match", "อาร์เซนอล พบ เชลซี", "เริ่ม 20:00", "12345", "2026-12-16");
    runJob(ReminderJobService.class, ReminderJobService.JOB_ID);
    Notification posted = shadowOf(notifications()).getNotification(NotificationDeliveryPolicy.noticeId(0));
    assertNotNull(posted);
    assertEquals("อาร์เซนอล พบ เชลซี", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(NotificationDeliveryPolicy.ACTION, shadowOf(posted.contentIntent).getSavedIntent().getAction());
  }
}
