package com.torlenix.quickmirror;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torlenix.quickmirror";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.4";
  public static final int VERSION_CODE = 114;
  public static final boolean ENABLE_LOGGING = false;
}
