package com.norvanex.write;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norvanex.write";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "freemium";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "3.3.0";
}
