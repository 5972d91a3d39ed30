/*
 * Stand-in for Google's Firebase Cloud Messaging, which is served only as AARs that need Google
 * Play services and Google's servers. Only the members this app calls, written from its callers.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/** Messaging of the default Firebase app: the push token this install keeps. */
public final class FirebaseMessaging {
  private static FirebaseMessaging instance;

  private final FirebaseApp app;
  private volatile boolean autoInitEnabled = true;

  private FirebaseMessaging(FirebaseApp app) {
    this.app = app;
  }

  /** Throws IllegalStateException while there is no default Firebase app. */
  public static synchronized FirebaseMessaging getInstance() {
    FirebaseApp app = FirebaseApp.getInstance();
    if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
    return instance;
  }

  public void setAutoInitEnabled(boolean enabled) {
    autoInitEnabled = enabled;
  }

  /**
   * Completes on the main thread with this install's token, made on first use and then kept in
   * the app's storage.
   */
  public Task<String> getToken() {
    SharedPreferences store = app.getApplicationContext()
        .getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE);
    synchronized (FirebaseMessaging.class) {
      String token = store.getString("token", null);
      if (token == null) {
        token = UUID.randomUUID().toString().replace("-", "") + ":"
            + UUID.randomUUID().toString().replace("-", "");
        store.edit().putString("token", token).apply();
      }
      return Task.completed(token);
    }
  }
}
