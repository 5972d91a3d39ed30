/*
 * Assigns account notifications to four rotating slots, each with a fixed notification id, and
 * picks the URL a notification opens.
 */
package com.dorvoria.app;

/** Framework-free presentation rules for account-scoped system notifications. */
public final class NotificationDeliveryPolicy {
    public static final int MAX_NOTICES = 4;
    public static final int FIRST_NOTICE_ID = 17610;
    public static final String ACTION =
            "com.dorvoria.app.OPEN_ACCOUNT_NOTIFICATION";
    public static final String INBOX_URL =
            "https://footballhub.example/index.html#notifications";

    private NotificationDeliveryPolicy() {}

    public static int slot(int preferred) {
        // Any value outside 0..3 falls back to slot 0.
        return preferred >= 0 && preferred < MAX_NOTICES ? preferred : 0;
    }
    public static int nextSlot(int current) {
        // Cycles 0, 1, 2, 3, 0; an invalid 9 is read as 0 and gives 1.
        return (slot(current) + 1) % MAX_NOTICES;
    }
    public static int noticeId(int slot) {
        // Yields ids 17610 to 17613.
        return FIRST_NOTICE_ID + slot(slot);
    }
    public static String target(int recipient, String kind,
            String matchId, String date) {
        // Falls back to the inbox unless recipient is 1, kind is match or spotlight and the match
        // id is valid; a non-empty date must also be valid, while a null or empty date is passed
        // on to matchUrl.
        if (recipient != 1 || !("match".equals(kind)
                || "spotlight".equals(kind))
                || !GoalNotificationPolicy.validMatch(matchId)) return INBOX_URL;
        if (date != null && !date.isEmpty()
                && !GoalNotificationPolicy.validDay(date)) return INBOX_URL;
        return GoalNotificationPolicy.matchUrl(matchId, date);
    }
}
