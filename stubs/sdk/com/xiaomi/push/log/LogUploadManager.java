/*
 * Stand-in for the Xiaomi push SDK's com.xiaomi.push.log.LogUploadManager (the SDK is served by
 * no registry), with what the kept CacheLogTask uses: log tasks run one after another on a
 * worker (buildCacheFile, then submit); the log files they submit are kept in tasks, as there is
 * no upload endpoint.
 */
package com.xiaomi.push.log;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LogUploadManager {

    final Context context;
    /** Log files ready to upload. */
    final ConcurrentLinkedQueue<UploadItem> tasks = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<LogTask> pending = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private boolean running;

    public LogUploadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Queues a task; it runs once the tasks before it have submitted. */
    synchronized void addTask(LogTask task) {
        pending.add(task);
        if (!running) {
            scheduleNext(0);
        }
    }

    /** Runs the next queued task on the worker after delayMs. */
    synchronized void scheduleNext(int delayMs) {
        final LogTask task = pending.poll();
        running = task != null;
        if (task != null) {
            worker.schedule(new Runnable() {
                @Override
                public void run() {
                    task.buildCacheFile();
                    task.submit();
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    abstract class LogTask {
        public abstract void buildCacheFile();

        public abstract void submit();
    }

    class UploadItem {
        final String name;
        final String alias;
        final File file;
        final boolean compress;

        UploadItem(String name, String alias, File file, boolean compress) {
            this.name = name;
            this.alias = alias;
            this.file = file;
            this.compress = compress;
        }
    }
}
