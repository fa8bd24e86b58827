/*
 * Robolectric unit tests for the library's views, dialogs, pull-to-refresh list and file helpers,
 * each run against a plain Activity that setUp builds fresh. Views are built from attribute sets
 * made in code, so the effect of each XML attribute is checked through the visibility and text of
 * child views found by id. Dialog and refresh tests drive the main looper by hand with idle or
 * idleFor, so posted work and animations finish before the assertions. File tests work in JUnit's
 * TemporaryFolder or in the activity's files folder.
 */
package com.talvifen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.library.domain.CommonItem;
import com.talvifen.library.ui.CommonItemView;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.ActionSheetDialog;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.dialog.DialogStyle;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshBase;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.library.util.ZipUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * JUnit creates a new temporary folder before each test and deletes it afterwards; the file
     * and zip tests build their trees in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setUp rebuilds this before every test, so views and dialogs never share an activity across
     * tests.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // setup() runs the lifecycle through resume and makes the activity visible, so it has a
        // window that dialogs can be shown over.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The cast throws ClassCastException if the view with this id is not a TextView, and a missing
     * id leads to a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Attribute values are passed as strings, as they would appear in layout XML; the style values
     * are read from the library's own string resources, so the test uses exactly the values those
     * resources define.
     */
    @Test
    public void viewsTakeTheirXmlAttributes() {
        // Edit style with header and footer both turned off: the edit field is expected to show,
        // the plain value to hide, and the divider to show in place of the header and footer.
        CommonItemView edit = new CommonItemView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.item_title, "访客电话")
                .addAttribute(R.attr.item_style, activity.getString(R.string.ebei_common_item_style_edit))
                .addAttribute(R.attr.item_headerVisible, "false")
                .addAttribute(R.attr.item_footerVisible, "false")
                .build());
        assertEquals("访客电话", text(edit, R.id.tv_title));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.et_value).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.tv_value).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.view_header).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.view_footer).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.view_divider).getVisibility());

        // No flags: header and footer are shown, so the divider is hidden; select shows the arrow
        CommonItemView select = new CommonItemView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.item_style, activity.getString(R.string.ebei_common_item_style_select))
                .build());
        assertEquals(View.VISIBLE, select.findViewById(R.id.view_header).getVisibility());
        assertEquals(View.VISIBLE, select.findViewById(R.id.view_footer).getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.view_divider).getVisibility());
        assertEquals(View.VISIBLE, select.findViewById(R.id.iv_arrow).getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.et_value).getVisibility());

        // Only the right text is set, with rightVisible true; the back button is expected to be
        // visible without any attribute for it.
        CommonTitleBar bar = new CommonTitleBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleText, "设置")
                .addAttribute(R.attr.rightText, "记录")
                .addAttribute(R.attr.rightVisible, "true")
                .build());
        assertEquals("设置", text(bar, R.id.tvTitle));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.btnBack).getVisibility());
        // The right-hand items are children of right_layout, and the text from rightText is
        // expected to be its first child.
        LinearLayout right = (LinearLayout) bar.findViewById(R.id.right_layout);
        assertEquals("记录", ((TextView) right.getChildAt(0)).getText().toString());
    }

    /**
     * Setting the right image or text again must reuse a slot rather than append one.
     */
    @Test
    public void titleBarSetsItsRightItemsAgainInPlace() {
        CommonTitleBar bar = new CommonTitleBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rightText, "记录")
                .addAttribute(R.attr.rightVisible, "true")
                .build());
        LinearLayout right = (LinearLayout) bar.findViewById(R.id.right_layout);
        final List<String> clicks = new ArrayList<>();
        bar.setBtnRightImage(R.drawable.ebei_btn_back, v -> clicks.add("image"));
        // One child from the rightText attribute plus the new image gives 2.
        assertEquals(2, right.getChildCount());
        bar.setBtnRightText("历史", v -> clicks.add("text"));
        // Still 2: the new text replaces the existing text child instead of adding a third.
        assertEquals(2, right.getChildCount());
        assertEquals("历史", ((TextView) right.getChildAt(1)).getText().toString());
        // Index 0 is the image and index 1 the text, so the clicks arrive in the order the list
        // check below expects.
        right.getChildAt(0).performClick();
        right.getChildAt(1).performClick();
        assertEquals(List.of("image", "text"), clicks);
        // After clearing, a text set with a null listener is expected to be the only child.
        bar.cleanNavigationRightButton();
        bar.setBtnRightText("编辑", null);
        assertEquals(1, right.getChildCount());
        assertEquals("编辑", ((TextView) right.getChildAt(0)).getText().toString());
    }

    /**
     * Rebinding one row to a different CommonItem must send typed text to the new item and leave
     * the old one untouched.
     */
    @Test
    public void itemViewRebindsEditItemsAndTakesColors() {
        CommonItemView row = new CommonItemView(activity);
        // A one-element array lets the anonymous TextWatcher increment a counter owned by this
        // method.
        final int[] changes = {0};
        row.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                changes[0]++;
            }
        });
        CommonItem phone = new CommonItem();
        phone.setItemStyle(CommonItemView.ItemStyle.EDIT);
        phone.setHint("请输入电话");
        phone.setValue("13800000001");
        row.setDetailItem(phone);
        assertEquals("请输入电话", row.getValueEditText().getHint().toString());
        CommonItem name = new CommonItem();
        name.setItemStyle(CommonItemView.ItemStyle.EDIT);
        row.setDetailItem(name);
        assertEquals("", row.getValue());
        // Reset because binding the two items above may itself change the text and fire
        // afterTextChanged; only the setText below is counted.
        changes[0] = 0;
        row.getValueEditText().setText("张三");
        // One setText must reach the added watcher exactly once.
        assertEquals(1, changes[0]);
        // Typed text lands in the item bound last (name), while phone keeps the value it was bound
        // with.
        assertEquals("张三", name.getValue());
        assertEquals("13800000001", phone.getValue());

        // Only the text colour is asserted here.
        row.setRightButtonTextView("3.2MB", Color.RED, -1, null);
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.tv_button_text)).getCurrentTextColor());
        // Switching to single select is expected to start with position 0.
        row.setItemStyle(CommonItemView.ItemStyle.SELECT_SINGLE);
        assertEquals(0, row.getSelectSingleSelectPosition());
    }

    @Test
    public void convertToStringKeepsAnIdInsideAnEarlierOne() {
        // Input 1024, 24, 1024: the expected result keeps 24 although its digits occur inside
        // 1024, drops the repeated 1024, wraps each id in the quote and joins them with commas.
        assertEquals("'1024','24'", StringUtil.convertToString(Arrays.asList("1024", "24", "1024"), "'"));
    }

    @Test
    public void progressDialogIsNotCancelledByBack() {
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CommonAlertDialogFragment progress = ViewUtil.showProgressDialog(screen);
        // A dialog fragment is shown through a fragment transaction, so the looper must run before
        // isShowing can be true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.isShowing());
        // Back goes straight to the dialog; the next idle lets any dismissal it posts run before
        // the check.
        progress.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.isShowing());
    }

    /** FileProvider keeps the paths of the first files folder it sees; each test has its own (the app's tests clear them in TestSupport.newProcess). */
    private static void forgetFileProviderPaths() throws Exception {
        // sCache is a private static map in FileProvider keyed by authority; clearing it through
        // reflection makes the next URI lookup read the paths again, against this test's files
        // folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * An existing image must open through a content URI with read permission granted; an audio
     * file whose data source fails must leave its player released.
     */
    @Test
    public void doOpenFileSharesAContentUriAndReleasesAFailedPlayer() throws Exception {
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[10]);
        // Cleared just before doOpenFile, so the provider resolves paths under this activity's
        // files folder.
        forgetFileProviderPaths();
        CommonUtil.doOpenFile(photo.getPath(), activity);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        assertEquals("image/jpeg", view.getType());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each MediaPlayer as it is created, so the state of the player used
        // below can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File voice = new File(activity.getFilesDir(), "voice.amr");
        // voice.amr is never written; registering an IOException for its data source makes
        // setDataSource throw for that path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(voice.getPath()), new IOException("missing"));
        CommonUtil.doOpenFile(voice.getPath(), activity);
        // END is the state after release(), so the failed player must have been released rather
        // than left open.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    /**
     * Checks the default style's buttons and listeners, then the progress and list styles.
     */
    @Test
    public void alertDialogButtonsAndStyles() {
        final List<String> clicks = new ArrayList<>();
        CommonAlertDialog dialog = new CommonAlertDialog(activity);
        dialog.setTitle("提示");
        dialog.setMessage("确定退出？");
        dialog.setOkClickListener((view, d) -> clicks.add("ok"));
        dialog.setMidClickListener((view, d) -> clicks.add("mid"));
        dialog.setButtonMidText("稍后");
        // initData applies the texts and listeners set above; the progress and list dialogs below
        // are never shown, yet their views are read after initData.
        dialog.initData();
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        assertEquals("提示", text(root, R.id.tv_title));
        assertEquals("确定退出？", text(root, R.id.tv_message));
        // No OK text was set, so this is the expected default label.
        assertEquals("确定", text(root, R.id.btn_ok));
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.view_progress).getVisibility());
        root.findViewById(R.id.btn_ok).performClick();
        root.findViewById(R.id.btn_mid).performClick();
        assertEquals(List.of("ok", "mid"), clicks);
        // OK and mid have listeners, so clicking them leaves the dialog open.
        assertTrue(dialog.isShowing());
        // Without a listener a button just dismisses
        root.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());

        // Progress style: the message is expected in tv_message2, while the normal message and the
        // button row are hidden.
        CommonAlertDialog progress = new CommonAlertDialog(activity);
        progress.setStyle(DialogStyle.PROGRESS);
        progress.setMessage("加载中");
        progress.initData();
        View p = progress.getWindow().getDecorView();
        assertEquals(View.VISIBLE, p.findViewById(R.id.view_progress).getVisibility());
        assertEquals("加载中", text(p, R.id.tv_message2));
        assertEquals(View.GONE, p.findViewById(R.id.tv_message).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.view_button).getVisibility());

        // List style with two entries and the cancel button turned off.
        CommonAlertDialog list = new CommonAlertDialog(activity);
        list.setStyle(DialogStyle.LIST);
        list.setList(List.of("1人", "2人"));
        list.setCancelButtonVisible(false);
        list.initData();
        View l = list.getWindow().getDecorView();
        assertEquals(View.VISIBLE, l.findViewById(R.id.view_list).getVisibility());
        assertEquals(2, ((ListView) l.findViewById(R.id.view_list)).getAdapter().getCount());
        assertEquals(View.GONE, l.findViewById(R.id.btn_cancel).getVisibility());
    }

    /**
     * Item listeners receive positions counted from 1, and a click closes the sheet.
     */
    @Test
    public void actionSheetReportsItemsFromOne() {
        final List<Integer> which = new ArrayList<>();
        // builder() returns the ActionSheetDialog that the items are added to and that is shown.
        ActionSheetDialog sheet = new ActionSheetDialog(activity).builder();
        for (String s : new String[]{"1天", "2天", "3天"}) {
            sheet.addSheetItem(s, ActionSheetDialog.SheetItemColor.Blue, which::add);
        }
        sheet.show();
        // The sheet's Dialog is fetched from Robolectric's record of the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout items = (LinearLayout) dialog.findViewById(R.id.lLayout_content);
        assertEquals(3, items.getChildCount());
        assertEquals("2天", ((TextView) items.getChildAt(1)).getText().toString());
        assertEquals("取消", text(dialog.getWindow().getDecorView(), R.id.txt_cancel));
        items.getChildAt(1).performClick();
        items.getChildAt(0).performClick();
        // The second item and then the first were clicked, giving positions 2 and 1.
        assertEquals(List.of(2, 1), which);
        assertFalse(dialog.isShowing());
    }

    /**
     * doPullRefreshing(true, 300) must hold the callback back by the given milliseconds, then call
     * only onPullDownToRefresh and keep the header open until completion is reported.
     */
    @Test
    public void doPullRefreshingReachesOnPullDownToRefresh() {
        PullToRefreshListView view = new PullToRefreshListView(activity, null);
        // Set as content so the view is attached and laid out before the refresh starts.
        activity.setContentView(view);
        final List<String> calls = new ArrayList<>();
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("up");
            }
        });
        // Idling first lets layout and any work posted on attach run before the refresh is
        // requested.
        shadowOf(Looper.getMainLooper()).idle();
        view.doPullRefreshing(true, 300);
        // After 100 ms of the 300 ms delay nothing has fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(calls.isEmpty());
        // 500 ms more passes the delay, so exactly one down call is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("down"), calls);
        assertEquals("正在加载…", text(view, R.id.pull_to_refresh_header_hint_textview));
        // A negative scrollY means the list is pulled down and the header is revealed.
        assertTrue(view.getScrollY() < 0);
        view.onPullDownRefreshComplete();
        // Completion scrolls back; 500 ms lets that finish at 0 and the hint return to its resting
        // text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, view.getScrollY());
        assertEquals("下拉可以刷新", text(view, R.id.pull_to_refresh_header_hint_textview));
    }

    /**
     * Files of 10 and 25 bytes, one of them two folders down, must total 35, and deleting must
     * remove the whole tree.
     */
    @Test
    public void fileUtilSizesAndDeletesFoldersRecursively() throws Exception {
        File dir = tmp.newFolder("H5App");
        new File(dir, "a/b").mkdirs();
        Files.write(new File(dir, "index.html").toPath(), new byte[10]);
        Files.write(new File(dir, "a/b/app.js").toPath(), new byte[25]);
        assertEquals(35, FileUtil.getFileSize(dir.getPath()));
        FileUtil.deleteFile(dir.getPath());
        assertFalse(dir.exists());
        // An empty path and, on the next line, a folder already deleted: both calls must return
        // without throwing.
        FileUtil.deleteFile("");
        FileUtil.deleteFile(dir.getPath());
        // A missing folder measures 0.
        assertEquals(0, FileUtil.getFileSize(dir.getPath()));
    }

    @Test
    public void zipUtilUnzips() throws Exception {
        File zip = tmp.newFile("app1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("app1/index.html"));
            out.write("<html>首页</html>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("app1/js/main.js"));
            out.write("var a;".getBytes(StandardCharsets.UTF_8));
        }
        // files/H5App does not exist yet, so unzip is expected to create the missing folders.
        File dest = new File(tmp.getRoot(), "files/H5App");
        ZipUtil.unzip(zip.getPath(), dest.getPath(), false);
        // Compared as UTF-8, so non-ASCII text in an entry must come through unchanged.
        assertEquals("<html>首页</html>",
                new String(Files.readAllBytes(new File(dest, "app1/index.html").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dest, "app1/js/main.js").isFile());
        // With false as the last argument, the archive is expected to remain after unzipping.
        assertTrue(zip.exists());

        // A plain text file is not a zip; unzip must report it with zip4j's ZipException rather
        // than return quietly.
        File bad = tmp.newFile("bad.zip");
        Files.write(bad.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        try {
            ZipUtil.unzip(bad.getPath(), dest.getPath(), false);
            // Reached only if unzip returned normally.
            throw new AssertionError("a bad zip must throw");
        } catch (net.lingala.zip4j.exception.ZipException expected) {
        }
    }
}
