/*
 * Stand-in for the Lope door-lock SDK's com.lope.smartlife.frame.model.Lock (the SDK is served by
 * no registry): a lock found by a scan, with its MAC address and firmware version.
 */
package com.lope.smartlife.frame.model;

public class Lock {
    private final String mac;
    private final String fwVersion;

    public Lock(String mac, String fwVersion) {
        this.mac = mac;
        this.fwVersion = fwVersion;
    }

    public String getMac() {
        return mac;
    }

    public String getFwVersion() {
        return fwVersion;
    }
}
