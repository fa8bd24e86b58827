/*
 * Stand-in for the SwiftPass pay SDK's com.switfpass.pay.MainApplication (the SDK is served by no
 * registry): the trade type name for a WeChat in-app payment.
 */
package com.switfpass.pay;

public class MainApplication {

    public static final String WX_APP_TYPE = "pay.weixin.app";
}
