/*
 * Runs one pending account notification per scheduled job. A worker thread fetches the item over
 * HTTP, then the main thread classifies the response and delivers a matching item, and a second
 * worker sends a receipt before the job finishes. A run counter and a stopped flag are shared
 * across threads, and each callback rechecks them so that work from a stopped or superseded run
 * returns early. AccountPush supplies the pending item, cookie and generation, and is rescheduled
 * whenever the job finishes without asking the scheduler to retry.
 */
package com.dorvoria.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountNotificationJobService extends JobService {
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread worker;
    private volatile boolean stopped;
    /**
     * Bumped on every start, stop and destroy; each run captures its value and compares it later
     * to detect being superseded.
     */
    private volatile int run;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        JSONObject notification = AccountPush.next(this);
        // Returning false tells the system the job is done with no background work.
        if (notification == null) return false;
        int generation = AccountPush.generation();
        int runId = ++run;
        String accountId = ReminderJobService.prefs(this).getString("account", "");
        String cookie = AccountPush.cookie();
        // Checked after run was bumped, so an empty cookie or account still invalidates the
        // callbacks of any earlier run.
        if (cookie.isEmpty() || accountId.isEmpty()) return false;
        stopped = false;
        worker = new Thread(() -> {
            NativeHttp.Result result = null;
            try {
                // Checked before the request and again on the main thread, since account state can
                // change while the request is in flight.
                if (active(runId, generation, accountId, cookie, notification)) {
                    result = NativeHttp.request("/api/notifications/native/item", cookie, AccountPush.body(notification));
                }
            } catch (Exception ignored) {}
            final NativeHttp.Result finalResult = result;
            main.post(() -> {
                if (stopped || runId != run) return;
                boolean displayed = false;
                boolean shouldReceipt = false;
                // Set when the job should be retried by the scheduler instead of rescheduled here.
                boolean retry = false;
                try {
                    if (!active(runId, generation, accountId, cookie, notification)) return;
                    // A null result from an exception or skipped request, or any 5xx, retries. A
                    // 401 or 403 disables; other non-200 codes complete the item as not displayed.
                    // A 200 for another accountId disables; otherwise the item is delivered.
                    if (finalResult == null || finalResult.status >= 500) {
                        retry = true;
                    } else if (finalResult.status == 401 || finalResult.status == 403) {
                        ReminderJobService.disable(this);
                    } else if (finalResult.status != 200) {
                        AccountPush.complete(this, notification, false);
                    } else if (!accountId.equals(finalResult.data.optString("accountId"))) {
                        ReminderJobService.disable(this);
                    } else {
                        shouldReceipt = true;
                        // Response cookies are stored for the origin and then persisted, so later
                        // requests carry the refreshed session.
                        for (String cookieLine : finalResult.cookies) {
                            CookieManager.getInstance().setCookie(ReminderJobService.ORIGIN, cookieLine);
                        }
                        CookiePersistence.request(CookieManager.getInstance());
                        JSONObject item = finalResult.data.optJSONObject("item");
                        JSONObject payload = new JSONObject()
                            .put("accountId", accountId)
                            .put("settings", finalResult.data.optJSONObject("settings"))
                            .put("items", item == null ? new JSONArray() : new JSONArray().put(item));
                        int posted = ReminderJobService.deliver(this, payload, ReminderJobService.prefs(this), NativeDeviceTest.matchesItem(this, notification, item));
                        // For example, zero posted notifications gives a receipt state of
                        // "received".
                        displayed = posted > 0;
                        NativeDeviceTest.delivered(this, notification, item, displayed);
                        AccountPush.complete(this, notification, displayed);
                    }
                } catch (Exception ignored) {
                    retry = true;
                } finally {
                    // Returning here skips finish, so a stopped or superseded run never calls
                    // jobFinished.
                    if (stopped || runId != run) return;
                    boolean retryLater = retry;
                    if (shouldReceipt) {
                        // Re-read here so the receipt uses the cookie after the updates above.
                        String receiptCookie = AccountPush.cookie();
                        String state = displayed ? "displayed" : "received";
                        worker = new Thread(() -> {
                            AccountPush.receipt(this, notification, state, accountId, receiptCookie, generation);
                            main.post(() -> finish(parameters, runId, retryLater, notification));
                        }, "App-account-receipt");
                        worker.start();
                    } else {
                        finish(parameters, runId, retryLater, notification);
                    }
                }
            });
        }, "App-account-notification");
        worker.start();
        return true;
    }

    private void finish(JobParameters parameters, int runId, boolean rescheduleNow, JSONObject notification) {
        if (stopped || runId != run) return;
        // A scheduler retry is requested only when the run asked for it and boundHint still holds.
        // Otherwise the job ends without retry and the next run is scheduled directly.
        boolean retry = rescheduleNow && AccountPush.boundHint(this, notification);
        jobFinished(parameters, retry);
        if (!retry) {
            AccountPush.schedule(this, true);
        }
    }

    private boolean active(int runId, int generation, String accountId, String cookie, JSONObject notification) {
        return !stopped && runId == run
            && AccountPush.current(this, generation, accountId, cookie)
            && AccountPush.boundHint(this, notification);
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        run++;
        if (worker != null) worker.interrupt();
        // Drops every pending main-thread callback, including finish posts from a receipt worker.
        main.removeCallbacksAndMessages(null);
        // Asks the system to reschedule only while a notification is still pending.
        return AccountPush.next(this) != null;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        run++;
        if (worker != null) worker.interrupt();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
