package com.talvifen.doorapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lvdu.community";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lvdu";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String TINKER_ID = "1.0(5)";
  public static final String appNameCode = "lvduowner";
  public static final String PLATFORM = "all";
  public static final String serverIp = "server.example";
  public static final String serverAddr = "http://server.example/qpi/";
  public static final String serverAddrVisitor = "http://server.example/qpi/";
  public static final String serverFileAddr = "http://server.example:5903/filemanager/";
  public static final String serverMqttProxy = "http://server.example:5903/MQTTProxy/";
  public static final String doorKey = "YOUR_DOOR_KEY";
  public static final String appVersion = "1.0(5)";
  public static final String wxAppId = "YOUR_WX_APP_ID";
  public static final String xmAppId = "YOUR_XM_APP_ID";
  public static final String xmAppKey = "YOUR_XM_APP_KEY";
  public static final String patchVersion = "1.0.0";
}
