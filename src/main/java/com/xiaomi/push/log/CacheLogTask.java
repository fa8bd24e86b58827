/*
 * A log-upload task that first collects logs of the given type and date range into a cache file,
 * then queues that file with the manager for upload. buildCacheFile has to run before submit,
 * because submit queues an item only when cacheFile exists.
 */
package com.xiaomi.push.log;

import java.io.File;
import java.util.Date;

/**
 * 先按照条件收集日志到一个临时文件中，再将文件上传
 */
class CacheLogTask extends LogUploadManager.LogTask {

    final LogUploadManager manager;
    final Date startDate;
    final Date endDate;
    final int type;
    final String name;
    final String alias;
    final boolean compress;
    File cacheFile;

    CacheLogTask(LogUploadManager manager, int type, Date startDate, Date endDate, String name, String alias, boolean compress) {
        // LogTask is an inner class of LogUploadManager, so its constructor must be called on the
        // enclosing manager instance.
        manager.super();

        this.manager = manager;
        this.type = type;
        this.startDate = startDate;
        this.endDate = endDate;
        this.name = name;
        this.alias = alias;
        this.compress = compress;
    }

    @Override
    public void buildCacheFile() {
        // If external storage is unavailable or a NullPointerException is caught, cacheFile stays
        // null and submit queues nothing.
        if (com.xiaomi.channel.commonutils.file.FileUtils.isExternalStorageAvailable()) {
            try {
                File cacheDir = new File(manager.context.getExternalFilesDir(null) + "/.logcache");
                cacheDir.mkdirs();
                if (cacheDir.isDirectory()) {
                    CacheFileBuilder cacheFileBuilder = new CacheFileBuilder();
                    cacheFileBuilder.setType(type);
                    cacheFile = cacheFileBuilder.build(manager.context, startDate, endDate, cacheDir);
                }
            } catch (NullPointerException e) {

            }
        }
    }

    @Override
    public void submit() {
        if (null != cacheFile && cacheFile.exists()) {
            manager.tasks.add(manager.new UploadItem(name, alias, cacheFile, compress));
        }
        // Scheduling runs even when no item was added, so the manager moves on to its next task
        // either way.
        manager.scheduleNext(0);
    }


}
