package com.belmetor.squidvpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belmetor.squidvpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4202;
  public static final String VERSION_NAME = "4.2.2";
}
