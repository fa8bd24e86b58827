/*
 * Shared broadcast action strings, kept in one place so senders and receivers use identical
 * values.
 */
package com.talvifen.doorapp.constants;

public class ActionConstants {
	
	/** 应用退出广播 */
	public static final String ACTION_EXIT_APP = "com.lvdu.community.ACTION_EXIT_APP";
	
	/**
	 * 是否切换APP到后台广播
	 */
	public static final String APP_BACKGROUND_ACTION = "com.lvdu.community.APP_BACKGROUND_ACTION";
}
