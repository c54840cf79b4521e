package com.selvotro.sms;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "example.gateway.sms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "2.10.0";
  // The server the app talks to: the system property "gateway.api.url", else the production host.
  public static final String API_BASE_URL = System.getProperty("gateway.api.url", "https://sms.gateway.example/api/v1/");
  public static final String ENVIRONMENT = "production";
}
