/*
 * Shows a dialog fragment that the application keeps under a key passed in the intent, hosting it
 * in a bare activity that closes when the dialog is dismissed or when an exit broadcast arrives.
 */
package com.talvifen.doorapp.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;

public class DialogActivity extends FragmentActivity {

    private String dialogKey;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before the early-finish path, so onDestroy always has a
        // registered receiver to unregister.
        registerBroadCast();

        CommonAlertDialogFragment dialogFragment = null;
        Intent intent = getIntent();
        if (intent != null) {
            dialogKey = intent.getStringExtra("dialogKey");
            dialogFragment = EbeiApplication.getDialogFragment(dialogKey);
        }
        // A missing intent, key or stored fragment ends the activity straight away.
        if (dialogFragment == null) {
            finish();
        } else {
            dialogFragment.setDismissClickListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissing the dialog removes its entry from the application's registry
                    // before the activity closes.
                    EbeiApplication.removeDialog(dialogKey);
                    finish();
                }
            });
            // The key also serves as the fragment tag.
            dialogFragment.show(getSupportFragmentManager(), dialogKey);
        }
    }

    private void registerBroadCast() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("ACTION_EXIT_DIALOG");// 退出dialog
        registerReceiver(mBroadcastReceiver, myIntentFilter, "com.lvdu.community.permission.APP_BROADCAST", null);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_EXIT_DIALOG".equals(action)) {
                finish();
            }
        }
    };

    /**
     * Back presses are ignored, so only dismissal or the exit broadcast closes this activity.
     */
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mBroadcastReceiver);
    }
}
