/*
 * Builds the permission explanation dialogs shown on the topmost activity during a runtime
 * permission request. getPermissionName reduces permission strings to their groups, looks each
 * group up in a table of Chinese labels and joins the distinct labels, and both dialog builders
 * put that text into the same message. The rationale dialog reports the user's choice through the
 * ShouldRequest callback. The settings dialog opens the app details page and reports through a
 * dismiss listener. Neither dialog closes without a button press, and with no top activity nothing
 * is shown and no callback runs.
 */
package com.talvifen.doorapp.util.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talvifen.doorapp.util.ActivityUtils;
import com.talvifen.library.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogHelper {

    /**
     * Keys are compared against PermissionConstants.getPermissionGroup's result, and values are
     * the labels used in dialog messages. A group with no entry is left out of the text. The map
     * is public and mutable.
     */
    public static final Map<String, String> mPermissionMap = new HashMap<>();

    static {
        mPermissionMap.put("android.permission-group.CALENDAR", "日历");
        mPermissionMap.put("android.permission-group.CAMERA", "拍照和录像");
        mPermissionMap.put("android.permission-group.CONTACTS", "联系人");
        mPermissionMap.put("android.permission-group.LOCATION", "位置");
        mPermissionMap.put("android.permission-group.MICROPHONE", "麦克风");
        mPermissionMap.put("android.permission-group.PHONE", "电话");
        mPermissionMap.put("android.permission-group.SENSORS", "传感器");
        mPermissionMap.put("android.permission-group.SMS", "短信");
        mPermissionMap.put("android.permission-group.STORAGE", "文件读写");
    }

    /**
     * Returns an empty string for null or empty input, or when no permission maps to a known
     * group.
     */
    public static String getPermissionName(final List<String> shouldRequest) {
        String des = "";

        if (shouldRequest == null || shouldRequest.size() <= 0) {
            return des;
        }

        List<String> permission = new ArrayList<>();

        for (int i = 0; i < shouldRequest.size(); i++) {
            String permissionName = shouldRequest.get(i);
            if (StringUtil.isStringNullOrEmpty(permissionName)) {
                continue;
            }
            String group = PermissionConstants.getPermissionGroup(permissionName);
            String name = mPermissionMap.get(group);
            // Permissions that share a group add its label only once, and first-seen order is
            // kept.
            if (!StringUtil.isStringNullOrEmpty(name) && !permission.contains(name)) {
                permission.add(name);
            }
        }
        if (permission.size() > 0) {
            // List.toString gives "[位置, 电话]". Swapping commas for the Chinese enumeration comma
            // and removing spaces and brackets yields "位置、电话".
            des = permission.toString().replace(",", "、").replace(" ", "").replace("[", "").replace("]", "");
        }
        return des;
    }

    /**
     * 弹框说明为什么要请求权限的原因，返回是否需要再次请求权限（默认）
     */
    public static void showRationaleDialog(PermissionUtils permissionUtils, final PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
        showRationaleDialog(permissionUtils, shouldRequest, null);
    }

    /**
     * 弹框说明为什么要请求权限的原因，返回是否需要再次请求权限（自定义）
     */
    public static void showRationaleDialog(PermissionUtils permissionUtils, final PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest, final DialogInterface.OnClickListener onCancelClickListener) {
        Activity activity = ActivityUtils.getTopActivity();
        if (activity != null) {
            // The message lists the requests held by permissionUtils, not a list passed in by the
            // caller.
            List<String> shouldRequestList = permissionUtils.getPermissionsRequest();
            String permissionStr = getPermissionName(shouldRequestList);
            // "权限" is appended only to a non-empty label list, so an unrecognised set leaves the
            // placeholder in the message empty.
            if (StringUtil.isStringNullOrEmpty(permissionStr)) {
                permissionStr = "";
            } else {
                permissionStr += "权限";
            }
            // setCancelable(false) at the end of this chain blocks back presses and outside taps,
            // so the dialog only ends through one of the two button handlers below.
            new AlertDialog.Builder(activity).setTitle("获取必要权限").setMessage(String.format("如果您拒绝%s，将无法正常使用此应用", permissionStr)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 在需要的地方再次执行请求方法
                    shouldRequest.again(true);
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A supplied cancel listener replaces again(false), so the caller must then
                    // settle the pending request itself.
                    if (onCancelClickListener != null) {
                        onCancelClickListener.onClick(dialog, which);
                    } else {
                        // 不执行请求方法
                        shouldRequest.again(false);
                    }
                }
            }).setCancelable(false).create().show();
        }
    }

    /**
     * 弹框提示开启应用设置页
     */
    public static void showOpenAppSettingDialog(List<String> shouldRequest, final DialogInterface.OnDismissListener onDismissListener) {
        showOpenAppSettingDialog(shouldRequest, onDismissListener, null);
    }

    /**
     * 弹框提示开启应用设置页
     */
    public static void showOpenAppSettingDialog(List<String> shouldRequest, final DialogInterface.OnDismissListener onDismissListener, final DialogInterface.OnClickListener onCancelClickListener) {
        Activity activity = ActivityUtils.getTopActivity();
        if (activity != null) {
            // Unlike the rationale dialog, the listed permissions come from the argument rather
            // than from a PermissionUtils instance.
            String permissionStr = getPermissionName(shouldRequest);
            if (StringUtil.isStringNullOrEmpty(permissionStr)) {
                permissionStr = "";
            } else {
                permissionStr += "权限";
            }
            new AlertDialog.Builder(activity).setTitle("获取必要权限").setMessage(String.format("如果您拒绝%s，将无法正常使用此应用", permissionStr)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 跳转到系统设置权限页面
                    PermissionUtils.launchAppDetailsSettings();
                    // onDismissListener is not attached to the dialog. It is called by hand with
                    // the clicked dialog after each button, here only after the settings page has
                    // been launched.
                    if (onDismissListener != null) {
                        onDismissListener.onDismiss(dialog);
                    }
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cancel listener runs first and onDismissListener after it, so both run
                    // when both are supplied, unlike the rationale dialog's either-or cancel
                    // branch.
                    if (onCancelClickListener != null) {
                        onCancelClickListener.onClick(dialog, which);
                    }
                    if (onDismissListener != null) {
                        onDismissListener.onDismiss(dialog);
                    }
                }
            }).setCancelable(false).create().show();
        }
    }
}
