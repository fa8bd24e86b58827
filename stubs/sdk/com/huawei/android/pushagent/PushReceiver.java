/*
 * Stand-in for the Huawei push SDK's com.huawei.android.pushagent.PushReceiver (the SDK is served
 * by no registry): only its Event kinds, which PushEventReceiver.onEvent reports.
 */
package com.huawei.android.pushagent;

public class PushReceiver {

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
    }
}
