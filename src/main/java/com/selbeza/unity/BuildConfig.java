package com.selbeza.unity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selbeza.cysgj.tttf";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hbtf";
  public static final int VERSION_CODE = 210;
  public static final String VERSION_NAME = "2.1.0";
  public static final String Channel = FLAVOR;
}
