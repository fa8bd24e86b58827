/*
 * Carries one owner id, set by the caller; it has no getter.
 */
package com.talvifen.doorapp.view.opendoor.bean;

public class PostRecordBean {
    private String ownerId;

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
}
