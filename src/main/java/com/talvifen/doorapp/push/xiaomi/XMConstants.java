/*
 * Xiaomi push app ID and key that PushUtils passes to MiPushClient.registerPush.
 */
package com.talvifen.doorapp.push.xiaomi;

/**
 * 小米推送的appid和key
 */
public class XMConstants {

    public static final String XM_APP_ID = "YOUR_XM_APP_ID";
    public static final String XM_APP_KEY = "YOUR_XM_APP_KEY";
}
