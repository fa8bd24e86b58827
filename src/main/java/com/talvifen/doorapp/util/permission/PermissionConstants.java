/*
 * Maps runtime permission group names to the permissions they contain. getPermissions expands a
 * group name, or wraps a single permission name, and getPermissionGroup does the reverse lookup.
 */
package com.talvifen.doorapp.util.permission;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 权限组与其包含的危险权限
 */
public final class PermissionConstants {

    /**
     * Insertion order is kept, so the reverse lookup checks the groups in the order they are put
     * below.
     */
    private static final Map<String, String[]> GROUPS = new LinkedHashMap<>();

    static {
        GROUPS.put("android.permission-group.CAMERA", new String[]{"android.permission.CAMERA"});
        GROUPS.put("android.permission-group.LOCATION", new String[]{
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        GROUPS.put("android.permission-group.MICROPHONE", new String[]{"android.permission.RECORD_AUDIO"});
        GROUPS.put("android.permission-group.PHONE", new String[]{
                "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE", "android.permission.READ_CALL_LOG",
                "android.permission.WRITE_CALL_LOG", "com.android.voicemail.permission.ADD_VOICEMAIL",
                "android.permission.USE_SIP", "android.permission.PROCESS_OUTGOING_CALLS"});
        GROUPS.put("android.permission-group.STORAGE", new String[]{
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"});
    }

    private PermissionConstants() {
    }

    /**
     * 权限组包含的权限，不是权限组时当作单个权限
     */
    public static String[] getPermissions(String group) {
        String[] permissions = GROUPS.get(group);
        // A name that is not a known group comes back alone. "android.permission.CAMERA" gives a
        // one-item array holding itself.
        return permissions == null ? new String[]{group} : permissions;
    }

    /**
     * 权限所属的权限组，没有时返回 ""
     */
    public static String getPermissionGroup(String permission) {
        // This is a linear scan; a null or unknown permission matches nothing and gives "".
        for (Map.Entry<String, String[]> entry : GROUPS.entrySet()) {
            for (String item : entry.getValue()) {
                if (item.equals(permission)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }
}
