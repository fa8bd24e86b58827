/*
 * Carries one scene string, set by the caller; it has no getter.
 */
package com.talvifen.doorapp.view.opendoor.bean;

public class PostQrCodeBean {
    private String scene;

    public void setScene(String scene) {
        this.scene = scene;
    }
}
