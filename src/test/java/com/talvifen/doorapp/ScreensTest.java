/*
 * Robolectric tests that build app screens, click their views and check which activity the app
 * asks to start next, reading the intent that Robolectric records for the Application. Each test
 * first gets a fresh Application from TestSupport.newProcess and starts BackendServer, so screens
 * that load data can get answers. findText walks a screen's view tree to find labels that appear
 * only after that data arrives.
 */
package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.view.ChatActivity;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.doorapp.view.DialogActivity;
import com.talvifen.doorapp.view.homepage.AppListActivity;
import com.talvifen.doorapp.view.homepage.HomepageActivity;
import com.talvifen.doorapp.view.setting.AppManageActivity;
import com.talvifen.doorapp.view.setting.SettingActivity;
import com.talvifen.doorapp.view.setting.SettingSystemActivity;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import backend.BackendServer;

/** J15 native home, J16 app list, J23 settings, J27 dialog screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ScreensTest {

    /**
     * The Application that TestSupport.newProcess returns for the current test; shadowOf(app)
     * reads the activities started through it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built: it clears the static singletons left by earlier
        // tests and creates the lazily loaded Application.
        app = TestSupport.newProcess();
        BackendServer.start();
    }

    @Test
    public void homeTabsOpenTheirScreens() throws Exception {
        // setup() drives the activity through create, start and resume, so the tab views exist and
        // can be clicked.
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // Parallel to screens: the tab at index i must open screens[i].
        int[] tabs = {R.id.tabWork, R.id.tabMessage, R.id.tabUser};
        Class<?>[] screens = {AppListActivity.class, ChatActivity.class, SettingActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            // A condition that is never true only runs the main looper for about 60 ms, so the
            // post that re-arms the click debouncer runs and the next tab click is not swallowed.
            TestSupport.waitFor(() -> false, 60);
            home.findViewById(tabs[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each pass of the loop
            // sees only the intent its own click produced.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The default is true, so this passes only when the extra is present and set to false.
            assertFalse(next.getBooleanExtra("IS_FIT_STATUS_BAR", true));
        }
    }

    @Test
    public void appListDownloadsTappedAppAndOpensIt() throws Exception {
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // The list fills after the backend answers, so this waits up to 8 seconds for the entry's
        // label to appear anywhere in the window.
        assertTrue(TestSupport.waitFor(() -> findText(list.getWindow().getDecorView(), "社区公告") != null, 8000));
        File index = new File(app.getFilesDir(), "H5App/notice/index.html");
        // Precondition: the entry's page is not on disk yet, so its presence afterwards shows that
        // the click downloaded it.
        assertFalse(index.exists());
        ((View) findText(list.getWindow().getDecorView(), "社区公告").getParent()).performClick();
        // peek leaves the intent in the queue, so the next line can still take it.
        assertTrue(TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 8000));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CordovaBaseActivity.class.getName(), next.getComponent().getClassName());
        // The screen opens the local copy under the app's files folder through a file URL.
        assertEquals("file://" + index.getPath(), next.getStringExtra("url"));
        // The file exists once the download has finished and the screen has been started.
        assertTrue(index.isFile());
    }

    @Test
    public void settingsShowAddedItemsAndOpenAppManage() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each row under view_content carries its label as its tag.
        ViewGroup items = settings.findViewById(R.id.view_content);
        List<Object> tags = new ArrayList<>();
        // Tags are collected in child order, so indexOf on the list gives the child position of a
        // row.
        for (int i = 0; i < items.getChildCount(); i++) {
            tags.add(items.getChildAt(i).getTag());
        }
        // The manage label comes from resources, while the two other rows are matched by their
        // literal tags.
        String manage = app.getString(R.string.ebei_app_manage);
        assertTrue(tags.containsAll(Arrays.asList("数据导出", "数据导入", manage)));
        // Clicks the row whose tag equals the manage label.
        items.getChildAt(tags.indexOf(manage)).performClick();
        assertEquals(AppManageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void systemSettingsShowTheClearButtonInWhite() throws Exception {
        SettingSystemActivity settings = Robolectric.buildActivity(SettingSystemActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        // The button's label appears only after the screen loads, so the color is read only once
        // the label is found.
        assertTrue(TestSupport.waitFor(() -> findText(root, "清理") != null, 8000));
        assertEquals(Color.WHITE, findText(root, "清理").getCurrentTextColor());
    }

    @Test
    public void dialogActivityShowsRegisteredDialogAndFinishesWhenItCloses() throws Exception {
        // A dialog with an empty title and empty button texts; only its message is set.
        CommonAlertDialogFragment dialog = ViewUtil.getAlertDialog(app, "", "提示内容", null, null, "", "");
        // DialogActivity looks the dialog up by the key passed in the "dialogKey" extra.
        EbeiApplication.setDialog("testDialog", dialog);
        Activity shown = Robolectric.buildActivity(DialogActivity.class,
                new Intent(app, DialogActivity.class).putExtra("dialogKey", "testDialog")).setup().get();
        // Lets the main looper run so the dialog fragment is attached and showing.
        TestSupport.waitFor(() -> false, 60);
        assertTrue(dialog.isShowing());
        assertSame(shown, dialog.getActivity());
        // The OK button closes the dialog, and the wait after it lets the activity react and
        // finish.
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        TestSupport.waitFor(() -> false, 60);
        assertTrue(shown.isFinishing());

        // A key that was never registered: the activity finishes during setup without any dialog.
        Activity none = Robolectric.buildActivity(DialogActivity.class,
                new Intent(app, DialogActivity.class).putExtra("dialogKey", "unknown")).setup().get();
        assertTrue(none.isFinishing());
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose text content equals
     * text, or null if there is none; contentEquals also matches styled CharSequence text.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
