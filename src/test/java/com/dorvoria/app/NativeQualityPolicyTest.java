/*
 * Checks NativeQualityPolicy's filters on quality samples. They cover known metric and error
 * names, durations clamped to 0 to 120000 ms, a slow band from 100 to 120000 ms, a one-day recency
 * window, and the consent checks before uploads.
 */
package com.dorvoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeQualityPolicyTest {
  static final long NOW = 1_800_000_000_000L;

  @Test
  public void onlyKnownMetricsAndCodesWithClampedDurations() {
    assertTrue(NativeQualityPolicy.metric("native_slow_interaction_ms"));
    assertFalse(NativeQualityPolicy.metric("error"));
    assertFalse(NativeQualityPolicy.error("OOM"));
    assertEquals(0, NativeQualityPolicy.duration(-5));
    // -5 clamps up to 0 and 200000 down to 120000.
    assertEquals(120_000, NativeQualityPolicy.duration(200_000));
    assertFalse(NativeQualityPolicy.slow(99));
    assertTrue(NativeQualityPolicy.slow(100));
    // 120001 ms is past the clamp ceiling, so it no longer counts as slow.
    assertFalse(NativeQualityPolicy.slow(120_001));
  }

  @Test
  public void samplesAreRecentAndSentOnlyUnderTheConsentTheyWereTakenWith() {
    // Exactly one day old is recent; a millisecond older, a millisecond in the future, or time
    // zero is not.
    assertTrue(NativeQualityPolicy.recent(NOW - 86_400_000L, NOW));
    assertFalse(NativeQualityPolicy.recent(NOW - 86_400_001L, NOW));
    assertFalse(NativeQualityPolicy.recent(NOW + 1, NOW));
    assertFalse(NativeQualityPolicy.recent(0, NOW));
    // Either flag false blocks a crash upload.
    assertFalse(NativeQualityPolicy.crashUpload(true, false, NOW, NOW));
    assertFalse(NativeQualityPolicy.crashUpload(false, true, NOW, NOW));
    // maySend refuses when the consent recorded with the sample, 1, differs from the current one,
    // 2.
    assertFalse(NativeQualityPolicy.maySend(true, 1, 2));
  }
}
