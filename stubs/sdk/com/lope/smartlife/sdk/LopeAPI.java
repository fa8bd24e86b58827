/*
 * Stand-in for the Lope door-lock SDK's com.lope.smartlife.sdk.LopeAPI (the SDK is served by no
 * registry): a simulated Bluetooth lock reader. The locks in range come from the system property
 * "lope.nearby", read at each scan and open: entries "mac|key|fwVersion" separated by commas,
 * e.g. "C8:FD:19:4A:00:01|6f1c2a9e0b7d4e3f|2.1". A lock opens for the key it is listed with.
 * Error codes: 1 fail, 2 wrong key, 5 timeout (nothing in range), 6 Bluetooth off.
 * Every callback is posted to the main thread.
 */
package com.lope.smartlife.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lope.smartlife.frame.model.Lock;

import java.util.ArrayList;
import java.util.List;

public class LopeAPI {
    private static final int ERROR_FAIL = 1;
    private static final int ERROR_WRONG_KEY = 2;
    private static final int ERROR_TIMEOUT = 5;
    private static final int ERROR_BLUETOOTH_OFF = 6;

    private static LopeAPI instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ILopeStateListener listener;
    private boolean initialized;

    private LopeAPI() {
    }

    public static LopeAPI create(Context context, boolean debug) {
        instance = new LopeAPI();
        return instance;
    }

    public static LopeAPI get() {
        if (instance == null) {
            throw new IllegalStateException("LopeAPI.create was not called");
        }
        return instance;
    }

    public void setListener(ILopeStateListener listener) {
        this.listener = listener;
    }

    public void init(final String appKey) {
        post(new Runnable() {
            @Override
            public void run() {
                initialized = appKey != null && appKey.length() > 0;
                if (initialized) {
                    listener.onInitSuccess();
                } else {
                    listener.onInitFail();
                }
            }
        });
    }

    public void startScan(final int duration, final boolean immediately) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!initialized || !bluetoothOn()) {
                    listener.onScanFail(initialized ? ERROR_BLUETOOTH_OFF : ERROR_FAIL);
                    return;
                }
                listener.onScanning();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List<Lock> locks = new ArrayList<>();
                        for (String[] entry : nearby()) {
                            locks.add(new Lock(entry[0], entry[2]));
                        }
                        if (locks.isEmpty()) {
                            listener.onScanFail(ERROR_TIMEOUT);
                        } else if (immediately) {
                            for (Lock lock : locks) {
                                listener.onScanDetectedImmediately(lock);
                            }
                        } else {
                            listener.onScanDetectedTogether(locks);
                        }
                    }
                }, duration);
            }
        });
    }

    public void openLock(final String mac, final String key, String fwVersion) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!initialized || !bluetoothOn()) {
                    listener.onOpenFailed(initialized ? ERROR_BLUETOOTH_OFF : ERROR_FAIL);
                    return;
                }
                String[] lock = null;
                for (String[] entry : nearby()) {
                    if (entry[0].equalsIgnoreCase(mac)) {
                        lock = entry;
                    }
                }
                if (lock == null) {
                    listener.onOpenFailed(ERROR_TIMEOUT);
                    return;
                }
                listener.onConnected();
                if (lock[1].equals(key)) {
                    listener.onOpenSuccess();
                } else {
                    listener.onOpenFailed(ERROR_WRONG_KEY);
                }
                listener.onDisconnected();
            }
        });
    }

    private void post(Runnable runnable) {
        if (listener != null) {
            handler.post(runnable);
        }
    }

    private static boolean bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** The locks in range as {mac, key, fwVersion}, from the "lope.nearby" setting. */
    private static List<String[]> nearby() {
        List<String[]> locks = new ArrayList<>();
        for (String item : System.getProperty("lope.nearby", "").split(",")) {
            String[] parts = item.trim().split("\\|", -1);
            if (parts.length == 3 && parts[0].length() > 0) {
                locks.add(parts);
            }
        }
        return locks;
    }
}
