/*
 * Stand-in for the Xiaomi push SDK's com.xiaomi.push.log.CacheFileBuilder (the SDK is served by no
 * registry): copies the SDK's own log lines (SdkLog) of a period into a file in the given folder.
 */
package com.xiaomi.push.log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class CacheFileBuilder {

    private int type;

    void setType(int type) {
        this.type = type;
    }

    /**
     * @return the file, or null when no line falls in [from, to] or the log cannot be read
     */
    File build(Context context, Date from, Date to, File dir) {
        SimpleDateFormat format = new SimpleDateFormat(SdkLog.TIME_FORMAT, Locale.US);
        File file = new File(dir, type + "_" + from.getTime() + "_" + to.getTime() + ".log");
        int count = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(SdkLog.file(context)));
            Writer writer = new FileWriter(file);
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines start with "yyyy-MM-dd HH:mm:ss.SSS".
                    if (line.length() < 23) {
                        continue;
                    }
                    Date time;
                    try {
                        time = format.parse(line.substring(0, 23));
                    } catch (ParseException e) {
                        continue;
                    }
                    if (!time.before(from) && !time.after(to)) {
                        writer.write(line);
                        writer.write('\n');
                        count++;
                    }
                }
            } finally {
                writer.close();
                reader.close();
            }
        } catch (Exception e) {
            file.delete();
            return null;
        }
        if (count == 0) {
            file.delete();
            return null;
        }
        return file;
    }
}
