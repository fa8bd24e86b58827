/*
 * Runs a phone door-opening screen over Bluetooth through the Lope SDK. A tap on the door icon
 * (after a Bluetooth check) or a shake starts an attempt: the icon spins, a sound plays, and the
 * permitted device list is read from shared preferences, or fetched from the web when nothing is
 * cached. The attempt then either reopens the last chosen lock directly or starts a scan with a
 * 10-second timeout. The SDK calls back into this activity: scanned locks are matched by MAC
 * against the permitted devices, and open success or failure ends the attempt and posts a log to
 * the server. isOpenDoor blocks overlapping attempts, and openDoorFinish clears it, stops the spin
 * and cancels the timeout.
 */
package com.talvifen.doorapp.view.opendoor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.util.ShakeUtils;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.anim.Rotate3dAnimation;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.dialog.DialogStyle;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.ViewUtil;
import com.lope.smartlife.frame.model.Access;
import com.lope.smartlife.frame.model.Lock;
import com.lope.smartlife.sdk.ILopeStateListener;
import com.lope.smartlife.sdk.LopeAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Acts as the SDK state listener, so every scan and open result arrives through the overridden
 * callbacks below, as well as handling clicks on the icon and the update button.
 */
public class LopeOpenDoorActivity extends BaseActivity implements ILopeStateListener, View.OnClickListener {

    private static final String TAG = "DEBUG";
    private Context mContext;
    private CommonTitleBar commonTitleBar;
    private BluetoothAdapter bluetoothAdapter;
    private ShakeUtils mShakeUtils;//摇一摇工具类

    /**
     * Passed as the first argument of every startScan call, including the restarts made from
     * onScanFail.
     */
    private int mScanDuration = 500;
    private Lock mCurLock;
    private ImageView mOpenDoor;
    private Rotate3dAnimation rotate3dAnimationY;

    private SoundPool soundPool;

    /**
     * Permitted devices for the current attempt, replaced from the cache or the web each time and
     * matched against scanned locks by MAC.
     */
    private ArrayList<DeviceInfo> infos = new ArrayList<>();
    /**
     * The device chosen for the last open request; parseOpenDoorLog reads its id and address, and
     * it is reused to open without scanning while isNeedScan is false.
     */
    private DeviceInfo rightDeviceInfo = null;
    /**
     * Scanned lock paired with rightDeviceInfo; its firmware version is passed to openLock on a
     * direct reopen.
     */
    private Lock rightLock = null;

    /**
     * True while an attempt is running; getPassDetailTask does nothing while it is set, so
     * repeated taps or shakes cannot start overlapping scans.
     */
    private boolean isOpenDoor = false;
    /**
     * Set only by mHandler once the 10-second delay passes; until then onScanFail keeps restarting
     * the scan.
     */
    private boolean isTimeOut = false;
    /**
     * Cleared once an open is requested for a chosen lock, so the next attempt skips scanning and
     * reopens that lock. Set again on scan timeout or open failure to force a fresh scan.
     */
    private boolean isNeedScan = true;
    private String openDoorKey;
    /**
     * Treats any message as the timeout; only message 0 is ever sent, delayed by 10 * 1000 ms, and
     * openDoorFinish removes it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isTimeOut = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_lope_open_door);
        mContext = this;
        initView();
        // SDK setup failures are only printed, so the screen still opens; later SDK calls are
        // wrapped in their own try blocks.
        try {
            LopeAPI.create(this, true);
            LopeAPI.get().setListener(this);
            LopeAPI.get().init("YOUR_LOPE_APP_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A shake starts the same attempt as a tap on the icon, but without the Bluetooth
        // availability check.
        mShakeUtils = new ShakeUtils(this);
        mShakeUtils.setOnShakeListener(new ShakeUtils.OnShakeListener() {
            @Override
            public void onShake() {
                getPassDetailTask();
            }
        });
        initSound();
    }

    /**
     * Shake detection runs only while the activity is resumed, paired with onPause below.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mShakeUtils != null) {
            mShakeUtils.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mShakeUtils != null) {
            mShakeUtils.onPause();
        }
    }

    private void initView() {
        commonTitleBar = (CommonTitleBar) findViewById(R.id.view_title);
        commonTitleBar.setTitle("手机开门");
        mOpenDoor = (ImageView) findViewById(R.id.iv_open_door_icon);
        mOpenDoor.setOnClickListener(this);
        TextView btnUpdateInfo = (TextView) findViewById(R.id.btnUpdateInfo);
        btnUpdateInfo.setOnClickListener(this);
    }

    /**
     * Spins the icon about its own centre, one turn per 1000 ms, repeating forever; only
     * clearAnimation in openDoorFinish stops it. Each call builds a fresh animation object.
     */
    private void rotateOnYCoordinate() {
        final float centerX = mOpenDoor.getWidth() / 2.0f;
        final float centerY = mOpenDoor.getHeight() / 2.0f;
        float centerZ = 0;
        // 创建旋转动画
        rotate3dAnimationY = new Rotate3dAnimation(0, 360, centerX, centerY, centerZ, Rotate3dAnimation.ROTATE_Y_AXIS, true);
        // 设置动画执行时间
        rotate3dAnimationY.setDuration(1000);
        // 设置重复次数
        rotate3dAnimationY.setRepeatCount(Animation.INFINITE);
        // 重复模式
        rotate3dAnimationY.setRepeatMode(Animation.RESTART);
        //设置插值器
        rotate3dAnimationY.setInterpolator(new LinearInterpolator());
        // 执行旋转动画
        mOpenDoor.startAnimation(rotate3dAnimationY);
    }

    //init
    @Override
    public void onInitSuccess() {
    }

    @Override
    public void onInitFail() {
        Toast.makeText(this, "init fail", Toast.LENGTH_SHORT).show();
    }

    //set lock name
    @Override
    public void onSetLockSetSuccess() {
    }

    @Override
    public void onSetLockSetFail() {
    }

    //open lock
    @Override
    public void onScanning() {
        mCurLock = null;
    }

    /**
     * While the timeout has not fired, a failed scan immediately starts another one with the same
     * duration. Scanning therefore loops until locks are found or 10 seconds pass.
     */
    @Override
    public void onScanFail(int error) {
        Log.e("lock scan failed. " + error + ", isTimeOut = " + isTimeOut);
        // After the timeout, the next attempt is forced to rescan, the current one ends and the
        // user is told to enable Bluetooth and move within range.
        if (isTimeOut) {
            isNeedScan = true;
            openDoorFinish();
            showCustomToast("亲,请确认你的蓝牙是否打开,并保持在2米范围内。");
        } else {
            try {
                LopeAPI.get().startScan(mScanDuration, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onScanDetectedImmediately(Lock lock) {
    }

    /**
     * Matches every scanned lock against every permitted device by MAC. The three lists grow
     * together, so one index points at the same device, name and lock in each. Example: scanned A
     * and B with infos holding A and C gives one match, so A opens directly; two infos entries
     * sharing MAC A would give two matches and a chooser.
     */
    @Override
    public void onScanDetectedTogether(List<Lock> list) {
        if (list.isEmpty()) {
            openDoorFinish();
            showCustomToast("亲，您尚未开通该门禁的开门权限哦，请确认是否已认证相应房源。");
        } else {
            List<DeviceInfo> matchDevices = new ArrayList<>();
            List<String> macs = new ArrayList<>();
            final List<Lock> matchLocks = new ArrayList<>();
            for (int j = 0; j < list.size(); j++) {
                Lock lock = list.get(j);
                for (int i = 0; i < infos.size(); i++) {
                    DeviceInfo info = infos.get(i);
                    if (lock.getMac().equals(info.getMac())) {
                        matchDevices.add(info);
                        macs.add(info.getName());
                        matchLocks.add(lock);
                    }
                }
            }

            // Zero matches means no permission, one match opens at once, and more than one shows a
            // list for the user to pick from.
            if (matchDevices.size() == 0) {
                openDoorFinish();
                showCustomToast("亲，您尚未开通该门禁的开门权限哦，请确认是否已认证相应房源。");
            } else if (matchDevices.size() == 1) {
                rightDeviceInfo = matchDevices.get(0);
                // A matched device without a key is treated the same as no permission.
                if (rightDeviceInfo == null || StringUtil.isStringNullOrEmpty(rightDeviceInfo.getKey())) {
                    openDoorFinish();
                    showCustomToast("亲，您尚未开通该门禁的开门权限哦，请确认是否已认证相应房源。");
                } else {
                    rightLock = matchLocks.get(0);
                    // Remembers this lock so the next attempt reopens it without scanning, as long
                    // as no open failure or scan timeout resets the flag.
                    isNeedScan = false;
                    try {
                        LopeAPI.get().openLock(rightDeviceInfo.getMac(), rightDeviceInfo.getKey(), rightLock.getFwVersion());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The attempt is ended before the chooser appears, which clears the guard, the
                // spin and the timeout; picking an item restarts the spin and sends the open
                // request.
                openDoorFinish();
                CommonAlertDialog dialog = ViewUtil.getCommonAlertDialog(this, "请选择蓝牙设备", "", new CommonAlertDialog.OnBtnClickListener() {
                    @Override
                    public void onClick(View v, CommonAlertDialog dialog) {

                    }
                }, null, "", "");
                dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        rotateOnYCoordinate();
                        // The list position indexes matchDevices and matchLocks, which are kept
                        // parallel with the names shown.
                        rightDeviceInfo = matchDevices.get(position);
                        Lock rightLock = matchLocks.get(position);
                        if (rightDeviceInfo == null || StringUtil.isStringNullOrEmpty(rightDeviceInfo.getKey())) {
                            openDoorFinish();
                            showCustomToast("亲，您尚未开通该门禁的开门权限哦，请确认是否已认证相应房源。");
                        } else {
                            // The local rightLock shadows the field, so the chosen lock is copied
                            // to the field here to allow later direct reopens.
                            LopeOpenDoorActivity.this.rightLock = rightLock;
                            isNeedScan = false;
                            try {
                                LopeAPI.get().openLock(rightDeviceInfo.getMac(), rightDeviceInfo.getKey(), rightLock.getFwVersion());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        ViewUtil.dismissDialog(dialog);
                    }
                });
                // The list has no buttons, so a selection or an outside touch is the only way to
                // close it.
                dialog.setButtonVisible(false);
                dialog.setStyle(DialogStyle.LIST);
                dialog.setList(macs);
                dialog.setCanceledOnTouchOutside(true);
                ViewUtil.showAlertDialog(dialog);
            }
        }
    }

    @Override
    public void onConnected() {
        Log.e("lock connected");
    }

    @Override
    public void onDisconnected() {
        Log.e("lock disconnected");
    }

    @Override
    public void onTagAccessNotify(List<Access> list) {

    }

    /**
     * Ends the attempt and logs success with flag 1 and text "0". isNeedScan stays false, so the
     * next attempt reopens this lock without scanning.
     */
    @Override
    public void onOpenSuccess() {
        Log.e("lock open success");
        openDoorFinish();
        showCustomToast("开门成功");
        saveOpenDoorLogTask(1, "0");
    }

    /**
     * Forces the next attempt to rescan, then logs the failure with flag 0 and the SDK error code
     * as text; for example, error 5 is logged as "5".
     */
    @Override
    public void onOpenFailed(int error) {
        Log.e("lock open fail. " + error);
        isNeedScan = true;
        openDoorFinish();
        showCustomToast("开门失败");
        saveOpenDoorLogTask(0, "" + error);
    }

    /**
     * The icon starts an attempt only when Bluetooth is available; otherwise the dialog's button
     * asks the system to enable Bluetooth and no attempt starts.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_open_door_icon:
                if (!CommonUtil.isBluetoothAvailable(mContext)) {
                    ViewUtil.showAlertDialog(mContext, R.string.ebei_tips, R.string.ebei_please_open_bluetooth_first, new CommonAlertDialogFragment.OnBtnClickListener() {
                        @Override
                        public void onClick(View v, CommonAlertDialogFragment dialog) {
                            ViewUtil.dismissDialog(dialog);
                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivity(intent);
                        }
                    }, null);
                } else {
                    getPassDetailTask();
                }
                break;
            // Refreshes the device cache with a progress dialog and a result toast; it never opens
            // a lock.
            case R.id.btnUpdateInfo:
                getPassDetailFromWeb(true);
                break;
            default:
                break;
        }
    }

    /**
     * The pool allows up to 10 streams on the system audio stream; the doorbell sample loads
     * asynchronously.
     */
    private void initSound() {
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundPool.load(this, R.raw.doorbell, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with initSound in onCreate.
        soundPool.release();
    }

    /**
     * Plays sound ID 1 at volume 1 on both channels, priority 0, with no loop and rate 1; the ID
     * returned by load in initSound is not used.
     */
    private void palyOpenSound() {
        soundPool.play(1, 1, 1, 0, 0, 1);
    }

    /**
     * Builds the device list from the cached JSON array. A parse error is swallowed, keeping
     * whatever entries were read before it. An empty result falls back to the web.
     */
    private void getPassDetailTask() {
        if (!isOpenDoor) {
            isOpenDoor = true;
            rotateOnYCoordinate();
            palyOpenSound();
            ArrayList<DeviceInfo> deviceInfos = new ArrayList<>();
            String deviceInfosStr = SPManager.getInstance(mContext).get("doorDevicesInfo", "");
            if (!StringUtil.isStringNullOrEmpty(deviceInfosStr)) {
                try {
                    JSONArray array = new JSONArray(deviceInfosStr);
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            DeviceInfo info = new DeviceInfo();
                            info.initWithJson(object.toString());
                            deviceInfos.add(info);
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (deviceInfos.size() == 0) {
                getPassDetailFromWeb(false);
            } else {
                // infos is replaced wholesale so devices removed from the cache stop matching.
                infos.clear();
                infos.addAll(deviceInfos);
                // A direct reopen returns without posting the timeout; if openLock throws, the
                // code falls through to a normal scan.
                if(!isNeedScan){
                    try {
                        LopeAPI.get().openLock(rightDeviceInfo.getMac(), rightDeviceInfo.getKey(), rightLock.getFwVersion());
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    LopeAPI.get().startScan(mScanDuration, false);
                    // The flag is reset after startScan returns. A throw there leaves no timeout
                    // posted and ends the attempt at once.
                    isTimeOut = false;
                    mHandler.sendEmptyMessageDelayed(0, 10 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    openDoorFinish();
                    showCustomToast("亲,请确认你的蓝牙是否打开,并保持在2米范围内。");
                }
            }
        }
    }

    /**
     * With isUpdateInfo true, this only refreshes the cache and reports the result. With false, it
     * is a step of an open attempt and continues to reopen or scan. The request carries the stored
     * userId as memberId.
     */
    private void getPassDetailFromWeb(final boolean isUpdateInfo) {
        final CommonAlertDialogFragment fragment;
        if (isUpdateInfo) {
            fragment = ViewUtil.showProgressDialog(mContext, -1, R.string.ebei_loading);
        } else {
            fragment = null;
        }
        HttpOperateServiceRx operateServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        Map<String, String> params = new HashMap<>();
        String userId = SPManager.getInstance(mContext).get("userId", "");
        params.put("memberId", userId);
        Call<ResponseBody> call = operateServiceRx.getPassDetail(params, HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {

            // Per-request state, filled by the background parse and read in onSuccess.
            private ArrayList<DeviceInfo> deviceInfos = new ArrayList<>();
            private boolean isSuccess;
            private String msg;

            @Override
            public void onStart() {
            }

            // Stores the server message, or fallback text, and routes into onSuccess(null). Dialog
            // dismissal and ending the attempt then happen in one place, with isSuccess false and
            // no devices.
            @Override
            public void onError(EbeiErrorCode ebeiErrorCode) {

                String errorMsg = ebeiErrorCode.getErrorMsg();
                msg = StringUtil.isStringNullOrEmpty(errorMsg) ? "接口异常" : errorMsg;
                onSuccess(null);
            }

            // Status "200" marks success. data.devices is parsed into DeviceInfo objects, and its
            // raw string is cached only when at least one device was parsed, so an empty reply
            // keeps the old cache. Example: {"status":"200","data":{"devices":[{..},{..}]}} yields
            // two devices and a cache write.
            @Override
            public void onDoInBackground(String s) {
                super.onDoInBackground(s);
                if (!StringUtil.isStringNullOrEmpty(s)) {
                    String doorDevicesInfo = "";
                    try {
                        JSONObject object = new JSONObject(s);
                        String status = object.optString("status");
                        if ("200".equals(status)) {
                            isSuccess = true;
                            object = object.optJSONObject("data");
                            JSONArray array = null;
                            if (object != null) {
                                array = object.optJSONArray("devices");
                            }
                            if (array != null) {
                                doorDevicesInfo = array.toString();
                                for (int i = 0; i < array.length(); i++) {
                                    object = array.getJSONObject(i);
                                    DeviceInfo info = new DeviceInfo();
                                    info.initWithJson(object.toString());
                                    deviceInfos.add(info);
                                }
                            } else if (object != null) {
                                // When data exists without a devices array, its msg is kept for
                                // the toast. isSuccess is already true, so update mode still
                                // reports success.
                                msg = object.optString("msg");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (deviceInfos.size() > 0) {
                        SPManager.getInstance(mContext).put("doorDevicesInfo", doorDevicesInfo);
                    }
                }
            }

            // In update mode, infos is left untouched and no scan starts.
            @Override
            public void onSuccess(String s) {
                if (isUpdateInfo) {
                    ViewUtil.dismissDialog(fragment);
                    if (isSuccess) {
                        showCustomToast("更新成功");
                    } else {
                        if (!StringUtil.isStringNullOrEmpty(msg))
                            showCustomToast(msg);
                        else
                            showCustomToast("更新失败");
                    }
                } else {
                    // infos is cleared even when the fetch failed, so an attempt never falls back
                    // to an older list.
                    infos.clear();
                    if (deviceInfos != null && deviceInfos.size() > 0) {
                        infos.addAll(deviceInfos);
                        // Mirrors the cached path in getPassDetailTask: reopen the remembered lock
                        // directly, otherwise scan with a 10-second timeout.
                        if(!isNeedScan){
                            try {
                                LopeAPI.get().openLock(rightDeviceInfo.getMac(), rightDeviceInfo.getKey(), rightLock.getFwVersion());
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            LopeAPI.get().startScan(mScanDuration, false);
                            isTimeOut = false;
                            mHandler.sendEmptyMessageDelayed(0, 10 * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            openDoorFinish();
                            showCustomToast("亲,请确认你的蓝牙是否打开,并保持在2米范围内。");
                        }
                    } else {
                        // Without devices, the attempt ends and the server message is shown if
                        // present, otherwise a generic no-key tip.
                        openDoorFinish();
                        if (!StringUtil.isStringNullOrEmpty(msg))
                            showCustomToast(msg);
                        else
                            showCustomToast("未获取到钥匙\n请确认是否已认证相应房源或更新门禁信息后重试");
                    }
                }

            }
        }, String.class, false);
    }

    /**
     * The log is posted without waiting; all callbacks are empty, so its result never affects the
     * screen.
     */
    private void saveOpenDoorLogTask(int openFlag, String openLog) {

        HttpOperateServiceRx operateServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        Map<String, String> params = new HashMap<>();
        SPManager.getInstance(mContext).get("userId", "");
        // parseOpenDoorLog returns null if building the JSON throws.
        params.put("noticeMsg", parseOpenDoorLog(openFlag, openLog));
        Call<ResponseBody> call = operateServiceRx.saveOpenDoorLog(params, HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {

            private ArrayList<DeviceInfo> infosT = new ArrayList<>();

            @Override
            public void onStart() {
            }

            @Override
            public void onError(EbeiErrorCode ebeiErrorCode) {

            }

            @Override
            public void onDoInBackground(String s) {
                super.onDoInBackground(s);

            }

            @Override
            public void onSuccess(String s) {

            }
        }, String.class, false);
    }

    /**
     * Builds {"noticeName":"","msg":{...}}, with the inner object holding the device, time, user
     * and result of the attempt.
     */
    private String parseOpenDoorLog(int openFlag, String openLog) {

        String userId = SPManager.getInstance(mContext).get("userId", "");
        try {
            JSONObject inObject;
            JSONObject object = new JSONObject();
            inObject = new JSONObject();
            // Without a chosen device, for example when the open was never reached, deviceId and
            // address are sent as empty strings.
            if (rightDeviceInfo != null)
                inObject.put("deviceId", rightDeviceInfo.getDeviceId());
            else
                inObject.put("deviceId", "");
            inObject.put("openDate", TimeUtil.getCurrentTime());
            inObject.put("address", rightDeviceInfo == null ? "" : rightDeviceInfo.getAddress());
            inObject.put("deviceType", "1");
            inObject.put("memberId", userId);
            inObject.put("whetherSuccess ", openFlag);
            inObject.put("openLog ", openLog);
            inObject.put("type", "1");
            object.put("noticeName", "");
            object.put("msg", inObject);
            Log.e("jsonData == " + object);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void showCustomToast(String text) {
        ViewUtil.toastMsg(mContext, text);
    }

    /**
     * Clearing the guard lets the next tap or shake start a new attempt.
     */
    private void openDoorFinish() {
        isOpenDoor = false;
        if (mOpenDoor != null)
            mOpenDoor.clearAnimation();
        // Drops the pending timeout so a late message cannot mark a later attempt as timed out.
        mHandler.removeMessages(0);
    }
}
