package com.ixvotro.dicemobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.example.streamingapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 105;
  public static final String VERSION_NAME = "2.24.1";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean CHROMECAST_ENABLED = true;
  public static final String cast_id = "YOUR_CAST_APP_ID";
  public static final boolean FACEBOOK_ENABLED = true;
  public static final boolean FACEBOOK_ANALYTICS_ENABLED = false;
  public static final boolean IS_AMAZON_DEVICE = false;
  public static final boolean NEW_RELIC_ENABLED = false;
  public static final String NEW_RELIC_APP_TOKEN = "";
}
