/*
 * Runs a push-notification self-test and keeps its progress in a private preferences file that
 * every method here reads and writes. start records a new request, and refresh polls the same
 * request. Both go through run, which makes the HTTP call on a single background thread and hands
 * the result to apply on the main thread. received and delivered add local evidence when the test
 * push arrives, and status reports a JSON snapshot of all of it. A nonzero ACTIVE token marks a
 * call in flight, and every state change is followed by AccountPush.emitCurrent.
 */
package com.dorvoria.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeDeviceTest {
  /**
   * Notification id that clear cancels when the test record is reset.
   */
  static final int NOTICE_ID = 17604;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * One worker thread and a one-slot queue allow one running task and one waiting task; a further
   * execute throws RejectedExecutionException, which run turns into request-in-progress.
   */
  private static final ExecutorService IO = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(1), runnable -> new Thread(runnable, "TKJ-device-test"));
  /**
   * Token of the run in flight, or 0 when idle. NEXT hands out fresh tokens, so a late
   * completion's compareAndSet cannot release a newer run's claim.
   */
  private static final AtomicInteger ACTIVE = new AtomicInteger();
  private static final AtomicInteger NEXT = new AtomicInteger();
  /**
   * Monotonic time of the last status poll, used by refresh to allow at most one poll every 3
   * seconds; clear resets it to 0.
   */
  private static long lastPoll;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("tkj-device-test", Context.MODE_PRIVATE);
  }

  static void clear(Context context) {
    prefs(context).edit().clear().apply();
    ACTIVE.set(0);
    lastPoll = 0;
    context.getSystemService(NotificationManager.class).cancel(NOTICE_ID);
  }

  /**
   * A record counts only while its request id validates, its binding and installation still equal
   * those in the push preferences, and requestedAt lies within the retention window. A
   * re-registration therefore invalidates the test.
   */
  private static boolean stored(Context context) {
    SharedPreferences diagnostics = prefs(context);
    SharedPreferences push = AccountPush.prefs(context);
    String request = diagnostics.getString("request", "");
    return NativeDeviceTestPolicy.request(request)
        && diagnostics.getString("binding", "").equals(push.getString("binding", ""))
        && diagnostics.getString("installation", "").equals(push.getString("installation", ""))
        && NativeDeviceTestPolicy.retained(diagnostics.getLong("requestedAt", 0), System.currentTimeMillis());
  }

  /**
   * Signed in requires a non-empty user and session cookie, and also a match with the reminder
   * account when reminders are wanted; the policy then reports the first failing check. Passing 0
   * when cooldown is false means nextAllowedAt can never block a status poll.
   */
  private static String gate(Context context, String user, boolean cooldown) {
    SharedPreferences reminder = ReminderJobService.prefs(context);
    boolean desired = reminder.getBoolean("enabled", false);
    return NativeDeviceTestPolicy.gate(!user.isEmpty() && !AccountPush.cookie().isEmpty()
            && (!desired || user.equals(reminder.getString("account", ""))), desired,
        ReminderJobService.allowed(context), NativeDeviceChecks.channel(context),
        AccountPush.enabled(context), NativeDeviceChecks.network(context),
        cooldown ? prefs(context).getLong("nextAllowedAt", 0) : 0, System.currentTimeMillis());
  }

  /**
   * The stored error code is passed through safeError, so a reason outside the known set is stored
   * as delivery-failed while state keeps the raw reason.
   */
  private static void blocked(Context context, String error) {
    // Channel problems surface as a permission state; the daily limit surfaces as a cooldown.
    String state = "channel-blocked".equals(error) || "channel-missing".equals(error)
        ? "permission-denied" : "daily-limit".equals(error) ? "cooldown" : error;
    prefs(context).edit()
        .putString("state", state)
        .putString("errorCode", NativeDeviceTestPolicy.safeError(error)).apply();
    AccountPush.emitCurrent();
  }

  /**
   * Only state and errorCode change, so an existing request record and its timestamps stay in
   * place.
   */
  static void rejectGesture(Context context) {
    prefs(context).edit().putString("state", "idle").putString("errorCode", "gesture-required").apply();
    AccountPush.emitCurrent();
  }

  static void start(Context context, String user) {
    Context app = context.getApplicationContext();
    String reason = gate(app, user, true);
    if (!reason.isEmpty()) {
      blocked(app, reason);
      return;
    }
    // This check comes before the preferences are wiped: replacing the request id would make the
    // in-flight call fail its current check and drop its result.
    if (ACTIVE.get() != 0) {
      AccountPush.emitCurrent();
      return;
    }
    SharedPreferences diagnostics = prefs(app);
    SharedPreferences push = AccountPush.prefs(app);
    long now = System.currentTimeMillis();
    String request = UUID.randomUUID().toString();
    // clear() first drops all fields of an earlier test, including delivery and local timestamps.
    // commit is synchronous, so run reads back this record. The local 60 s cooldown holds until a
    // server cooldownUntil replaces it.
    boolean saved = diagnostics.edit().clear()
        .putString("request", request)
        .putString("installation", push.getString("installation", ""))
        .putString("binding", push.getString("binding", ""))
        .putString("state", "sending")
        .putString("errorCode", "")
        .putLong("requestedAt", now)
        .putLong("nextAllowedAt", now + 60_000L)
        .commit();
    if (!saved) {
      blocked(app, "storage-unavailable");
      return;
    }
    run(app, user, true);
  }

  /**
   * Status polling skips the cooldown check. A stale stored request is wiped instead of polled,
   * and calls within 3 s of the last poll, by elapsedRealtime, only re-emit. Example: polls at 10
   * 000 and 12 000 ms leave 2 000 < 3 000, so the second is skipped.
   */
  static void refresh(Context context, String user) {
    Context app = context.getApplicationContext();
    String reason = gate(app, user, false);
    if (!reason.isEmpty()) {
      blocked(app, reason);
      return;
    }
    if (!stored(app)) {
      if (!prefs(app).getString("request", "").isEmpty()) clear(app);
      AccountPush.emitCurrent();
      return;
    }
    long now = SystemClock.elapsedRealtime();
    if (ACTIVE.get() != 0 || now - lastPoll < 3_000) {
      AccountPush.emitCurrent();
      return;
    }
    lastPoll = now;
    run(app, user, false);
  }

  /**
   * Compares the snapshot taken when the call started with the live session (via
   * AccountPush.current) and stored ids; any change means the result belongs to an older context.
   */
  private static boolean current(Context context, int generation, String user, String cookie,
                                 String request, String installation, String binding) {
    SharedPreferences diagnostics = prefs(context);
    return AccountPush.current(context, generation, user, cookie)
        && request.equals(diagnostics.getString("request", ""))
        && installation.equals(AccountPush.prefs(context).getString("installation", ""))
        && binding.equals(AccountPush.prefs(context).getString("binding", ""));
  }

  /**
   * Claims ACTIVE with a fresh token; if another run holds it, this call returns silently. The
   * request ids, cookie and generation are captured now, so the background call and its result
   * check both refer to this snapshot.
   */
  private static void run(Context context, String user, boolean creating) {
    int token = NEXT.incrementAndGet();
    if (!ACTIVE.compareAndSet(0, token)) return;
    int generation = AccountPush.generation();
    String cookie = AccountPush.cookie();
    SharedPreferences diagnostics = prefs(context);
    String request = diagnostics.getString("request", "");
    String installation = diagnostics.getString("installation", "");
    String binding = diagnostics.getString("binding", "");
    AccountPush.emitCurrent();
    boolean queued;
    try {
      queued = true;
      IO.execute(() -> {
        NativeHttp.Result result = null;
        try {
          if (current(context, generation, user, cookie, request, installation, binding)) {
            String path = creating ? "/api/notifications/native/test" : "/api/notifications/native/test/status";
            result = NativeHttp.request(path, cookie, new JSONObject()
                .put("installationId", installation)
                .put("bindingId", binding)
                .put("requestId", request));
          }
        } catch (Exception ignored) {
        }
        NativeHttp.Result completed = result;
        // The result is applied on the main thread after the same current check. The finally block
        // releases the token and emits even when the result is discarded.
        MAIN.post(() -> {
          try {
            if (current(context, generation, user, cookie, request, installation, binding)) {
              apply(context, completed, creating, user, request, installation, binding);
            }
          } finally {
            // Conditional release: if clear reset ACTIVE and a newer run took a token, this stale
            // completion leaves that claim alone.
            ACTIVE.compareAndSet(token, 0);
            AccountPush.emitCurrent();
          }
        });
      });
    } catch (RejectedExecutionException ignored) {
      queued = false;
    }
    // Only rejection by the full executor lands here; the token is released at once and the stored
    // request stays.
    if (!queued) {
      ACTIVE.compareAndSet(token, 0);
      diagnostics.edit().putString("state", "unknown")
          .putString("errorCode", "request-in-progress").apply();
      AccountPush.emitCurrent();
    }
  }

  /**
   * A field is 0 when it is missing, unparseable, non-positive or more than two days ahead of now.
   */
  private static long time(JSONObject object, String field) {
    long time = AccountPushPolicy.expiry(object.optString(field));
    return NativeDeviceTestPolicy.time(time, System.currentTimeMillis());
  }

  /**
   * Turns an HTTP result into stored state. A 200 is accepted only if its ids, state and time
   * window all check out. Other statuses map to fixed state and error pairs, and local receive or
   * display evidence can upgrade an unknown state.
   */
  private static void apply(Context context, NativeHttp.Result result, boolean creating,
                            String user, String request, String installation, String binding) {
    SharedPreferences diagnostics = prefs(context);
    SharedPreferences.Editor edit = diagnostics.edit();
    long now = System.currentTimeMillis();
    // A null result means the request failed or was skipped as stale. lastCheckedAt is left
    // unchanged.
    if (result == null) {
      String state = NativeDeviceTestPolicy.progress("unknown", diagnostics.getLong("localReceivedAt", 0),
          diagnostics.getLong("localDisplayedAt", 0));
      edit.putString("state", state).putString("errorCode", "network-error").apply();
      return;
    }
    // Written into the same editor, so the invalid-response returns below also save it.
    edit.putLong("lastCheckedAt", now);
    JSONObject data = result.data;
    JSONObject test = data.optJSONObject("test");
    String state;
    String error;
    if (result.status == 200) {
      if (test == null || !data.optBoolean("ok")
          || !NativeDeviceTestPolicy.scope(request, test.optString("requestId"), user,
          data.optString("accountId"), installation, data.optString("installationId"), binding,
          data.optString("bindingId"))
          || !NativeDeviceTestPolicy.serverState(test.optString("state"))) {
        edit.putString("state", "unknown").putString("errorCode", "invalid-response").apply();
        return;
      }
      long requestedAt = time(test, "createdAt");
      long expiresAt = time(test, "expiresAt");
      // The window must be at most TEST_WINDOW_MS. Example: createdAt 1 000 000 and expiresAt 1
      // 700 000 give 700 000 > 600 000, so the response is rejected.
      if (requestedAt == 0 || expiresAt <= requestedAt
          || expiresAt - requestedAt > NativeDeviceTestPolicy.TEST_WINDOW_MS) {
        edit.putString("state", "unknown").putString("errorCode", "invalid-response").apply();
        return;
      }
      state = NativeDeviceTestPolicy.progress(test.optString("state"),
          diagnostics.getLong("localReceivedAt", 0), diagnostics.getLong("localDisplayedAt", 0));
      // A server error text is kept only for the failed state, and only if it is a known code.
      error = "failed".equals(state) ? NativeDeviceTestPolicy.safeError(test.optString("lastError")) : "";
      edit.putString("state", state)
          .putString("errorCode", error)
          .putLong("requestedAt", requestedAt)
          .putLong("expiresAt", expiresAt)
          .putLong("acceptedAt", time(test, "acceptedAt"))
          .putLong("receivedAt", time(test, "receivedAt"))
          .putLong("displayedAt", time(test, "displayedAt"));
      long cooldown = time(data, "cooldownUntil");
      // As for 429: the local cooldown is replaced only when the server sends a plausible time.
      if (cooldown > 0) edit.putLong("nextAllowedAt", cooldown);
      String delivery = test.optString("deliveryId");
      if (AccountPushPolicy.identifier(delivery)) edit.putString("delivery", delivery);
      int remaining = data.optInt("remainingToday", -1);
      if (remaining >= 0 && remaining <= 10) edit.putInt("remainingToday", remaining);
      edit.apply();
      // Cookies returned by the server are applied only on a valid 200 response, then persisted.
      for (String value : result.cookies) {
        CookieManager.getInstance().setCookie(ReminderJobService.ORIGIN, value);
      }
      CookiePersistence.request(CookieManager.getInstance());
      return;
    } else if (result.status == 401 || result.status == 403) {
      state = "sign-in-required";
      error = "sign-in-required";
    } else if (result.status == 409) {
      state = "revoked";
      error = "binding-changed";
    } else if (result.status == 429) {
      state = "cooldown";
      error = "daily-limit".equals(data.optString("code")) ? "daily-limit" : "cooldown";
      long cooldown = time(data, "cooldownUntil");
      if (cooldown > 0) edit.putLong("nextAllowedAt", cooldown);
      int remaining = data.optInt("remainingToday", -1);
      if (remaining >= 0 && remaining <= 10) edit.putInt("remainingToday", remaining);
    } else if (result.status == 404) {
      state = "unknown";
      error = "test-not-found";
    } else if (result.status == 503 && "push-unavailable".equals(data.optString("code"))) {
      state = "failed";
      error = "push-unavailable";
    } else {
      state = "unknown";
      error = "server-error";
    }
    // Example: a 404 after the push was received locally stores state received with errorCode
    // test-not-found.
    if ("unknown".equals(state)) {
      state = NativeDeviceTestPolicy.progress(state, diagnostics.getLong("localReceivedAt", 0),
          diagnostics.getLong("localDisplayedAt", 0));
    }
    edit.putString("state", state).putString("errorCode", error).apply();
  }

  /**
   * Identifies a test push by kind, a live stored record, the binding hint, and equal request and
   * binding ids; it does not need a delivery id.
   */
  static boolean matchesItem(Context context, JSONObject payload, JSONObject item) {
    if (item == null || !"test".equals(item.optString("kind"))
        || !stored(context) || !AccountPush.boundHint(context, payload)) return false;
    SharedPreferences diagnostics = prefs(context);
    return NativeDeviceTestPolicy.testItem(diagnostics.getString("request", ""),
        item.optString("test_request_id"), diagnostics.getString("binding", ""),
        payload.optString("bindingId"), true);
  }

  /**
   * Needs the deliveryId saved by apply from a 200 response. The getLong default keeps the first
   * receive time, and an earlier display keeps the state at displayed.
   */
  static void received(Context context, JSONObject payload) {
    SharedPreferences diagnostics = prefs(context);
    if (!stored(context) || !payload.optString("deliveryId").equals(diagnostics.getString("delivery", ""))
        || !AccountPush.boundHint(context, payload)) return;
    long now = System.currentTimeMillis();
    diagnostics.edit()
        .putLong("localReceivedAt", diagnostics.getLong("localReceivedAt", now))
        .putString("state", diagnostics.getLong("localDisplayedAt", 0) > 0 ? "displayed" : "received")
        .apply();
    AccountPush.emitCurrent();
  }

  /**
   * The payload's delivery id is stored here. The first receive time is kept, while the display
   * time is overwritten on each shown call. When nothing was shown, the error points to the
   * channel first, then to the notification permission.
   */
  static void delivered(Context context, JSONObject payload, JSONObject item, boolean shown) {
    if (!matchesItem(context, payload, item)) return;
    SharedPreferences diagnostics = prefs(context);
    long now = System.currentTimeMillis();
    SharedPreferences.Editor edit = diagnostics.edit()
        .putString("delivery", payload.optString("deliveryId"));
    if (diagnostics.getLong("localReceivedAt", 0) == 0) edit.putLong("localReceivedAt", now);
    if (shown) edit.putLong("localDisplayedAt", now);
    String state = shown || diagnostics.getLong("localDisplayedAt", 0) > 0
        ? "displayed" : "received";
    String error = shown ? ""
        : !"enabled".equals(NativeDeviceChecks.channel(context)) ? "channel-blocked"
        : ReminderJobService.allowed(context) ? "" : "permission-denied";
    edit.putString("state", state).putString("errorCode", error).apply();
    AccountPush.emitCurrent();
  }

  /**
   * A stale record is cleared before reading, so the snapshot shows defaults. Local receive and
   * display times take precedence over server times. remainingToday is null when no server count
   * was ever stored.
   */
  static JSONObject status(Context context) throws JSONException {
    SharedPreferences diagnostics = prefs(context);
    if (!diagnostics.getString("request", "").isEmpty() && !stored(context)) {
      clear(context);
      diagnostics = prefs(context);
    }
    String state = diagnostics.getString("state", "idle");
    long expiresAt = diagnostics.getLong("expiresAt", 0);
    long localDisplayedAt = diagnostics.getLong("localDisplayedAt", 0);
    // A passed expiry becomes expired unless the test was displayed locally or already sits in a
    // final or cooldown state.
    if (expiresAt > 0 && expiresAt <= System.currentTimeMillis()
        && localDisplayedAt == 0
        && !"displayed".equals(state) && !"failed".equals(state) && !"revoked".equals(state)
        && !"cooldown".equals(state)) {
      state = "expired";
    }
    long localReceivedAt = diagnostics.getLong("localReceivedAt", 0);
    return new JSONObject()
        .put("supported", true)
        .put("pending", ACTIVE.get() != 0)
        .put("state", state)
        .put("errorCode", diagnostics.getString("errorCode", ""))
        .put("requestedAt", diagnostics.getLong("requestedAt", 0))
        .put("acceptedAt", diagnostics.getLong("acceptedAt", 0))
        .put("receivedAt", localReceivedAt > 0 ? localReceivedAt : diagnostics.getLong("receivedAt", 0))
        .put("displayedAt", localDisplayedAt > 0 ? localDisplayedAt : diagnostics.getLong("displayedAt", 0))
        .put("localReceivedAt", localReceivedAt)
        .put("localDisplayedAt", localDisplayedAt)
        .put("expiresAt", expiresAt)
        .put("nextAllowedAt", diagnostics.getLong("nextAllowedAt", 0))
        .put("lastCheckedAt", diagnostics.getLong("lastCheckedAt", 0))
        .put("remainingToday", diagnostics.contains("remainingToday")
            ? diagnostics.getInt("remainingToday", 0) : JSONObject.NULL);
  }

  private NativeDeviceTest() {
  }
}
