/*
 * Tests HttpService.executeHttp and downloadFile against a local backend started by BackendServer,
 * recording each HttpListener callback together with the thread it ran on. A successful call gives
 * onStart on the main thread, onDoInBackground on an HttpService worker, then onSuccess on main.
 * Each failure covered here gives onStart and then onError with code -2 on main, with no
 * background step. The calls return before finishing, so await waits for the expected number of
 * events, pauses to catch any extra ones, compares the whole list and clears it for the next call.
 */
package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.http.model.VersionModel;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HttpServiceTest {

    /**
     * A path on which the backend serves a JSON version file; it is fetched both as a plain body
     * and as a file download.
     */
    private static final String VERSION_INFO = "http://updates.example/ios/appowner/1.0(5)/versionInfo.txt";

    private Application app;
    private HttpService http;
    private HttpCommonServiceRx api;
    /** Each callback as "name@thread"; the main thread is "main", HttpService's workers "HttpService". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Last value given to onSuccess, which each test casts to the type it requested.
     */
    private Object result;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
        BackendServer.start();
        http = HttpService.getInstance();
        api = http.getRxGsonRetrofit().create(HttpCommonServiceRx.class);
    }

    /**
     * A new listener for each call; T only fixes the result type, and every callback just records
     * its name.
     */
    private <T> HttpListener<T> recorder() {
        return new HttpListener<T>() {
            @Override
            public void onStart() {
                add("start");
            }

            @Override
            public void onDoInBackground(T r) {
                add("background");
            }

            @Override
            public void onSuccess(T r) {
                result = r;
                add("success");
            }

            @Override
            public void onError(EbeiErrorCode error) {
                add("error" + error.getErrorCode());
            }
        };
    }

    private void add(String name) {
        // Tags an event with "main" when the current looper is the main one, otherwise with the
        // thread's name, so worker callbacks show the name HttpService gives its threads.
        events.add(name + "@" + (Looper.myLooper() == Looper.getMainLooper() ? "main" : Thread.currentThread().getName()));
    }

    private void await(String... expected) throws Exception {
        // Waits up to 5 s for at least as many events as expected; the result is not asserted,
        // because the list comparison below fails anyway if too few arrived.
        TestSupport.waitFor(() -> events.size() >= expected.length, 5000);
        // The 100 ms pause lets a late extra callback arrive and show up as a mismatch.
        TestSupport.waitFor(() -> false, 100);
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void successIsParsedOnWorkerAndDeliveredOnMain() throws Exception {
        Map<String, String> query = new HashMap<>();
        query.put("appNameCode", BuildConfig.appNameCode);
        query.put("platform", "android");
        query.put("version", "1.1");
        http.executeHttp(app, api.checkVersion(query, HttpService.generateHeaders(query)), this.<VersionModel>recorder(), VersionModel.class);
        // When executeHttp is called from the main thread, onStart has already run before it
        // returns.
        assertEquals(Arrays.asList("start@main"), events);
        await("start@main", "background@HttpService", "success@main");
        assertEquals("1.2", ((VersionModel) result).getData().getNewVersion().getVersion());

        http.executeHttp(app, api.downloadFile(VERSION_INFO), this.<String>recorder(), String.class);
        await("start@main", "background@HttpService", "success@main");
        // Asking for String.class hands back the raw body text.
        assertTrue(((String) result).startsWith("{\"patchVersion\""));

        // The parent directories do not exist yet, so the download has to create them.
        File file = new File(app.getCacheDir(), "new/dir/versionInfo.txt");
        List<Float> progress = new CopyOnWriteArrayList<>();
        http.downloadFile(app, this.<String>recorder(), progress::add, VERSION_INFO, file.getPath());
        await("start@main", "background@HttpService", "success@main");
        // downloadFile reports the target path as its success result.
        assertEquals(file.getPath(), result);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("patchVersion"));
        // Progress is reported as a percentage, beginning at 0 and ending at 100.
        assertEquals(0f, progress.get(0), 0f);
        assertEquals(100f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    public void failuresGiveErrorMinus2OnMain() throws Exception {
        // a non-2xx status
        http.executeHttp(app, api.downloadFile("http://server.example:5903/none"), this.<String>recorder(), String.class);
        // A non-2xx status is reported as error code -2.
        await("start@main", "error-2@main");
        // a body that is not the model
        http.executeHttp(app, api.downloadFile("http://app.example/protocol.html"), this.<BaseModel>recorder(), BaseModel.class);
        // An HTML body that cannot be parsed as BaseModel also ends in -2.
        await("start@main", "error-2@main");
        // an unreachable host, asked from a worker thread: onStart still runs on the main thread
        Thread caller = new Thread(() -> http.executeHttp(app, api.downloadFile("http://unknown.example/"),
                this.<String>recorder(), String.class), "caller");
        caller.start();
        // join makes sure the call was made before await starts collecting its events.
        caller.join();
        await("start@main", "error-2@main");
        // a failed download leaves no file
        File file = new File(app.getCacheDir(), "none.apk");
        // A null progress listener is accepted.
        http.downloadFile(app, this.<String>recorder(), null, "http://updates.example/none.apk", file.getPath());
        await("start@main", "error-2@main");
        // A failed download must not leave a file at the target path.
        assertFalse(file.exists());
    }
}
