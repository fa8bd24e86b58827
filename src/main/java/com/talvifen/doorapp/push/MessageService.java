/*
 * Queues message strings that arrive in start intents and hands them to one worker thread, which
 * passes each to MessageHelper.receiveMessage. startMessageThread and the end of the thread's run
 * both lock the service, so a message queued while a drain is finishing either flags the running
 * thread to restart or starts a new thread. Then none is left waiting with no thread to process
 * it.
 */
package com.talvifen.doorapp.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.talvifen.library.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 消息服务类。
 */
public class MessageService extends Service {

    private Context mContext;

    /**
     * This list is synchronized because onStartCommand adds to it while the worker thread removes
     * from it.
     */
    private List<String> mMessageStrs = Collections.synchronizedList(new ArrayList<String>());
    private MessageHelper mMessageHelper;
    private MessageThread mMessageThread;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("MessageService onCreate");
        mContext = this;
        //获取消息帮助类的实例
        mMessageHelper = MessageHelper.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String messageStr = intent.getStringExtra("messageStr");
            handleMessage(messageStr);
        }
        // START_STICKY lets the system recreate the service after it is killed and call
        // onStartCommand with a null intent, which the check above skips.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleMessage(String messageStr) {
        //每收到一条消息后将其加入集合
        mMessageStrs.add(messageStr);
        //如果线程没有启动或者已经结束了，重新启动线程
        startMessageThread();
    }

    //启动消息线程，单启动一次
    private synchronized void startMessageThread() {
        // isRunning is cleared inside the same lock on the service, so this check cannot fall
        // between the thread's last drain and its exit unnoticed.
        if (mMessageThread == null || !mMessageThread.isRunning()) {
            mMessageThread = new MessageThread();
            mMessageThread.start();
        } else {
            //如果线程还在运行，设置为还有更多，待处理完后再检查一次
            mMessageThread.setHasMore(true);
        }
    }

    private class MessageThread extends Thread {
        private boolean isRunning = true;
        private boolean isHasMore = false;

        public boolean isRunning() {
            return isRunning;
        }

        public void setHasMore(boolean isHasMore) {
            this.isHasMore = isHasMore;
        }

        @Override
        public void run() {
            isRunning = true;
            // Repeats the drain until the list is empty, because one pass of handleMessage can
            // skip entries.
            while (true) {
                //线程执行完成后需要判断是否还需要再次重启一次线程
                handleMessage();
                if (mMessageStrs.size() <= 0) {
                    break;
                }
            }
            synchronized (MessageService.this) {
                isRunning = false;
                Log.i("message thread is running finished");
                if (isHasMore) {
                    startMessageThread();
                }
            }
        }

        /**
         * 处理消息
         */
        private void handleMessage() {
            // Removing an item shifts later items down while i still advances. For [a, b, c], pass
            // one handles a and then c, leaving [b] for the next loop in run. remove(Object) drops
            // the first equal string, so duplicates are each handled once per match. The lock on
            // the class lets only one thread instance drain at a time.
            synchronized (MessageThread.class) {
                for (int i = 0; i < mMessageStrs.size(); i++) {
                    String messageStr = mMessageStrs.get(i);
                    mMessageHelper.receiveMessage(messageStr);
                    mMessageStrs.remove(messageStr);
                }
            }
        }
    }

    /**
     * Only logs. This is the Context method for stopping another service and is not called when
     * this service is destroyed.
     */
    @Override
    public boolean stopService(Intent name) {
        Log.i("MessageService stopService");
        return super.stopService(name);
    }
}
