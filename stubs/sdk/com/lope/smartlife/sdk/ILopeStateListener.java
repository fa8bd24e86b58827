/*
 * Stand-in for the Lope door-lock SDK's com.lope.smartlife.sdk.ILopeStateListener (the SDK is
 * served by no registry): the callbacks LopeAPI answers with, all on the main thread.
 */
package com.lope.smartlife.sdk;

import com.lope.smartlife.frame.model.Access;
import com.lope.smartlife.frame.model.Lock;

import java.util.List;

public interface ILopeStateListener {
    void onInitSuccess();

    void onInitFail();

    void onSetLockSetSuccess();

    void onSetLockSetFail();

    void onScanning();

    void onScanFail(int error);

    void onScanDetectedImmediately(Lock lock);

    void onScanDetectedTogether(List<Lock> list);

    void onConnected();

    void onDisconnected();

    void onTagAccessNotify(List<Access> list);

    void onOpenSuccess();

    void onOpenFailed(int error);
}
