package com.talvifen.doorapp.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.util.ActivityUtils;
import com.talvifen.doorapp.util.permission.DialogHelper;
import com.talvifen.doorapp.util.permission.PermissionUtils;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.view.StatusBarCompat;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {

    private boolean isFitStatusBar = true;
    private Context mContext;

    private boolean isOnPause;
    private boolean isRequestPermission;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFitStatusBar = StatusBarCompat.setStatusBar(this, savedInstanceState);
        if (isFitStatusBar) {
            StatusBarCompat.compat(this);
        }
        mContext = this;

        registerBroadCast();
    }

    protected void onStart() {
        super.onStart();
        if (isFitStatusBar) {
            StatusBarCompat.fitsSystemWindows(this);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.ebei_in_from_right, R.anim.ebei_out_to_left);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(R.anim.ebei_in_from_right, R.anim.ebei_out_to_left);
    }

    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.ebei_in_from_left, R.anim.ebei_out_to_right);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lvdu.community.ACTION_EXIT_APP".equals(action)) {
                finish();
            }
        }
    };

    private void registerBroadCast() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.lvdu.community.ACTION_EXIT_APP");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnPause = false;
        doPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnPause = true;
    }

    public boolean isOnPause() {
        return isOnPause;
    }

    public void exit() {

    }

    /**
     * 权限
     */
    private void doPermission() {
        if (isRequestPermission) {
            return;
        }
        isRequestPermission = true;

        PermissionUtils.permission("android.permission-group.STORAGE", "android.permission-group.PHONE",
                "android.permission-group.LOCATION")
                .rationale(new PermissionUtils.OnRationaleListener() {
                    @Override
                    public void rationale(final PermissionUtils permissionUtils,
                                           final PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
                        DialogHelper.showRationaleDialog(permissionUtils, shouldRequest, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityUtils.finishAllActivities();
                            }
                        });
                    }
                })
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        Log.d("onGranted:" + permissionsGranted.toString());

                        onPermissionResult(true);
                        isRequestPermission = false;
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever,
                                         List<String> permissionsDenied) {
                        Log.d("onDenied:"
                                + "permissionsDeniedForever = " + permissionsDeniedForever.toString() + ", "
                                + "permissionsDenied = " + permissionsDenied);

                        if (!permissionsDeniedForever.isEmpty()) {
                            List<String> permissions = new ArrayList<>();
                            permissions.addAll(permissionsDeniedForever);
                            permissions.addAll(permissionsDenied);

                            DialogHelper.showOpenAppSettingDialog(permissions, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    isRequestPermission = false;
                                    onPermissionResult(false);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityUtils.finishAllActivities();
                                }
                            });
                        } else {
                            isRequestPermission = false;
                            onPermissionResult(false);
                        }
                    }
                })
                .request();
    }

    public void onPermissionResult(boolean isGranted) {

    }
}
