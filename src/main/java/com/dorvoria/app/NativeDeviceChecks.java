/*
 * Probes device state that affects notification delivery, namely the reminder channel, network
 * validation, power saving and background restriction. channel and network return short status
 * words, and snapshot packs these and further readings into a JSON object. Each probe catches its
 * own exceptions and reports "unknown" or JSON null, so one failing system service does not stop
 * the rest.
 */
package com.dorvoria.app;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeDeviceChecks {
  private NativeDeviceChecks() {}

  static String channel(Context context) {
    try {
      NotificationChannel channel = context.getSystemService(NotificationManager.class)
        .getNotificationChannel("tkj-reminders-v1");
      if (channel == null) return "missing";
      // IMPORTANCE_NONE means the user has turned this channel off.
      if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return "blocked";
      return "enabled";
    } catch (Exception exception) {
      return "unknown";
    }
  }

  static String network(Context context) {
    try {
      ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
      Network active = manager.getActiveNetwork();
      if (active == null) return "offline";
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(active);
      if (capabilities == null) return "unknown";
      if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return "online";
      // A network is active but its internet access has not been validated.
      return "unvalidated";
    } catch (Exception exception) {
      return "unknown";
    }
  }

  static JSONObject snapshot(Context context) throws JSONException {
    JSONObject value = new JSONObject()
      .put("apiLevel", Build.VERSION.SDK_INT)
      .put("network", network(context))
      .put("notificationChannel", channel(context));
    try {
      NotificationChannel channel = context.getSystemService(NotificationManager.class)
        .getNotificationChannel("tkj-reminders-v1");
      // A missing channel is mapped to −1 so that the range check below turns it into null.
      int importance = channel == null ? -1 : channel.getImportance();
      // Only importances from 0 to IMPORTANCE_MAX are reported; anything outside that range, such
      // as IMPORTANCE_UNSPECIFIED, becomes null.
      value.put("notificationImportance", importance >= 0 && importance <= NotificationManager.IMPORTANCE_MAX
        ? importance : JSONObject.NULL);
      value.put("notificationSound", channel == null ? JSONObject.NULL : channel.getSound() != null);
    } catch (Exception exception) {
      value.put("notificationImportance", JSONObject.NULL)
        .put("notificationSound", JSONObject.NULL);
    }
    try {
      PowerManager power = context.getSystemService(PowerManager.class);
      value.put("powerSave", power.isPowerSaveMode())
        .put("batteryOptimized", !power.isIgnoringBatteryOptimizations(context.getPackageName()));
    } catch (Exception exception) {
      value.put("powerSave", JSONObject.NULL).put("batteryOptimized", JSONObject.NULL);
    }
    try {
      // isBackgroundRestricted exists only from API 28 (P), so older devices report null.
      value.put("backgroundRestricted", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? context.getSystemService(ActivityManager.class).isBackgroundRestricted()
        : JSONObject.NULL);
    } catch (Exception exception) {
      value.put("backgroundRestricted", JSONObject.NULL);
    }
    return value;
  }
}
