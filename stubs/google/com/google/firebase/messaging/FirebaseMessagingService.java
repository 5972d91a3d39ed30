/*
 * Stand-in for Google's Firebase Cloud Messaging, which is served only as AARs that need Google
 * Play services and Google's servers. Only the members this app calls, written from its callers.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service the app extends to take pushes and new tokens; the host calls these methods. */
public abstract class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {
  }

  public void onMessageReceived(RemoteMessage message) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
