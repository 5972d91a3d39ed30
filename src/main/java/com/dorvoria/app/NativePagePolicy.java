/*
 * Allows a page path to be restored only if it is the root, a single-segment .html page, or a
 * listed section with an optional trailing slash; paths containing .., // or starting /api are
 * refused.
 */
package com.dorvoria.app;

public final class NativePagePolicy {
  public static boolean restorable(String path) {
    if (path == null || path.startsWith("/api") || path.contains("..") || path.contains("//")) return false;
    return "/".equals(path) || path.matches("/[A-Za-z0-9_-]+\\.html")
        || path.matches("/(about|download|learn|privacy|help|service|advertise|data-deletion|methodology|editorial-policy|probability-and-results|lineups-and-live-data|read-football-stats)/?");
  }
  private NativePagePolicy() {}
}
