package com.velsano.cloud.cloudsdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.velsano.cloud.cloudsdk";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "tvg";
  public static final int VERSION_CODE = 9978;
  public static final String VERSION_NAME = "99.78";
}
