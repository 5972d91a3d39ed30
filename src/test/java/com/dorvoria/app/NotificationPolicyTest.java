/*
 * Checks NotificationPolicy's gates for inbox notifications. category merges the item's kind with
 * a requested kind, and eligible checks toggles, install time and expiry. eligibleTest limits test
 * items, and bound and sameAccountItem refuse empty identities.
 */
package com.dorvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NotificationPolicyTest {
  static final long NOW = 1_800_000_000_000L;

  /**
   * Fixes the times at passing values: created NOW-1000, after the install at NOW-2000, and
   * expiring a minute after NOW. Only the kind, the requested kind and the match, owner and
   * spotlight toggles vary.
   */
  static boolean eligible(String kind, String requested, boolean match, boolean owner, boolean spotlight) {
    return NotificationPolicy.eligible(kind, requested, false, false, false, match, owner, spotlight,
        NOW - 1_000, NOW - 2_000, NOW + 60_000, NOW);
  }

  @Test
  public void categoryRaisesMatchToSpotlightButNeverLowersAndRefusesConflicts() {
    // match can be raised to spotlight, but spotlight is never lowered to match; any other pair
    // gives the empty category.
    assertEquals("spotlight", NotificationPolicy.category("match", "spotlight"));
    assertEquals("", NotificationPolicy.category("spotlight", "match"));
    assertEquals("", NotificationPolicy.category("match", "owner"));
    assertEquals("owner", NotificationPolicy.category("owner", ""));
    assertEquals("", NotificationPolicy.category("payment", "owner"));
    assertEquals("", NotificationPolicy.category("news", null));
  }

  @Test
  public void eligibleNeedsTheKindsToggleExceptPaymentAndRefusesExpiredOrEarlyItems() {
    // match needs the match toggle; the owner and spotlight toggles do not stand in for it.
    assertTrue(eligible("match", "", true, false, false));
    assertFalse(eligible("match", "", false, true, true));
    // Raising match to spotlight needs the spotlight toggle as well.
    assertFalse(eligible("match", "spotlight", true, true, false));
    assertTrue(eligible("owner", null, false, true, false));
    // payment passes with every kind toggle off.
    assertTrue(eligible("payment", "", false, false, false));
    // news is not an accepted kind, whatever the toggles.
    assertFalse(eligible("news", "", true, true, true));
    // Expiry at now is expired; an item from before the install is not shown.
    assertFalse(NotificationPolicy.eligible("payment", "", false, false, false, true, true, true,
        NOW - 1_000, NOW - 2_000, NOW, NOW));
    // Created at NOW-3000, before the install at NOW-2000, so the item is refused.
    assertFalse(NotificationPolicy.eligible("payment", "", false, false, false, true, true, true,
        NOW - 3_000, NOW - 2_000, NOW + 60_000, NOW));
    // Setting the first of the three flags after the requested kind blocks even payment.
    assertFalse(NotificationPolicy.eligible("payment", "", true, false, false, true, true, true,
        NOW - 1_000, NOW - 2_000, NOW + 60_000, NOW));
    // The overload without a requested kind never lets spotlight through.
    assertFalse(NotificationPolicy.eligible("spotlight", false, false, false, true, true,
        NOW - 1_000, NOW - 2_000, NOW + 60_000, NOW));
  }

  @Test
  public void testItemsLiveAtMostTenMinutesAndStartWithinAMinute() {
    // Expiry may be up to 600000 ms after now, but not a millisecond more.
    assertTrue(NotificationPolicy.eligibleTest(true, true, false, false, false, NOW, NOW - 1, NOW + 600_000, NOW));
    assertFalse(NotificationPolicy.eligibleTest(true, true, false, false, false, NOW, NOW - 1, NOW + 600_001, NOW));
    // Creation more than a minute after now is refused.
    assertFalse(NotificationPolicy.eligibleTest(true, true, false, false, false, NOW + 60_001, NOW, NOW + 120_000, NOW));
    // With the second flag false, the test item is refused.
    assertFalse(NotificationPolicy.eligibleTest(true, false, false, false, false, NOW, NOW - 1, NOW + 60_000, NOW));
  }

  @Test
  public void emptyIdentitiesNeverMatch() {
    // Both pairs must match and be non-empty, and the first flag must be true.
    assertFalse(NotificationPolicy.bound(true, "", "", "t", "t"));
    assertFalse(NotificationPolicy.bound(true, "a", "a", "", ""));
    assertFalse(NotificationPolicy.bound(false, "a", "a", "t", "t"));
    assertTrue(NotificationPolicy.bound(true, "a", "a", "t", "t"));
    assertFalse(NotificationPolicy.sameAccountItem("", ""));
  }
}
