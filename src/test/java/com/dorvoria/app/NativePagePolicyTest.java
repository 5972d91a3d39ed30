/*
 * Checks which paths NativePagePolicy.restorable accepts: the root, single .html pages and listed
 * sections, but not null, API, nested, dot-trick, double-slash or unlisted paths.
 */
package com.dorvoria.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativePagePolicyTest {
  @Test
  public void onlyTheHomeSinglePagesAndListedSectionsAreRestored() {
    for (String path : new String[] {"/", "/match_card-2.html", "/about", "/read-football-stats/"}) {
      assertTrue(path, NativePagePolicy.restorable(path));
    }
    for (String path : new String[] {null, "/api/me", "/a/b.html", "/about/team", "/..html", "//about", "/shop"}) {
      assertFalse(path, NativePagePolicy.restorable(path));
    }
  }
}
