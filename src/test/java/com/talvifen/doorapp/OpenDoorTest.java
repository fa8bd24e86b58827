/*
 * Robolectric tests of LopeOpenDoorActivity, the Bluetooth door-opening screen, run against a
 * local backend. Nearby locks are set through the lope.nearby system property as comma-separated
 * mac|key|firmware entries. Each test starts a fresh process as member 5001 with Bluetooth
 * enabled, opens the screen, and triggers an attempt by a tap, a shake or the update button, then
 * waits for the expected toast. Devices come either from the backend, which the screen caches
 * under doorDevicesInfo, or from cacheDevices. The result of each open is checked through the logs
 * the backend keeps, which doorLogs reads back over HTTP. tearDown clears the property so that no
 * lock carries over into the next test.
 */
package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.talvifen.doorapp.view.anim.Rotate3dAnimation;
import com.talvifen.doorapp.view.opendoor.LopeOpenDoorActivity;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.SPManager;
import com.lope.smartlife.sdk.LopeAPI;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** J21 / issue 8: the Bluetooth door screen against the Lope stand-in (lope.nearby) and the backend's devices of member 5001. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OpenDoorTest {

    /** Devices 3001 and 3002 of stubs/backend-data.json, as locks in range: mac|key|firmware. */
    private static final String EAST_GATE = "C8:FD:19:4A:00:01|6f1c2a9e0b7d4e3f|2.1";
    /**
     * Second device in range, combined with EAST_GATE in the test of the two-lock picker.
     */
    private static final String UNIT_1 = "C8:FD:19:4A:00:02|9d8e7f6a5b4c3d2e|2.1";

    private Application app;
    /**
     * The app's preferences, which hold the member id and the cached device list.
     */
    private SPManager sp;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
        BackendServer.start();
        sp = SPManager.getInstance(app);
        sp.put("userId", "5001");
        // Bluetooth is enabled for every test; the Bluetooth-off test disables it again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        System.clearProperty("lope.nearby");
    }

    @Test
    public void rightKeyOpensAndTheOpenIsLogged() throws Exception {
        // Nothing cached: the attempt fetches the member's devices first.
        System.setProperty("lope.nearby", EAST_GATE);
        // Log count taken before the attempt, so that a new entry can be detected.
        int logs = doorLogs().length();
        LopeOpenDoorActivity door = open();
        View icon = door.findViewById(R.id.iv_open_door_icon);
        tapAndWait(door, R.id.iv_open_door_icon, "开门成功");
        // The icon spun during the attempt and stops at its end.
        assertTrue(shadowOf(icon).getAnimations().get(0) instanceof Rotate3dAnimation);
        assertNull(icon.getAnimation());
        // The whole fetched list was cached, including the second device that is not in range.
        assertTrue(sp.get("doorDevicesInfo", "").contains("C8:FD:19:4A:00:02"));
        assertTrue(TestSupport.waitFor(() -> doorLogs().length() > logs, 5000));
        JSONObject log = lastLog();
        assertEquals("3001", log.getString("deviceId"));
        assertEquals("5001", log.getString("memberId"));
        // 1 in the logged message marks a successful open.
        assertEquals(1, log.getInt("whetherSuccess "));
    }

    @Test
    public void shakeWithWrongKeyFailsAndLogsTheFailure() throws Exception {
        // Devices come from the cache here, as they would after a login.
        cacheDevices();
        // The right mac with a wrong key: the lock is among the member's devices, but the open
        // fails.
        System.setProperty("lope.nearby", "C8:FD:19:4A:00:01|0000000000000000|2.1");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer must be registered so that the screen can attach its shake listener to
        // it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        open();
        int logs = doorLogs().length();
        // Clears toasts left over from opening, so only this attempt's toast counts.
        ShadowToast.reset();
        // One strong reading on the x axis is enough to start an attempt.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{25f, 3f, 9.8f}).build());
        assertTrue(TestSupport.waitFor(() -> "开门失败".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertTrue(TestSupport.waitFor(() -> doorLogs().length() > logs, 5000));
        JSONObject log = lastLog();
        assertEquals(0, log.getInt("whetherSuccess "));
        assertEquals("2", log.getString("openLog "));
    }

    @Test
    public void unknownLockIsRefusedAndNoLockInRangeTimesOut() throws Exception {
        cacheDevices();
        // A lock in range that is not among the member's devices is refused with the no-permission
        // toast.
        System.setProperty("lope.nearby", "AA:BB:CC:DD:EE:FF|0|2.1");
        LopeOpenDoorActivity door = open();
        tapAndWait(door, R.id.iv_open_door_icon, "亲，您尚未开通该门禁的开门权限哦，请确认是否已认证相应房源。");
        // Nothing in range: the screen rescans until its ten seconds are up.
        System.setProperty("lope.nearby", "");
        ShadowToast.reset();
        door.findViewById(R.id.iv_open_door_icon).performClick();
        // After nine simulated seconds the screen is still scanning, so no toast has appeared yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Going past ten seconds brings up the timeout toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("亲,请确认你的蓝牙是否打开,并保持在2米范围内。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoMatchingLocksOpenThePickedOne() throws Exception {
        cacheDevices();
        // With both cached locks in range, the screen asks which one to open instead of choosing
        // one itself.
        System.setProperty("lope.nearby", EAST_GATE + "," + UNIT_1);
        LopeOpenDoorActivity door = open();
        door.findViewById(R.id.iv_open_door_icon).performClick();
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonAlertDialog, 5000));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.view_list);
        assertEquals(2, list.getAdapter().getCount());
        // Index 1 holds the name of the second cached device.
        assertEquals("1栋单元门", list.getAdapter().getItem(1));
        int logs = doorLogs().length();
        // Clicking that row must open device 3002, which the new log entry confirms.
        list.getChildAt(1).performClick();
        assertTrue(TestSupport.waitFor(() -> "开门成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(TestSupport.waitFor(() -> doorLogs().length() > logs, 5000));
        assertEquals("3002", lastLog().getString("deviceId"));
    }

    @Test
    public void bluetoothOffAsksToEnableIt() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LopeOpenDoorActivity door = open();
        door.findViewById(R.id.iv_open_door_icon).performClick();
        // A short pause so the dialog fragment can be attached before it is looked up.
        TestSupport.waitFor(() -> false, 100);
        // The dialog fragment is found by its class-name tag.
        CommonAlertDialogFragment alert = (CommonAlertDialogFragment) door.getSupportFragmentManager()
                .findFragmentByTag("CommonAlertDialogFragment");
        assertEquals(app.getString(R.string.ebei_please_open_bluetooth_first), alert.getMessage());
        alert.getView().findViewById(R.id.btn_ok).performClick();
        // Confirming the dialog starts the system request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void updateButtonRefreshesTheDevices() throws Exception {
        tapAndWait(open(), R.id.btnUpdateInfo, "更新成功");
        // After the update, both of the member's devices are cached.
        assertEquals(2, new JSONArray(sp.get("doorDevicesInfo", "")).length());
    }

    @Test
    public void attemptEndsWhenTheScanCannotStart() throws Exception {
        System.setProperty("lope.nearby", EAST_GATE);
        LopeOpenDoorActivity door = open();
        // The lock SDK is not set up, so starting a scan throws: after the server's devices, then from the cache.
        Field sdk = LopeAPI.class.getDeclaredField("instance");
        sdk.setAccessible(true);
        sdk.set(null, null);
        // Each attempt must still come to an end, with the timeout toast shown, the icon's
        // animation cleared and the device list cached.
        for (int i = 0; i < 2; i++) {
            tapAndWait(door, R.id.iv_open_door_icon, "亲,请确认你的蓝牙是否打开,并保持在2米范围内。");
            assertNull(door.findViewById(R.id.iv_open_door_icon).getAnimation());
            assertTrue(sp.get("doorDevicesInfo", "").contains("C8:FD:19:4A:00:01"));
        }
    }

    private LopeOpenDoorActivity open() {
        // setup() runs create, start and resume, so the screen's listeners are in place before any
        // click.
        return Robolectric.buildActivity(LopeOpenDoorActivity.class).setup().get();
    }

    /** The member's devices as the login caches them. */
    private void cacheDevices() {
        // The macs and keys match EAST_GATE and UNIT_1, so whether a lock matches depends only on
        // which locks are in range.
        sp.put("doorDevicesInfo", "[{\"deviceId\":\"3001\",\"name\":\"小区东门\",\"mac\":\"C8:FD:19:4A:00:01\",\"key\":\"6f1c2a9e0b7d4e3f\"},"
                + "{\"deviceId\":\"3002\",\"name\":\"1栋单元门\",\"mac\":\"C8:FD:19:4A:00:02\",\"key\":\"9d8e7f6a5b4c3d2e\"}]");
    }

    private static void tapAndWait(LopeOpenDoorActivity door, int id, String toast) throws Exception {
        // Reset first, so that a toast shown before the click cannot satisfy the wait.
        ShadowToast.reset();
        door.findViewById(id).performClick();
        // Waits up to 8 s for exactly this text.
        assertTrue(TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    /** The door-open logs (noticeMsg) the backend stand-in has saved. */
    private static JSONArray doorLogs() {
        // Any failure becomes an AssertionError, so callers inside waitFor lambdas need no checked
        // exception.
        try (InputStream in = new URL("http://server.example:5903/test/doorlogs").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject lastLog() throws Exception {
        JSONArray logs = doorLogs();
        // Each entry is a JSON string whose msg object holds the logged fields; the last entry is
        // read.
        return new JSONObject(logs.getString(logs.length() - 1)).getJSONObject("msg");
    }
}
