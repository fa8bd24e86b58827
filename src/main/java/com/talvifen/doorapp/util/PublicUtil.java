/*
 * Static helpers used across the app: they find the H5 app folder and page prefixes, read captured
 * media paths from a result Intent, open links or files in other apps, build notifications, check
 * for updates, log out and draw QR codes. The update check runs through doCheckVersion. It posts
 * the app code, the platform and the current version name, then hands its listener either "0" or a
 * JSON copy of the newer version. checkVersion and checkVersionOnce decide what the user sees, and
 * showVersionDialog turns the JSON back into a bean for showCheckVersionDialog. Where a Context
 * may not be an Activity, the helpers add FLAG_ACTIVITY_NEW_TASK before starting an Activity.
 * State is shared through the SPManager keys "appId", "checkUpdateTime", "token" and
 * "isLoginOffline".
 */
package com.talvifen.doorapp.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.talvifen.doorapp.BuildConfig;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.VersionModel;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.mqtt.MQTTHelper;
import com.talvifen.doorapp.push.xiaomi.PushUtils;
import com.talvifen.doorapp.view.OnLoadFinishListener;
import com.talvifen.doorapp.view.VersionService;
import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.VersionUtil;
import com.talvifen.library.util.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * 公共方法
 */
public class PublicUtil {

    private static final String CORDOVA_PREFIX = "ebeiapp://";
    /**
     * Built from CORDOVA_PREFIX, so the file prefix is always the plain prefix followed by
     * "appfile/".
     */
    private static final String CORDOVA_FILE_PREFIX = CORDOVA_PREFIX + "appfile/";

    /**
     * 当前H5应用的文件夹，没有选择应用时为H5App文件夹
     */
    public static String getAppFile(Context context) {
        // A missing or empty appId selects the default load folder; any other value selects the
        // folder for that app id.
        String appId = SPManager.getInstance(context).get("appId", "");
        if (StringUtil.isStringNullOrEmpty(appId)) {
            return CommonUtil.getAppLoadFile(context);
        }
        return CommonUtil.getAppLoadFile(context, appId);
    }

    /**
     * 网页中指向 getAppFile 下文件的前缀（小写）
     */
    public static String getCordovaFilePrefix(Context context) {
        return CORDOVA_FILE_PREFIX;
    }

    /**
     * 网页中指向 assets/www 的前缀
     */
    public static String getCordovaPrefix(Context context) {
        return CORDOVA_PREFIX;
    }

    /**
     * 拍照（274）返回 PHOTOS_KEY 中的图片，录像（275）和录音（276）返回 mediapath
     */
    public static List<String> getMediaPathsFromIntent(Intent intent) {
        List<String> paths = new ArrayList<>();
        // A missing fileType extra reads as 0, which matches no branch, so the result is an empty
        // list rather than null.
        int fileType = intent.getIntExtra("fileType", 0);
        if (fileType == 274) {
            // Unchecked cast: the extra must have been stored as an ArrayList of Strings, or a
            // ClassCastException is thrown here.
            ArrayList<String> photos = (ArrayList<String>) intent.getSerializableExtra("PHOTOS_KEY");
            if (photos != null) {
                paths.addAll(photos);
            }
        } else if (fileType == 275 || fileType == 276) {
            String path = intent.getStringExtra("mediapath");
            if (!StringUtil.isStringNullOrEmpty(path)) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * 用其它应用打开网址或本地文件，没有应用能打开时返回 false
     */
    public static boolean openFile(Context context, String path) {
        if (context == null) {
            context = EbeiApplication.getContext();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Only the scheme and extension checks use the lowercase copy; Uri.parse and File get the
        // path with its case intact. A null path throws here.
        String lowerPath = path.toLowerCase();
        if (lowerPath.startsWith("http://") || lowerPath.startsWith("https://")) {
            intent.setData(Uri.parse(path));
        } else {
            Uri uri;
            try {
                // Local files are shared as content Uris under the authority
                // "<package>.fileprovider". getUriForFile throws IllegalArgumentException for a
                // file outside the provider's roots, and that case returns false.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
            } catch (IllegalArgumentException e) {
                return false;
            }
            String type = null;
            int index = lowerPath.lastIndexOf('.');
            if (lowerPath.endsWith(".apk")) {
                type = "application/vnd.android.package-archive";
            } else if (index != -1) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerPath.substring(index + 1));
            }
            intent.setDataAndType(uri, type == null ? "*/*" : type);
            // The read grant lets the receiving app open the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // When no installed app handles the Intent, the call throws and the method reports
            // false instead of crashing.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    public static Notification.Builder getNotification(String title, String text, PendingIntent pendingIntent, int id) {
        // The short overload always asks for a notification with sound.
        return getNotification(title, text, true, pendingIntent, id);
    }

    /**
     * 通知栏通知，8.0 以上有声和无声的通知分两个渠道
     */
    public static Notification.Builder getNotification(String title, String text, boolean isSound, PendingIntent pendingIntent, int id) {
        Context context = EbeiApplication.getContext();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each channel id keeps the settings it was first created with, because creating a
            // channel with an existing id does not change its importance or sound. That is why
            // silent and sounding notifications need two separate ids.
            String channelId = isSound ? "ebei_notice" : "ebei_notice_silent";
            NotificationChannel channel = new NotificationChannel(channelId, isSound ? "消息通知" : "静默通知",
                    isSound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
            if (!isSound) {
                channel.setSound(null, null);
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            // Before Android 8.0 sound and vibration are set per notification; a silent one simply
            // gets no defaults.
            if (isSound) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }
        }
        // Auto-cancel removes the notification once the user taps it.
        builder.setSmallIcon(R.mipmap.ebei_ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        return builder;
    }

    /**
     * 检查版本（设置页），已是最新时提示
     */
    public static void checkVersion(final Context context) {
        doCheckVersion(context, new OnLoadFinishListener() {
            @Override
            public void onSuccess(String result) {
                // "0" means the server has nothing newer; any other result is the JSON of the
                // newer version.
                if ("0".equals(result)) {
                    ViewUtil.toastMsg(context, R.string.ebei_current_version_is_latest);
                } else {
                    showVersionDialog(context, result);
                }
            }

            @Override
            public void onFailure(EbeiErrorCode error) {
                ViewUtil.toastMsg(context, R.string.ebei_network_load_failure);
            }
        });
    }

    public static void checkVersionOnce(Context context) {
        checkVersionOnce(context, null);
    }

    /**
     * 一天最多检查一次（checkUpdateTime）；没有 listener 时自己记录时间并弹出更新框
     */
    public static void checkVersionOnce(final Context context, OnLoadFinishListener listener) {
        String checkUpdateTime = SPManager.getInstance(context).get("checkUpdateTime", "");
        // The length check keeps an empty or short stored value away from getDayStrFromTime. On a
        // first run the value is "" with length 0, so the check goes ahead. A value stored earlier
        // today ends the call here.
        if (checkUpdateTime.length() >= 10 && TimeUtil.getCurrentDay().equals(TimeUtil.getDayStrFromTime(checkUpdateTime))) {
            return;
        }
        // A caller-supplied listener is used as is, so checkUpdateTime is not written and
        // recording the time is left to that caller.
        if (listener == null) {
            // The time is captured before the request, so the stored value marks when the check
            // started.
            final String currentTime = TimeUtil.getCurrentTime();
            listener = new OnLoadFinishListener() {
                @Override
                public void onSuccess(String result) {
                    // The time is written only on success. After a failure the old value stays, so
                    // a later call on the same day tries again.
                    SPManager.getInstance(context).put("checkUpdateTime", currentTime);
                    if (!"0".equals(result)) {
                        showVersionDialog(context, result);
                    }
                }

                @Override
                public void onFailure(EbeiErrorCode error) {
                }
            };
        }
        doCheckVersion(context, listener);
    }

    /**
     * 有新版本时返回 data."1" 的 JSON，否则返回 "0"
     */
    private static void doCheckVersion(Context context, final OnLoadFinishListener listener) {
        final String version = VersionUtil.getVersionName(context);
        Map<String, String> params = new HashMap<>();
        params.put("appNameCode", BuildConfig.appNameCode);
        params.put("platform", "android");
        params.put("version", version);
        HttpService httpService = HttpService.getInstance();
        Call<ResponseBody> call = httpService.getRxGsonRetrofit().create(HttpCommonServiceRx.class)
                .checkVersion(params, HttpService.generateHeaders(params));
        httpService.executeHttp(context, call, new HttpListener<VersionModel>() {
            @Override
            public void onSuccess(VersionModel result) {
                VersionModel.DataBean.NewVersionBean bean = null;
                if (result != null && result.getData() != null) {
                    bean = result.getData().getNewVersion();
                }
                // The listener gets "0" when there is no bean, when the version is blank, or when
                // StringUtil.compareTo does not rank the server version above the local one. For
                // example, server "1.2.0" against local "1.2.0" gives 0, which leads to "0".
                if (bean == null || StringUtil.isStringNullOrEmpty(bean.getVersion())
                        || StringUtil.compareTo(bean.getVersion(), version) <= 0) {
                    listener.onSuccess("0");
                } else {
                    // The bean is sent as JSON so that it fits the String-based listener;
                    // showVersionDialog parses it back.
                    listener.onSuccess(new Gson().toJson(bean));
                }
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                listener.onFailure(errorCode);
            }
        }, VersionModel.class);
    }

    private static void showVersionDialog(Context context, String result) {
        // A dialog needs a live Activity, so an application Context or a finishing Activity skips
        // it silently.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        VersionModel.DataBean.NewVersionBean bean = new Gson().fromJson(result, VersionModel.DataBean.NewVersionBean.class);
        ViewUtil.showAlertDialog(showCheckVersionDialog(context, bean.getUrl(), bean.getVersion(), bean.getUpdateDesc()));
    }

    /**
     * 新版本提示框（未显示），立即下载时启动 VersionService
     */
    public static CommonAlertDialog showCheckVersionDialog(final Context context, final String url, String version, String desc) {
        String message = context.getString(R.string.ebei_new_version_x, version);
        if (!StringUtil.isStringNullOrEmpty(desc)) {
            message += "\n" + desc;
        }
        // The dialog is returned without being shown; the caller shows it, as showVersionDialog
        // does through ViewUtil.showAlertDialog.
        return ViewUtil.getCommonAlertDialog(context, context.getString(R.string.ebei_check_version), message,
                new CommonAlertDialog.OnBtnClickListener() {
                    @Override
                    public void onClick(View view, CommonAlertDialog dialog) {
                        ViewUtil.dismissDialog(dialog);
                        // The download is left to VersionService, which gets the url as an Intent
                        // extra.
                        Intent intent = new Intent(context, VersionService.class);
                        intent.putExtra("url", url);
                        context.startService(intent);
                    }
                }, new CommonAlertDialog.OnBtnClickListener() {
                    @Override
                    public void onClick(View view, CommonAlertDialog dialog) {
                        // The second button only dismisses the dialog.
                        ViewUtil.dismissDialog(dialog);
                    }
                }, context.getString(R.string.ebei_download_right_now), context.getString(R.string.ebei_download_later));
    }

    /**
     * 退出登录：清除 token、解绑推送、关闭 MQTT、清除弹框、关闭所有页面并打开登录页
     */
    public static void doLogout(Context context) {
        // The token is cleared and the offline flag set first, so any code that runs during the
        // teardown below already sees the user as logged out.
        SPManager.getInstance(context).put("token", "");
        SPManager.getInstance(context).put("isLoginOffline", true);
        PushUtils.sendMyStateUrl(context, "1");
        MQTTHelper.stopWork(context);
        EbeiApplication.removeAllDialog();
        // Activities are finished before the login page is started, so the new LoginActivity is
        // not one of those closed.
        ActivityUtils.finishAllActivities();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("isLogout", true);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 生成二维码并保存为 JPEG，logo 不为空时画在中间，失败返回 null
     */
    public static Bitmap createQRImage(String content, int widthPix, int heightPix, Bitmap logoBm, String filePath) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // UTF-8 lets non-ASCII content be encoded. Level H error correction lets the code
            // still scan when the logo covers its centre, and the margin is one module.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            // Each matrix cell becomes one opaque pixel in row-major order. For a width of 200,
            // cell (x=3, y=2) goes to index 2*200+3 = 403, black when set and white otherwise.
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    pixels[y * widthPix + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            if (logoBm != null) {
                // The logo is scaled into a centred box one fifth of each side. A 500x500 code
                // gets a 100x100 logo at (200, 200).
                int logoWidth = widthPix / 5;
                int logoHeight = heightPix / 5;
                int left = (widthPix - logoWidth) / 2;
                int top = (heightPix - logoHeight) / 2;
                new Canvas(bitmap).drawBitmap(logoBm, null, new Rect(left, top, left + logoWidth, top + logoHeight), null);
            }
            // Any existing file at filePath is overwritten, and the stream is closed in finally
            // even when compress throws.
            FileOutputStream out = new FileOutputStream(filePath);
            boolean isSaved;
            try {
                isSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
            // A failed write, or any exception while encoding or saving, gives null.
            return isSaved ? bitmap : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setRotation(View view, float rotation) {
        view.setRotation(rotation);
    }
}
