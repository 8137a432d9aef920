package com.landaria;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.tradeauthority.quiktrade.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "slideNormalUniversal";
  public static final int VERSION_CODE = 20211125;
  public static final String VERSION_NAME = "3.0.14";
  public static final String USER_AGENT_APPEND = " Canvas-Android";
  public static final String FLAVOR_webview = "normal";
  public static final boolean IS_XWALK = false;
  public static final String FLAVOR_app = "slide";
  public static final String FLAVOR_cpu = "universal";
}
