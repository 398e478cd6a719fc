package com.galretix.earth;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.galretix.earth";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 232700;
  public static final String VERSION_NAME = "2.3.27";
  // Fields from default config.
  public static final String UTSVersion = "46393533453030";
  public static final String OAK = "YOUR_OAK";
}
