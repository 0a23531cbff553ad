package com.ixtavik.bjcastsender;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixtavik.bjcastsender";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bijie";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "2.3.27.0";
}
