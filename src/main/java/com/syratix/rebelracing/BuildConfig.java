package com.syratix.rebelracing;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syratix.rebelracing";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1885402;
  public static final String VERSION_NAME = "26.90.18854";
}
