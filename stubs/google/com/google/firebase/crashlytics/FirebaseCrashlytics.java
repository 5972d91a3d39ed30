/*
 * Stand-in for Google's Firebase Crashlytics, a crash-report service that needs Google's servers,
 * which can't be had here: it lets the app's calls run and sends nothing. Only the members this
 * app calls.
 */
package com.google.firebase.crashlytics;

import com.google.firebase.FirebaseApp;

public final class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  private volatile boolean collectionEnabled = true;

  private FirebaseCrashlytics() {
  }

  /** Throws IllegalStateException while there is no default Firebase app. */
  public static FirebaseCrashlytics getInstance() {
    FirebaseApp.getInstance();
    return INSTANCE;
  }

  public void setCrashlyticsCollectionEnabled(boolean enabled) {
    collectionEnabled = enabled;
  }

  /** This stand-in collects no reports, so there are none to delete. */
  public void deleteUnsentReports() {
  }

  /** This stand-in collects no reports, so there are none to send. */
  public void sendUnsentReports() {
  }
}
