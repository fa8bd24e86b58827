/*
 * Robolectric tests for push delivery: an MQTT message published through the local backend, a
 * Xiaomi notification click, and Xiaomi push following the app's foreground state. The MQTT test
 * needs a mosquitto broker on port 1883, which startBroker launches if none answers. PushService
 * and then MessageService are run from the intents the app started, and the message must be stored
 * unread, broadcast and listed in ChatActivity. The background test reads the push SDK's logs and
 * preferences, then queues one of its log tasks by reflection to check what it gathered.
 */
package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.talvifen.doorapp.domain.EMessage;
import com.talvifen.doorapp.domain.dao.EMessageDao;
import com.talvifen.doorapp.mqtt.MQTTHelper;
import com.talvifen.doorapp.mqtt.PushService;
import com.talvifen.doorapp.push.MessageService;
import com.talvifen.doorapp.view.ChatActivity;
import com.talvifen.doorapp.view.homepage.HomepageActivity;
import com.talvifen.doorapp.view.setting.AboutActivity;
import com.talvifen.library.util.SPManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.push.log.LogUploadManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PushTest {

    private Application app;
    private SPManager sp;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
        BackendServer.start();
        sp = SPManager.getInstance(app);
    }

    /**
     * True if any log line under the tag contains the part; used to wait on service and SDK
     * progress.
     */
    private static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the service the app started last, as the system would. */
    private <S extends android.app.Service> ServiceController<S> runStartedService(Class<S> cls) throws Exception {
        // A one-element array holds the intent found inside the lambda, which cannot assign to a
        // local variable; the wait allows up to 10 seconds.
        Intent[] started = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null, 10000));
        // Fails if the next started service is of a different class.
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        // Creates the service with that intent and delivers one start command, with flags 0 and
        // start id 1.
        return Robolectric.buildService(cls, started[0]).create().startCommand(0, 1);
    }

    private static void startBroker() throws Exception {
        // If something already accepts connections on 1883 it is used; otherwise mosquitto is
        // launched and destroyed when the JVM shuts down.
        try (Socket ignored = new Socket("127.0.0.1", 1883)) {
            return;
        } catch (java.io.IOException notRunning) {
            Process broker = new ProcessBuilder("mosquitto", "-p", "1883").start();
            Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        }
        // Waits up to 50 × 100 ms = 5 seconds for the new broker to accept; it returns silently
        // either way, so a broker that never comes up only shows in later waits.
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 1883)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void brokerMessageIsStoredUnreadAndBroadcast() throws Exception {
        startBroker();
        // A time-based member id keeps each run's client id and message id distinct.
        String member = "tnet" + System.currentTimeMillis();
        sp.put("userId", member);
        // startWork stores the device id as "1:" plus the user id and starts PushService.
        MQTTHelper.startWork(app);
        assertEquals("1:" + member, sp.get("deviceID", ""));
        ServiceController<PushService> push = runStartedService(PushService.class);
        // Waits for the service to log its connection under that client id.
        assertTrue(TestSupport.waitFor(() -> logged("PushService", "MQTT connected as 1:" + member), 10000));
        // The message tab, which takes the app's broadcasts only from holders of its permission.
        ListView chats = Robolectric.buildActivity(ChatActivity.class).setup().get().findViewById(R.id.listView);

        List<Intent> received = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("ACTION_MESSAGE_RECEIVE"));

        // Asks the backend to publish a message of typeId 2 for this member; the message id reuses
        // the member id so the stored row can be looked up below.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://server.example:5903/test/push").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("memberId=" + member + "&messageId=" + member + "&typeId=2&content=hello").getBytes("UTF-8"));
        }
        assertEquals(200, conn.getResponseCode());

        // The incoming message makes the app start MessageService, which stores and broadcasts it.
        runStartedService(MessageService.class);
        assertTrue(TestSupport.waitFor(() -> !received.isEmpty(), 5000));
        assertEquals(member, ((EMessage) received.get(0).getSerializableExtra("MESSAGE")).getMessageId());
        // The stored row keeps the content and a readFlag of "0".
        EMessage row = EMessageDao.getInstance().query(null, "messageId = ?", new String[]{member});
        assertEquals("hello", row.getContent());
        assertEquals("0", row.getReadFlag());
        // The chat list picks the message up after the broadcast.
        assertTrue(TestSupport.waitFor(() -> chats.getAdapter().getCount() == 1, 5000));
        assertEquals("hello", ((EMessage) chats.getAdapter().getItem(0)).getContent());
        // Destroys PushService, which was started in this test.
        push.destroy();
    }

    @Test
    public void xiaomiNotificationClickOpensTheHome() throws Exception {
        // A notification-clicked broadcast aimed at the app's own package with a Xiaomi payload;
        // handling it starts HomepageActivity.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_NOTIFICATION_CLICKED)
                .putExtra(PushMessageReceiver.EXTRA_PAYLOAD, new MiPushMessage("通知", "停水", "{}")));
        TestSupport.waitFor(() -> false, 60);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomepageActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void backgroundRegistersVendorPushAndForegroundPausesIt() throws Exception {
        // Start of the window whose push SDK log lines are gathered at the end.
        Date from = new Date();
        sp.put("userId", "tnet-bg");
        sp.put("isLoginOffline", false);
        // The push SDK's own preferences, read for its paused flag.
        SharedPreferences miPush = app.getSharedPreferences("mipush_client", 0);
        // Bringing an activity up starts PushService and marks the app as in the foreground.
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(sp.get("isAPPForeground", false));

        // Going to the background clears the flag and registers Xiaomi push, with logs containing
        // status 200 and state = 0. The regId is stored as channel_id with channel_style "xiaomi",
        // and push is left unpaused.
        about.pause().stop();
        assertFalse(sp.get("isAPPForeground", true));
        assertTrue(TestSupport.waitFor(() -> logged("pushservice", "\"status\":\"200\""), 10000));
        assertTrue(logged("pushservice", "state = 0"));
        assertNotNull(MiPushClient.getRegId(app));
        assertEquals(MiPushClient.getRegId(app), sp.get("channel_id", ""));
        assertEquals("xiaomi", sp.get("channel_style", ""));
        assertFalse(miPush.getBoolean("paused", true));

        // Coming back to the foreground sets the flag again and pauses Xiaomi push.
        about.restart();
        assertTrue(sp.get("isAPPForeground", false));
        assertTrue(miPush.getBoolean("paused", false));

        // The kept CacheLogTask gathers the push SDK's log lines of that period and queues them.
        LogUploadManager manager = new LogUploadManager(app);
        // The task's constructor, the manager's addTask and its tasks list are not public, so they
        // are reached by reflection; the task covers the time from the test's start until now.
        Constructor<?> task = Class.forName("com.xiaomi.push.log.CacheLogTask").getDeclaredConstructor(LogUploadManager.class,
                int.class, Date.class, Date.class, String.class, String.class, boolean.class);
        task.setAccessible(true);
        Method addTask = LogUploadManager.class.getDeclaredMethod("addTask", Class.forName("com.xiaomi.push.log.LogUploadManager$LogTask"));
        addTask.setAccessible(true);
        addTask.invoke(manager, task.newInstance(manager, 1, from, new Date(), "log", "alias", false));
        Field queued = LogUploadManager.class.getDeclaredField("tasks");
        queued.setAccessible(true);
        Collection<?> items = (Collection<?>) queued.get(manager);
        // The manager takes the task up asynchronously, so the test waits for it to appear in the
        // queue.
        assertTrue(TestSupport.waitFor(() -> items.size() == 1, 5000));
        // The gathered lines go under .logcache in the external files folder, and the first file
        // must record both the registration and the pause.
        File[] cached = new File(app.getExternalFilesDir(null), ".logcache").listFiles();
        String log = new String(Files.readAllBytes(cached[0].toPath()), "UTF-8");
        assertTrue(log.contains("registerPush result 0"));
        assertTrue(log.contains("pausePush"));
    }
}
