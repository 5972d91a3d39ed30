package com.dorvoria.app;

import java.time.Instant;
import java.util.Set;

public final class AccountPushPolicy {
  private AccountPushPolicy() {}
  /**
   * 16 to 160 characters of letters, digits, underscore or hyphen; null is rejected.
   */
  public static boolean identifier(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{16,160}");
  }
  /**
   * Only a lowercase hex UUID in 8-4-4-4-12 form passes; uppercase is rejected.
   */
  public static boolean installation(String value) {
    return value != null && value.matches(
        "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
  }
  /**
   * Returns 0 for null or text that is not an ISO-8601 instant, so the expiry checks below reject
   * it for any positive clock.
   */
  public static long expiry(String value) {
    try {
      return Instant.parse(value).toEpochMilli();
    } catch (Exception ignored) {
      return 0;
    }
  }
  public static boolean hint(boolean enabled, boolean auth, String type, String status,
      String installationId, String expectedInstallationId,
      String subscriptionId, String expectedSubscriptionId,
      String hintId, long expiresAtMillis, long now, Set<String> seen) {
    // Expiry must fall in (now, now + 10 min]: with now = 1_000_000, 1_600_000 passes and
    // 1_600_001 fails. Hint ids already in seen are rejected.
    return enabled && auth && "account-notification".equals(type) && "1".equals(status)
        && installation(installationId) && installationId.equals(expectedInstallationId)
        && identifier(subscriptionId) && subscriptionId.equals(expectedSubscriptionId)
        && identifier(hintId) && expiresAtMillis > now
        && expiresAtMillis <= now + 10 * 60_000L && !seen.contains(hintId);
  }
  public static boolean current(int requested, int generation, boolean auth,
      String installation, String expectedInstallation, String subscription, String expected) {
    return requested == generation && NotificationPolicy.bound(
        auth, installation, expectedInstallation, subscription, expected);
  }
  public static boolean response(String userValue, String expectedUser,
      String installationId, String expectedInstallationId, String subscriptionId,
      long expiresAtMillis, long now) {
    // Only the format of subscriptionId is checked here, and expiry has no upper bound.
    return NotificationPolicy.sameAccountItem(userValue, expectedUser)
        && installation(installationId) && installationId.equals(expectedInstallationId)
        && identifier(subscriptionId) && expiresAtMillis > now;
  }
}
