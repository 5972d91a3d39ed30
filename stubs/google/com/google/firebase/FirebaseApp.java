/*
 * Stand-in for Google's Firebase SDK, which is served only as AARs that need Google Play services
 * and Google's servers. Only the members this app calls, written from its callers.
 */
package com.google.firebase;

import android.content.Context;

/** The default Firebase app of this process, made once by initializeApp. */
public final class FirebaseApp {
  private static FirebaseApp defaultApp;

  private final Context applicationContext;
  private final FirebaseOptions options;
  private volatile boolean dataCollectionDefaultEnabled = true;

  private FirebaseApp(Context applicationContext, FirebaseOptions options) {
    this.applicationContext = applicationContext;
    this.options = options;
  }

  /** Throws IllegalStateException until initializeApp has made the default app. */
  public static synchronized FirebaseApp getInstance() {
    if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
    return defaultApp;
  }

  public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
    if (defaultApp != null) throw new IllegalStateException("Default FirebaseApp already exists");
    defaultApp = new FirebaseApp(context.getApplicationContext(), options);
    return defaultApp;
  }

  public Context getApplicationContext() {
    return applicationContext;
  }

  public FirebaseOptions getOptions() {
    return options;
  }

  public void setDataCollectionDefaultEnabled(boolean enabled) {
    dataCollectionDefaultEnabled = enabled;
  }
}
