/*
 * Checks AccountPushPolicy's pure predicates with fixed ids and a fixed clock NOW, without the
 * Android runtime. The hint helper fixes the flags, this device's installation and binding and the
 * delivery id, so each case changes one input.
 */
package com.dorvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class AccountPushPolicyTest {
  static final String INSTALLATION = "0f8e3a52-4c1b-4d7e-9a6f-2b3c4d5e6f70";
  static final String BINDING = "binding_0123456789";
  static final String DELIVERY = "delivery-0123456789";
  /**
   * The fixed current time in milliseconds; expiry limits are measured from it.
   */
  static final long NOW = 1_000_000;

  /**
   * Each varied installation and binding is passed next to the fixed value it is compared with.
   */
  static boolean hint(String kind, String protocol, String installation, String binding, long expires, Set<String> seen) {
    return AccountPushPolicy.hint(true, true, kind, protocol, installation, INSTALLATION, binding, BINDING,
        DELIVERY, expires, NOW, seen);
  }

  @Test
  public void identifiersAndInstallationsHaveOneShape() {
    // The 15-character id fails and the 16-character one passes, so 16 characters is the minimum
    // length.
    assertFalse(AccountPushPolicy.identifier("short_id_123456"));
    assertTrue(AccountPushPolicy.identifier("exactly_16_chars"));
    assertFalse(AccountPushPolicy.identifier("has space 0123456789"));
    assertTrue(AccountPushPolicy.installation(INSTALLATION));
    // Installation ids must be lowercase; the same UUID in upper case is rejected.
    assertFalse(AccountPushPolicy.installation(INSTALLATION.toUpperCase()));
    // An unparseable time gives 0; one second after the epoch gives 1000 milliseconds.
    assertEquals(0, AccountPushPolicy.expiry("tomorrow"));
    assertEquals(1_000, AccountPushPolicy.expiry("1970-01-01T00:00:01Z"));
  }

  @Test
  public void hintMustMatchThisBindingAndExpireWithinTenMinutesAndBeNew() {
    Set<String> none = Collections.emptySet();
    // The expiry must be later than NOW and at most 600,000 ms (ten minutes) after it: NOW +
    // 600,000 passes, one millisecond more fails, and NOW itself fails.
    assertTrue(hint("account-notification", "1", INSTALLATION, BINDING, NOW + 600_000, none));
    assertFalse(hint("account-notification", "1", INSTALLATION, BINDING, NOW + 600_001, none));
    assertFalse(hint("account-notification", "1", INSTALLATION, BINDING, NOW, none));
    // Only protocol "1" and kind "account-notification" pass.
    assertFalse(hint("account-notification", "2", INSTALLATION, BINDING, NOW + 1, none));
    assertFalse(hint("goal-alert", "1", INSTALLATION, BINDING, NOW + 1, none));
    assertFalse(hint("account-notification", "1", INSTALLATION, "binding_9876543210", NOW + 1, none));
    // A delivery id already in the seen set is refused, so one push is never handled twice.
    assertFalse(hint("account-notification", "1", INSTALLATION, BINDING, NOW + 1, Collections.singleton(DELIVERY)));
  }

  @Test
  public void registrationAnswerMustNameThisAccountAndInstallationAndBeUnexpired() {
    assertTrue(AccountPushPolicy.response("a", "a", INSTALLATION, INSTALLATION, BINDING, NOW + 1, NOW));
    // The answer's account must equal the requesting account, and its expiry must be after NOW.
    assertFalse(AccountPushPolicy.response("a", "b", INSTALLATION, INSTALLATION, BINDING, NOW + 1, NOW));
    assertFalse(AccountPushPolicy.response("a", "a", INSTALLATION, INSTALLATION, BINDING, NOW, NOW));
    assertFalse(AccountPushPolicy.current(1, 2, true, "a", "a", "c", "c"));
  }
}
