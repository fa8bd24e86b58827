/*
 * Holds the app's MIPUSH_RECEIVE permission name as a string constant.
 */
package com.talvifen.doorapp;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.lvdu.community.permission.MIPUSH_RECEIVE";
    }
}
