package com.dorvoria.app;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GoalNotificationPolicy {
  private GoalNotificationPolicy() {}

  static boolean validMatch(String id) {
    // An optional "af_" prefix followed by 1–12 digits, e.g. "af_12345" or "987".
    return id != null && id.matches("(?:af_)?[0-9]{1,12}");
  }

  static boolean validDay(String day) {
    // The pattern checks shape only. LocalDate.parse then rejects impossible values such as month
    // 13 or day 32.
    if (day == null || !day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return false;
    try {
      LocalDate.parse(day);
      return true;
    } catch (Exception exception) {
      return false;
    }
  }

  static String matchUrl(String matchId, String day) {
    // Invalid ids fall back to the notifications page. The day parameter is added only when it is
    // valid.
    if (!validMatch(matchId)) return "https://footballhub.example/index.html#notifications";
    return "https://footballhub.example/index.html?goalMatch=" + matchId +
      (validDay(day) ? "&goalDay=" + day : "") + "#today";
  }

  /**
   * The event must be created after alerts were enabled, at most 60 s in the future and at most 5
   * min old. Expiry must be after now and not before the event.
   */
  static boolean eligible(boolean goalAlerts, String installation, String recipient, String kind,
      String eventKey, String type, String matchId, long createdMs, long enabledMs, long expiresMs, long now,
      boolean seen) {
    return goalAlerts && installation != null && !installation.isEmpty() && installation.equals(recipient) &&
      "goal-alert".equals(kind) && eventKey != null && !eventKey.isEmpty() && eventKey.length() <= 220 &&
      !seen && validMatch(matchId) &&
      ("goal".equals(type) || "correction".equals(type) || "fulltime".equals(type)) &&
      createdMs > enabledMs && createdMs <= now + 60_000L && now - createdMs <= 300_000L &&
      expiresMs > now && expiresMs >= createdMs;
  }

  static boolean currentObservation(long observedMs, long latestMs) {
    // Zero or negative means never observed. Only an observation at or after the newest one
    // stored for the match counts as current.
    return observedMs > 0 && observedMs >= latestMs;
  }

  static boolean selected(String scope, List<Follow> follows, String matchId,
      String homeId, String awayId, String leagueId, long eventMs) {
    // Mutes are checked first and ignore createdAt, so a mute overrides every scope, including
    // "all".
    for (Follow follow : follows) {
      if ("mute".equals(follow.kind) && matchId.equals(follow.key)) return false;
    }
    if ("all".equals(scope)) return true;
    for (Follow follow : follows) {
      // Follows created after the event do not select it.
      if (follow.createdAt > eventMs) continue;
      if ("match".equals(follow.kind) && matchId.equals(follow.key) &&
          ("following".equals(scope) || "matches".equals(scope))) return true;
      if ("team".equals(follow.kind) && ("following".equals(scope) || "teams".equals(scope)) &&
          (follow.key.equals(homeId) || follow.key.equals(awayId))) return true;
      if ("league".equals(follow.kind) && ("following".equals(scope) || "leagues".equals(scope)) &&
          follow.key.equals(leagueId)) return true;
    }
    return false;
  }

  /* Keeps valid observations from the last day (up to a minute ahead), at most 200,
   * dropping the oldest, ties broken by the smallest match id. */
  static Map<String, Long> rememberObservation(Map<String, Long> current, String matchId,
      long observedMs, long now) {
    Map<String, Long> next = new HashMap<>();
    long retainAfter = now - 86_400_000L;
    for (Map.Entry<String, Long> entry : current.entrySet()) {
      if (validMatch(entry.getKey()) && entry.getValue() != null &&
          entry.getValue() >= retainAfter && entry.getValue() <= now + 60_000L) next.put(entry.getKey(), entry.getValue());
    }
    if (validMatch(matchId) && observedMs >= retainAfter && observedMs <= now + 60_000L)
      next.put(matchId, Math.max(observedMs, next.getOrDefault(matchId, 0L)));
    while (next.size() > 200) {
      String oldestId = null;
      long oldest = Long.MAX_VALUE;
      for (Map.Entry<String, Long> entry : next.entrySet()) {
        if (entry.getValue() < oldest ||
            (entry.getValue() == oldest && (oldestId == null || entry.getKey().compareTo(oldestId) < 0))) {
          oldest = entry.getValue();
          oldestId = entry.getKey();
        }
      }
      next.remove(oldestId);
    }
    return next;
  }

  static final class Follow {
    final String kind;
    final String key;
    final long createdAt;
    Follow(String kind, String key, long createdAt) {
      this.kind = kind;
      this.key = key;
      this.createdAt = createdAt;
    }
  }
}
