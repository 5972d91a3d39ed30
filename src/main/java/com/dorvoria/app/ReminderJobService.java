/*
 * Runs a periodic background check that fetches account reminders with the WebView session cookie
 * and turns the eligible items into a single posted notification. enable validates the account,
 * creates the channel, resets stored state when the account changes, and schedules a persisted
 * 15-minute job. disable undoes each of those steps. onStartJob runs the request on a worker
 * thread and posts the outcome to the main looper. There, a generation counter and a stopped flag
 * discard stale runs before deliver filters, deduplicates and posts. All state lives in one
 * private preferences file that both the job and deliver read and write.
 */
package com.dorvoria.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReminderJobService extends JobService {
    static final int JOB_ID = 17601;
    /**
     * Fixed notice id that cancelNotifications and every non-test delivery clear, in addition to
     * the rotating slot ids.
     */
    static final int NOTICE_ID = 17602;
    static final String CHANNEL = "tkj-reminders-v1";
    static final String ORIGIN = "https://footballhub.example";
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread worker;
    /**
     * Published by the worker while a request is open, so onStopJob and onDestroy can disconnect
     * it from the main thread.
     */
    private volatile HttpURLConnection connection;
    /**
     * Bumped on each start, stop and destroy. The worker and its posted callback compare it with
     * the value captured at start and give up once it differs.
     */
    private volatile int generation;
    private volatile boolean stopped;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tkj-reminders", MODE_PRIVATE);
    }

    /**
     * Below API 33 no runtime permission exists, so only the app-level notification switch
     * matters. From 33 on, POST_NOTIFICATIONS must also be granted.
     */
    static boolean allowed(Context context) {
        return (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Returns false with no side effects if the id fails the 1–150 character pattern or
     * notifications are blocked. A null accountId throws.
     */
    static boolean enable(Context context, String accountId) {
        if (!accountId.matches("[A-Za-z0-9:_-]{1,150}") || !allowed(context)) return false;
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                "เตือนฟุตบอลและสมาชิก",
                NotificationManager.IMPORTANCE_DEFAULT));
        if (!notifications.areNotificationsEnabled()) return false;
        SharedPreferences state = prefs(context);
        String current = state.getString("account", "");
        // Any account change wipes the push registration, visible notices and all stored state,
        // including the seen set. This also happens on first enable, where the stored account is
        // empty, so one account never inherits another's dedup history.
        if (!accountId.equals(current)) {
            AccountPush.disable(context);
            cancelNotifications(context);
            state.edit().clear().apply();
        }
        // enabledAt is later passed to the NotificationPolicy eligibility checks alongside each
        // item's created_at.
        state.edit().putBoolean("enabled", true).putString("account", accountId)
                .putLong("enabledAt", System.currentTimeMillis()).apply();
        // Fifteen minutes is the smallest period JobScheduler allows. setPersisted needs the
        // boot-completed permission; without it schedule throws, and the catch below turns that
        // into a false return.
        JobInfo job = new JobInfo.Builder(
                JOB_ID,
                new ComponentName(context, ReminderJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15L * 60L * 1000L)
                .setPersisted(true)
                .build();
        try {
            if (context.getSystemService(JobScheduler.class).schedule(job) == JobScheduler.RESULT_SUCCESS) {
                AccountPush.enabledByUser(context);
                return true;
            }
        } catch (Exception ignored) {}
        // A failed or throwing schedule rolls back only the enabled flag; the account and
        // enabledAt stay stored.
        state.edit().putBoolean("enabled", false).apply();
        return false;
    }

    /**
     * Clears NOTICE_ID and every slot id from 0 to MAX_NOTICES - 1, which covers each id deliver
     * posts to outside the self-test path.
     */
    static void cancelNotifications(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.cancel(NOTICE_ID);
        for (int slot = 0; slot < NotificationDeliveryPolicy.MAX_NOTICES; slot++) {
            notifications.cancel(NotificationDeliveryPolicy.noticeId(slot));
        }
    }

    /**
     * Once the state is cleared, any run that still starts reads enabled as false in onStartJob
     * and returns without work.
     */
    static void disable(Context context) {
        AccountPush.disable(context);
        cancelNotifications(context);
        prefs(context).edit().clear().apply();
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        SharedPreferences state = prefs(this);
        // Returning false tells the scheduler this run has nothing in progress, so jobFinished is
        // not expected.
        if (!state.getBoolean("enabled", false) || !allowed(this)) return false;
        String account = state.getString("account", "");
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        if (account.isEmpty() || cookie == null || cookie.isEmpty()) return false;
        // Both counters are captured here so the main-thread callback can detect an account switch
        // or a stop that happened while the request was in flight.
        final int pushAccountGeneration = AccountPush.generation();
        final int jobGeneration = ++generation;
        // Reset so a stop left over from an earlier run does not abort this one.
        stopped = false;
        worker = new Thread(() -> {
            JSONObject result = null;
            List<String> cookies = Collections.emptyList();
            boolean signedOut = false;
            try {
                HttpURLConnection current = (HttpURLConnection)
                        new URL(ORIGIN + "/api/notifications").openConnection();
                connection = current;
                // Redirects are not followed, so a 3xx status produces neither a result nor the
                // signed-out flag.
                current.setInstanceFollowRedirects(false);
                current.setConnectTimeout(8000);
                current.setReadTimeout(8000);
                current.setRequestProperty("Accept", "application/json");
                current.setRequestProperty(
                        "User-Agent", "DorvoRiaAndroid/" + MainActivity.VERSION + " TKJNativeNotifications/1");
                current.setRequestProperty("Cookie", cookie);
                int status = current.getResponseCode();
                // 401 and 403 both count as signed out. Any other non-200 status leaves result
                // null, and the callback then does nothing but finish the job.
                signedOut = status == 401 || status == 403;
                if (status == 200) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream input = current.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            // Aborts mid-read when stopped, superseded, or when the body would
                            // pass 524,288 bytes. For example, 522,000 bytes already read plus a
                            // 4,096-byte chunk trips the limit. The exception lands in the silent
                            // catch and leaves result null.
                            if (stopped || jobGeneration != generation || body.size() + read > 524_288) {
                                throw new IOException("Notification response limit");
                            }
                            body.write(buffer, 0, read);
                        }
                    }
                    result = new JSONObject(body.toString("UTF-8"));
                    // If several keys match case-insensitively, only the last one's cookie list is
                    // kept. The null key of the status line never matches.
                    for (Map.Entry<String, List<String>> header
                            : current.getHeaderFields().entrySet()) {
                        if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                            cookies = new ArrayList<>(header.getValue());
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Runs on success and on failure. It reads the shared field, which onStopJob may
                // already have disconnected.
                if (connection != null) connection.disconnect();
                connection = null;
            }
            final boolean finalSignedOut = signedOut;
            final JSONObject finalResult = result;
            final List<String> finalCookies = cookies;
            // Results are applied on the main thread. jobFinished is reached only through this
            // callback, so a callback removed by onStopJob leaves the ending to the stop path,
            // whose true return requests a retry.
            main.post(() -> {
                // A stopped or superseded run exits before the try block and so never calls
                // jobFinished.
                if (stopped || jobGeneration != generation) return;
                try {
                    SharedPreferences currentState = prefs(this);
                    String currentCookie = CookieManager.getInstance().getCookie(ORIGIN);
                    // Passes the captured and current push generation, enabled flag, account and
                    // cookie to AccountPushPolicy.current. The fetched result is dropped unless
                    // that check accepts them.
                    if (!AccountPushPolicy.current(
                            pushAccountGeneration,
                            AccountPush.generation(),
                            currentState.getBoolean("enabled", false),
                            account,
                            currentState.getString("account", ""),
                            cookie,
                            currentCookie)) return;
                    // A signed-out response only clears visible notices; reminders stay enabled
                    // and the job stays scheduled.
                    if (finalSignedOut) { cancelNotifications(this); return; }
                    if (finalResult == null) return;
                    if (!account.equals(finalResult.optString("accountId"))) {
                        // The server's account identity is authoritative; a mismatch turns reminders off.
                        disable(this);
                        return;
                    }
                    // Cookies refreshed by the server are written back before persistence is
                    // requested, so the next run sends them.
                    for (String header : finalCookies) {
                        CookieManager.getInstance().setCookie(ORIGIN, header);
                    }
                    CookiePersistence.request(CookieManager.getInstance());
                    deliver(this, finalResult, currentState);
                } catch (Exception ignored) {
                } finally {
                    // Passing false means no retry. The periodic schedule brings the next run
                    // anyway.
                    jobFinished(parameters, false);
                }
            });
        }, "TKJ-reminders");
        worker.start();
        return true;
    }

    /**
     * Ordinary delivery path with the self-test handling switched off.
     */
    static int deliver(
            Context context,
            JSONObject result,
            SharedPreferences state) throws JSONException {
        return deliver(context, result, state, false);
    }

    /**
     * Static synchronized locks the class, so concurrent callers cannot interleave their
     * read-modify-write of the seen set and noticeSlot.
     */
    static synchronized int deliver(
            Context context,
            JSONObject result,
            SharedPreferences state,
            boolean selfTestItem) throws JSONException {
        // Nothing is posted unless reminders are on, the response matches the stored account,
        // notifications are allowed, and NativeDeviceChecks reports the channel as "enabled".
        if (!state.getBoolean("enabled", false)
                || !NotificationPolicy.sameAccountItem(
                        state.getString("account", ""), result.optString("accountId"))
                || !allowed(context) || !"enabled".equals(NativeDeviceChecks.channel(context))) {
            return 0;
        }
        JSONObject settings = result.optJSONObject("settings");
        if (settings == null) return 0;
        JSONArray items = result.optJSONArray("items");
        if (items == null) return 0;
        // The ordered JSON copy is loaded first and the unordered set after, so insertion order,
        // which trimming relies on, follows seenOrder. A corrupt seenOrder is skipped, and only
        // the set is used.
        Set<String> seen = new LinkedHashSet<>();
        try {
            JSONArray order = new JSONArray(state.getString("seenOrder", "[]"));
            for (int index = 0; index < order.length(); index++) seen.add(order.getString(index));
        } catch (Exception ignored) {}
        seen.addAll(state.getStringSet("seen", Collections.emptySet()));
        List<NotificationDisplay.Item> eligible = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Uses matchReminderEnabled when present and falls back to matchEnabled otherwise. If both
        // keys are missing, optBoolean gives false.
        boolean matchEnabled = settings.optBoolean(settings.has("matchReminderEnabled")
                ? "matchReminderEnabled" : "matchEnabled");
        // Tracks the soonest expiry among accepted items; it sets the notification timeout below.
        long earliest = Long.MAX_VALUE;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            // Drops items whose user_id NotificationPolicy.sameAccountItem rejects for the stored
            // account.
            if (!NotificationPolicy.sameAccountItem(
                    state.getString("account", ""), item.optString("user_id"))) {
                continue;
            }
            String id = item.optString("event_key");
            String kind = item.optString("kind");
            String category = item.optString("category");
            // An item without event_key cannot be deduplicated, so it is dropped.
            if (id.isEmpty()) continue;
            long expires, activated;
            // Both timestamps must parse as Instant text with a trailing Z or offset. A missing or
            // malformed value skips the item instead of failing the batch.
            try {
                expires = Instant.parse(item.optString("expires_at")).toEpochMilli();
                activated = Instant.parse(item.optString("created_at")).toEpochMilli();
            } catch (Exception exception) {
                continue;
            }
            boolean allowedItem;
            if ("test".equals(kind)) {
                // Single-item status counts the whole items array, including entries skipped
                // above, not just the surviving ones.
                boolean singleItem = items.length() == 1;
                allowedItem = NotificationPolicy.eligibleTest(
                        singleItem, selfTestItem, !item.isNull("read_at"),
                        !item.isNull("resolved_at"), seen.contains(id),
                        activated, state.getLong("enabledAt", now), expires, now);
            } else {
                allowedItem = NotificationPolicy.eligible(
                        kind, category, !item.isNull("read_at"), !item.isNull("resolved_at"),
                        seen.contains(id), matchEnabled, settings.optBoolean("ownerEnabled"),
                        settings.optBoolean("spotlightEnabled"),
                        activated, state.getLong("enabledAt", now), expires, now);
            }
            if (allowedItem) {
                // Added only in memory. The seen set is saved after a successful post, so if
                // format yields no content these additions are lost.
                seen.add(id);
                earliest = Math.min(earliest, expires);
                eligible.add(new NotificationDisplay.Item(
                        "test".equals(kind)
                                ? kind
                                : NotificationPolicy.category(kind, category),
                        item.optString("title"),
                        item.optString("body"),
                        item.optString("match_id"),
                        item.optString("match_day")));
            }
        }
        // Keep only the 500 most recently recorded keys.
        while (seen.size() > 500) {
            // LinkedHashSet iterates in insertion order, so removing the first element drops the
            // oldest key. For example, 503 keys lose their first three.
            Iterator<String> oldest = seen.iterator();
            oldest.next();
            oldest.remove();
        }
        NotificationDisplay.Content content = NotificationDisplay.format(eligible);
        // Without displayable content, only lastCheck is stored; seen and the slot are left
        // unchanged.
        if (content == null) {
            state.edit().putLong("lastCheck", now).apply();
            return 0;
        }
        // The self-test path applies only when the caller asked for it and exactly one test item
        // survived. It posts under its own id and leaves the slot rotation untouched.
        boolean accountTest = selfTestItem
                && eligible.size() == 1 && "test".equals(eligible.get(0).kind);
        int slot = NotificationDeliveryPolicy.slot(state.getInt("noticeSlot", 0));
        int notificationId = accountTest ? NativeDeviceTest.NOTICE_ID
                : NotificationDeliveryPolicy.noticeId(slot);
        NotificationDisplay.Item first = eligible.get(0);
        String destination = NotificationDeliveryPolicy.target(
                content.count, first.kind, first.matchId, first.day);
        Intent open = new Intent(context, MainActivity.class)
                .setAction(accountTest
                        ? "com.dorvoria.app.OPEN_NOTIFICATIONS"
                        : "com.dorvoria.app.OPEN_ACCOUNT_NOTIFICATION")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Match extras are attached only when the destination is something other than the inbox.
        if (!NotificationDeliveryPolicy.INBOX_URL.equals(destination)) {
            open.putExtra("matchId", first.matchId)
                    .putExtra("day", first.day);
        }
        // The request code equals the notification id, and FLAG_CANCEL_CURRENT replaces an earlier
        // intent for that code, so the extras are never stale.
        PendingIntent pending = PendingIntent.getActivity(
                context, notificationId, open,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The icon is resolved by name at runtime; if the drawable is missing, the result is 0.
        int iconId = context.getResources().getIdentifier(
                "notification_icon", "drawable", context.getPackageName());
        // The timeout is the time left until the soonest expiry, but at least one second. Expiry
        // 90 seconds ahead gives 90,000 ms; an expiry already past gives 1,000 ms.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(iconId)
                .setContentTitle(content.title)
                .setContentText(content.body)
                .setNumber(content.count)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_EVENT)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(false)
                .setWhen(now)
                .setTimeoutAfter(Math.max(1000L, earliest - now));
        if (content.count == 1) {
            builder.setStyle(new Notification.BigTextStyle().bigText(content.body));
        } else {
            Notification.InboxStyle style = new Notification.InboxStyle()
                    .setBigContentTitle(content.title)
                    .setSummaryText(content.summary);
            for (String line : content.lines) style.addLine(line);
            builder.setStyle(style);
        }
        // A single spotlight or test notice gets the custom match card layout.
        if (content.count == 1 && (accountTest || "spotlight".equals(first.kind))) {
            // Real cards take the two team names from the title after removing the fixed leading
            // label and splitting once on the separator. A title without the separator yields one
            // part and keeps the standard style.
            String[] names = accountTest
                    ? new String[]{"ทีมเหย้า", "ทีมเยือน"}
                    : content.title.replaceFirst("^แมตช์สำคัญ · ", "").split(" พบ ", 2);
            if (names.length == 2) {
                RemoteViews expanded = new RemoteViews(context.getPackageName(), R.layout.spotlight_card);
                RemoteViews compact = new RemoteViews(context.getPackageName(), R.layout.spotlight_compact);
                for (RemoteViews views : new RemoteViews[]{expanded, compact}) {
                    views.setTextViewText(R.id.spotlight_home, names[0]);
                    views.setTextViewText(R.id.spotlight_away, names[1]);
                    if (accountTest) views.setTextViewText(R.id.spotlight_vs, "ทดสอบ");
                }
                // Test cards look up crest and localized names from two fixed club names.
                // bindExpandedTeam then overwrites the placeholder names set above, but only in
                // the expanded view.
                bindExpandedTeam(context, expanded, accountTest ? "Arsenal" : names[0], true);
                bindExpandedTeam(context, expanded, accountTest ? "Chelsea" : names[1], false);
                expanded.setTextViewText(
                        R.id.spotlight_time,
                        accountTest
                                ? "ตัวอย่างการแสดงผล · ทดสอบบนเครื่องนี้"
                                : content.body.replace(" · แตะดูรายละเอียดการแข่งขัน", ""));
                builder.setStyle(new Notification.DecoratedCustomViewStyle())
                        .setCustomContentView(compact)
                        .setCustomHeadsUpContentView(compact)
                        .setCustomBigContentView(expanded);
            }
        }
        Notification notification = builder.build();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Non-test posts also clear the fixed NOTICE_ID, so only the slot-based notice remains.
        if (!accountTest) notifications.cancel(NOTICE_ID);
        // Cancel before posting so the notice is shown fresh under this ID.
        notifications.cancel(notificationId);
        notifications.notify(notificationId, notification);
        // seenOrder keeps the insertion order that a plain string set loses; the two are always
        // rewritten together.
        SharedPreferences.Editor editor = state.edit()
                .putStringSet("seen", seen)
                .putString("seenOrder", new JSONArray(seen).toString())
                .putLong("lastCheck", now)
                .putLong("lastDisplayedAt", now);
        if (!accountTest) {
            // The slot advances only after a real post, so successive reminders rotate through the
            // slot ids rather than replacing one another.
            editor.putInt("noticeSlot", NotificationDeliveryPolicy.nextSlot(slot));
        }
        editor.apply();
        // Returns the number of items shown, or 0 from every early exit above.
        return content.count;
    }

    /**
     * Builds resource names by stripping accents, lowercasing, collapsing runs of
     * non-alphanumerics into one underscore and trimming edge underscores. "Réal Côte FC" becomes
     * real_cote_fc, which is then looked up as notice_name_ and notice_badge_ resources. A name
     * with no Latin letters or digits reduces to an empty slug.
     */
    private static void bindExpandedTeam(
            Context context, RemoteViews views, String teamName, boolean home) {
        String slug = Normalizer
                .normalize(teamName, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
        Resources resources = context.getResources();
        int nameId = resources.getIdentifier(
                "notice_name_" + slug, "string", context.getPackageName());
        int badgeId = resources.getIdentifier(
                "notice_badge_" + slug, "drawable", context.getPackageName());
        int originalViewId = home ? R.id.home_original : R.id.away_original;
        views.setTextViewText(
                home ? R.id.spotlight_home : R.id.spotlight_away,
                nameId == 0 ? teamName : resources.getString(nameId));
        // When a localized name exists, the original spelling is shown in the secondary view;
        // otherwise that view is hidden.
        if (nameId != 0) views.setTextViewText(originalViewId, teamName);
        else views.setViewVisibility(originalViewId, View.GONE);

        int initialId = home ? R.id.home_initial : R.id.away_initial;
        // A badge shows the crest and hides the initial. Without a badge, the initial is the first
        // code point in uppercase, so a surrogate pair is never split. The crest view then keeps
        // its layout visibility.
        if (badgeId != 0) {
            int crestId = home ? R.id.home_crest : R.id.away_crest;
            views.setImageViewResource(crestId, badgeId);
            views.setViewVisibility(crestId, View.VISIBLE);
            views.setViewVisibility(initialId, View.GONE);
        } else if (!teamName.isEmpty()) {
            int first = teamName.offsetByCodePoints(0, 1);
            views.setTextViewText(initialId, teamName.substring(0, first).toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Invalidates the current run from the main thread. Returning true asks the scheduler to retry
     * the job.
     */
    @Override
    public boolean onStopJob(JobParameters parameters) {
        generation++;
        stopped = true;
        // Read once: the worker may clear the field between a check and the call.
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
        Thread current = worker;
        if (current != null) current.interrupt();
        // Drops a result callback already posted but not yet run, so it cannot deliver after the
        // stop.
        main.removeCallbacksAndMessages(null);
        return true;
    }

    /**
     * Applies the same invalidation as onStopJob, except that the worker thread is not
     * interrupted.
     */
    @Override public void onDestroy() {
        generation++;
        stopped = true;
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
