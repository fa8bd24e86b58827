/*
 * Tests PermissionUtils, which expands permission groups, drops permissions the manifest does not
 * declare, and asks for those not yet granted through a PermissionActivity that it starts. asked
 * builds that activity from the queued intent and checks exactly which permissions it requested.
 * answer then fakes the system's reply, after which the activity must finish and the callback
 * receives its lists. Permissions set as granted or denied on the shadow application decide the
 * result.
 */
package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.talvifen.doorapp.util.permission.PermissionUtils;
import com.talvifen.doorapp.util.permission.PermissionUtils.PermissionActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PermissionTest {

    private Application app;
    /** "granted:[...]" or "denied:[forever][denied]". */
    private String result;
    /**
     * The callback overwrites result each time, so a test sees only the most recent outcome.
     */
    private final PermissionUtils.FullCallback callback = new PermissionUtils.FullCallback() {
        @Override
        public void onGranted(List<String> granted) {
            result = "granted:" + granted;
        }

        @Override
        public void onDenied(List<String> forever, List<String> denied) {
            result = "denied:" + forever + denied;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
    }

    /** The transparent activity that request() started, after it has asked for these permissions. */
    private ActivityController<PermissionActivity> asked(String... permissions) {
        // request() starts an activity instead of asking directly, so the test builds that
        // activity from the queued intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        assertEquals(Arrays.asList(permissions),
                Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));
        // Cleared so that a later check for no started activity cannot pick up this one.
        shadowOf(app).clearNextStartedActivities();
        return controller;
    }

    private void answer(ActivityController<PermissionActivity> controller) {
        // Empty arrays are enough here: the outcome follows the permission state set on the
        // application beforehand, not these arguments.
        controller.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void grantedAfterAskingOnlyForManifestPermissions() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // the phone group holds CALL_PHONE and others that the manifest does not declare
        PermissionUtils.permission("android.permission-group.CAMERA", "android.permission-group.PHONE")
                .callback(callback).request();
        ActivityController<PermissionActivity> controller = asked(Manifest.permission.CAMERA);
        // No callback fires until the request has been answered.
        assertNull(result);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answer(controller);
        // READ_PHONE_STATE was not asked for yet is reported as granted, so it was already held;
        // the phone group's undeclared members are absent.
        assertEquals("granted:[android.permission.READ_PHONE_STATE, android.permission.CAMERA]", result);

        result = null;
        PermissionUtils.permission(Manifest.permission.SEND_SMS).callback(callback).request();
        // SEND_SMS alone starts no activity and yields an empty granted list, so it is dropped
        // rather than asked for.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("granted:[]", result);
    }

    @Test
    public void deniedAfterRationale() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        // A rationale is set for RECORD_AUDIO only.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        boolean[] rationale = new boolean[1];
        PermissionUtils.permission("android.permission-group.MICROPHONE", "android.permission-group.LOCATION")
                .rationale((utils, shouldRequest) -> {
                    rationale[0] = true;
                    // Lets the request continue after the rationale has been shown.
                    shouldRequest.again(true);
                })
                .callback(callback).request();
        ActivityController<PermissionActivity> controller =
                asked(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(rationale[0]);
        answer(controller);
        // A permission still denied with no rationale to show counts as denied forever; one with a
        // rationale counts as a plain denial.
        assertEquals("denied:[android.permission.ACCESS_FINE_LOCATION][android.permission.RECORD_AUDIO]", result);
    }
}
