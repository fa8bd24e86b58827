/*
 * Keeps an MQTT push connection on its own HandlerThread. onStartCommand queues either a connect
 * or a publish on that worker. connect builds a Paho client that uses the stored deviceID as both
 * client id and topic, subscribes at QoS 1, and retries every RETRY_INTERVAL after a failure.
 * Incoming payloads are decoded as UTF-8 and forwarded to MessageService. Client calls run on the
 * worker, and Paho's reconnect callback posts back to it to subscribe again. onDestroy drops
 * pending work and closes the client on the worker before the thread quits.
 */
package com.talvifen.doorapp.mqtt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.talvifen.doorapp.BuildConfig;
import com.talvifen.doorapp.push.MessageService;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT 推送服务：以 deviceID 为客户端 id 和主题连接 tcp://serverIp:1883，
 * 每条消息交给 MessageService（extra "messageStr"）
 */
public class PushService extends Service {

    /**
     * Any intent whose action is not the send action, including a null intent, takes the connect
     * path.
     */
    private static final String ACTION_START = "com.lvdu.community.mqtt.START";
    private static final String ACTION_SEND_MESSAGE = "com.lvdu.community.mqtt.SEND_MESSAGE";
    private static final String EXTRA_MESSAGE = "message";
    /** 连接失败后重试的间隔 */
    private static final long RETRY_INTERVAL = 10 * 1000;

    private HandlerThread mWorkerThread;
    private Handler mWorker;
    private MqttClient mClient;
    private String mDeviceID;

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_START);
        context.startService(intent);
    }

    public static void actionStop(Context context) {
        context.stopService(new Intent(context, PushService.class));
    }

    /**
     * Starts the service if it is not running. The message is queued on the worker and is dropped
     * if the client is not connected when it runs.
     */
    public static void actionSendMessage(Context context, String message) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_SEND_MESSAGE);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWorkerThread = new HandlerThread("PushService");
        mWorkerThread.start();
        // Paho's connect, subscribe and publish calls block, so they run on this handler's thread
        // and not the main thread.
        mWorker = new Handler(mWorkerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; it connects again.
        if (intent != null && ACTION_SEND_MESSAGE.equals(intent.getAction())) {
            final String message = intent.getStringExtra(EXTRA_MESSAGE);
            mWorker.post(new Runnable() {
                @Override
                public void run() {
                    publish(message);
                }
            });
        } else {
            // Removing first means repeated start calls, or a pending retry, collapse into a
            // single queued connect.
            mWorker.removeCallbacks(mConnectRunnable);
            mWorker.post(mConnectRunnable);
        }
        // After the process is killed the system restarts the service with a null intent, which
        // reconnects.
        return START_STICKY;
    }

    /**
     * One shared instance, so removeCallbacks can find it when it is queued or delayed.
     */
    private final Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    /**
     * 在工作线程连接并订阅，失败时稍后重试
     */
    private void connect() {
        String deviceID = SPManager.getInstance(this).get("deviceID", "");
        // With no stored deviceID nothing is done and no retry is scheduled; another actionStart
        // is needed once the id is saved.
        if (StringUtil.isStringNullOrEmpty(deviceID)) {
            return;
        }
        // An existing connection is kept only for the same id; a changed deviceID closes it and
        // connects again under the new id.
        if (mClient != null && mClient.isConnected() && deviceID.equals(mDeviceID)) {
            return;
        }
        closeClient();
        mDeviceID = deviceID;
        try {
            // MemoryPersistence keeps in-flight QoS state only in memory, so it is lost if the
            // process dies.
            mClient = new MqttClient("tcp://" + BuildConfig.serverIp + ":1883", deviceID, new MemoryPersistence());
            mClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // reconnect is true after Paho's automatic reconnect. The callback runs on a
                    // Paho thread, so the subscribe is posted to the worker.
                    if (reconnect) {
                        mWorker.post(new Runnable() {
                            @Override
                            public void run() {
                                subscribe();
                            }
                        });
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    // Nothing else is done here; the automatic reconnect set in the options
                    // restores the link.
                    Log.i("PushService", "MQTT connection lost, reconnecting");
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    onMessage(new String(message.getPayload(), java.nio.charset.StandardCharsets.UTF_8));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            // A persistent session ties broker state to this client id, so QoS 1 messages sent
            // while offline can arrive after reconnecting.
            options.setCleanSession(false);
            // Paho reconnects automatically only after a first successful connect; an initial
            // failure goes to the catch and its delayed retry.
            options.setAutomaticReconnect(true);
            options.setKeepAliveInterval(60);
            options.setConnectionTimeout(10);
            // Blocks until connected or until the 10-second timeout, which throws into the catch.
            mClient.connect(options);
            subscribe();
            Log.i("PushService", "MQTT connected as " + deviceID);
        } catch (MqttException e) {
            Log.i("PushService", "MQTT connect failed: " + e.getMessage());
            closeClient();
            mWorker.postDelayed(mConnectRunnable, RETRY_INTERVAL);
        }
    }

    private void subscribe() {
        try {
            if (mClient != null && mClient.isConnected()) {
                // Subscribes to its own device id at QoS 1, so a message may arrive more than
                // once.
                mClient.subscribe(mDeviceID, 1);
            }
        } catch (MqttException e) {
            Log.i("PushService", "MQTT subscribe failed: " + e.getMessage());
        }
    }

    /**
     * Runs on a Paho callback thread, not on the worker.
     */
    private void onMessage(String messageStr) {
        Intent intent = new Intent(this, MessageService.class);
        intent.putExtra("messageStr", messageStr);
        try {
            startService(intent);
        } catch (IllegalStateException e) {
            // An exception thrown here would make Paho drop the connection.
            Log.e("PushService", "MessageService not started: " + e.getMessage());
        }
    }

    /**
     * 在本设备的主题上发送消息
     */
    private void publish(String message) {
        try {
            if (mClient != null && mClient.isConnected() && message != null) {
                // Publishes at QoS 1 and not retained to the topic it also subscribes to, so the
                // broker delivers the message back to this client and on to MessageService.
                mClient.publish(mDeviceID, message.getBytes(java.nio.charset.StandardCharsets.UTF_8), 1, false);
            }
        } catch (MqttException e) {
            Log.i("PushService", "MQTT publish failed: " + e.getMessage());
        }
    }

    private void closeClient() {
        // Disconnect and close are tried separately, so close runs even if disconnect fails.
        // mClient is then null, so the next connect builds a fresh client.
        if (mClient == null) {
            return;
        }
        try {
            if (mClient.isConnected()) {
                mClient.disconnect();
            }
        } catch (MqttException e) {
            Log.i("PushService", "MQTT disconnect failed: " + e.getMessage());
        }
        try {
            mClient.close();
        } catch (MqttException e) {
            Log.i("PushService", "MQTT close failed: " + e.getMessage());
        }
        mClient = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued connects, retries and publishes, so only the close below runs.
        mWorker.removeCallbacksAndMessages(null);
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                closeClient();
            }
        });
        // quitSafely lets the already queued closeClient run before the looper stops.
        mWorkerThread.quitSafely();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
}
