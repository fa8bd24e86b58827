/*
 * Part of the stand-in for the Xiaomi push SDK (served by no registry): the SDK's own log. Its
 * MiPushClient and receiver dispatch write their lines here, each with its time, in a file in the
 * app's files folder; CacheFileBuilder reads them back.
 */
package com.xiaomi.push.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SdkLog {

    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private SdkLog() {
    }

    static File file(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "mipush.log");
    }

    /** Appends one line, "time message". */
    public static synchronized void log(Context context, String message) {
        String time = new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
        try (Writer writer = new FileWriter(file(context), true)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            // The log is best effort, as on a device with a full disk.
        }
    }
}
