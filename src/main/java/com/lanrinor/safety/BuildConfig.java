package com.lanrinor.safety;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanrinor.safety";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.3";
  /**
   * version.json URL
   */
  public static final String VERSION_JSON_URL = "https://updates.example/JSManage/version.json";
  /**
   * CloudBase 环境ID
   */
  public static final String CLOUDBASE_ENV_ID = "YOUR_CLOUDBASE_ENV_ID";
  /**
   * 业务-Android 云函数名称
   */
  public static final String CLOUD_FUNCTION_ANDROID = "JSManage_Android";
}
