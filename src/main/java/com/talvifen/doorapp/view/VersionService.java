/*
 * Downloads the file named by the "url" extra into the app's external "apk" cache folder, shows
 * its progress in notification 2, and opens the finished file in the top activity. Download
 * callbacks write loading_process and post to a main-looper Handler: message 0 redraws the
 * notification, while -1 or a progress of 100 cancels it, resets progress, opens the file only at
 * 100 and stops the service. An intent with action "stop" and a non-empty url posts -1. isFinish
 * makes that teardown run at most once per service instance.
 */
package com.talvifen.doorapp.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.StringUtil;

import java.io.File;

public class VersionService extends Service {

    private Context mContext;
    private String mUrl;
    private float old_process = 0;
    private float loading_process;
    private boolean isFinish = false;

    private NotificationManager notificationMrg;

    /**
     * Bound to the main looper so notification updates and the file opening run on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            // A redraw message seen after progress has reached 100 also ends the download.
            if (msg.what == -1 || loading_process == 100) {
                if (!isFinish) {
                    isFinish = true;
                    // 100 only once the whole file is written; a failed or stopped download opens nothing
                    boolean isLoaded = loading_process == 100;
                    notificationMrg.cancel(2);
                    loading_process = 0;
                    old_process = 0;
                    if (isLoaded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        CommonUtil.playVibrator(mContext);
                        CommonUtil.playNotification(mContext);
                    }
                    String filePath = CommonUtil.getExternalCacheFile(mContext, "apk") + File.separator + fileName;
                    if (isLoaded) {
                        PublicUtil.openFile(EbeiApplication.getTopActivity(), filePath);
                    }

                    // Drops pending redraws so the canceled notification is not shown again.
                    mHandler.removeMessages(0);
                    mHandler.removeMessages(1);
                    stopSelf();
                }
            } else {
                if (!isFinish) {
                    displayNotificationMessage(loading_process);
                    // Remembered so onLoad only posts when progress rises.
                    old_process = loading_process;
                }
            }

        }
    };
    private String fileName;
    private boolean isFirst = true;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        notificationMrg = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            mUrl = intent.getStringExtra("url");
            // Intents without a url are ignored, including "stop" requests.
            if (StringUtil.isStringNullOrEmpty(mUrl)) {
                return super.onStartCommand(intent, flags, startId);
            }

            if ("stop".equals(intent.getAction())) {
                mHandler.sendEmptyMessage(-1);
                return super.onStartCommand(intent, flags, startId);
            }

            fileName = mUrl;
            if (fileName.contains("/")) {
                String fileNameT = fileName.substring(fileName.lastIndexOf("/"));
                if (fileNameT.length() > 0) {
                    fileName = fileNameT.substring(1);
                }
            }
            String filePath = CommonUtil.getExternalCacheFile(mContext, "apk") + File.separator + fileName;
            HttpService.getInstance().downloadFile(mContext, new HttpListener<String>() {

                @Override
                public void onStart() {

                }

                @Override
                public void onError(EbeiErrorCode error) {
                    mHandler.sendEmptyMessage(-1);
                }

                @Override
                public void onSuccess(String result) {
                    // Shows at least 98 before finishing, then 100 with -1; whichever is handled
                    // first tears down and isFinish ignores the other.
                    if (loading_process < 98) {
                        loading_process = 98;
                        mHandler.sendEmptyMessage(0);
                    }
                    loading_process = 100;
                    mHandler.sendEmptyMessage(-1);
                }
            }, new HttpService.HttpLoadListener() {
                @Override
                public void onLoad(float progress) {
                    loading_process = progress;
                    // Posts only on a rise and before teardown, which bounds redraws to progress
                    // changes.
                    if (loading_process > old_process && !isFinish) {
                        mHandler.sendEmptyMessage(0);
                    }
                }
            }, mUrl, filePath);

            // Shows the notification at 0% before any progress arrives.
            mHandler.sendEmptyMessage(0);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void displayNotificationMessage(float process) {
        Intent notificationIntent = new Intent(this, getClass());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.ebei_notification_version);
        contentView.setTextViewText(R.id.n_title, "升级提示");
        // The cast truncates, so 99.9 shows as 99%.
        contentView.setTextViewText(R.id.n_text, "当前进度：" + (int) process + "%");
        contentView.setProgressBar(R.id.n_progress, 100, (int) process, false);

        Notification.Builder builder;
        boolean enableNotice = false;
        // True only for the first notification of this instance, so sound and vibration happen
        // once.
        if (isFirst) {
            enableNotice = true;
        }
        builder = PublicUtil.getNotification(getString(R.string.ebei_check_version), "", enableNotice, contentIntent, 2);
        Notification notification = builder.build();
        // Below Android 8.0, sound and vibration come from the defaults flags and the notification
        // is marked ongoing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {// 8.0以下不使用Channel
            if (enableNotice) {
                notification.defaults |= Notification.DEFAULT_SOUND;//声音
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        isFirst = false;
        notification.contentView = contentView;
        notification.contentIntent = contentIntent;
        // Uses id 2, the same id the handler cancels, so each update replaces one notification.
        notificationMrg.notify(2, notification);

    }
}
