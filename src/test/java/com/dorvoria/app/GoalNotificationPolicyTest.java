/*
 * Unit checks of GoalNotificationPolicy's pure functions against a fixed clock NOW. They cover
 * match id and day validation and the match URL built from them, and which pushed events may
 * notify. They also cover which follows select an event under each scope, and how remembered
 * observations are pruned. No Android or site setup is involved.
 */
package com.dorvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GoalNotificationPolicyTest {
  static final long NOW = 1_800_000_000_000L;

  /**
   * Fixes every other argument at a passing value: the same installation id on both sides, match
   * 42, enrolment ten minutes before NOW and the last flag false. Each assertion then varies only
   * kind, key, type and times.
   */
  static boolean eligible(String kind, String eventKey, String type, long createdMs, long expiresMs) {
    return GoalNotificationPolicy.eligible(true, "install", "install", kind, eventKey, type, "42",
        createdMs, NOW - 600_000, expiresMs, NOW, false);
  }

  @Test
  public void matchIdsDaysAndTheMatchPage() {
    assertTrue(GoalNotificationPolicy.validMatch("af_123"));
    // A prefix with no digits and a 13-digit id are both refused.
    assertFalse(GoalNotificationPolicy.validMatch("af_"));
    assertFalse(GoalNotificationPolicy.validMatch("1234567890123"));
    // Month 13 and February 30 are refused, so validDay checks real calendar dates, not only the
    // pattern.
    assertFalse(GoalNotificationPolicy.validDay("2026-13-01"));
    assertFalse(GoalNotificationPolicy.validDay("2026-02-30"));
    // An invalid match id falls back to the notifications inbox; an invalid day only drops the
    // goalDay parameter.
    assertEquals("https://footballhub.example/index.html#notifications", GoalNotificationPolicy.matchUrl("x", "2026-01-01"));
    assertEquals("https://footballhub.example/index.html?goalMatch=5#today", GoalNotificationPolicy.matchUrl("5", "5 May"));
  }

  @Test
  public void eligibleEventsAreFreshGoalAlertsOfAKnownTypeThatOutliveTheirEvent() {
    // correction is an accepted type alongside goal, while kickoff is not.
    assertTrue(eligible("goal-alert", "k", "correction", NOW - 1_000, NOW + 1_000));
    assertFalse(eligible("account-notification", "k", "goal", NOW - 1_000, NOW + 1_000));
    assertFalse(eligible("goal-alert", "k", "kickoff", NOW - 1_000, NOW + 1_000));
    // A 221-character event key is too long.
    assertFalse(eligible("goal-alert", new String(new char[221]).replace('\0', 'k'), "goal", NOW - 1_000, NOW + 1_000));
    // Created 300001 ms before NOW, just over five minutes, is too old.
    assertFalse(eligible("goal-alert", "k", "goal", NOW - 300_001, NOW + 1_000));
    // Created 60001 ms after NOW, just over a minute ahead, is too early.
    assertFalse(eligible("goal-alert", "k", "goal", NOW + 60_001, NOW + 120_000));
    // Expiry equal to NOW counts as expired.
    assertFalse(eligible("goal-alert", "k", "goal", NOW - 1_000, NOW));
    // The event's installation id differs from the device's, so it is refused.
    assertFalse(GoalNotificationPolicy.eligible(true, "install", "other", "goal-alert", "k", "goal", "42",
        NOW - 1_000, NOW - 600_000, NOW + 1_000, NOW, false));
    // An observation one millisecond before now is not current.
    assertFalse(GoalNotificationPolicy.currentObservation(NOW - 1, NOW));
    assertFalse(GoalNotificationPolicy.currentObservation(0, 0));
  }

  @Test
  public void muteOverridesEveryScopeAndFollowsSelectOnlyTheirOwnKind() {
    // Team ars is followed before NOW, league epl is followed after NOW, and match 9 is muted at
    // NOW.
    List<GoalNotificationPolicy.Follow> follows = Arrays.asList(
        new GoalNotificationPolicy.Follow("team", "ars", NOW - 10),
        new GoalNotificationPolicy.Follow("league", "epl", NOW + 10),
        new GoalNotificationPolicy.Follow("mute", "9", NOW));
    // Match 9 is muted, so even scope all skips it although its team and league are followed; with
    // no follows at all, all selects anything.
    assertFalse(GoalNotificationPolicy.selected("all", follows, "9", "ars", "che", "epl", NOW));
    assertTrue(GoalNotificationPolicy.selected("all", Collections.emptyList(), "1", "x", "y", "z", NOW));
    // Scope teams selects when either side is followed, here the away team ars.
    assertTrue(GoalNotificationPolicy.selected("teams", follows, "1", "che", "ars", "epl", NOW));
    // Scope leagues ignores team follows, so ars playing does not select match 1.
    assertFalse(GoalNotificationPolicy.selected("leagues", follows, "1", "ars", "che", "x", NOW));
    // A follow made after the event doesn't select it.
    assertFalse(GoalNotificationPolicy.selected("leagues", follows, "1", "x", "y", "epl", NOW));
    // No follow is of the match kind, so scope matches selects nothing.
    assertFalse(GoalNotificationPolicy.selected("matches", follows, "1", "ars", "che", "epl", NOW));
  }

  @Test
  public void observationsKeepTheLatestOfTheLastDayUpToTwoHundred() {
    Map<String, Long> current = new HashMap<>();
    current.put("1", NOW - 86_400_001L);
    current.put("bad id", NOW);
    current.put("2", NOW - 5);
    // Entry 1 is a millisecond more than a day old and bad id is not a valid id, so both are
    // dropped. Remembering 2 at NOW-10 keeps the later NOW-5 already stored.
    Map<String, Long> next = GoalNotificationPolicy.rememberObservation(current, "2", NOW - 10, NOW);
    assertEquals(Collections.singletonMap("2", NOW - 5), next);
    Map<String, Long> full = new HashMap<>();
    for (int index = 0; index < 200; index++) full.put(String.valueOf(100 + index), NOW - 1_000);
    full.put("999", NOW - 2_000);
    // The 200 entries at NOW-1000, plus 999 at NOW-2000, plus the new 50 make 202, so two must go.
    // The oldest, 999, goes, and the test expects 100, one of the tied entries, to go too.
    Map<String, Long> trimmed = GoalNotificationPolicy.rememberObservation(full, "50", NOW, NOW);
    assertEquals(200, trimmed.size());
    assertFalse(trimmed.containsKey("999"));
    assertFalse(trimmed.containsKey("100"));
    assertTrue(trimmed.containsKey("50"));
  }
}
