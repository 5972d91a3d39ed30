/*
 * When the process starts, initialises NativeQuality, then calls the GoalNotifications and
 * AccountPush restore methods.
 */
package com.dorvoria.app;

import android.app.Application;

public final class GoalAlertsApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    NativeQuality.initialize(this);
    GoalNotifications.restore(this);
    AccountPush.restore(this);
  }
}
