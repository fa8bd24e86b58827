/*
 * Stand-in for the Xiaomi push SDK's com.xiaomi.channel.commonutils.file.FileUtils (the SDK is
 * served by no registry): only the external-storage check the kept CacheLogTask calls.
 */
package com.xiaomi.channel.commonutils.file;

import android.os.Environment;

public class FileUtils {

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
