package com.wellenor.client;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.wellenor.client";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 10044;
  public static final String VERSION_NAME = "1.0.44";
}
