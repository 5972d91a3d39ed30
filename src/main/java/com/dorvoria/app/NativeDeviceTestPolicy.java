/*
 * Holds stateless checks and mappings for the device test. They validate bridge actions and
 * request ids, restrict page URLs to one https host at its root, and filter server states and
 * error codes against fixed sets. They also order the gate reasons, match remote ids to local
 * ones, merge local progress into remote state, and bound timestamps.
 */
package com.dorvoria.app;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class NativeDeviceTestPolicy {
  public static final long TEST_WINDOW_MS = 10 * 60_000L;
  public static final long RETENTION_MS = 24 * 60 * 60_000L;
  private static final long FUTURE_SKEW_MS = 60_000L;
  private static final Set<String> SERVER_STATES = new HashSet<>(Arrays.asList(
      "queued", "sending", "accepted", "received", "displayed", "failed", "expired", "revoked"));
  private static final Set<String> ERRORS = new HashSet<>(Arrays.asList(
      "offline", "permission-denied", "channel-blocked", "channel-missing", "disabled",
      "not-registered", "sign-in-required", "account-changed", "cooldown", "daily-limit",
      "binding-changed", "network-error", "test-not-found", "server-error", "invalid-response",
      "request-in-progress", "delivery-failed", "storage-unavailable", "gesture-required",
      "push-unavailable", "not-configured", "authorization-unavailable", "sender-mismatch",
      "invalid-request", "registration-expired", "rate-limited", "transport-unavailable"));

  /**
   * Accepts the three listed actions only with a request id of 1 to 40 letters, digits,
   * underscores or hyphens; a null id fails.
   */
  public static boolean bridge(String action, String request) {
    return ("status".equals(action) || "test".equals(action) || "test-status".equals(action))
        && request != null && request.matches("[A-Za-z0-9_-]{1,40}");
  }

  /**
   * Request ids follow the same format check as installation ids.
   */
  public static boolean request(String value) {
    return AccountPushPolicy.installation(value);
  }

  /**
   * Each URL must be https on the fixed host, with no user info, port 443 or none, and path / or
   * /index.html; then the path and raw query must match. Example: / against /index.html returns
   * false. A parse failure or host-less URI gives false.
   */
  public static boolean ownedDocument(String pageUrl, String documentUrl) {
    try {
      URI page = new URI(pageUrl);
      URI document = new URI(documentUrl);
      for (URI item : new URI[]{page, document}) {
        if (!"https".equalsIgnoreCase(item.getScheme())
            || !"footballhub.example".equalsIgnoreCase(item.getHost())
            || item.getUserInfo() != null
            || item.getPort() != -1 && item.getPort() != 443
            || !"/".equals(item.getPath()) && !"/index.html".equals(item.getPath())) return false;
      }
      return Objects.equals(page.getPath(), document.getPath())
          && Objects.equals(page.getRawQuery(), document.getRawQuery());
    } catch (Exception ignored) {
      return false;
    }
  }

  public static boolean serverState(String value) {
    return SERVER_STATES.contains(value);
  }

  /**
   * Unknown codes, and null, collapse to delivery-failed.
   */
  public static String safeError(String value) {
    return ERRORS.contains(value) ? value : "delivery-failed";
  }

  /**
   * The first failing check wins. Example: a signed-out and offline device reports
   * sign-in-required. Any channel other than blocked or enabled counts as missing.
   */
  public static String gate(boolean signedIn, boolean desired, boolean granted, String channel,
                            boolean registered, String network, long nextAllowedAt, long now) {
    if (!signedIn) return "sign-in-required";
    if (!desired) return "disabled";
    if (!granted) return "permission-denied";
    if ("blocked".equals(channel)) return "channel-blocked";
    if (!"enabled".equals(channel)) return "channel-missing";
    if (!registered) return "not-registered";
    if ("offline".equals(network)) return "offline";
    if (nextAllowedAt > now) return "cooldown";
    return "";
  }

  /**
   * Each local id must validate and equal its remote counterpart; the account comparison is
   * delegated to NotificationPolicy.sameAccountItem.
   */
  public static boolean scope(String request, String remoteRequest, String account,
                              String remoteAccount, String installation,
                              String remoteInstallation, String binding, String remoteBinding) {
    return request(request) && request.equals(remoteRequest)
        && NotificationPolicy.sameAccountItem(account, remoteAccount)
        && AccountPushPolicy.installation(installation)
        && installation.equals(remoteInstallation)
        && AccountPushPolicy.identifier(binding) && binding.equals(remoteBinding);
  }

  public static boolean testItem(String request, String remoteRequest, String binding,
                                 String remoteBinding, boolean authenticated) {
    return authenticated && request(request) && request.equals(remoteRequest)
        && AccountPushPolicy.identifier(binding) && binding.equals(remoteBinding);
  }

  /**
   * Local display always wins. Local receipt upgrades any remote state except displayed, revoked
   * and failed. Example: remote accepted with localReceivedAt 5 gives received.
   */
  public static String progress(String remoteState, long localReceivedAt, long localDisplayedAt) {
    if (localDisplayedAt > 0) return "displayed";
    return localReceivedAt > 0 && !"displayed".equals(remoteState)
        && !"revoked".equals(remoteState) && !"failed".equals(remoteState)
        ? "received" : remoteState;
  }

  // Rejects non-positive times and times more than two days ahead of now.
  public static long time(long value, long now) {
    return value <= 0 || value > now + 2 * 24 * 60 * 60_000L ? 0 : value;
  }

  /**
   * Example: a request 23 h old passes, one exactly 24 h old fails, and one 2 minutes in the
   * future fails the 60 s skew allowance.
   */
  public static boolean retained(long requestedAt, long now) {
    return requestedAt > 0 && requestedAt <= now + FUTURE_SKEW_MS
        && now - requestedAt < RETENTION_MS;
  }

  private NativeDeviceTestPolicy() {
  }
}
