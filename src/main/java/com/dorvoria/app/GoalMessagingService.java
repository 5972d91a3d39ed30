/*
 * Routes Firebase Cloud Messaging events. A new token goes to both GoalNotifications and
 * AccountPush. A message whose data kind is "account-notification" goes to AccountPush, and every
 * other message goes to GoalNotifications.
 */
package com.dorvoria.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class GoalMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    GoalNotifications.tokenChanged(this, token);
    AccountPush.tokenChanged(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    boolean accountEvent = "account-notification".equals(message.getData().get("kind"));
    Map<String, String> data = message.getData();
    if (accountEvent) AccountPush.received(this, data);
    else GoalNotifications.deliver(this, data);
  }
}
