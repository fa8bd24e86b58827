/*
 * Records the app's live Activities in the order they were last created or resumed, by registering
 * lifecycle callbacks on the Application. init must run before the list is relied on. Activities
 * that are created or resumed move to the end, and destroyed ones are removed.
 */
package com.talvifen.doorapp.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;

/**
 * 记录应用的Activity栈，供ActivityUtils使用
 */
public final class Utils {

    /** 按打开或回到前台的顺序排列，最后一个在最上面 */
    static final LinkedList<Activity> ACTIVITY_LIST = new LinkedList<>();

    private static final Application.ActivityLifecycleCallbacks CALLBACKS = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            setTopActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            setTopActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removing destroyed Activities keeps the list from holding on to finished screens.
            ACTIVITY_LIST.remove(activity);
        }
    };

    private Utils() {
    }

    public static void init(Application app) {
        app.registerActivityLifecycleCallbacks(CALLBACKS);
    }

    private static void setTopActivity(Activity activity) {
        // Removing before adding keeps each Activity in the list only once. If A is resumed in [A,
        // B], the list becomes [B, A].
        ACTIVITY_LIST.remove(activity);
        ACTIVITY_LIST.addLast(activity);
    }
}
