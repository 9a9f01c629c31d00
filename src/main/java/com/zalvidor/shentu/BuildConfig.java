package com.zalvidor.shentu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvidor.shentu.yqwb";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6022;
  public static final String VERSION_NAME = "6022.20220727";
  public static final boolean useYidunFakeInfo = false;
  public static final boolean useLocalSo = false;
}
