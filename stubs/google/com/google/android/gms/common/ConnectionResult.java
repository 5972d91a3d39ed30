/*
 * Stand-in for Google Play services, which can't be had here. Only the members this app calls.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
  public static final int SUCCESS = 0;

  private ConnectionResult() {
  }
}
