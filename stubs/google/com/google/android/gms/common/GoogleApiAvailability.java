/*
 * Stand-in for Google Play services, which can't be had here: it answers that Play services are
 * available, so the Firebase stand-ins run. Only the members this app calls.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GoogleApiAvailability {
  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  private GoogleApiAvailability() {
  }

  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }
}
