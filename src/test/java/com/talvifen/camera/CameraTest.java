/*
 * Exercises the photo, voice and video capture screens under Robolectric, with DeviceCamera and
 * DeviceRecorder shadowing the platform camera and recorder. Under these shadows the test answers
 * autofocus and the shutter itself, and the recorder fails the way hardware does. setUp registers
 * a back camera (id 0) and a front camera (id 1), and every screen opened through open is kept in
 * screens so tearDown can pause it. Photo tests go through shoot, which plays the device side up
 * to the JPEG, and answer, which runs the preview screen and feeds its result back to the capture
 * screen. Voice and video tests go through recordDeleteAndUse and touch helpers that dispatch
 * events through the window.
 */
package com.talvifen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lvdu.community.R;
import com.talvifen.doorapp.TestSupport;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.library.util.SPManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.jeremyup.cordova.x5engine.X5WebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

/** J12 media capture: photo with drawing, voice clip, video, the preview's branches. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = {CameraTest.DeviceCamera.class, CameraTest.DeviceRecorder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /** The host's camera: it holds autofocus and shutter callbacks until the test answers them as the device would. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Set by autoFocus and read by shoot, which calls it back to play the lens settling; null
         * until the screen asks for focus.
         */
        static Camera.AutoFocusCallback focus;
        /**
         * The JPEG callback handed to takePicture; shoot delivers its encoded bytes through it.
         */
        static Camera.PictureCallback jpeg;

        /**
         * Records the callback instead of focusing, so nothing happens until the test answers it.
         */
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback cb) {
            focus = cb;
        }

        /**
         * Keeps only the JPEG callback; the shutter and raw callbacks are dropped, so the screen
         * never gets a shutter call or raw data.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCb) {
            jpeg = jpegCb;
        }

        /**
         * Preview size in force when the preview last started, used to tell a size change from a
         * repeat of the same size.
         */
        private String startedSize;

        @Implementation
        protected void startPreview() {
            // Read before the preview starts, so the size recorded is the one the preview runs at.
            startedSize = getParameters().get("preview-size");
            super.startPreview();
        }

        /** Like many phones, it refuses a new preview size while the preview runs. */
        @Implementation
        protected void setParameters(Camera.Parameters params) {
            // Only a different preview size while previewing is refused; other changes, and any
            // change while stopped, pass through. E.g. started at 640x480, setting 1920x1080
            // during preview throws, while setting it after stopPreview succeeds.
            if (isPreviewing() && !params.get("preview-size").equals(startedSize)) {
                // Puts the running size back into the caller's object before failing, so the
                // caller's parameters still describe the camera as it is.
                params.set("preview-size", startedSize);
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(params);
        }
    }

    /** The phone's recorder: stopping before its first 20 ms frame of sound fails, as on a phone. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Uptime at the last start, the reference for the 20 ms rule in stop.
         */
        private long startedAt;

        @Implementation
        protected void start() {
            startedAt = SystemClock.uptimeMillis();
            super.start();
        }

        @Implementation
        protected void stop() {
            // Started at 1000 and stopped at 1015 uptime ms throws; stopped at 1020 or later it
            // stops normally.
            if (SystemClock.uptimeMillis() - startedAt < 20) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    private Application app;
    // Every controller built through open, or added by a test, so tearDown can pause it.
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test runs on a new application from TestSupport; the static callbacks are cleared
        // so one left by an earlier test cannot satisfy shoot's wait.
        app = TestSupport.newProcess();
        DeviceCamera.focus = null;
        DeviceCamera.jpeg = null;
        // Camera 0 faces back with sensor orientation 90, camera 1 faces front with 270; the
        // switching test asserts on these ids.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    /** A camera with autofocus, a torch and zoom, as the phone reports it. */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Registers the id before opening it, so Camera.open finds the camera.
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        // Supported values are comma lists in the parameter strings: focus auto or fixed, flash
        // off or torch, zoom 0 to 10 starting at 0.
        params.set("focus-mode-values", "auto,fixed");
        params.set("flash-mode-values", "off,torch");
        params.set("zoom-supported", "true");
        params.set("max-zoom", "10");
        params.set("zoom", "0");
        // Preview sizes go up to 1920x1080 and picture sizes up to 4000x3000; the size test
        // expects width 1920 for both after the third level is chosen.
        params.set("preview-size-values", "320x240,640x480,1280x720,1920x1080");
        params.set("picture-size-values", "320x240,640x480,1280x720,1920x1080,4000x3000");
        // Released before any screen opens the same id.
        camera.release();
    }

    /** Pausing stops the focus timer, whose thread would otherwise post into the next test. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause();
        }
    }

    private <T extends Activity> T open(Class<T> screen) {
        // The plain intent names only the screen class, with no extras.
        return open(screen, new Intent(app, screen));
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume to visible, as a launch would.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private Activity media() throws Exception {
        Activity media = open(QPIMediaActivity.class);
        // With a condition that never holds, waitFor only passes time: the screen gets 100 ms to
        // settle before the first touch.
        TestSupport.waitFor(() -> false, 100);
        return media;
    }

    /** Shutter, focus, the device's JPEG: the preview screen is asked for with the saved photo. */
    private Intent shoot(Activity host) throws Exception {
        // The start button is the shutter; the screen is expected to ask for autofocus first.
        host.findViewById(R.id.start).performClick();
        // Up to 2 s for the screen's autofocus request to reach DeviceCamera.
        assertTrue(TestSupport.waitFor(() -> DeviceCamera.focus != null, 2000));
        // A successful focus; the screen must call takePicture from this callback, because jpeg is
        // checked on the next line without waiting.
        DeviceCamera.focus.onAutoFocus(true, null);
        assertNotNull(DeviceCamera.jpeg);
        // A plain blue 640x480 frame encoded at JPEG quality 90 plays the sensor's bytes; blue is
        // what redAtCentre later tells apart from a red stroke.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Cleared before the photo is delivered, so a later shoot waits for a new focus request
        // rather than reusing this one.
        DeviceCamera.focus = null;
        DeviceCamera.jpeg.onPictureTaken(out.toByteArray(), null);
        // Waits up to 2 s for the capture screen to start the preview for a result.
        assertTrue(TestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null, 2000));
        // get, unlike peek, removes the intent, so the next shoot sees only its own preview.
        Intent preview = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(QPIPicturePreviewActivity.class.getName(), preview.getComponent().getClassName());
        return preview;
    }

    /** Opens the preview, lets the given view decide, and hands the preview's answer back to the camera. */
    private void answer(Activity host, Intent previewIntent, int buttonId, boolean draw) throws Exception {
        // The preview is built straight from the intent the capture screen sent, so it sees the
        // same photo path and extras.
        Activity preview = Robolectric.buildActivity(QPIPicturePreviewActivity.class, previewIntent).setup().get();
        if (draw) {
            drawAcross(preview.findViewById(R.id.handwrite));
            // One stroke is enough to show the clear button.
            assertEquals(View.VISIBLE, preview.findViewById(R.id.ivDelete).getVisibility());
        }
        // As the tests use them, view_use accepts the photo, start keeps shooting and exit
        // retakes.
        preview.findViewById(buttonId).performClick();
        assertTrue(preview.isFinishing());
        ShadowActivity shadow = shadowOf(preview);
        // receiveResult hands the preview's code and data to the capture screen's
        // onActivityResult, matched to the intent it was started with.
        shadowOf(host).receiveResult(previewIntent, shadow.getResultCode(), shadow.getResultIntent());
        TestSupport.waitFor(() -> false, 100);
    }

    private static void drawAcross(View handwrite) {
        long t = SystemClock.uptimeMillis();
        // The stroke runs along the vertical middle from 5 px inside the left edge to 5 px inside
        // the right, so it crosses the centre pixel redAtCentre reads; on a 320 px wide view it
        // goes through x 5, 160 and 315 at 10 ms steps.
        float y = handwrite.getHeight() / 2f;
        handwrite.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        handwrite.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, handwrite.getWidth() / 2f, y, 0));
        handwrite.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, handwrite.getWidth() - 5, y, 0));
    }

    private static boolean redAtCentre(String path) {
        Bitmap saved = BitmapFactory.decodeFile(path);
        int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // The shot is solid blue, so red above 180 with blue below 80 at the centre can only come
        // from a drawn stroke saved into the image.
        return Color.red(pixel) > 180 && Color.blue(pixel) < 80;
    }

    @Test
    public void photoTakenDrawnOnAndUsedComesBackWithItsFile() throws Exception {
        Activity media = media();
        Intent preview = shoot(media);
        // The preview intent carries the absolute path of the photo just saved.
        String shot = preview.getStringExtra(QPICameraFragment.BITMAP_PATH_EXTRA);
        assertEquals(PublicUtil.getAppFile(app), new File(shot).getParent());
        answer(media, preview, R.id.view_use, true);

        assertTrue(media.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(media).getResultCode());
        Intent result = shadowOf(media).getResultIntent();
        // A photo result carries 274 in fileType; the voice and video tests expect 276 and 275.
        assertEquals(274, result.getIntExtra("fileType", 0));
        // The paths come back as a serializable ArrayList, one entry per photo used.
        ArrayList<String> photos = (ArrayList<String>) result.getSerializableExtra("PHOTOS_KEY");
        assertEquals(1, photos.size());
        assertEquals(PublicUtil.getAppFile(app), new File(photos.get(0)).getParent());
        assertTrue(new File(photos.get(0)).isFile());
        // The returned file is the drawn-on image, not the blue shot alone.
        assertTrue(redAtCentre(photos.get(0)));
    }

    @Test
    public void previewKeepsRetakesAndClears() throws Exception {
        Activity media = media();
        Intent first = shoot(media);
        answer(media, first, R.id.start, false); // keep shooting
        assertFalse(media.isFinishing());
        // After one kept photo the capture screen offers use and shows a count of 1.
        assertEquals(View.VISIBLE, media.findViewById(R.id.view_use).getVisibility());
        assertEquals("1", ((TextView) media.findViewById(R.id.use_count)).getText().toString());

        TestSupport.waitFor(() -> false, 1100); // photos are named by the second
        Intent second = shoot(media);
        answer(media, second, R.id.exit, false); // retake
        assertFalse(media.isFinishing());
        // A retaken photo's file is deleted and the count stays at 1.
        assertFalse(new File(second.getStringExtra(QPICameraFragment.BITMAP_PATH_EXTRA)).exists());
        assertEquals("1", ((TextView) media.findViewById(R.id.use_count)).getText().toString());

        TestSupport.waitFor(() -> false, 1100);
        Intent third = shoot(media);
        Activity preview = Robolectric.buildActivity(QPIPicturePreviewActivity.class, third).setup().get();
        // The preview's count already includes the photo on show: one kept plus this one gives 2.
        assertEquals("2", ((TextView) preview.findViewById(R.id.use_count)).getText().toString());
        drawAcross(preview.findViewById(R.id.handwrite));
        // Clearing the drawing hides the clear button again.
        preview.findViewById(R.id.ivDelete).performClick();
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.ivDelete).getVisibility());
        preview.findViewById(R.id.view_use).performClick();
        // The third photo's intent is the request it answers.
        shadowOf(media).receiveResult(third, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        TestSupport.waitFor(() -> false, 100);

        ArrayList<String> photos = (ArrayList<String>) shadowOf(media).getResultIntent().getSerializableExtra("PHOTOS_KEY");
        // Only the first and third photos come back, in the order taken.
        assertEquals(2, photos.size());
        assertEquals(first.getStringExtra(QPICameraFragment.BITMAP_PATH_EXTRA), photos.get(0));
        assertTrue(new File(photos.get(0)).isFile());
        // The cleared stroke leaves the third photo with no red at its centre.
        assertFalse(redAtCentre(photos.get(1)));
    }

    @Test
    public void leavingWithoutAPhotoReturnsNothing() throws Exception {
        Activity media = media();
        // The only photo is retaken, so nothing is kept.
        answer(media, shoot(media), R.id.exit, false);
        // Use with no photo closes the screen as cancelled, with no data.
        media.findViewById(R.id.view_use).performClick();
        assertTrue(media.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(media).getResultCode());
        assertNull(shadowOf(media).getResultIntent());
    }

    @Test
    public void cameraControlsSizeFlashSwitchAndZoom() throws Exception {
        Activity media = media();
        // Opens the size popup; its list offers three levels.
        media.findViewById(R.id.ivSetting).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView levels = popup.getContentView().findViewById(R.id.settingListView);
        assertEquals(3, levels.getCount());
        // Position 2 is the third level.
        levels.performItemClick(null, 2, 2);
        // DeviceCamera throws on a preview size change while previewing, so width 1920 together
        // with a running preview means the screen changed sizes between stopping and restarting
        // the preview.
        assertEquals(1920, device(0).getPictureSize().width);
        assertEquals(1920, device(0).getPreviewSize().width);
        assertTrue(shadowOf(cameraOf(media)).isPreviewing());

        media.findViewById(R.id.ivFlashSetting).performClick();
        // The flash control here turns the torch on.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device(0).getFlashMode());

        // Spreads two fingers from 100 to 400 px apart.
        pinch(media, 100, 400);
        assertTrue(device(0).getZoom() > 0);

        long t = SystemClock.uptimeMillis();
        // A short tap on the preview at (160, 200) switches to the front camera, opened as id 1.
        media.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        media.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 200, 0));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Leaving and coming back keeps the front camera, and the next tap turns to the back one.
        screens.get(0).pause().resume();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        t = SystemClock.uptimeMillis();
        media.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        media.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 200, 0));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void recreatedScreensKeepOneFragment() throws Exception {
        // The three screens that host a capture fragment each go through a recreate.
        for (Class<? extends FragmentActivity> screen : List.of(QPICameraActivity.class, VideoActviity.class, QPIMediaActivity.class)) {
            ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(screen).setup();
            screens.add(controller);
            // recreate destroys and rebuilds the screen from its saved state; a screen that added
            // its fragment again on every create would end with two.
            controller.recreate();
            TestSupport.waitFor(() -> false, 60);
            // The screen's simple name is the failure message, so a failure names the screen.
            assertEquals(screen.getSimpleName(), 1, controller.get().getSupportFragmentManager().getFragments().size());
        }
    }

    @Test
    public void hiddenModesStartOnTheCameraAndKeysReachTheVoiceMode() throws Exception {
        // With video hidden, the screen opens on the camera mode with its flash control.
        Activity camera = open(QPIMediaActivity.class, new Intent(app, QPIMediaActivity.class).putExtra("hideVideo", true));
        TestSupport.waitFor(() -> false, 100);
        assertEquals(camera.getString(R.string.ebei_camera), modeLabel(camera));
        assertNotNull(camera.findViewById(R.id.ivFlashSetting));

        // Video and voice: voice is at index 1.
        Activity media = open(QPIMediaActivity.class, new Intent(app, QPIMediaActivity.class).putExtra("hideCamera", true));
        TestSupport.waitFor(() -> false, 100);
        // One swipe from video reaches voice.
        swipeLeft(media);
        TestSupport.waitFor(() -> false, 100);
        assertEquals(media.getString(R.string.ebei_recording), modeLabel(media));
        tap(media, R.id.start);
        // Three seconds of main-looper time pass, so the recording outlasts DeviceRecorder's 20 ms
        // and the chronometer moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(media, R.id.start);
        Chronometer timer = media.findViewById(R.id.recodertext);
        // A recorded clip leaves the timer off 00:00.
        assertNotEquals("00:00", timer.getText().toString());
        // Back deletes the clip, as the delete button does; a volume key is left to the system.
        media.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        media.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(media.isFinishing());
        assertEquals("00:00", timer.getText().toString());
        // The volume key is not consumed: dispatchKeyEvent returns false.
        assertFalse(media.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void modePagerDraggedDuringASwitchStaysOnTheActiveMode() throws Exception {
        Activity media = media();
        ViewPager pager = media.findViewById(R.id.viewpager_mode);
        // From the starting mode one swipe reaches index 2, the voice mode; t is the swipe's
        // start, so the drag below follows it within 60 ms.
        long t = swipeLeft(media);
        assertEquals(2, pager.getCurrentItem());
        // The voice fragment is not attached yet: the user drags the pager back at once.
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        float y = at[1] + pager.getHeight() / 2f;
        float x = at[0] + pager.getWidth() / 2f;
        // A rightward drag of 200 px in five 40 px steps, from t+60 to t+120 ms, which would
        // otherwise turn the pager back.
        media.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            media.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 + 10 * i, MotionEvent.ACTION_MOVE, x + 40 * i, y, 0));
        }
        media.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + 200, y, 0));
        TestSupport.waitFor(() -> false, 200);
        // Label and pager must both still show voice: the drag during the switch does not move the
        // mode.
        assertEquals(media.getString(R.string.ebei_recording), modeLabel(media));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void voiceStoppedAtOnceDoesNotCrash() throws Exception {
        // With both other modes hidden, the screen holds only the voice mode.
        Activity media = open(QPIMediaActivity.class, new Intent(app, QPIMediaActivity.class)
                .putExtra("hideVideo", true).putExtra("hideCamera", true));
        TestSupport.waitFor(() -> false, 100);
        View start = media.findViewById(R.id.start);
        // Start and stop back to back fall inside DeviceRecorder's 20 ms, so stop throws; the
        // screen must still end the recording and offer use.
        start.performClick();
        start.performClick();
        assertEquals(media.getString(R.string.ebei_recording_end), ((TextView) media.findViewById(R.id.textView1)).getText().toString());
        assertEquals(View.VISIBLE, media.findViewById(R.id.use).getVisibility());

        media.findViewById(R.id.exit).performClick(); // deletes that clip
        start.performClick();
        media.findViewById(R.id.exit).performClick(); // closes while recording
        assertTrue(media.isFinishing());
    }

    @Test
    public void voiceModeBySwipeRecordsDeletesAndReturnsTheClip() throws Exception {
        Activity media = media();
        long t = SystemClock.uptimeMillis();
        // The same right-to-left swipe as swipeLeft, from x 280 to 60 at y 200, reaching the voice
        // mode from the starting mode.
        media.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
        media.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, 200, 0));
        media.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, 200, 0));
        TestSupport.waitFor(() -> false, 100);
        // The voice mode's timer is a chronometer.
        assertTrue(media.findViewById(R.id.recodertext) instanceof Chronometer);
        assertEquals(media.getString(R.string.ebei_recording), modeLabel(media));

        recordDeleteAndUse(media);
        Intent result = shadowOf(media).getResultIntent();
        // A voice result carries 276 in fileType and an .amr file in the app folder.
        assertEquals(276, result.getIntExtra("fileType", 0));
        assertClipInAppFolder(result.getStringExtra("mediapath"), ".amr");
    }

    @Test
    public void videoModeByTapRecordsDeletesAndReturnsTheClip() throws Exception {
        Activity media = media();
        View modes = media.findViewById(R.id.container_mode);
        long t = SystemClock.uptimeMillis();
        // A tap near the top of the mode strip at x 100 selects video.
        modes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        modes.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 10, 0));
        TestSupport.waitFor(() -> false, 100);
        assertEquals(media.getString(R.string.ebei_video), modeLabel(media));
        // Video mode shows the camera preview surface.
        assertTrue(media.findViewById(R.id.surfaceview) instanceof QPICameraPreview);

        recordDeleteAndUse(media);
        Intent result = shadowOf(media).getResultIntent();
        // A video result carries 275 in fileType and an .mp4 file.
        assertEquals(275, result.getIntExtra("fileType", 0));
        assertClipInAppFolder(result.getStringExtra("mediapath"), ".mp4");
    }

    @Test
    public void cameraAndVideoScreensHostTheirFragmentAlone() throws Exception {
        Activity camera = open(QPICameraActivity.class);
        // Hosted alone, the camera screen hides the bottom mode area.
        assertEquals(View.GONE, camera.findViewById(R.id.view_bottom).getVisibility());
        assertNotNull(camera.findViewById(R.id.ivFlashSetting));
        // exit closes the camera screen.
        camera.findViewById(R.id.exit).performClick();
        assertTrue(camera.isFinishing());

        Activity video = open(VideoActviity.class);
        assertEquals(View.GONE, video.findViewById(R.id.view_bottom).getVisibility());
        assertNotNull(video.findViewById(R.id.recodertext));
        // Starting a recording shows the in-progress status.
        video.findViewById(R.id.start).performClick();
        assertEquals(video.getString(R.string.ebei_recording_doing), ((TextView) video.findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void webPageTakePhotoGetsTheUsedPhoto() throws Exception {
        // The user is set on the application and the token stored before the web home opens.
        User user = new User();
        user.setUserAccount("13900000031");
        user.setUserId("m31");
        user.setToken("tok31");
        EbeiApplication.setUser(user);
        SPManager.getInstance(app).put("token", "tok31");
        CordovaBaseActivity home = open(CordovaBaseActivity.class, new Intent(app, CordovaBaseActivity.class)
                .putExtra("url", "file:///android_asset/www/dist/index.html"));
        // The Cordova web view inside the X5 view holds the plugin manager used below.
        CordovaWebView webView = ((X5WebView) home.findViewById(R.id.webView)).getCordovaWebView();
        TestSupport.waitFor(() -> false, 60);
        List<PluginResult> results = new ArrayList<>();
        // Collects every result the plugin sends instead of passing it to the page.
        CallbackContext callback = new CallbackContext("takePhoto", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // The argument is one JSON string inside the array, with enabledcamera set to true.
        webView.getPluginManager().getPlugin("EbeiPlugins")
                .execute("takePhoto", new JSONArray().put("{\"enabledcamera\":true}"), callback);
        TestSupport.waitFor(() -> false, 60);
        // The capture intent the plugin started is opened here as QPIMediaActivity.
        Intent cameraIntent = shadowOf(app).getNextStartedActivity();
        Activity media = open(QPIMediaActivity.class, cameraIntent);
        TestSupport.waitFor(() -> false, 100);
        answer(media, shoot(media), R.id.view_use, false);
        // The capture screen's result goes back to the web home, which answers the plugin call.
        shadowOf(home).receiveResult(cameraIntent, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());

        // Up to 8 s for the plugin to report.
        assertTrue(TestSupport.waitFor(() -> !results.isEmpty(), 8000));
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        // The message is a JSON array with one entry per photo.
        JSONArray files = new JSONArray(results.get(0).getMessage());
        assertEquals(1, files.length());
        JSONObject photo = files.getJSONObject(0);
        String photoPath = ((ArrayList<String>) shadowOf(media).getResultIntent().getSerializableExtra("PHOTOS_KEY")).get(0);
        String prefix = PublicUtil.getCordovaFilePrefix(app);
        // bigimageUrl is the Cordova file prefix plus the used photo's file name; imageUrl is the
        // prefix plus imageId and _small.jpg, and that small file is written into the app folder
        // while the photo itself is kept.
        assertEquals(prefix + new File(photoPath).getName(), photo.getString("bigimageUrl"));
        assertEquals("1", photo.getString("mediaType"));
        String id = photo.getString("imageId");
        assertEquals(prefix + id + "_small.jpg", photo.getString("imageUrl"));
        assertTrue(new File(PublicUtil.getAppFile(app), id + "_small.jpg").isFile());
        assertTrue(new File(photoPath).isFile());
    }

    /**
     * Start, stop and delete leave the screen at 00:00 with nothing handed back; start, stop and
     * use close the host with the clip. Each control is tapped where it is drawn.
     */
    private static void recordDeleteAndUse(Activity media) throws Exception {
        // Status text and timer are read back after each step.
        TextView status = media.findViewById(R.id.textView1);
        Chronometer timer = media.findViewById(R.id.recodertext);
        tap(media, R.id.start);
        assertEquals(media.getString(R.string.ebei_recording_doing), status.getText().toString());
        // use stays hidden while recording.
        assertEquals(View.GONE, media.findViewById(R.id.use).getVisibility());
        // The clock moves three seconds, well past the recorder's 20 ms minimum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(media, R.id.start);
        assertEquals(media.getString(R.string.ebei_recording_end), status.getText().toString());
        assertNotEquals("00:00", timer.getText().toString());
        // exit after a finished clip deletes it without closing the screen.
        tap(media, R.id.exit);
        assertFalse(media.isFinishing());
        assertEquals("00:00", timer.getText().toString());
        assertEquals(View.GONE, media.findViewById(R.id.use).getVisibility());
        // Nothing is handed back after a delete.
        assertNull(shadowOf(media).getResultIntent());

        // Here start and stop are separated only by tap's 60 ms pause.
        tap(media, R.id.start);
        tap(media, R.id.start);
        // use closes the screen with RESULT_OK; callers read the clip from the result intent.
        tap(media, R.id.use);
        assertTrue(media.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(media).getResultCode());
    }

    /** A finger swept from right to left over the screen: the next mode. Returns its start time. */
    private static long swipeLeft(Activity media) {
        // Touches at x 280, 180 and 60 on y 200 within 40 ms: a fast 220 px fling to the left.
        long t = SystemClock.uptimeMillis();
        media.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
        media.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, 200, 0));
        media.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, 200, 0));
        return t;
    }

    /** A finger down and up on the middle of the view, through the window as the screen gets it. */
    private static void tap(Activity screen, int id) throws Exception {
        View view = screen.findViewById(id);
        int[] at = new int[2];
        // Window coordinates are what the activity's dispatchTouchEvent takes.
        view.getLocationInWindow(at);
        // The centre of the view: a 100x50 view at (10, 400) is tapped at (60, 425).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 60 ms for the tap's handlers to run before the caller asserts.
        TestSupport.waitFor(() -> false, 60);
    }

    private void assertClipInAppFolder(String path, String extension) {
        // The clip must sit directly in the app folder, with the mode's extension.
        assertEquals(PublicUtil.getAppFile(app), new File(path).getParent());
        assertTrue(path.endsWith(extension));
    }

    /** The label shown in the mode colour. */
    private static String modeLabel(Activity media) {
        ViewGroup pager = media.findViewById(R.id.viewpager_mode);
        // A label counts as selected when its text colour equals this resource colour; null comes
        // back if none does.
        int selected = media.getResources().getColor(R.color.ebei_camera_mode_text_color);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView label = pager.getChildAt(i).findViewById(R.id.tv_mode);
            if (label.getCurrentTextColor() == selected) {
                return label.getText().toString();
            }
        }
        return null;
    }

    /** The camera the photo mode holds. */
    private static Camera cameraOf(Activity media) {
        // Reads mCamera from the fragment in media_container, so it holds only while that fragment
        // is the camera fragment; otherwise the cast fails.
        return ((QPICameraFragment) ((FragmentActivity) media).getSupportFragmentManager()
                .findFragmentById(R.id.media_container)).mCamera;
    }

    /** What the device holds for camera id: the parameters are the camera's, whoever opened it. */
    private static Camera.Parameters device(int id) {
        // Opens the id again on each call to read its parameters.
        return Camera.open(id).getParameters();
    }

    /** Two fingers moving apart vertically, from a span of {@code from} to {@code to} pixels. */
    private static void pinch(Activity media, int from, int to) {
        long t = SystemClock.uptimeMillis();
        // Pointer ids 0 and 1 tie each coordinate pair to one finger across events.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        // The first finger goes down alone at the top end of the starting span.
        media.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 240 - from / 2f, 0));
        int steps = 5;
        for (int i = 0; i <= steps; i++) {
            // Linear steps from from to to: for 100 to 400 the spans are 100, 160, 220, 280, 340
            // and 400, centred on y 240, so at step 2 the fingers are at y 130 and 350.
            float span = from + (to - from) * i / (float) steps;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 160;
            coords[0].y = 240 - span / 2;
            coords[1].x = 160;
            coords[1].y = 240 + span / 2;
            // Step 0 puts the second finger down, its index 1 shifted into the action; later steps
            // move both fingers.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Two pointers, meta and button state 0, precision 1, device, edge flags, source and
            // flags 0, with events 20 ms apart.
            media.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (i + 1), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
