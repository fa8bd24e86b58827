/*
 * Runs one runtime permission request as a chain of calls. permission(...) expands the names and
 * keeps only those declared in the manifest, rationale and callback set the listeners, and
 * request() splits granted permissions from pending ones. Pending ones are handed to
 * PermissionActivity through the static sInstance. The Activity may show a rationale, then asks
 * the system, sorts each result into granted, denied or denied forever, and finishes. When it is
 * destroyed, the FullCallback runs.
 */
package com.talvifen.doorapp.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.talvifen.doorapp.application.EbeiApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 运行时权限请求：只请求清单中声明的权限，未授予的通过透明的 PermissionActivity 请求
 */
public final class PermissionUtils {

    /**
     * Holds one pending request from request() until PermissionActivity.onCreate takes it and
     * clears it.
     */
    private static PermissionUtils sInstance;

    /**
     * The set removes duplicates and keeps order, so the CAMERA group and
     * "android.permission.CAMERA" together give one entry.
     */
    private final Set<String> mPermissions = new LinkedHashSet<>();
    private OnRationaleListener mOnRationaleListener;
    private FullCallback mFullCallback;
    private boolean mIsResultReady;
    private List<String> mPermissionsRequest = new ArrayList<>();
    private final List<String> mPermissionsGranted = new ArrayList<>();
    private final List<String> mPermissionsDenied = new ArrayList<>();
    private final List<String> mPermissionsDeniedForever = new ArrayList<>();

    public interface OnRationaleListener {

        void rationale(PermissionUtils permissionUtils, ShouldRequest shouldRequest);

        interface ShouldRequest {
            void again(boolean again);
        }
    }

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }

    /**
     * @param permissions 权限组名或权限名
     */
    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    private PermissionUtils(String... permissions) {
        List<String> declared = getDeclaredPermissions();
        for (String permission : permissions) {
            for (String item : PermissionConstants.getPermissions(permission)) {
                // Names not declared in the manifest are dropped. If none remain, request() calls
                // onGranted with an empty list.
                if (declared.contains(item)) {
                    mPermissions.add(item);
                }
            }
        }
    }

    private static List<String> getDeclaredPermissions() {
        Context context = EbeiApplication.getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares no permissions.
            if (info.requestedPermissions != null) {
                return Arrays.asList(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public PermissionUtils rationale(OnRationaleListener listener) {
        mOnRationaleListener = listener;
        return this;
    }

    public PermissionUtils callback(FullCallback callback) {
        mFullCallback = callback;
        return this;
    }

    /**
     * 还未授予、需要请求的权限
     */
    public List<String> getPermissionsRequest() {
        return mPermissionsRequest;
    }

    /**
     * 全部已授予时直接回调 onGranted，否则打开 PermissionActivity 请求
     */
    public void request() {
        mPermissionsGranted.clear();
        mPermissionsDenied.clear();
        mPermissionsDeniedForever.clear();
        // A new list is made instead of clearing the old one, so a list returned earlier by
        // getPermissionsRequest keeps its old contents.
        mPermissionsRequest = new ArrayList<>();
        for (String permission : mPermissions) {
            if (isGranted(permission)) {
                mPermissionsGranted.add(permission);
            } else {
                mPermissionsRequest.add(permission);
            }
        }
        // Reset so that a result from an earlier run cannot trigger the callback.
        mIsResultReady = false;
        if (mPermissionsRequest.isEmpty()) {
            requestCallback();
        } else {
            sInstance = this;
            Context context = EbeiApplication.getContext();
            Intent intent = new Intent(context, PermissionActivity.class);
            // Started from the application Context, which needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static boolean isGranted(String permission) {
        // Below API 23 permissions are granted at install time, so each one counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || EbeiApplication.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 打开本应用的系统设置页
     */
    public static void launchAppDetailsSettings() {
        Context context = EbeiApplication.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 有被拒绝过的权限时先说明原因，返回 true 表示已交给 OnRationaleListener
     */
    private boolean rationale(final Activity activity) {
        if (mOnRationaleListener == null) {
            return false;
        }
        for (String permission : mPermissionsRequest) {
            // The first pending permission that the system says needs an explanation sends the
            // whole batch through the rationale listener.
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                OnRationaleListener listener = mOnRationaleListener;
                // Cleared before use, so this instance shows a rationale once; later request()
                // calls go straight to the system dialog unless rationale() is set again.
                mOnRationaleListener = null;
                listener.rationale(this, new OnRationaleListener.ShouldRequest() {
                    @Override
                    public void again(boolean again) {
                        if (again) {
                            requestPermissions(activity);
                        } else {
                            // Declining skips the system dialog and records the current state,
                            // which puts each pending permission in denied or denied forever.
                            onRequestPermissionsResult(activity);
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    private void requestPermissions(Activity activity) {
        // Request code 1 is not checked by PermissionActivity.
        activity.requestPermissions(mPermissionsRequest.toArray(new String[0]), 1);
    }

    /**
     * 记录请求结果并关闭 PermissionActivity，回调在它销毁后执行，此时顶部为原来的页面
     */
    private void onRequestPermissionsResult(Activity activity) {
        for (String permission : mPermissionsRequest) {
            if (isGranted(permission)) {
                mPermissionsGranted.add(permission);
            } else if (activity.shouldShowRequestPermissionRationale(permission)) {
                mPermissionsDenied.add(permission);
            } else {
                mPermissionsDeniedForever.add(permission);
            }
        }
        // Set before finish so that onDestroy knows a result is ready.
        mIsResultReady = true;
        activity.finish();
    }

    private void requestCallback() {
        if (mFullCallback == null) {
            return;
        }
        // onGranted runs only when both denied lists are empty; the callbacks get copies of the
        // lists.
        if (mPermissionsDenied.isEmpty() && mPermissionsDeniedForever.isEmpty()) {
            mFullCallback.onGranted(new ArrayList<>(mPermissionsGranted));
        } else {
            mFullCallback.onDenied(new ArrayList<>(mPermissionsDeniedForever), new ArrayList<>(mPermissionsDenied));
        }
    }

    /**
     * 透明的权限请求页面
     */
    public static class PermissionActivity extends Activity {

        private PermissionUtils mPermissionUtils;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Taken and cleared at once. If the Activity is created again without a pending
            // request, sInstance is null and it finishes with no callback.
            mPermissionUtils = sInstance;
            sInstance = null;
            if (mPermissionUtils == null) {
                finish();
                return;
            }
            if (!mPermissionUtils.rationale(this)) {
                mPermissionUtils.requestPermissions(this);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The result arrays are ignored; the state is read again through isGranted and the
            // rationale check.
            mPermissionUtils.onRequestPermissionsResult(this);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // The callback runs only if a result was recorded, so finishing without one never
            // reports.
            if (mPermissionUtils != null && mPermissionUtils.mIsResultReady) {
                mPermissionUtils.requestCallback();
            }
        }
    }
}
