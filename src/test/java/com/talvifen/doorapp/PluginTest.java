/*
 * Robolectric tests that drive the "EbeiPlugins" Cordova plugin through the same execute and
 * CallbackContext path the JS bridge uses. After each action they check the resulting views,
 * started intents, toasts, dialogs, stored preferences and WeChat SDK requests. setUp signs a user
 * in, stores the token and opens CordovaBaseActivity on the bundled home page. Each test then
 * calls run with an action name and arguments and reads the first PluginResult. Started activities
 * are read from the shadow application one at a time in launch order, so every such assertion
 * consumes one intent. The WeChat tests first install a package with the SDK's expected signature
 * and register WeChatProvider, so the SDK sees WeChat as present.
 */
package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.doorapp.view.opendoor.LopeOpenDoorActivity;
import com.talvifen.doorapp.view.opendoor.VisitorTrafficActivity;
import com.talvifen.doorapp.view.setting.SettingActivity;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.util.SPManager;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.jeremyup.cordova.x5engine.X5WebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J11 the web home's native actions, J12 picked media, J24 payment, J25 WeChat share. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PluginTest {

    /**
     * Bundled web home page, handed to CordovaBaseActivity as its "url" extra in setUp.
     */
    private static final String HOME = "file:///android_asset/www/dist/index.html";
    /**
     * Statuses are compared as ordinals because PluginResult.getStatus() returns an int, not the
     * enum.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private Application app;
    /**
     * The activity under test and its Cordova web view; run looks the plugin up through this web
     * view's plugin manager, so both must come from the same activity.
     */
    private CordovaBaseActivity home;
    private CordovaWebView webView;

    @Before
    public void setUp() throws Exception {
        // Application that every preference, started intent and shadow below is read from.
        app = TestSupport.newProcess();
        // Signed-in user whose fields getLocalUserInfo echoes back in sessionActions: userId as
        // memberId, userAccount as phoneNumber and token as access_token.
        User user = new User();
        user.setUserAccount("13900000021");
        user.setUserId("m21");
        user.setUserName("小李");
        user.setFullName("李四");
        user.setToken("tok21");
        EbeiApplication.setUser(user);
        // The token is stored in preferences as well as on the user; sessionActions checks that
        // confirming the parameter alert empties this stored value.
        SPManager.getInstance(app).put("token", "tok21");
        SPManager.getInstance(app).put("isLoginOffline", false);
        // Built through the full lifecycle with the home URL, so the title bar, back button and X5
        // web view all exist before any action runs.
        home = Robolectric.buildActivity(CordovaBaseActivity.class,
                new Intent(app, CordovaBaseActivity.class).putExtra("url", HOME)).setup().get();
        // The plugin manager lives on the Cordova web view wrapped by the X5WebView in the layout.
        webView = ((X5WebView) home.findViewById(R.id.webView)).getCordovaWebView();
        // The condition never becomes true, so this only waits out the 60 ms and gives the page's
        // startup work time to run.
        TestSupport.waitFor(() -> false, 60);
        // Clears toasts raised while the page loaded, so getTextOfLatestToast only sees toasts
        // from the test itself.
        ShadowToast.reset();
    }

    /** Runs an action as the JS bridge does and returns the first result it answers. */
    private PluginResult run(String action, Object... args) throws Exception {
        // Collects every result the action sends, in order; the nanoTime suffix makes each call's
        // callback id different, so repeated actions never share an id.
        List<PluginResult> results = new ArrayList<>();
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("EbeiPlugins");
        CallbackContext callback = new CallbackContext("EbeiPlugins" + System.nanoTime(), webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // execute must return true, which means the plugin accepted the action; the varargs become
        // a JSONArray in the order given.
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), callback));
        // The answer may arrive on another thread, so this waits up to 8 seconds; only the first
        // result is returned, even if the action sends more.
        assertTrue(TestSupport.waitFor(() -> !results.isEmpty(), 8000));
        return results.get(0);
    }

    /**
     * Consumes the next intent from the started-activity queue, so consecutive calls see launches
     * in order; it throws NullPointerException when nothing was started.
     */
    private String startedClass() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void titleBarActions() throws Exception {
        View titleBar = home.findViewById(R.id.titleBar);
        assertEquals(OK, run("setNavigationBarHidden", true).getStatus());
        // Hiding uses GONE, so the bar also gives up its layout space; showing it again restores
        // VISIBLE.
        assertEquals(View.GONE, titleBar.getVisibility());
        run("setNavigationBarHidden", false);
        assertEquals(View.VISIBLE, titleBar.getVisibility());

        // An unread count of "1" makes the message button use the unread icon, and clicking that
        // button resets the count to "0".
        SPManager.getInstance(app).put("newMessageCount", "1");
        // Two buttons: "message" with a script, and a text button with no script. The right layout
        // holds them in reverse order, with the text button at index 0 and the message icon at
        // index 1.
        run("setNavigationRightButtons", "[{\"name\":\"message\",\"script\":\"openMessages()\"},{\"name\":\"编辑\"}]");
        ViewGroup right = home.findViewById(R.id.right_layout);
        assertEquals(2, right.getChildCount());
        assertEquals("编辑", ((TextView) right.getChildAt(0)).getText().toString());
        ImageView message = (ImageView) right.getChildAt(1);
        assertEquals(R.drawable.ebei_btn_title_message_unread, shadowOf(message.getDrawable()).getCreatedFromResId());
        // Clicking runs the button's script in the page, loaded as a javascript: URL into the
        // system WebView found under the X5 view.
        message.performClick();
        assertEquals("0", SPManager.getInstance(app).get("newMessageCount", ""));
        assertEquals("javascript:openMessages()", shadowOf(systemWebView(home.findViewById(R.id.webView))).getLastLoadedUrl());
        // The same message button with the count now at "0" gets the plain icon; it sits at index
        // 0, so the earlier buttons were replaced, not added to.
        run("setNavigationRightButtons", "[{\"name\":\"message\",\"script\":\"openMessages()\"}]");
        assertEquals(R.drawable.ebei_btn_title_message,
                shadowOf(((ImageView) right.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // Removes every button from the right layout.
        run("cleanNavigationRightButton");
        assertEquals(0, right.getChildCount());

        TextView title = home.findViewById(R.id.tvTitle);
        // A project name that has its own logo shows that drawable at the start with empty text;
        // any other title shows as text with no start drawable.
        run("setNavigationItemTitle", "紫郡府");
        assertEquals("", title.getText().toString());
        assertEquals(R.drawable.ebei_icon_title_zijunfu,
                shadowOf(title.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
        run("setNavigationItemTitle", "物业服务");
        assertEquals("物业服务", title.getText().toString());
        assertNull(title.getCompoundDrawablesRelative()[0]);

        run("setBackButtonHidden", true);
        // assertNotEquals is used because hiding may set either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, home.findViewById(R.id.btnBack).getVisibility());
        run("setBackButtonHidden", false);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnBack).getVisibility());
    }

    /**
     * Depth-first search for the first android.webkit.WebView inside the X5 view tree, so its
     * shadow can report the last loaded URL and its settings; returns null when the tree holds
     * none.
     */
    private static android.webkit.WebView systemWebView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = systemWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void screenActionsOpenTheirScreens() throws Exception {
        // Each native screen action starts its own activity, and startedClass consumes the intents
        // one by one in launch order.
        run("settingView");
        assertEquals(SettingActivity.class.getName(), startedClass());
        run("openDoorView");
        assertEquals(LopeOpenDoorActivity.class.getName(), startedClass());
        run("visitorPassView");
        assertEquals(VisitorTrafficActivity.class.getName(), startedClass());
        // weatherView opens another CordovaBaseActivity with the given URL and a fixed title
        // extra.
        run("weatherView", "http://app.example/weather");
        Intent weather = shadowOf(app).getNextStartedActivity();
        assertEquals(CordovaBaseActivity.class.getName(), weather.getComponent().getClassName());
        assertEquals("http://app.example/weather", weather.getStringExtra("url"));
        assertEquals("信息资讯", weather.getStringExtra("titleName"));
        // outUrlView passes the URL on; building an activity from that exact intent shows the
        // title "详情" in its title bar.
        run("outUrlView", "http://app.example/news/1");
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals("http://app.example/news/1", detail.getStringExtra("url"));
        CordovaBaseActivity page = Robolectric.buildActivity(CordovaBaseActivity.class, detail).setup().get();
        assertEquals("详情", ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        // goBack finishes the home activity itself rather than starting another screen.
        run("goBack");
        assertTrue(home.isFinishing());
    }

    @Test
    public void sessionActions() throws Exception {
        // The answer is a JSON string that maps the user set in setUp onto the web page's own key
        // names.
        JSONObject info = new JSONObject(run("getLocalUserInfo").getMessage());
        assertEquals("m21", info.getString("memberId"));
        assertEquals("13900000021", info.getString("phoneNumber"));
        assertEquals("tok21", info.getString("access_token"));
        assertEquals("小李", info.getString("nickname"));
        assertEquals("李四", info.getString("fullName"));

        // The project JSON is stored whole under "project", and its projectId is also stored
        // separately under "projectId".
        run("setCurrentProject", "{\"projectId\":\"p7\",\"projectName\":\"紫郡府\"}");
        SPManager sp = SPManager.getInstance(app);
        assertEquals("p7", sp.get("projectId", ""));
        assertEquals("紫郡府", new JSONObject(sp.get("project", "")).getString("projectName"));

        // Shows the token alert, found by searching its decor view for the
        // login_token_invalid_remind text.
        run("showTokenInvalidAlert");
        CommonAlertDialog token = (CommonAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hasText(token.getWindow().getDecorView(), app.getString(R.string.login_token_invalid_remind)));
        token.dismiss();

        // Two codes in a row both go through the parameter alert; the latest dialog must still be
        // showing with the parameter-check text.
        run("showParamInvalidAlert", "-2");
        run("showParamInvalidAlert", "-3");
        CommonAlertDialog param = (CommonAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(param.isShowing());
        assertTrue(hasText(param.getWindow().getDecorView(), "参数校验失败，请确认请求来源"));
        // Pressing OK clears the stored token and starts LoginActivity; the short wait lets the
        // click's work finish before the checks.
        param.findViewById(R.id.btn_ok).performClick();
        TestSupport.waitFor(() -> false, 100);
        assertEquals("", sp.get("token", "x"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; contentEquals
     * works on any CharSequence, spanned text included.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void fileActionsStayInsideTheAppFolder() throws Exception {
        // A page's scripts reach the app's files only through these actions, not by file URLs.
        android.webkit.WebSettings settings = systemWebView(home.findViewById(R.id.webView)).getSettings();
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        // The app folder that the Cordova file prefix maps to; note.txt is written inside it.
        File folder = new File(PublicUtil.getAppFile(app));
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "note.txt"))) {
            out.write("门禁".getBytes("UTF-8"));
        }
        // The prefix the page puts before a relative name to address a file in that folder.
        String prefix = PublicUtil.getCordovaFilePrefix(app);
        // Reads the file and answers its bytes as Base64, which is decoded here back into the
        // UTF-8 text.
        PluginResult base64 = run("getFileBase64", prefix + "note.txt");
        assertEquals(OK, base64.getStatus());
        assertEquals("门禁", new String(Base64.decode(base64.getStrMessage(), Base64.DEFAULT), "UTF-8"));
        // A file in the parent folder, reached once by a ../ path under the prefix and once by its
        // absolute path; both reads must answer ERROR.
        File outside = new File(folder.getParentFile(), "secret.txt");
        try (FileOutputStream out = new FileOutputStream(outside)) {
            out.write(1);
        }
        assertEquals(ERROR, run("getFileBase64", prefix + "../secret.txt").getStatus());
        assertEquals(ERROR, run("getFileBase64", outside.getPath()).getStatus());

        // A remote URL opens as ACTION_VIEW with the URL itself as the intent's data.
        assertEquals(OK, run("previewFile", "https://app.example/doc.pdf").getStatus());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/doc.pdf", view.getDataString());
        // The local .txt file under the prefix opens with type text/plain.
        assertEquals(OK, run("previewFile", prefix + "note.txt").getStatus());
        assertEquals("text/plain", shadowOf(app).getNextStartedActivity().getType());
        // A missing file answers ERROR and shows the same message as a toast.
        PluginResult missing = run("previewFile", prefix + "none.pdf");
        assertEquals(ERROR, missing.getStatus());
        assertEquals("文件不存在", missing.getStrMessage());
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takePhotoFromGalleryAndCamera() throws Exception {
        // Uses its own callback instead of run, because the answer only comes after the chooser
        // and the activity result, not right after execute.
        List<PluginResult> results = new ArrayList<>();
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("EbeiPlugins");
        CallbackContext callback = new CallbackContext("takePhoto", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // With both camera and album enabled, a chooser dialog with two items appears.
        plugin.execute("takePhoto", new JSONArray().put("{\"enabledcamera\":true,\"enabledphoto\":true}"), callback);
        TestSupport.waitFor(() -> false, 60);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        // Item 1 starts an ACTION_GET_CONTENT picker limited to images.
        shadowOf(chooser).clickOnItem(1);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File picked = new File(app.getCacheDir(), "picked.jpg");
        // A 1600x1200 red JPEG written to the cache becomes the picker's result; at that size the
        // _small copy comes out shorter than the full copy.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers the picked file's URI to the home activity as the result of the pick intent,
        // and from there it reaches the plugin's callback.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(TestSupport.waitFor(() -> !results.isEmpty(), 8000));
        assertEquals(OK, results.get(0).getStatus());
        // The answer is a JSON array with one object per picked item.
        JSONObject image = new JSONArray(results.get(0).getMessage()).getJSONObject(0);
        String prefix = PublicUtil.getCordovaFilePrefix(app);
        String id = image.getString("imageId");
        // The full image is <id>.jpg and its thumbnail <id>_small.jpg, both in the app folder and
        // addressed by the file prefix; mediaType "1" marks this image entry.
        assertEquals(prefix + id + ".jpg", image.getString("bigimageUrl"));
        assertEquals(prefix + id + "_small.jpg", image.getString("imageUrl"));
        assertEquals("1", image.getString("mediaType"));
        File small = new File(PublicUtil.getAppFile(app), id + "_small.jpg");
        assertTrue(small.isFile());
        assertTrue(small.length() < new File(PublicUtil.getAppFile(app), id + ".jpg").length());

        results.clear();
        // Camera only, so no chooser appears and QPIMediaActivity starts directly.
        plugin.execute("takePhoto", new JSONArray().put("{\"enabledcamera\":true}"), callback);
        TestSupport.waitFor(() -> false, 60);
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(QPIMediaActivity.class.getName(), camera.getComponent().getClassName());
        // The answer for this result is typed "2". It keeps only the file name clip.mp4 under the
        // file prefix and uses the bundled icon_video.png as its thumbnail.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("fileType", 275).putExtra("mediapath", "/sdcard/v/clip.mp4"));
        assertTrue(TestSupport.waitFor(() -> !results.isEmpty(), 8000));
        JSONObject video = new JSONArray(results.get(0).getMessage()).getJSONObject(0);
        assertEquals(prefix + "clip.mp4", video.getString("bigimageUrl"));
        assertEquals("2", video.getString("mediaType"));
        assertEquals(PublicUtil.getCordovaPrefix(app) + "icon_video.png", video.getString("imageUrl"));
        // Opening the icons throws if either asset is missing from www, so the test fails.
        home.getAssets().open("www/icon_video.png").close();
        home.getAssets().open("www/icon_audio.png").close();
    }

    /** WeChat as a phone has it: the package signed with the certificate the SDK checks, and its provider. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Selection args of every query whose path ends in launchWXMiniprogram, in arrival order;
         * the list is static so tests can read it after the SDK's queries, and installWeChat
         * clears it.
         */
        static final List<String[]> QUERIES = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query returns null, so the caller never gets a cursor.
            if (uri.getPath().endsWith("launchWXMiniprogram")) {
                QUERIES.add(args);
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void installWeChat() throws Exception {
        // The SDK's private signature constant is read by reflection, because the installed
        // package must carry exactly that value.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        // With the package in the shadow package manager, the SDK finds WeChat installed.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // Clears args recorded by earlier tests, since the list is static.
        WeChatProvider.QUERIES.clear();
        // Registers the provider under this authority, so the SDK's content queries reach
        // WeChatProvider.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    }

    /** The next request the SDK handed to WeChat's entry activity. */
    private SendMessageToWX.Req sentToWeChat() {
        Intent intent;
        // Drains started activities and skips any not aimed at WeChat's entry activity; the
        // request is rebuilt with the SDK's own fromBundle. Returning null once the queue is empty
        // is how the tests show nothing was sent.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if ("com.tencent.mm.plugin.base.stub.WXEntryActivity".equals(intent.getComponent().getClassName())) {
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.fromBundle(intent.getExtras());
                return req;
            }
        }
        return null;
    }

    @Test
    public void weChatShareReachesTheSdk() throws Exception {
        // Before installation, the share only raises the not-installed toast and nothing reaches
        // WeChat.
        run("shareURLToWeixin", "0", "公告", "停水通知", "http://app.example/notice");
        assertNull(sentToWeChat());
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

        installWeChat();
        // Scene "1" maps to the timeline, and the title, description and URL go into a web page
        // message.
        assertEquals(OK, run("shareURLToWeixin", "1", "公告", "停水通知", "http://app.example/notice").getStatus());
        SendMessageToWX.Req page = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, page.scene);
        assertEquals("公告", page.message.title);
        assertEquals("停水通知", page.message.description);
        assertEquals("http://app.example/notice", ((WXWebpageObject) page.message.mediaObject).webpageUrl);

        // shareByApp with "wechatsession" sends to a chat; the "text" kind puts the JSON's text
        // field into a text object.
        run("shareByApp", "wechatsession", "text", "{\"text\":\"你好\"}");
        SendMessageToWX.Req text = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneSession, text.scene);
        assertEquals("你好", ((WXTextObject) text.message.mediaObject).text);

        // A 40x40 PNG sent as Base64 imageData arrives as the image object's bytes; decoding them
        // back checks that the width survives.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        run("shareByApp", "wechatsession", "image",
                new JSONObject().put("title", "码").put("imageData", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).toString());
        SendMessageToWX.Req image = sentToWeChat();
        assertEquals("码", image.message.title);
        assertEquals(40, BitmapFactory.decodeByteArray(((WXImageObject) image.message.mediaObject).imageData, 0,
                ((WXImageObject) image.message.mediaObject).imageData.length).getWidth());

        // Each invalid payload answers an error message: empty text, text over 10K, a missing
        // image and a missing web page. The long text is 4000 copies of a character that takes
        // three bytes in UTF-8, so 12,000 bytes, over 10,240.
        assertEquals("分享内容不能为空", run("shareByApp", "wechatsession", "text", "{}").getStrMessage());
        assertEquals("文字长度必须小于10K", run("shareByApp", "wechatsession", "text",
                new JSONObject().put("text", "字".repeat(4000)).toString()).getStrMessage());
        assertEquals("图片对象不能为空", run("shareByApp", "wechatsession", "image", "{}").getStrMessage());
        assertEquals("分享对象不能为空", run("shareByApp", "wechatsession", "webpage", "{}").getStrMessage());
        // None of the rejected shares started WeChat.
        assertNull(sentToWeChat());
    }

    @Test
    public void payByAppChannels() throws Exception {
        // WeChat must be installed for the mini-program launch to be queried.
        installWeChat();
        // The order's package string carries the mini-program path and its query fields.
        JSONObject order = new JSONObject().put("appid", "wxa1").put("partnerid", "p1").put("prepayid", "pre1")
                .put("timeStamp", "1700000000").put("nonceStr", "n1").put("sign", "s1")
                .put("package", "path=pages/pay/index&body=物业费&fee=100&name=物业费");
        // Channel "1" with "mbupay" makes one launchWXMiniprogram query. Its args hold the appid
        // at index 1, and at index 2 the package's path followed by ?data=, with fields such as
        // fee carried on after it.
        assertEquals(OK, run("payByApp", "1", order.toString(), "mbupay").getStatus());
        assertEquals(1, WeChatProvider.QUERIES.size());
        String[] launch = WeChatProvider.QUERIES.get(0);
        assertEquals("wxa1", launch[1]);
        assertTrue(launch[2].startsWith("pages/pay/index?data="));
        assertTrue(launch[2].contains("&fee=100&"));

        // The chinaums channel with an appPayRequest ends here by toasting "未支付".
        run("payByApp", "1", "{\"appPayRequest\":\"{\\\"tn\\\":\\\"1\\\"}\"}", "chinaums");
        assertEquals("未支付", ShadowToast.getTextOfLatestToast());

        run("payByApp", "2", "intent://pay?order=9#Intent;scheme=bankpay;package=com.example.bank;end", "mbupay");
        Intent bank = shadowOf(app).getNextStartedActivity();
        assertEquals("bankpay://pay?order=9", bank.getDataString());
        assertTrue(bank.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Toasts are reset first so the check sees the new one; alipay answers ERROR with the same
        // toast on both channels.
        ShadowToast.reset();
        assertEquals(ERROR, run("payByApp", "2", "{}", "alipay").getStatus());
        assertEquals("支付方式未对接", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertEquals(ERROR, run("payByApp", "1", "{}", "alipay").getStatus());
        assertEquals("支付方式未对接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastAndNetworkStatus() throws Exception {
        // networkStatusFunc answers "true" or "false" from the active network, so clearing the
        // active network flips the answer to false.
        run("showToast", "已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("true", run("networkStatusFunc").getMessage());
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("false", run("networkStatusFunc").getMessage());
    }
}
