/*
 * Shared app-wide settings: preference key names for offline login and foreground state, the
 * message on/off switch, the push-type codes (the selected type, 2, equals the MQTT code), a
 * dev-build flag and the page size.
 */
package com.talvifen.doorapp.constants;

public class CommonConstants {
	/** 是否离线登陆标志变量 */
	public static final String IS_LOGIN_OFFLINE = "isLoginOffline";
	/** 是否离线登陆提示标志变量 */
	public static final String IS_LOGIN_OFFLINE_REMIND = "isLoginOfflineRemind";
	
	/**
	 * 消息是否开启
	 */
	public static final boolean IS_MESSAGE_OPEN = true;

	/**
	 * 消息推送方式
	 */
	public static final int MESSAGE_PUSH_TYPE = 2;

	/** QQIM推送 */
	public static final int MESSAGE_PUSH_TYPE_QQIM = 3;
	
	/** MQTT推送 */
	public static final int MESSAGE_PUSH_TYPE_MQTT = 2;
	
	/** 版本为内测版 */
	public static final boolean IS_VERSION_DEV = false;

	// 用于区分是否为前台运行中的activity，前台为true，后台为false
	public static final String IS_APP_FOREGROUND = "isAPPForeground";
	
	/** 每页显示的数量 */
	public static final int PAGE_SIZE = 10;

	
	/**
	 * Key string whose value is its own name.
	 */
	public static final String TITLE_NAME = "TITLE_NAME";

}
