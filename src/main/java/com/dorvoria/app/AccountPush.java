/*
 * Keeps this device registered with the server for account-bound push hints, queues incoming hints
 * for a job service, and reports notification status to the foreground activity. A sync checks
 * that reminders are enabled, that permission is granted, the rate limit and that no other sync
 * holds the slot; on the IO thread it then gets a Firebase token, and register posts it, retrying
 * once with a fresh installation id after a 409. A generation counter, bumped by enabling and
 * disabling, makes in-flight work drop its results once it is stale. finishSync releases the
 * single sync slot and replays a sync when a token arrived or the generation moved meanwhile.
 * received, next and complete share a JSON queue stored in preferences and synchronize on the
 * class, and schedule starts the job that drains that queue.
 */
package com.dorvoria.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountPush {
  /**
   * Job id used both to schedule the queue-draining job and to cancel it in disable.
   */
  static final int JOB_ID = 17603;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so registration and revoke requests run one at a time and off the main
   * thread.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable ->
    new Thread(runnable, "TKJ-account-registration"));
  /**
   * Bumped by enabledByUser and disable; work that captured an older value treats itself as stale
   * and skips its writes.
   */
  private static final AtomicInteger GENERATION = new AtomicInteger();
  /**
   * Operation number of the sync that currently holds the slot, or 0 when none does; only the
   * holder may release it.
   */
  private static final AtomicInteger ACTIVE_SYNC = new AtomicInteger();
  /**
   * Hands out a new operation number for each sync attempt that passes the rate limit.
   */
  private static final AtomicInteger NEXT_SYNC = new AtomicInteger();
  /**
   * Start time of the last sync that got the slot; syncs that are not forced are skipped within 60
   * seconds of it, and resetting it to 0 allows one at once.
   */
  private static volatile long lastSync;
  /**
   * Token that arrived while another sync held the slot; finishSync takes it and replays a forced
   * sync with it.
   */
  private static volatile String pendingToken;
  /**
   * Held weakly so a finished activity can be collected; emitCurrent reads it on the main thread.
   */
  private static WeakReference<MainActivity> foreground = new WeakReference<>(null);

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("tkj-account-push", Context.MODE_PRIVATE);
  }

  /**
   * Maps a missing cookie to an empty string, so callers can compare it and call isEmpty directly.
   */
  static String cookie() {
    String value = CookieManager.getInstance().getCookie(ReminderJobService.ORIGIN);
    return value == null ? "" : value;
  }

  static int generation() { return GENERATION.get(); }

  /**
   * Passes both the captured and the live generation, account and cookie to
   * AccountPushPolicy.current, along with the reminders flag, so work started earlier can tell
   * whether it still applies.
   */
  static boolean current(Context context, int generation, String account, String cookie) {
    SharedPreferences local = ReminderJobService.prefs(context);
    return AccountPushPolicy.current(generation, generation(), local.getBoolean("enabled", false),
      account, local.getString("account", ""), cookie, cookie());
  }

  /**
   * All three must hold; a missing expiresAt defaults to 0, which counts as expired.
   */
  static boolean enabled(Context context) {
    return ReminderJobService.prefs(context).getBoolean("enabled", false)
      && prefs(context).getBoolean("registered", false)
      && prefs(context).getLong("expiresAt", 0) > System.currentTimeMillis();
  }

  /**
   * Malformed or empty stored JSON gives an empty object instead of throwing.
   */
  private static JSONObject json(String value) {
    try { return new JSONObject(value); } catch (Exception ignored) { return new JSONObject(); }
  }

  /**
   * Corrupt queue data reads as an empty queue rather than failing the caller.
   */
  private static JSONArray queue(Context context) {
    try { return new JSONArray(prefs(context).getString("pending", "[]")); }
    catch (Exception ignored) { return new JSONArray(); }
  }

  /**
   * Reinitializes notifications from the stored config only while the registration is valid, and
   * refreshes auto-init only if that initialization succeeded.
   */
  static void restore(Context context) {
    if (enabled(context)
      && GoalNotifications.initialize(context, json(prefs(context).getString("config", "")))) {
      GoalNotifications.refreshAutoInit(context);
    }
  }

  /**
   * Records the activity as foreground and, with reminders on, runs a rate-limited sync and
   * schedules the drain job without replacing a pending one.
   */
  static void resume(MainActivity activity) {
    foreground = new WeakReference<>(activity);
    if (ReminderJobService.prefs(activity).getBoolean("enabled", false)) {
      sync(activity.getApplicationContext(), null, false);
      schedule(activity, false);
    }
  }

  /**
   * Clears the reference only when it still points at this activity, so a newer activity that
   * resumed first stays recorded.
   */
  static void pause(MainActivity activity) {
    if (foreground.get() == activity) foreground.clear();
  }

  /**
   * The account passed in comes from the caller; when it differs from the stored account,
   * reminders are disabled before anything else.
   */
  static void status(MainActivity activity, String account) {
    foreground = new WeakReference<>(activity);
    SharedPreferences local = ReminderJobService.prefs(activity);
    if (local.getBoolean("enabled", false) && !local.getString("account", "").equals(account)) {
      ReminderJobService.disable(activity);
    }
    // Reads the flag again after the possible disable, so the sync runs only if reminders are
    // still on.
    if (local.getBoolean("enabled", false)) sync(activity.getApplicationContext(), null, false);
    emit(activity);
  }

  /**
   * The new generation invalidates syncs in flight, and lastSync = 0 together with rotatedToken =
   * true bypasses the 60-second limit.
   */
  static void enabledByUser(Context context) {
    GENERATION.incrementAndGet();
    lastSync = 0;
    prefs(context).edit().putString("state", "registering").apply();
    sync(context.getApplicationContext(), null, true);
  }

  /**
   * Local registration state is cleared at once; the server revoke afterwards is best effort and
   * runs only when the ids and a cookie are available.
   */
  static void disable(Context context) {
    Context appContext = context.getApplicationContext();
    String cookie = cookie();
    SharedPreferences local = prefs(appContext);
    final String installationId = local.getString("installation", "");
    final String bindingId = local.getString("binding", "");
    // Captured so that a revoke reply arriving after a later enable or disable is ignored.
    final int generation = GENERATION.incrementAndGet();
    lastSync = 0;
    NativeDeviceTest.clear(appContext);
    local.edit().putBoolean("registered", false).putString("state", "disabled")
      .remove("pending").remove("received").remove("lastReceivedAt")
      .remove("lastDisplayedAt").remove("lastCheckedAt").apply();
    appContext.getSystemService(JobScheduler.class).cancel(JOB_ID);
    GoalNotifications.refreshAutoInit(appContext);
    emitCurrent();
    if (!AccountPushPolicy.installation(installationId) || !AccountPushPolicy.identifier(bindingId)
      || cookie.isEmpty()) return;
    IO.execute(() -> {
      try {
        // Skips the request if the cookie changed between queuing and running, for example after
        // signing out.
        if (!cookie.equals(cookie())) return;
        NativeHttp.Result result = NativeHttp.request("/api/notifications/native/revoke", cookie,
          new JSONObject().put("installationId", installationId).put("bindingId", bindingId));
        // Keeps the binding id returned by the revoke only if nothing was enabled or disabled
        // since and the installation id is unchanged.
        if (result.status == 200 && generation == generation()
          && installationId.equals(local.getString("installation", ""))
          && AccountPushPolicy.identifier(result.data.optString("bindingId"))) {
          local.edit().putString("binding", result.data.optString("bindingId")).apply();
        }
      } catch (Exception ignored) {}
    });
  }

  /**
   * A rotated token is always synced at once, skipping the rate limit, provided reminders are
   * enabled.
   */
  static void tokenChanged(Context context, String token) {
    if (ReminderJobService.prefs(context).getBoolean("enabled", false)) {
      sync(context.getApplicationContext(), token, true);
    }
  }

  /**
   * A null token means the current token is fetched from FirebaseMessaging; rotatedToken bypasses
   * the 60-second limit.
   */
  private static void sync(Context context, String token, boolean rotatedToken) {
    SharedPreferences local = ReminderJobService.prefs(context);
    if (!local.getBoolean("enabled", false)) return;
    if (!ReminderJobService.allowed(context)) {
      prefs(context).edit().putString("state", "permission-denied").apply();
      emitCurrent(); return;
    }
    long now = System.currentTimeMillis();
    // With a sync started at t=0, a resume at t=10s returns here, while one at t=61s goes on.
    if (!rotatedToken && now - lastSync < 60_000) return;
    int operation = NEXT_SYNC.incrementAndGet();
    // Claims the slot only if it is free; otherwise a supplied token is parked for finishSync to
    // replay, and a null-token call is simply dropped.
    if (!ACTIVE_SYNC.compareAndSet(0, operation)) {
      if (token != null) pendingToken = token;
      return;
    }
    // Set only after the slot is claimed, so an attempt that lost the race does not push back the
    // next one.
    lastSync = now;
    int generation = generation();
    String account = local.getString("account", "");
    String cookie = cookie();
    // Releases the slot before returning; without finishSync, ACTIVE_SYNC would stay nonzero and
    // block every later sync.
    if (cookie.isEmpty() || account.isEmpty()) {
      finishSync(context, generation, operation);
      state(context, "sign-in-required"); return;
    }
    state(context, "registering");
    IO.execute(() -> {
      try {
        // Reuses the stored config when it passes validConfig, otherwise falls back to
        // publicConfig.
        JSONObject restored = json(prefs(context).getString("config", ""));
        JSONObject config = GoalNotifications.validConfig(restored)
          ? restored : GoalNotifications.publicConfig();
        // Checked again on the IO thread, because an enable, disable, account change or new auth
        // cookie may have happened since the sync was queued.
        if (generation != generation()
          || !account.equals(ReminderJobService.prefs(context).getString("account", ""))
          || !sameAuth(cookie, cookie())) {
          finishSync(context, generation, operation); return;
        }
        // The same cookie is then used for every check and request in register.
        String latest = cookie();
        if (!current(context, generation, account, latest)
          || !GoalNotifications.initialize(context, config)) {
          finishSync(context, generation, operation);
          stateIfCurrent(context, generation, "unavailable"); return;
        }
        if (token != null) {
          register(context, generation, operation, account, latest, token, config);
          return;
        }
        // The Task listener runs on the main thread, so the network work is handed back to IO.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
          if (!task.isSuccessful() || task.getResult() == null) {
            finishSync(context, generation, operation);
            stateIfCurrent(context, generation, "fallback"); return;
          }
          IO.execute(() -> register(context, generation, operation, account, latest,
            task.getResult(), config));
        });
      } catch (Exception ignored) {
        finishSync(context, generation, operation);
        stateIfCurrent(context, generation, "fallback");
      }
    });
  }

  /**
   * Drops the __Host-tkj_goals cookie and sorts the rest, so order and that cookie do not matter:
   * "b=2; __Host-tkj_goals=x; a=1" becomes "a=1;b=2".
   */
  private static String authPart(String cookie) {
    List<String> values = new ArrayList<>();
    for (String part : cookie.split(";")) {
      String trimmed = part.trim();
      if (!trimmed.startsWith("__Host-tkj_goals=")) values.add(trimmed);
    }
    Collections.sort(values);
    return String.join(";", values);
  }

  /**
   * An empty left cookie never counts as a match.
   */
  private static boolean sameAuth(String left, String right) {
    return !left.isEmpty() && authPart(left).equals(authPart(right));
  }

  private static void register(Context context, int generation, int operation, String account,
    String cookie, String token, JSONObject config) {
    try {
      // At most two passes; the second runs only after a 409 on the first.
      for (int attempt = 0; attempt < 2; attempt++) {
        if (!current(context, generation, account, cookie)
          || !ReminderJobService.allowed(context)) {
          finishSync(context, generation, operation); return;
        }
        SharedPreferences local = prefs(context);
        String installationId = local.getString("installation", "");
        // A stored id that fails validation is replaced, and the old binding is removed because it
        // belonged to the previous id.
        if (!AccountPushPolicy.installation(installationId)) {
          installationId = UUID.randomUUID().toString();
          local.edit().putString("installation", installationId).remove("binding").apply();
        }
        String previousBinding = local.getString("binding", "");
        JSONObject body = new JSONObject()
          .put("installationId", installationId).put("token", token).put("enabled", true)
          .put("previousBindingId", previousBinding.isEmpty() ? JSONObject.NULL : previousBinding);
        NativeHttp.Result result;
        try {
          result = NativeHttp.request("/api/notifications/native/register", cookie, body);
        } catch (Exception ignored) {
          stateIfCurrent(context, generation, "fallback");
          finishSync(context, generation, operation); return;
        }
        // The response is discarded if the generation, account, cookie or enabled flag changed
        // while the request was in flight.
        if (!current(context, generation, account, cookie)) {
          finishSync(context, generation, operation); return;
        }
        // A first 409 retries under a new installation id; a second 409 falls through, and because
        // its status is not 200 it ends as fallback below.
        if (result.status == 409 && attempt == 0) {
          local.edit().putString("installation", UUID.randomUUID().toString()).remove("binding")
            .putBoolean("registered", false).apply();
          continue;
        }
        // Rejected auth drops the registration and any queued hints, then asks the user to sign
        // in.
        if (result.status == 401 || result.status == 403) {
          prefs(context).edit().putBoolean("registered", false).remove("pending").apply();
          GoalNotifications.refreshAutoInit(context);
          state(context, "sign-in-required");
          finishSync(context, generation, operation); return;
        }
        // A reply for another account disables reminders on the main thread, but only if this sync
        // is still current there.
        if (result.status == 200 && !account.equals(result.data.optString("accountId"))) {
          MAIN.post(() -> {
            if (current(context, generation, account, cookie)) ReminderJobService.disable(context);
          });
          finishSync(context, generation, operation);
          return;
        }
        long expiresAt = AccountPushPolicy.expiry(result.data.optString("expiresAt"));
        boolean enabled = result.status == 200 && result.data.optBoolean("enabled");
        // AccountPushPolicy.response checks that the returned account, installation, binding and
        // expiry fit the request at the current time.
        if (!enabled || !AccountPushPolicy.response(account, result.data.optString("accountId"),
          installationId, result.data.optString("installationId"), result.data.optString("bindingId"),
          expiresAt, System.currentTimeMillis())) {
          state(context, "fallback");
          finishSync(context, generation, operation); return;
        }
        String registeredInstallation = installationId;
        // The slot stays held until this main-thread write finishes; the finally releases it even
        // if the write throws.
        MAIN.post(() -> {
          try {
            if (!current(context, generation, account, cookie)) return;
            String receivedBinding = result.data.optString("bindingId");
            SharedPreferences.Editor edit = local.edit();
            // A new binding makes the queued hints, the seen delivery ids and the device-test
            // state from the old binding stale.
            if (!receivedBinding.equals(local.getString("binding", ""))) {
              edit.remove("pending").remove("received"); NativeDeviceTest.clear(context);
            }
            edit.putString("installation", registeredInstallation).putString("binding", receivedBinding)
              .putBoolean("registered", true).putString("state", "registered")
              .putLong("expiresAt", expiresAt).putString("config", config.toString()).apply();
            // Stores the cookies the server sent for the origin, then asks CookiePersistence to
            // persist them.
            for (String cookieLine : result.cookies) {
              CookieManager.getInstance().setCookie(ReminderJobService.ORIGIN, cookieLine);
            }
            CookiePersistence.request(CookieManager.getInstance());
            GoalNotifications.refreshAutoInit(context);
            emitCurrent(); schedule(context, false);
          } finally { finishSync(context, generation, operation); }
        });
        return;
      }
      finishSync(context, generation, operation);
    } catch (Exception ignored) {
      stateIfCurrent(context, generation, "fallback");
      finishSync(context, generation, operation);
    } catch (Error error) {
      finishSync(context, generation, operation);
      throw error;
    }
  }

  /**
   * Only the sync that holds the slot can release it, and a stale operation number makes this a
   * no-op. If the generation moved during the sync or a token was parked, a forced sync is posted,
   * provided reminders are still on.
   */
  private static void finishSync(Context context, int generation, int operation) {
    if (!ACTIVE_SYNC.compareAndSet(operation, 0)) return;
    String token = pendingToken;
    pendingToken = null;
    if ((generation != generation() || token != null)
      && ReminderJobService.prefs(context).getBoolean("enabled", false)) {
      MAIN.post(() -> sync(context, token, true));
    }
  }

  /**
   * Keeps stale work from overwriting the state shown to the user.
   */
  private static void stateIfCurrent(Context context, int generation, String state) {
    if (generation == generation()) state(context, state);
  }

  private static void state(Context context, String state) {
    prefs(context).edit().putString("state", state).apply();
    emitCurrent();
  }

  /**
   * Synchronized with next and complete, so queue read-modify-write steps never interleave.
   */
  static synchronized void received(Context context, Map<String, String> data) {
    SharedPreferences local = prefs(context);
    // Copied into a new set, because the set returned by getStringSet must not be changed in
    // place.
    Set<String> ids = new HashSet<>(local.getStringSet("received", Collections.emptySet()));
    long now = System.currentTimeMillis();
    long expiresAt = AccountPushPolicy.expiry(data.get("expiresAt"));
    // The policy checks kind, protocol, matching installation and binding, a delivery id not seen
    // before, and expiry against now.
    if (!AccountPushPolicy.hint(enabled(context), true, data.get("kind"), data.get("protocol"),
      data.get("installationId"), local.getString("installation", ""), data.get("bindingId"),
      local.getString("binding", ""), data.get("deliveryId"), expiresAt, now, ids)) {
      return;
    }
    try {
      JSONArray queue = new JSONArray();
      JSONArray old = queue(context);
      // Keeps at most the 19 newest old entries that are still unexpired, so with the new hint the
      // queue holds at most 20; with 25 old entries only indices 6 to 24 are looked at.
      for (int i = Math.max(0, old.length() - 19); i < old.length(); i++) {
        JSONObject value = old.optJSONObject(i);
        if (value != null && AccountPushPolicy.expiry(value.optString("expiresAt")) > now) {
          queue.put(value);
        }
      }
      JSONObject hint = new JSONObject();
      for (String field : new String[]{"kind", "protocol", "installationId", "bindingId",
        "deliveryId", "expiresAt"}) hint.put(field, data.get(field));
      queue.put(hint);
      // Once 200 ids are stored, the set is reset, so duplicate detection covers at most the last
      // 200 deliveries.
      if (ids.size() >= 200) ids.clear();
      ids.add(data.get("deliveryId"));
      // commit writes synchronously, so the job scheduled just after reads the new queue.
      local.edit().putStringSet("received", ids).putString("pending", queue.toString())
        .putLong("lastReceivedAt", now).commit();
      NativeDeviceTest.received(context, hint);
      emitCurrent(); schedule(context, false);
    } catch (Exception ignored) {}
  }

  /**
   * Returns the oldest valid hint and prunes invalid or expired ones. An empty id set is passed,
   * so queued entries are not checked against the received ids they were added to. The queue is
   * rewritten only when something was dropped.
   */
  static synchronized JSONObject next(Context context) {
    JSONArray old = queue(context);
    JSONArray retained = new JSONArray();
    JSONObject selected = null;
    SharedPreferences local = prefs(context);
    long now = System.currentTimeMillis();
    for (int i = 0; i < old.length(); i++) {
      JSONObject value = old.optJSONObject(i);
      if (value != null && AccountPushPolicy.hint(enabled(context), true,
        value.optString("kind"), value.optString("protocol"), value.optString("installationId"),
        local.getString("installation", ""), value.optString("bindingId"),
        local.getString("binding", ""), value.optString("deliveryId"),
        AccountPushPolicy.expiry(value.optString("expiresAt")), now, Collections.emptySet())) {
        retained.put(value); if (selected == null) selected = value;
      }
    }
    if (retained.length() != old.length()) {
      local.edit().putString("pending", retained.toString()).apply();
    }
    return selected;
  }

  /**
   * Confirms the hint matches the current installation and binding and has not expired while
   * registration is enabled.
   */
  static boolean boundHint(Context context, JSONObject hint) {
    return hint != null && enabled(context)
      && hint.optString("installationId").equals(prefs(context).getString("installation", ""))
      && hint.optString("bindingId").equals(prefs(context).getString("binding", ""))
      && AccountPushPolicy.expiry(hint.optString("expiresAt")) > System.currentTimeMillis();
  }

  /**
   * Removes every entry with the active delivery id; active must not be null. lastCheckedAt is
   * updated on each call, lastDisplayedAt only when the hint was shown.
   */
  static synchronized void complete(Context context, JSONObject active, boolean displayed) {
    JSONArray old = queue(context);
    JSONArray retained = new JSONArray();
    for (int i = 0; i < old.length(); i++) {
      JSONObject value = old.optJSONObject(i);
      if (value != null && !value.optString("deliveryId").equals(active.optString("deliveryId"))) {
        retained.put(value);
      }
    }
    SharedPreferences.Editor edit = prefs(context).edit()
      .putString("pending", retained.toString()).putLong("lastCheckedAt", System.currentTimeMillis());
    if (displayed) edit.putLong("lastDisplayedAt", System.currentTimeMillis());
    edit.apply(); emitCurrent();
  }

  /**
   * Only the identifying fields are sent; callers add fields such as stage.
   */
  static JSONObject body(JSONObject notification) throws JSONException {
    return new JSONObject()
      .put("installationId", notification.optString("installationId"))
      .put("bindingId", notification.optString("bindingId"))
      .put("deliveryId", notification.optString("deliveryId"));
  }

  /**
   * Sends a receipt only while the caller's captured generation, account and cookie still apply
   * and the hint is bound; failures are ignored.
   */
  static void receipt(Context context, JSONObject notification, String stage, String account,
    String cookie, int generation) {
    if (current(context, generation, account, cookie) && boundHint(context, notification)) {
      try {
        NativeHttp.request("/api/notifications/native/receipt", cookie,
          body(notification).put("stage", stage));
      } catch (Exception ignored) {}
    }
  }

  /**
   * Nothing is scheduled when the pruned queue is empty; without force, an already pending job is
   * left in place.
   */
  static void schedule(Context context, boolean force) {
    if (next(context) == null) return;
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (!force && scheduler.getPendingJob(JOB_ID) != null) return;
    JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
      new ComponentName(context, AccountNotificationJobService.class))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
      .setBackoffCriteria(10_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
    try {
      // Requests an expedited job on Android 12 and later, and a zero override deadline before
      // that.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setExpedited(true);
      else builder.setOverrideDeadline(0);
      if (scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS) return;
    } catch (Exception ignored) {}
    // If the first request throws or is not accepted, a plain job with a zero deadline is
    // scheduled instead.
    try {
      builder = new JobInfo.Builder(JOB_ID,
        new ComponentName(context, AccountNotificationJobService.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setOverrideDeadline(0);
      scheduler.schedule(builder.build());
    } catch (Exception ignored) {}
  }

  static JSONObject status(Context context) throws JSONException {
    SharedPreferences local = prefs(context);
    SharedPreferences reminder = ReminderJobService.prefs(context);
    boolean enabled = reminder.getBoolean("enabled", false);
    boolean allowed = ReminderJobService.allowed(context);
    boolean registered = enabled && local.getBoolean("registered", false)
      && local.getLong("expiresAt", 0) > System.currentTimeMillis();
    // Precedence is disabled, then permission-denied, then expired, then the stored state, which
    // defaults to fallback.
    String state = !enabled ? "disabled" : !allowed ? "permission-denied"
      : local.getBoolean("registered", false) && local.getLong("expiresAt", 0) <= System.currentTimeMillis()
      ? "expired" : local.getString("state", "fallback");
    // lastDisplayedAt and lastCheckedAt take the later of this class's value and the reminder
    // job's value.
    return new JSONObject().put("enabled", enabled).put("permission", allowed ? "granted" : "denied")
      .put("registered", registered).put("state", state)
      .put("lastReceivedAt", local.getLong("lastReceivedAt", 0))
      .put("lastDisplayedAt", Math.max(local.getLong("lastDisplayedAt", 0), reminder.getLong("lastDisplayedAt", 0)))
      .put("lastCheckedAt", Math.max(local.getLong("lastCheckedAt", 0), reminder.getLong("lastCheck", 0)));
  }

  /**
   * Failures while building or sending the event are ignored, so a status error never reaches the
   * caller.
   */
  static void emit(MainActivity activity) {
    try {
      activity.emitNativeEvent(new JSONObject().put("supported", true).put("version", MainActivity.VERSION)
        .put("notifications", status(activity))
        .put("quality", NativeQuality.status(activity))
        .put("device", NativeDeviceChecks.snapshot(activity))
        .put("selfTest", NativeDeviceTest.status(activity)));
    } catch (Exception ignored) {}
  }

  /**
   * Posts to the main thread and emits only to an activity that is recorded and neither finishing
   * nor destroyed.
   */
  static void emitCurrent() {
    MAIN.post(() -> {
      MainActivity activity = foreground.get();
      if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) emit(activity);
    });
  }

  /**
   * Holds only static members, so no instances are created.
   */
  private AccountPush() {}
}
