package com.solrivo.evmelia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solrivo.evmelia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2706;
  public static final String VERSION_NAME = "27.0.6";
}
