package com.telrilio.parent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.telrilio.parent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.1.2";
  public static final String Env = "Product";
  public static final String LAYA_URL = "http://res.learning-app.example/laya-app-prod/index.html";
  public static final String SERVER_URL = "https://api.learning-app.example/";
  public static final String WEB_URL = "http://web.learning-app.example";
}
