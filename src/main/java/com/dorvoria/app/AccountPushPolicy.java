/*
 * Static checks for account push messages. identifier and installation validate string formats
 * with regular expressions, and expiry turns an ISO-8601 instant into epoch milliseconds. hint,
 * current and response combine these checks with equality tests and NotificationPolicy calls.
 */
package com.dorvoria.app;

import java.time.Instant;
import java.util.Set;

public final class AccountPushPolicy {
  private AccountPushPolicy() {}
  /**
   * Accepts 16 to 160 letters, digits, underscores or hyphens, and returns false for null.
   */
  public static boolean identifier(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{16,160}");
  }
  /**
   * Requires lowercase hex in 8-4-4-4-12 groups, so an uppercase UUID fails.
   */
  public static boolean installation(String value) {
    return value != null && value.matches(
        "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
  }
  /**
   * Null or unparsable input gives 0. Both hint and response then reject it, because expiry must
   * be greater than now.
   */
  public static long expiry(String value) {
    try {
      return Instant.parse(value).toEpochMilli();
    } catch (Exception ignored) {
      return 0;
    }
  }
  /**
   * Each equals call on installationId or bindingId runs only after its format check has shown the
   * value is not null. The seen set must not be null.
   */
  public static boolean hint(boolean enabled, boolean auth, String kind, String protocol,
      String installationId, String expectedInstallationId,
      String bindingId, String expectedBindingId,
      String deliveryId, long expiresAtMillis, long now, Set<String> seen) {
    // Expiry must fall in (now, now + 10 min]: with now = 1_000_000, 1_600_000 passes and
    // 1_600_001 fails. Delivery ids already in seen are rejected.
    return enabled && auth && "account-notification".equals(kind) && "1".equals(protocol)
        && installation(installationId) && installationId.equals(expectedInstallationId)
        && identifier(bindingId) && bindingId.equals(expectedBindingId)
        && identifier(deliveryId) && expiresAtMillis > now
        && expiresAtMillis <= now + 10 * 60_000L && !seen.contains(deliveryId);
  }
  /**
   * True only when the requested generation equals the current one and NotificationPolicy.bound
   * accepts the account and cookie pairs.
   */
  public static boolean current(int requested, int generation, boolean enabled,
      String account, String expectedAccount, String cookie, String expectedCookie) {
    return requested == generation && NotificationPolicy.bound(
        enabled, account, expectedAccount, cookie, expectedCookie);
  }
  public static boolean response(String account, String returnedAccount,
      String installationId, String expectedInstallationId, String bindingId,
      long expiresAtMillis, long now) {
    // Only the format of bindingId is checked here, and expiry has no upper bound.
    return NotificationPolicy.sameAccountItem(account, returnedAccount)
        && installation(installationId) && installationId.equals(expectedInstallationId)
        && identifier(bindingId) && expiresAtMillis > now;
  }
}
