/*
 * Static holders for the Application and a Context; both are null until something assigns them.
 */
package com.talvifen.tinker.util;

import android.app.Application;
import android.content.Context;

/**
 * Tinker启动时保存的Application
 */
public class ApplicationContext {
    public static Application application = null;
    public static Context context = null;
}
