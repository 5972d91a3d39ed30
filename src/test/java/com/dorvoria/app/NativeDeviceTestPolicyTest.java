/*
 * Checks NativeDeviceTestPolicy, the rules around a device test notification. It covers which
 * bridge requests are accepted and which loaded page counts as the app's own home. It also covers
 * which check blocks a test first, and how local progress, timestamps, retention and error text
 * are normalised.
 */
package com.dorvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeDeviceTestPolicyTest {
  /**
   * The home URL with its app_build query; ownedDocument compares against it exactly, query
   * included.
   */
  static final String HOME = "https://footballhub.example/index.html?app_build=1.0.9";

  @Test
  public void bridgeTakesThreeActionsWithAShortRequestId() {
    // test-status with id r_1 passes; reset is not an accepted action, and a 41-character id is
    // too long.
    assertTrue(NativeDeviceTestPolicy.bridge("test-status", "r_1"));
    assertFalse(NativeDeviceTestPolicy.bridge("reset", "r1"));
    assertFalse(NativeDeviceTestPolicy.bridge("status", new String(new char[41]).replace('\0', 'a')));
  }

  @Test
  public void ownedDocumentIsTheSameHomePageOnTheAppsHost() {
    assertTrue(NativeDeviceTestPolicy.ownedDocument(HOME, HOME));
    // The two URLs must be equal: the bare root against index.html fails, and so does an extra
    // query parameter.
    assertFalse(NativeDeviceTestPolicy.ownedDocument("https://footballhub.example/", "https://footballhub.example/index.html"));
    assertFalse(NativeDeviceTestPolicy.ownedDocument(HOME, HOME + "&x=1"));
    // Equal arguments are still refused for another path, another host or a non-default port.
    assertFalse(NativeDeviceTestPolicy.ownedDocument("https://footballhub.example/about", "https://footballhub.example/about"));
    assertFalse(NativeDeviceTestPolicy.ownedDocument("https://elsewhere.example/", "https://elsewhere.example/"));
    assertFalse(NativeDeviceTestPolicy.ownedDocument("https://footballhub.example:8443/", "https://footballhub.example:8443/"));
  }

  @Test
  public void gateReportsTheFirstFailingCheck() {
    // With every input failing, sign-in-required wins. Each following line passes the earlier
    // checks to expose the next failure in order, until all pass and the code is empty.
    assertEquals("sign-in-required", NativeDeviceTestPolicy.gate(false, false, false, "missing", false, "offline", 9, 1));
    assertEquals("channel-blocked", NativeDeviceTestPolicy.gate(true, true, true, "blocked", false, "online", 0, 1));
    assertEquals("channel-missing", NativeDeviceTestPolicy.gate(true, true, true, "unknown", true, "online", 0, 1));
    assertEquals("offline", NativeDeviceTestPolicy.gate(true, true, true, "enabled", true, "offline", 9, 1));
    // The same counts 9 and 1 pass the earlier checks but give cooldown once the network reads
    // unvalidated.
    assertEquals("cooldown", NativeDeviceTestPolicy.gate(true, true, true, "enabled", true, "unvalidated", 9, 1));
    assertEquals("", NativeDeviceTestPolicy.gate(true, true, true, "enabled", true, "online", 1, 1));
  }

  @Test
  public void localProgressTimesRetentionAndErrors() {
    // Progress never goes backwards: with a third argument of 2, failed becomes displayed. With 0,
    // accepted becomes received and failed stays failed.
    assertEquals("displayed", NativeDeviceTestPolicy.progress("failed", 1, 2));
    assertEquals("received", NativeDeviceTestPolicy.progress("accepted", 1, 0));
    assertEquals("failed", NativeDeviceTestPolicy.progress("failed", 1, 0));
    // now is day 10; a time more than two days ahead, and a negative time, both read as 0.
    long now = 10 * 86_400_000L;
    assertEquals(0, NativeDeviceTestPolicy.time(now + 2 * 86_400_000L + 1, now));
    assertEquals(0, NativeDeviceTestPolicy.time(-1, now));
    // An entry exactly RETENTION_MS old has expired. An entry up to 60000 ms in the future is kept
    // and one at 60001 ms is not, so up to a minute of clock skew is allowed.
    assertFalse(NativeDeviceTestPolicy.retained(now - NativeDeviceTestPolicy.RETENTION_MS, now));
    assertTrue(NativeDeviceTestPolicy.retained(now + 60_000, now));
    assertFalse(NativeDeviceTestPolicy.retained(now + 60_001, now));
    // Unknown error text such as markup collapses to delivery-failed, while a known code like
    // cooldown passes through.
    assertEquals("delivery-failed", NativeDeviceTestPolicy.safeError("<script>"));
    assertEquals("cooldown", NativeDeviceTestPolicy.safeError("cooldown"));
  }
}
