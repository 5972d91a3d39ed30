/*
 * Decides whether a notification may be shown, checks account binding, and gates self-test
 * notifications. category maps an event kind and an optional requested kind to a category, or to
 * the empty string when they conflict. eligible applies read, resolved, seen, expiry and
 * install-time gates first, then the per-category toggle. eligibleTest is a stricter separate gate
 * with fixed time windows. bound and sameAccountItem compare identifiers and reject a null or
 * empty current value.
 */
package com.dorvoria.app;

/** Pure policy for notification eligibility, account binding, and test limits. */
public final class NotificationPolicy {
    private NotificationPolicy() {}

    private static final String CATEGORY_SPOTLIGHT = "spotlight";
    private static final String CATEGORY_MATCH = "match";
    private static final String CATEGORY_OWNER = "owner";
    private static final String CATEGORY_PAYMENT = "payment";
    private static final String NO_REQUEST = "";

    /**
     * A null or empty request follows the event kind. A match event may be raised to spotlight by
     * request, but a spotlight event is never lowered. So ("match","spotlight") gives spotlight,
     * while ("spotlight","match") and ("owner","payment") give "".
     */
    public static String category(String eventKind, String requestedKind) {
        if (CATEGORY_SPOTLIGHT.equals(eventKind)) {
            if (requestedKind != null && !requestedKind.isEmpty()
                    && !CATEGORY_SPOTLIGHT.equals(requestedKind)) {
                return NO_REQUEST;
            }
            return CATEGORY_SPOTLIGHT;
        }
        if (CATEGORY_MATCH.equals(eventKind)) {
            if (CATEGORY_SPOTLIGHT.equals(requestedKind)) return CATEGORY_SPOTLIGHT;
            if (requestedKind != null && !requestedKind.isEmpty()
                    && !CATEGORY_MATCH.equals(requestedKind)) {
                return NO_REQUEST;
            }
            return CATEGORY_MATCH;
        }
        if ((CATEGORY_OWNER.equals(eventKind) || CATEGORY_PAYMENT.equals(eventKind))
                && (requestedKind == null || requestedKind.isEmpty()
                        || eventKind.equals(requestedKind))) {
            return eventKind;
        }
        return NO_REQUEST;
    }

    public static boolean eligible(
            String eventKind,
            boolean read,
            boolean resolved,
            boolean seen,
            boolean matchKindEnabled,
            boolean ownerKindEnabled,
            long notificationStartAtMs,
            long installedAtMs,
            long expiresAtMs,
            long nowMs) {
        // With no request and spotlightKindEnabled false, spotlight events are never eligible
        // through this overload. Match events are still decided by matchKindEnabled.
        return eligible(
            eventKind,
            NO_REQUEST,
            read,
            resolved,
            seen,
            matchKindEnabled,
            ownerKindEnabled,
            false,
            notificationStartAtMs,
            installedAtMs,
            expiresAtMs,
            nowMs);
    }

    public static boolean eligible(
            String eventKind,
            String requestedKind,
            boolean read,
            boolean resolved,
            boolean seen,
            boolean matchKindEnabled,
            boolean ownerKindEnabled,
            boolean spotlightKindEnabled,
            long notificationStartAtMs,
            long installedAtMs,
            long expiresAtMs,
            long nowMs) {
        // Expiry equal to now already counts as expired. A start before installation is rejected,
        // e.g. installed at 1000 and starting at 999 gives false.
        if (read || resolved || seen || expiresAtMs <= nowMs
                || notificationStartAtMs < installedAtMs) {
            return false;
        }
        String category = category(eventKind, requestedKind);
        if (CATEGORY_SPOTLIGHT.equals(category)) return spotlightKindEnabled;
        if (CATEGORY_MATCH.equals(category)) return matchKindEnabled;
        if (CATEGORY_OWNER.equals(category)) return ownerKindEnabled;
        // Payment has no toggle and passes whenever the gates above pass. An empty category,
        // meaning an unknown kind or a conflicting request, is never eligible.
        return CATEGORY_PAYMENT.equals(category);
    }

    /**
     * Takes no kind or toggles. The caller must decide singleItem and selfTestItem itself, and the
     * bounds are inclusive at now + 60 s and 10 minutes but strict at expiry > now.
     */
    public static boolean eligibleTest(
            boolean singleItem,
            boolean selfTestItem,
            boolean read,
            boolean resolved,
            boolean seen,
            long notificationStartAtMs,
            long installedAtMs,
            long expiresAtMs,
            long nowMs) {
        // Requires the stored self-test's item, alone, unread, unresolved and unseen. It may start
        // at most 60 s from now and live at most 10 minutes. For example, a start at now + 30 s
        // allows expiry up to now + 630 s.
        return singleItem && selfTestItem && !read
            && !resolved && !seen
            && notificationStartAtMs >= installedAtMs
            && notificationStartAtMs <= nowMs + 60_000L
            && expiresAtMs > nowMs && expiresAtMs - notificationStartAtMs <= 600_000L;
    }

    /** True only when signed in and both the user id and the token match their bound values. */
    public static boolean bound(
            boolean signedIn,
            String currentUid,
            String boundUid,
            String currentToken,
            String boundToken) {
        // A null or empty current value fails even when the bound value matches it, so two nulls
        // or two empty strings never count as bound.
        return signedIn && currentUid != null && !currentUid.isEmpty()
            && currentUid.equals(boundUid) && currentToken != null && !currentToken.isEmpty()
            && currentToken.equals(boundToken);
    }

    public static boolean sameAccountItem(
            String currentUid, String itemUid) {
        // An empty current uid never matches, and a null item uid fails the equals check.
        return currentUid != null && !currentUid.isEmpty()
            && currentUid.equals(itemUid);
    }
}
