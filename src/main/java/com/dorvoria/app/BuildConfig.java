package com.dorvoria.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorvoria.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.0.9";
  public static final boolean WEBVIEW_ADS_ENABLED = false;
}
