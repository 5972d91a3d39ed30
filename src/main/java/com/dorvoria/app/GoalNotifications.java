/*
 * Registers this device for server-driven goal alerts over Firebase Cloud Messaging, then filters
 * incoming pushes and shows them. request and disable call the goal-alerts HTTP API on one
 * background thread, using the session cookie and the CSRF token that the status GET returns. They
 * cache the installation, settings, follows and Firebase config in a private SharedPreferences
 * file. deliver checks each push against that cached state, the seen-key set and each match's
 * latest observation time, then gives it to the resumed activity or posts a system notification. A
 * shared generation counter makes older pending work give up once a newer request or a disable
 * starts.
 */
package com.dorvoria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and helpers; the private constructor at the end blocks instances.
 */
final class GoalNotifications {
  static final String ACTION = "com.dorvoria.app.OPEN_GOAL";
  static final String ORIGIN = "https://footballhub.example";
  /**
   * COOKIE is the cookie name matched in the web view cookie store and in Set-Cookie headers.
   * PREFS names the preferences file that holds every key read below.
   */
  private static final String COOKIE = "__Host-tkj_goals", PREFS = "tkj-goal-alerts";
  /**
   * show chooses one of these three channel ids for each notification, based on the payload flags,
   * the sound and vibrate settings and quiet hours.
   */
  private static final String CHANNEL_SOUND = "tkj-goals-sound-v1";
  private static final String CHANNEL_SOUND_NO_VIBRATE = "tkj-goals-sound-only-v1";
  private static final String CHANNEL_SILENT = "tkj-goals-silent-v1";
  /**
   * A single worker thread runs network calls and the preference writes that follow them one at a
   * time, in submit order.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor(
    runnable -> new Thread(runnable, "TKJ-goal-registration")
  );
  /**
   * Used to reach the main thread for activity callbacks, the permission prompt and foreground
   * event delivery.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * request and disable bump this counter. Queued tasks capture the value and return once it
   * differs, so the latest user action wins over one still in flight.
   */
  private static volatile int generation;
  /**
   * Wall-clock time of the last status sync started by resume, used to allow at most one sync per
   * minute.
   */
  private static long lastSync;
  /**
   * The resumed activity, held weakly so a destroyed activity is not kept alive. Pushes go here
   * first and disable reports its status here.
   */
  private static WeakReference<MainActivity> foreground = new WeakReference<>(null);

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Below API 33 only the app-level enabled check applies. From 33 on, the POST_NOTIFICATIONS
   * runtime grant is also required.
   */
  static boolean allowed(Context context) {
    return (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
      android.Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED)
      && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  /**
   * A missing or corrupted stored string reads as an empty object, so optX lookups return their
   * defaults instead of throwing.
   */
  private static JSONObject json(String value) {
    try {
      return new JSONObject(value);
    } catch (Exception error) {
      return new JSONObject();
    }
  }

  /**
   * Returns the whole "name=value" pair for the goal cookie, or "" when it is absent. Callers
   * treat "" as having no session. They compare the value before and after async work to see
   * whether the session changed.
   */
  private static String cookie() {
    String all = CookieManager.getInstance().getCookie(ORIGIN);
    if (all == null) return "";
    for (String raw : all.split(";")) {
      String candidate = raw.trim();
      if (candidate.startsWith(COOKIE + "=")) return candidate;
    }
    return "";
  }

  /**
   * Checks the shape of the four Firebase fields and that the sender id equals the number inside
   * the app id. For example, appId "1:12345:android:abcdef12" splits into "1", "12345", …, so
   * senderId must be "12345". Index 1 always exists here because && evaluates the appId pattern
   * first.
   */
  static boolean validConfig(JSONObject value) {
    if (value == null) return false;
    String appId = value.optString("appId");
    String sender = value.optString("senderId");
    return value.optString("projectId").matches("[a-z][a-z0-9-]{4,61}[a-z0-9]")
      && appId.matches("1:[0-9]{4,20}:android:[a-fA-F0-9]{8,64}")
      && value.optString("apiKey").matches("AIza[A-Za-z0-9_-]{35}")
      && sender.matches("[0-9]{4,20}")
      && appId.split(":")[1].equals(sender);
  }

  /**
   * Synchronized so two threads cannot set up Firebase at once. Returns false on invalid config,
   * when Google Play services is unavailable, or when setup throws. On success it syncs auto-init
   * before reporting readiness.
   */
  static synchronized boolean initialize(Context context, JSONObject value) {
    if (!validConfig(value)
      || GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) return false;
    try {
      NativeFirebase.get(context, new FirebaseOptions.Builder()
        .setProjectId(value.optString("projectId"))
        .setApplicationId(value.optString("appId"))
        .setApiKey(value.optString("apiKey"))
        .setGcmSenderId(value.optString("senderId"))
        .build());
      refreshAutoInit(context);
      NativeQuality.firebaseReady(context);
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Token auto-init stays on while either goal alerts or AccountPush is enabled, so turning off
   * one feature does not switch it off for the other. Failures are ignored, for example when no
   * Firebase app has been set up.
   */
  static void refreshAutoInit(Context context) {
    try {
      FirebaseMessaging.getInstance().setAutoInitEnabled(
        prefs(context).getBoolean("enabled", false) || AccountPush.enabled(context)
      );
    } catch (Exception ignored) {}
  }

  /**
   * The config may sit under "firebase" or "publicConfig", and either may wrap a further
   * "publicConfig". request unwraps it the same way. Throws when the result fails validConfig.
   */
  static JSONObject publicConfig() throws Exception {
    JSONObject api = requestJson("/api/goal-alerts", "GET", cookie(), null, null);
    JSONObject embedded = api.optJSONObject("firebase");
    JSONObject value = embedded != null ? embedded : api.optJSONObject("publicConfig");
    if (value != null && value.optJSONObject("publicConfig") != null) value = value.optJSONObject("publicConfig");
    if (!validConfig(value)) throw new IOException("Firebase unavailable");
    return value;
  }

  /**
   * At startup, sets up Firebase again from the config saved by register, but only while alerts
   * are marked enabled.
   */
  static void restore(Context context) {
    if (prefs(context).getBoolean("enabled", false)
      && initialize(context, json(prefs(context).getString("config", "")))) refreshAutoInit(context);
  }

  /**
   * Records the activity as foreground even when no sync runs. While alerts are enabled, a status
   * request runs only if more than 60 000 ms have passed. For example, a resume 30 000 ms after
   * the last sync is skipped.
   */
  static void resume(MainActivity activity) {
    foreground = new WeakReference<>(activity);
    if (!prefs(activity).getBoolean("enabled", false)
      || System.currentTimeMillis() - lastSync <= 60_000) return;
    lastSync = System.currentTimeMillis();
    request(activity, "status");
  }

  /**
   * Clears the reference only when it holds this same activity, so a late pause of an old activity
   * does not drop a newer one.
   */
  static void pause(MainActivity activity) {
    if (foreground.get() == activity) foreground.clear();
  }

  /**
   * Blocking HTTP call to the API origin. Throws on any non-2xx status, when the body exceeds 262
   * 144 bytes (256 KiB), or when the body is not a JSON object.
   */
  private static JSONObject requestJson(
    String route, String method, String cookie, String csrf, JSONObject body
  ) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + route).openConnection();
    // Redirects are not followed, so any 3xx response fails the status check. The cookie and CSRF
    // headers then go only to the configured origin.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "DorvoRiaAndroid/" + MainActivity.VERSION + " TKJGoalAlerts/1");
    connection.setRequestProperty("Origin", ORIGIN);
    // With no session the Cookie header is omitted and the request goes out anonymously.
    if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
    if (csrf != null && !csrf.isEmpty()) connection.setRequestProperty("X-TKJ-Goal-CSRF", csrf);
    try {
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // The declared length is the UTF-8 byte count, which can exceed the character count for
        // non-ASCII text.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      }
      int status = connection.getResponseCode();
      if (status < 200 || status > 299) throw new IOException("Goal registration unavailable");
      // Only Set-Cookie values for the goal cookie are copied into the web view store, so a
      // renewed session reaches the web content and later cookie() reads.
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
        if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
        for (String value : header.getValue()) {
          if (value.startsWith(COOKIE + "=")) CookieManager.getInstance().setCookie(ORIGIN, value);
        }
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // Checked before writing. For example, with 260 000 bytes buffered, a 4 096-byte read
          // would make 264 096 > 262 144, so it throws.
          if (output.size() + count > 262_144) throw new IOException("Goal response limit");
          output.write(buffer, 0, count);
        }
      }
      CookiePersistence.request(CookieManager.getInstance());
      return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
    } finally {
      // Runs after both success and failure, so no connection is left open.
      connection.disconnect();
    }
  }

  /**
   * "disable" runs at once on the calling thread. "enable" and "status" go to the worker, and any
   * other command is ignored. Both fetch server status and cache it. "status" then re-registers
   * silently if already enabled. "enable" first asks for notification permission on the main
   * thread.
   */
  static void request(MainActivity activity, String command) {
    if ("disable".equals(command)) {
      disable(activity);
      return;
    }
    if (!"enable".equals(command) && !"status".equals(command)) return;
    final WeakReference<MainActivity> owner = new WeakReference<>(activity);
    final Context context = activity.getApplicationContext();
    // Claiming a new generation here makes earlier request and register tasks that are still
    // queued or waiting for a token return early.
    final int work = ++generation;
    IO.execute(() -> {
      try {
        JSONObject status = requestJson("/api/goal-alerts", "GET", cookie(), null, null);
        // Read after the GET, because that response may have replaced the cookie through
        // Set-Cookie. Later steps compare against this value.
        final String currentCookie = cookie();
        String installationId = status.optString("installationId");
        String csrf = status.optString("csrfToken");
        JSONObject firebase = status.optJSONObject("firebase");
        if (firebase == null) firebase = status.optJSONObject("publicConfig");
        if (firebase != null && firebase.optJSONObject("publicConfig") != null) {
          firebase = firebase.optJSONObject("publicConfig");
        }
        boolean configured = validConfig(firebase)
          && status.optJSONObject("push") != null
          && status.optJSONObject("push").optBoolean("nativeConfigured");
        // Checked before any preference write, so a superseded request changes nothing on disk.
        if (work != generation) return;
        SharedPreferences preferences = prefs(context);
        boolean sameInstallation = installationId.equals(preferences.getString("installation", ""));
        boolean enabled = status.optJSONObject("settings") != null
          && status.optJSONObject("settings").optBoolean("enabled");
        if (!sameInstallation || !enabled) {
          // Installation changed or alerts are off on the server: reset local state.
          preferences.edit().putBoolean("enabled", false).remove("seen").remove("latestObserved").apply();
          cancelVisible(context);
          refreshAutoInit(context);
        }
        // Server settings and follows are cached even when alerts are off, so deliver and selected
        // can filter without a network call.
        preferences.edit()
          .putBoolean("configured", configured)
          .putString("installation", installationId)
          .putString("settings", status.optJSONObject("settings") == null ? "{}" : status.optJSONObject("settings").toString())
          .putString("follows", status.optJSONArray("follows") == null ? "[]" : status.optJSONArray("follows").toString())
          .putLong("scopeEnabledAt", status.optLong("enabledAt", 0))
          .apply();
        if (!configured) {
          // Native push is not configured on the server: turn local alerts off.
          preferences.edit().putBoolean("enabled", false).remove("seen").remove("latestObserved").apply();
          cancelVisible(context);
          refreshAutoInit(context);
          emit(owner, false, false, "บริการแจ้งเตือนเข้า Android กำลังเตรียมพร้อม อ่าน Goal Alerts ในแอปได้");
          return;
        }
        // Runs only after the not-configured branch has returned. The exception reaches the catch
        // below, which reports a retry message.
        if (installationId.isEmpty() || csrf.isEmpty() || currentCookie.isEmpty()) {
          throw new IOException("Goal installation unavailable");
        }
        // A status refresh re-registers only when local enabled, server enabled and permission all
        // hold. It passes permissionAction false so the stored enabledAt is kept.
        if ("status".equals(command)) {
          if (!preferences.getBoolean("enabled", false) || !enabled || !allowed(context)) {
            emit(owner, true, false, allowed(context) ? "กดเปิดรับแจ้งเตือนประตูบนเครื่องนี้" : "ยังไม่ได้อนุญาตแจ้งเตือนบนเครื่องนี้");
            return;
          }
          register(context, owner, status, firebase, currentCookie, csrf, work, false);
          return;
        }
        if (!enabled) {
          emit(owner, true, false, "เปิด Goal Alerts ก่อน แล้วเปิดรับแจ้งเตือนบนเครื่องนี้");
          return;
        }
        final JSONObject config = firebase;
        // The permission prompt needs the main thread and a live activity. The generation is
        // checked again before prompting and inside the callback, because the user may answer
        // after a newer request or a disable.
        MAIN.post(() -> {
          MainActivity current = owner.get();
          if (current == null || current.isFinishing() || current.isDestroyed() || work != generation) return;
          current.askGoalNotificationPermission(() -> {
            if (work != generation) return;
            IO.execute(() -> register(context, owner, status, config, currentCookie, csrf, work, true));
          });
        });
      } catch (Exception error) {
        // On any failure, reports the last cached configured and enabled values rather than
        // guessing new ones.
        emit(owner, prefs(context).getBoolean("configured", false), prefs(context).getBoolean("enabled", false), "เชื่อมต่อแจ้งเตือนไม่สำเร็จ กรุณาลองใหม่");
      }
    });
  }

  /**
   * Runs on the worker. It sets up Firebase, fetches the token asynchronously, posts it to the
   * native-token endpoint and only then marks alerts enabled. Before and after each async hop it
   * checks that the generation and cookie are unchanged, and permission also before the token is
   * posted.
   */
  private static void register(
    Context context,
    WeakReference<MainActivity> owner,
    JSONObject status,
    JSONObject config,
    String cookie,
    String csrf,
    int work,
    boolean permissionAction
  ) {
    if (work != generation || !cookie.equals(cookie()) || !allowed(context)) return;
    if (!initialize(context, config)) {
      emit(owner, true, false, "อุปกรณ์นี้ยังเชื่อมต่อ Google Play services ไม่ได้");
      return;
    }
    String installationId = status.optString("installationId");
    // Without an executor, the Task listener runs on the main thread, which is why the network
    // step is handed back to IO below.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (!task.isSuccessful() || task.getResult() == null) {
        emit(owner, true, false, "ยังลงทะเบียนแจ้งเตือนไม่สำเร็จ กรุณาลองใหม่");
        return;
      }
      final String token = task.getResult();
      IO.execute(() -> {
        try {
          if (work != generation || !cookie.equals(cookie()) || !allowed(context)) return;
          JSONObject registerBody = new JSONObject().put("token", token);
        JSONObject enrolled = requestJson(
          "/api/goal-alerts/native-token", "POST", cookie, csrf, registerBody
        );
          if (work != generation || !cookie.equals(cookie())) return;
          SharedPreferences preferences = prefs(context);
          // Take the server's enrollment time when newly enabled or the installation changed.
          long enabledAt = preferences.getLong("enabledAt", 0L);
          // The start of the delivery window is reset from the server's ISO-8601 "asOf" after a
          // permission grant, an installation change, or when none is stored. A plain status
          // refresh keeps the old value. If parsing fails, the device clock is used.
          if (permissionAction || !installationId.equals(preferences.getString("installation", "")) || enabledAt <= 0L) {
            try {
              enabledAt = Instant.parse(enrolled.optString("asOf")).toEpochMilli();
            } catch (Exception ignored) {
              enabledAt = System.currentTimeMillis();
            }
          }
          // The config is saved so restore can set up Firebase again on the next start without a
          // network call.
          preferences.edit()
            .putBoolean("enabled", true)
            .putBoolean("configured", true)
            .putString("installation", installationId)
            .putString("config", config.toString())
            .putLong("enabledAt", enabledAt)
            .apply();
          refreshAutoInit(context);
          // Creating a channel id that already exists leaves the user's settings for that channel
          // in place.
          channels(context);
          emit(owner, true, true, "เปิดรับแจ้งเตือนประตูบน Android แล้ว");
        } catch (Exception ignored) {
          emit(owner, true, false, "ยังลงทะเบียนแจ้งเตือนไม่สำเร็จ กรุณาลองใหม่");
        }
      });
    });
  }

  /**
   * Re-posts a refreshed token only when alerts are still enabled locally, the cookie did not
   * change during the GET, the installation matches the cached one, and server settings are
   * enabled. Failures are dropped.
   */
  static void tokenChanged(Context context, String token) {
    if (!prefs(context).getBoolean("enabled", false)) return;
    IO.execute(() -> {
      try {
        String currentCookie = cookie();
        JSONObject status = requestJson("/api/goal-alerts", "GET", currentCookie, null, null);
        if (!prefs(context).getBoolean("enabled", false)
          || !currentCookie.equals(cookie())
          || !prefs(context).getString("installation", "").equals(status.optString("installationId"))) return;
        JSONObject settings = status.optJSONObject("settings");
        if (settings == null || !settings.optBoolean("enabled")) return;
        requestJson(
          "/api/goal-alerts/native-token", "POST", currentCookie, status.optString("csrfToken"), new JSONObject().put("token", token)
        );
      } catch (Exception ignored) {}
    });
  }

  /**
   * Local state is cleared on the calling thread before any network work, so alerts stop even if
   * the server call fails. The generation bump cancels pending enable and status work. Server
   * removal then runs on the worker with a fresh CSRF token.
   */
  static void disable(Context context) {
    generation += 1;
    prefs(context).edit().putBoolean("enabled", false).remove("seen").remove("latestObserved").apply();
    cancelVisible(context);
    refreshAutoInit(context);
    // Reports to the current foreground reference, which may be empty, in which case nothing is
    // shown.
    emit(foreground, prefs(context).getBoolean("configured", false), false, "ปิดรับแจ้งเตือนประตูบนเครื่องนี้แล้ว");
    IO.execute(() -> {
      try {
        String currentCookie = cookie();
        JSONObject status = requestJson("/api/goal-alerts", "GET", currentCookie, null, null);
        if (currentCookie.equals(cookie())) {
          requestJson(
            "/api/goal-alerts/remove-device",
            "POST",
            currentCookie,
            status.optString("csrfToken"),
            new JSONObject().put("kind", "native")
          );
        }
      } catch (Exception ignored) {}
    });
  }

  /**
   * Posts a status event to a live activity. enabled is reported true only if permission is still
   * granted when the event is built.
   */
  private static void emit(
    WeakReference<MainActivity> owner, boolean configured, boolean enabled, String message
  ) {
    MAIN.post(() -> {
      MainActivity current = owner.get();
      if (current == null || current.isFinishing() || current.isDestroyed()) return;
      try {
        current.emitGoalEvent("tkj:goal-native-status", new JSONObject()
          .put("supported", true)
          .put("configured", configured)
          .put("enabled", enabled && allowed(current))
          .put("permission", allowed(current) ? "granted" : "denied")
          .put("message", message));
      } catch (JSONException ignored) {}
    });
  }

  /**
   * Sets up three channels: high importance with vibration, low importance with no sound or
   * vibration, and high importance without vibration.
   */
  private static void channels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel sound = new NotificationChannel(
      CHANNEL_SOUND, "ประตูและผลฟุตบอล", NotificationManager.IMPORTANCE_HIGH
    );
    sound.enableVibration(true);
    manager.createNotificationChannel(sound);
    NotificationChannel quiet = new NotificationChannel(
      CHANNEL_SILENT, "ประตูและผลฟุตบอล · เงียบ", NotificationManager.IMPORTANCE_LOW
    );
    quiet.setSound(null, null);
    quiet.enableVibration(false);
    manager.createNotificationChannel(quiet);
    NotificationChannel soundOnly = new NotificationChannel(
      CHANNEL_SOUND_NO_VIBRATE,
      "ประตูและผลฟุตบอล · ไม่สั่น",
      NotificationManager.IMPORTANCE_HIGH
    );
    soundOnly.enableVibration(false);
    manager.createNotificationChannel(soundOnly);
  }

  /**
   * Cancels only notifications whose tag starts with "tkj-goal:", the prefix show uses, and leaves
   * the app's other notifications alone.
   */
  private static void cancelVisible(Context context) {
    try {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      for (StatusBarNotification active : manager.getActiveNotifications()) {
        if (active.getTag() != null && active.getTag().startsWith("tkj-goal:")) {
          manager.cancel(active.getTag(), active.getId());
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Returns 0 when the match has no stored observation.
   */
  private static long latestObservation(SharedPreferences preferences, String matchId) {
    return json(preferences.getString("latestObserved", "{}")).optLong(matchId, 0);
  }

  /**
   * Copies the stored match-to-time JSON into a map, lets
   * GoalNotificationPolicy.rememberObservation update it for this match, and serializes the result
   * for storage.
   */
  private static String observationHistory(
    SharedPreferences preferences, String matchId, long observedAt, long now
  ) {
    JSONObject stored = json(preferences.getString("latestObserved", "{}"));
    Map<String, Long> values = new HashMap<>();
    for (Iterator<String> keys = stored.keys(); keys.hasNext();) {
      String key = keys.next();
      values.put(key, stored.optLong(key, 0));
    }
    return new JSONObject(
      GoalNotificationPolicy.rememberObservation(values, matchId, observedAt, now)
    ).toString();
  }

  /**
   * Records an event the app has already handled, so a later push with the same eventKey is
   * rejected by deliver. It uses the same time window as deliver: observedAt at most 60 000 ms
   * ahead of now and at most 300 000 ms old. Synchronized with deliver so their read-modify-write
   * of "seen" does not interleave.
   */
  static synchronized void acknowledge(Context context, JSONObject event) {
    SharedPreferences preferences = prefs(context);
    String eventKey = event.optString("eventKey");
    String matchId = event.optString("matchId");
    long observedAt = event.optLong("observedAt", 0);
    long now = System.currentTimeMillis();
    if (!preferences.getBoolean("enabled", false)
      || !preferences.getString("installation", "").equals(event.optString("installationId"))
      || !eventKey.matches("[A-Za-z0-9:_-]{1,220}")
      || !GoalNotificationPolicy.validMatch(matchId)
      || observedAt <= 0
      || observedAt > now + 60_000
      || now - observedAt > 300_000) return;
    Set<String> previous = new HashSet<>(preferences.getStringSet("seen", Collections.emptySet()));
    // At 300 keys the whole set is emptied rather than trimmed, so keys seen before the reset can
    // pass again.
    if (previous.size() >= 300) previous.clear();
    previous.add(eventKey);
    preferences.edit()
      .putStringSet("seen", previous)
      .putString("latestObserved", observationHistory(preferences, matchId, observedAt, now))
      .apply();
  }

  /**
   * Applies the per-type toggles, the follow list and the scope start. The start is the later of
   * the local enabledAt and the server's scopeEnabledAt. For example, 1 000 and 5 000 give 5 000,
   * so anything observed before 5 000 is dropped. A corrupted follows string rejects every event.
   */
  private static boolean selected(SharedPreferences preferences, Map<String, String> data, long observedAt) {
    JSONObject settings = json(preferences.getString("settings", "{}"));
    String type = data.get("type");
    if (!settings.optBoolean("enabled")
      || ("goal".equals(type) && !settings.optBoolean("goals"))
      || ("correction".equals(type) && !settings.optBoolean("corrections"))
      || ("fulltime".equals(type) && !settings.optBoolean("fullTime"))) return false;
    List<GoalNotificationPolicy.Follow> follows = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(preferences.getString("follows", "[]"));
      for (int index = 0; index < array.length(); index += 1) {
        JSONObject value = array.optJSONObject(index);
        if (value != null) follows.add(new GoalNotificationPolicy.Follow(
          value.optString("kind"), value.optString("key"), value.optLong("createdAt", 0)
        ));
      }
    } catch (Exception error) { return false; }
    long scopeFrom = Math.max(preferences.getLong("enabledAt", 0), preferences.getLong("scopeEnabledAt", 0));
    return observedAt >= scopeFrom && GoalNotificationPolicy.selected(
      settings.optString("scope"),
      follows,
      data.get("matchId"),
      data.get("homeKey"),
      data.get("awayKey"),
      data.get("leagueKey"),
      observedAt
    );
  }

  /**
   * Checks run in order: payload parsing, the time window, newer-observation and selection
   * filters, permission, then GoalNotificationPolicy.eligible. For example, with now = 1 000 000
   * and observedAt = 650 000, the age 350 000 exceeds 300 000 and the push is dropped. A missing
   * enabledAt defaults to now.
   */
  static synchronized void deliver(Context context, Map<String, String> data) {
    SharedPreferences preferences = prefs(context);
    final long observedAt;
    final String eventKey = data.get("eventKey");
    final String matchId = data.get("matchId");
    final long createdAt;
    final long expiresAt, now = System.currentTimeMillis();
    try {
      observedAt = Long.parseLong(data.get("observedAt"));
      createdAt = Instant.parse(data.get("createdAt")).toEpochMilli();
      expiresAt = Instant.parse(data.get("expiresAt")).toEpochMilli();
    } catch (Exception error) { return; } // Malformed payload.
    Set<String> seen = new HashSet<>(preferences.getStringSet("seen", Collections.emptySet()));
    if (observedAt > now + 60_000
      || now - observedAt > 300_000
      || !GoalNotificationPolicy.currentObservation(
        observedAt, latestObservation(preferences, matchId)
      )
      || !selected(preferences, data, observedAt) || !allowed(context)
      || !GoalNotificationPolicy.eligible(
        preferences.getBoolean("enabled", false),
        preferences.getString("installation", ""),
        data.get("installationId"),
        data.get("kind"),
        eventKey,
        data.get("type"),
        matchId,
        createdAt,
        preferences.getLong("enabledAt", now),
        expiresAt,
        now,
        seen.contains(eventKey))) return;
    // Seen and latest-observed are stored before the main-thread hand-off, so a duplicate arriving
    // meanwhile is already rejected.
    if (seen.size() >= 300) seen.clear();
    seen.add(eventKey);
    preferences.edit()
      .putStringSet("seen", seen)
      .putString(
        "latestObserved",
        observationHistory(preferences, matchId, observedAt, now)
      )
      .apply();
    final JSONObject foregroundEvent = new JSONObject(data);
    MAIN.post(() -> {
      // Drop the event if a newer observation for this match was stored meanwhile.
      if (!GoalNotificationPolicy.currentObservation(
        observedAt, latestObservation(prefs(context), matchId)
      )) return;
      // A resumed activity gets the event first. If none exists or it returns false, a system
      // notification is posted instead.
      MainActivity current = foreground.get();
      if (current == null || !current.emitGoalEvent("tkj:goal-push", foregroundEvent)) {
        show(context, data, expiresAt);
      }
    });
  }

  /**
   * Checks enabled, permission, expiry and freshness again, because time has passed since deliver
   * and a newer observation may now be stored.
   */
  private static void show(Context context, Map<String, String> data, long expiresAt) {
    if (!prefs(context).getBoolean("enabled", false)
      || !allowed(context) || expiresAt <= System.currentTimeMillis()) return;
    try {
      if (!GoalNotificationPolicy.currentObservation(
        Long.parseLong(data.get("observedAt")),
        latestObservation(prefs(context), data.get("matchId"))
      )) return;
    } catch (Exception error) { return; }
    channels(context);
    String matchId = data.get("matchId");
    String day = data.get("day");
    String url = GoalNotificationPolicy.matchUrl(matchId, day);
    // Request code 0 with FLAG_UPDATE_CURRENT means an intent matching an existing PendingIntent
    // in action and URL reuses it with refreshed extras. FLAG_IMMUTABLE is required from API 31
    // on.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent action = PendingIntent.getActivity(
      context,
      0,
      new Intent(context, MainActivity.class)
        .setAction(ACTION)
        .setData(Uri.parse(url))
        .putExtra("matchId", matchId)
        .putExtra("day", day)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      flags
    );
    JSONObject settings = json(prefs(context).getString("settings", "{}"));
    // Quiet wins: a silent payload, sound switched off, or quiet hours pick the silent channel.
    // Vibration needs both the payload flag and the setting. Otherwise the sound-only channel is
    // used.
    boolean quiet = "true".equals(data.get("silent"))
      || !settings.optBoolean("sound") || quietNow(settings, System.currentTimeMillis());
    boolean vibrate = !quiet && "true".equals(data.get("vibrate"))
      && settings.optBoolean("vibrate");
    // The timeout is the time left until expiresAt, but never under 1 000 ms.
    Notification.Builder builder = new Notification.Builder(
      context, quiet ? CHANNEL_SILENT : vibrate ? CHANNEL_SOUND : CHANNEL_SOUND_NO_VIBRATE
    )
      .setSmallIcon(context.getResources().getIdentifier(
        "notification_icon", "drawable", context.getPackageName()
      ))
      .setContentTitle(data.get("title"))
      .setContentText(data.get("body"))
      .setStyle(new Notification.BigTextStyle().bigText(data.get("body")))
      .setContentIntent(action)
      .setAutoCancel(true)
      .setCategory(Notification.CATEGORY_EVENT)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setGroup("tkj-goals")
      .setTimeoutAfter(Math.max(1_000, expiresAt - System.currentTimeMillis()))
      .setWhen(System.currentTimeMillis());
    // The tag is per match with id 0, so a newer alert for the same match replaces the earlier
    // one. cancelVisible finds these by tag prefix.
    context.getSystemService(NotificationManager.class)
      .notify("tkj-goal:" + matchId, 0, builder.build());
  }

  /**
   * Converts "HH:MM" bounds to minutes of the day in Bangkok time. A malformed bound or equal
   * bounds mean no quiet period. For 22:00–07:00, from = 1320 and until = 420, so 23:30 (1410) and
   * 06:59 (419) are quiet and 07:00 (420) is not, since the end is exclusive.
   */
  private static boolean quietNow(JSONObject settings, long epochMilliseconds) {
    if (!settings.optBoolean("quietEnabled")) return false;
    String start = settings.optString("quietStart"), end = settings.optString("quietEnd");
    if (!start.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")
      || !end.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")
      || start.equals(end)) return false;
    int from = Integer.parseInt(start.substring(0, 2)) * 60 + Integer.parseInt(start.substring(3));
    int until = Integer.parseInt(end.substring(0, 2)) * 60 + Integer.parseInt(end.substring(3));
    ZonedDateTime now = Instant.ofEpochMilli(epochMilliseconds)
      .atZone(ZoneId.of("Asia/Bangkok"));
    int minute = now.getHour() * 60 + now.getMinute();
    // A window whose end is before its start wraps past midnight.
    return from < until ? minute >= from && minute < until : minute >= from || minute < until;
  }

  private GoalNotifications() {}
}
