/*
 * Stand-in for Google's Firebase Cloud Messaging, which is served only as AARs that need Google
 * Play services and Google's servers. Only the members this app calls, written from its callers.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A push as it arrives: the data map the sender put in it. */
public final class RemoteMessage {
  private final Map<String, String> data;

  public RemoteMessage(Map<String, String> data) {
    this.data = Collections.unmodifiableMap(new HashMap<>(data));
  }

  public Map<String, String> getData() {
    return data;
  }
}
