/*
 * Runs HTTP calls off the main thread and reports back through HttpListener. start runs onStart on
 * the main thread, then hands the work to a pool of daemon threads. The worker executes the call,
 * parses the body and calls onDoInBackground, and postSuccess or postError deliver the outcome on
 * the main thread. One shared instance holds an OkHttpClient and two Retrofit instances for two
 * base addresses, and resetHttp rebuilds all three together. downloadFile streams a URL to disk
 * with progress reports, and showTokenInvalidAlert shows a dialog that cannot be cancelled and
 * logs the user out when confirmed.
 */
package com.talvifen.doorapp.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.talvifen.doorapp.BuildConfig;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求：请求在工作线程执行，回调顺序为 onStart（主线程）、onDoInBackground（工作线程）、onSuccess/onError（主线程）
 */
public class HttpService {

    /**
     * Key under which the token dialog is registered with EbeiApplication; the same key is read as
     * a flag from SPManager.
     */
    private static final String TOKEN_INVALID_DIALOG = "tokenValidDialog";

    private static HttpService mHttpService;

    /**
     * Bound to the main looper; every onSuccess and onError call, and any onStart triggered off
     * the main thread, is posted through it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The cached pool reuses idle threads and adds one for each concurrent request. Daemon threads
     * do not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpService");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Gson mGson = new Gson();

    private OkHttpClient mClient;
    private Retrofit mRxGsonRetrofit;
    private Retrofit mJsonRxGsonRetrofit;

    public interface HttpLoadListener {
        /**
         * 下载进度 0~100，可能在任意线程回调
         */
        void onLoad(float progress);
    }

    public static synchronized HttpService getInstance() {
        if (mHttpService == null) {
            mHttpService = new HttpService();
        }
        return mHttpService;
    }

    private HttpService() {
        resetHttp();
    }

    /**
     * 重新创建请求客户端（登录后调用）
     */
    public synchronized void resetHttp() {
        // The client must be created before the Retrofit instances, because buildRetrofit passes
        // mClient to both. Being synchronized with the getters keeps a caller from seeing a new
        // client paired with old Retrofit instances.
        mClient = new OkHttpClient();
        mRxGsonRetrofit = buildRetrofit(BuildConfig.serverAddr);
        mJsonRxGsonRetrofit = buildRetrofit(BuildConfig.serverAddrVisitor);
    }

    private Retrofit buildRetrofit(String baseUrl) {
        // Retrofit requires the base URL to end with "/". Responses are mapped by Gson, and calls
        // can also be returned as RxJava types.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    public synchronized Retrofit getRxGsonRetrofit() {
        return mRxGsonRetrofit;
    }

    public synchronized Retrofit getJsonRxGsonRetrofit() {
        return mJsonRxGsonRetrofit;
    }

    /**
     * 请求头：token、appNameCode、appVersion，值不为 null
     */
    public static Map<String, String> generateHeaders(Map<String, String> params) {
        Map<String, String> headers = new HashMap<>();
        // The token is read fresh on every call with a default of "", so without a stored token
        // the header is sent empty rather than left out.
        headers.put("token", SPManager.getInstance(EbeiApplication.getContext()).get("token", ""));
        headers.put("appNameCode", BuildConfig.appNameCode);
        headers.put("appVersion", BuildConfig.appVersion);
        return headers;
    }

    public <T> void executeHttp(Context context, Call<ResponseBody> call, HttpListener<T> listener, Class<T> clazz) {
        // Same as the full overload with isShowDialog set to false.
        executeHttp(context, call, listener, clazz, false);
    }

    /**
     * 执行请求：2xx 的返回内容 String 类型原样返回，其它类型用 Gson 解析。
     * 最后一个参数没有调用方置为 true，请求不带界面
     */
    public <T> void executeHttp(Context context, final Call<ResponseBody> call, final HttpListener<T> listener,
                                final Class<T> clazz, boolean isShowDialog) {
        start(listener, new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    // execute() blocks on the worker thread. A Retrofit Call can be executed only
                    // once, so passing an already-used Call ends in onError.
                    retrofit2.Response<ResponseBody> response = call.execute();
                    // A non-2xx status is turned into an exception so it takes the same error
                    // path, for example with the message "HTTP 404 Not Found".
                    if (!response.isSuccessful()) {
                        throw new Exception("HTTP " + response.code() + " " + response.message());
                    }
                    ResponseBody body = response.body();
                    // string() reads the whole body into memory and closes it; a missing body is
                    // parsed as an empty string.
                    String bodyStr = body == null ? "" : body.string();
                    // When String is requested the text is returned as is, with no JSON parsing;
                    // for any other class Gson maps the text, and an empty string yields null.
                    result = String.class.equals(clazz) ? clazz.cast(bodyStr) : mGson.fromJson(bodyStr, clazz);
                    // Called inside the try, so an exception thrown by the listener here is
                    // reported through onError and onSuccess is skipped.
                    listener.onDoInBackground(result);
                } catch (Exception e) {
                    postError(listener, e);
                    return;
                }
                postSuccess(listener, result);
            }
        });
    }

    /**
     * 下载文件到 path（自动创建目录），结果为文件路径
     */
    public void downloadFile(Context context, final HttpListener<String> listener, final HttpLoadListener loadListener,
                             final String url, final String path) {
        start(listener, new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                // Set only after the stream and response are closed. A failure before that deletes
                // the partial file, while a failure in onDoInBackground keeps the finished file.
                boolean isLoaded = false;
                try {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        // The result of mkdirs is not checked; if the folder cannot be made,
                        // opening the output stream throws and goes to the error path.
                        parent.mkdirs();
                    }
                    // Uses the shared OkHttp client directly, so url must be absolute and is not
                    // resolved against a Retrofit base URL.
                    Response response = mClient.newCall(new Request.Builder().url(url).build()).execute();
                    try {
                        if (!response.isSuccessful()) {
                            throw new Exception("HTTP " + response.code() + " " + response.message());
                        }
                        ResponseBody body = response.body();
                        // contentLength is -1 when the server sends no length; then only the 0 and
                        // 100 reports are made.
                        long total = body.contentLength();
                        long loaded = 0;
                        if (loadListener != null) {
                            loadListener.onLoad(0);
                        }
                        InputStream in = body.byteStream();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[8192];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                                loaded += len;
                                // loaded < total keeps 100 for after the file is complete. For
                                // example, with total 16384 the first 8192 bytes report 50.0, the
                                // last chunk is skipped, and 100 follows the close.
                                if (loadListener != null && total > 0 && loaded < total) {
                                    loadListener.onLoad(loaded * 100f / total);
                                }
                            }
                        } finally {
                            // The nested finally blocks close the file first and then the
                            // response, even when reading fails.
                            out.close();
                        }
                    } finally {
                        response.close();
                    }
                    isLoaded = true;
                    if (loadListener != null) {
                        loadListener.onLoad(100);
                    }
                    listener.onDoInBackground(path);
                } catch (Exception e) {
                    if (!isLoaded) {
                        file.delete();
                    }
                    postError(listener, e);
                    return;
                }
                postSuccess(listener, path);
            }
        });
    }

    /**
     * onStart 在主线程执行后，再在工作线程执行请求
     */
    private void start(final HttpListener<?> listener, final Runnable work) {
        Runnable begin = new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                mExecutor.execute(work);
            }
        };
        // On the main thread onStart runs before start returns; otherwise it is posted. Either way
        // the work is queued only after onStart, so onDoInBackground never runs first.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            begin.run();
        } else {
            mMainHandler.post(begin);
        }
    }

    private <T> void postSuccess(final HttpListener<T> listener, final T result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
    }

    private void postError(final HttpListener<?> listener, Exception e) {
        // Every failure gets code -2; the message is the exception's own and can be null.
        final EbeiErrorCode errorCode = new EbeiErrorCode(-2);
        errorCode.setErrorMsg(e.getMessage());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(errorCode);
            }
        });
    }

    /**
     * token 失效提示，只显示一个，确定后退出登录
     */
    public void showTokenInvalidAlert() {
        Activity activity = EbeiApplication.getTopActivity();
        // Returns without showing anything when there is no top activity or the flag stored under
        // the dialog key is true.
        if (activity == null || SPManager.getInstance(activity).get(TOKEN_INVALID_DIALOG, false)) {
            return;
        }
        CommonAlertDialog dialog = ViewUtil.getCommonAlertDialog(activity, activity.getString(R.string.ebei_tips),
                activity.getString(R.string.login_token_invalid_remind), new CommonAlertDialog.OnBtnClickListener() {
                    @Override
                    public void onClick(View view, CommonAlertDialog dialog) {
                        ViewUtil.dismissDialog(dialog);
                        // The dialog is unregistered before logout starts.
                        EbeiApplication.removeDialog(TOKEN_INVALID_DIALOG);
                        PublicUtil.doLogout(EbeiApplication.getTopActivity());
                    }
                }, null, "", "");
        // With no cancel button and setCancelable(false) after showing, the confirm button is the
        // only way to close the dialog.
        dialog.setCancelButtonVisible(false);
        EbeiApplication.setDialog(TOKEN_INVALID_DIALOG, dialog);
        ViewUtil.showAlertDialog(dialog);
        dialog.setCancelable(false);
    }
}
