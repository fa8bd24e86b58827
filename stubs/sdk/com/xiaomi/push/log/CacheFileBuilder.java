/*
 * Stand-in for the Xiaomi push SDK's com.xiaomi.push.log.CacheFileBuilder (the SDK is served by no
 * registry): writes this app's log lines (logcat, which shows an app only its own lines) of a
 * period into a file in the given folder.
 */
package com.xiaomi.push.log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class CacheFileBuilder {

    private int type;

    void setType(int type) {
        this.type = type;
    }

    /**
     * @return the file, or null when no line falls in [from, to] or logcat cannot be read
     */
    File build(Context context, Date from, Date to, File dir) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(from);
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        File file = new File(dir, type + "_" + from.getTime() + "_" + to.getTime() + ".log");
        int count = 0;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            Writer writer = new FileWriter(file);
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines start with "MM-dd HH:mm:ss.SSS"; logcat leaves out the year.
                    if (line.length() < 18) {
                        continue;
                    }
                    Date time;
                    try {
                        time = format.parse(year + "-" + line.substring(0, 18));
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
