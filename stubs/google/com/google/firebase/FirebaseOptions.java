/*
 * Stand-in for Google's Firebase SDK, which is served only as AARs that need Google Play services
 * and Google's servers. Only the members this app calls, written from its callers.
 */
package com.google.firebase;

import android.content.Context;

/** The configuration of a Firebase app: ids and keys of the Firebase project. */
public final class FirebaseOptions {
  private final String applicationId;
  private final String projectId;
  private final String apiKey;
  private final String gcmSenderId;

  private FirebaseOptions(Builder builder) {
    applicationId = builder.applicationId;
    projectId = builder.projectId;
    apiKey = builder.apiKey;
    gcmSenderId = builder.gcmSenderId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getProjectId() {
    return projectId;
  }

  /**
   * Reads the app's own google_app_id, project_id, google_api_key and gcm_defaultSenderId string
   * resources; null when the app id is missing.
   */
  public static FirebaseOptions fromResource(Context context) {
    String applicationId = string(context, "google_app_id");
    if (applicationId == null || applicationId.isEmpty()) return null;
    return new Builder().setApplicationId(applicationId)
        .setProjectId(string(context, "project_id"))
        .setApiKey(string(context, "google_api_key"))
        .setGcmSenderId(string(context, "gcm_defaultSenderId"))
        .build();
  }

  private static String string(Context context, String name) {
    int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
    return id == 0 ? null : context.getString(id);
  }

  public static final class Builder {
    private String applicationId;
    private String projectId;
    private String apiKey;
    private String gcmSenderId;

    public Builder setApplicationId(String value) {
      applicationId = value;
      return this;
    }

    public Builder setProjectId(String value) {
      projectId = value;
      return this;
    }

    public Builder setApiKey(String value) {
      apiKey = value;
      return this;
    }

    public Builder setGcmSenderId(String value) {
      gcmSenderId = value;
      return this;
    }

    public FirebaseOptions build() {
      return new FirebaseOptions(this);
    }
  }
}
