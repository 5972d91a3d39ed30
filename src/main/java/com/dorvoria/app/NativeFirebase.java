/*
 * Returns the default Firebase app, built from bundled resource options. It throws if those
 * options disagree with the caller's options or with an app already set up, and it turns off
 * default data collection on each call. The method is synchronized, so concurrent callers cannot
 * both initialize the app.
 */
package com.dorvoria.app;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

final class NativeFirebase {
  static synchronized FirebaseApp get(Context context, FirebaseOptions configured) {
    FirebaseOptions options = FirebaseOptions.fromResource(context);
    if (options == null) throw new IllegalStateException("Firebase configuration missing");
    if (configured != null && (!options.getApplicationId().equals(configured.getApplicationId())
        || !options.getProjectId().equals(configured.getProjectId()))) {
      throw new IllegalStateException("Firebase configuration mismatch");
    }
    FirebaseApp app;
    try {
      app = FirebaseApp.getInstance();
    } catch (IllegalStateException missing) {
      // getInstance throws IllegalStateException when no default app exists, which leads to
      // initialization with the application context.
      app = FirebaseApp.initializeApp(context.getApplicationContext(), options);
    }
    // An app created earlier with other options is rejected by application id.
    if (!app.getOptions().getApplicationId().equals(options.getApplicationId())) {
      throw new IllegalStateException("Firebase app mismatch");
    }
    app.setDataCollectionDefaultEnabled(false);
    return app;
  }

  private NativeFirebase() {
  }
}
