/*
 * Reads the Activity list kept in Utils.ACTIVITY_LIST, treating its last element as the top
 * activity.
 */
package com.talvifen.doorapp.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity栈操作，栈由Utils.init开始记录
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * 获取最上面的Activity，没有时返回null
     */
    public static Activity getTopActivity() {
        return Utils.ACTIVITY_LIST.isEmpty() ? null : Utils.ACTIVITY_LIST.getLast();
    }

    /**
     * 从上到下关闭所有Activity
     */
    public static void finishAllActivities() {
        // Loops over a copy, so changes to the list while activities finish do not affect the
        // loop.
        List<Activity> activities = new ArrayList<>(Utils.ACTIVITY_LIST);
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).finish();
        }
    }
}
