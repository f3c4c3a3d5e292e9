package jp.dorlavex.app.jtgconnect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.dorlavex.app.jtgconnect";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.3.0";
  public static final int VERSION_CODE = 13002;
  public static final long _BUILDINFO_TIMESTAMP = 1663297442323L;
}
