/*
 * Robolectric tests of the visitor pass screens against BackendServer. Each test logs a member in
 * through EbeiApplication.setUser, opens VisitorTrafficActivity, usually waits until the default
 * address is shown, then fills the form's CommonItemView fields and action sheets and checks
 * toasts, the created-pass panel and the QR picture. Helpers save passes and register members
 * straight through HttpService, so the screens must pick up data they did not create themselves.
 * The reason-list test changes the backend's dictionary map in place and restores it afterwards.
 */
package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.view.opendoor.VisitiorRecord;
import com.talvifen.doorapp.view.opendoor.VisitorRecordActivity;
import com.talvifen.doorapp.view.opendoor.VisitorTrafficActivity;
import com.talvifen.doorapp.view.opendoor.bean.PostVisitorBean;
import com.talvifen.library.ui.CommonItemView;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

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

import backend.BackendServer;
import retrofit2.Call;

/** J22 visitor pass: the pass form and panel, past visitors, the form's checks, no default address, the reason list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class VisitorPassTest {

    /** The seeded owner 4001 (member 5001) and its authorised default house. */
    private static final String ADDRESS = "绿都花园1栋1单元101";

    /**
     * The Application created for the current test; its string resources give the expected texts.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Fresh static state first, then the backend that the screens and helpers call.
        app = TestSupport.newProcess();
        BackendServer.start();
    }

    @Test
    public void createPassShowsPanelWithBackendQrCode() throws Exception {
        // The form can be used only once the default address has loaded.
        VisitorTrafficActivity screen = openWithAddress();
        // The name shown comes from the backend's record for the owner, not the "owner" name set
        // by open.
        assertEquals("张三", text(screen, R.id.user_name));
        // A phone number unlikely to be used by an earlier pass, so the checks below see only this
        // pass.
        String phone = phone();
        item(screen, R.id.visitorNameView).getValueEditText().setText("赵六");
        item(screen, R.id.visitorPhoneView).getValueEditText().setText(phone);
        // Number, days and reason come from action sheets, so each value must be one of the
        // sheet's entries.
        choose(screen, R.id.visitorNumberView, "2");
        choose(screen, R.id.visitorDayView, "2");
        choose(screen, R.id.visitorMatterView, "家政服务");
        // Taken before the click, so the expiry on the panel can be compared against it.
        long start = System.currentTimeMillis();
        screen.findViewById(R.id.pass_create_button).performClick();
        ImageView qr = screen.findViewById(R.id.visit_qrcode);
        // The QR picture is set only after the backend replies, which marks that the pass exists.
        assertTrue(TestSupport.waitFor(() -> qr.getDrawable() != null, 8000));

        assertEquals(View.VISIBLE, screen.findViewById(R.id.created_infor).getVisibility());
        assertEquals("赵六", text(screen, R.id.visit_name));
        assertEquals(phone, text(screen, R.id.user_phone_text));
        assertEquals("家政服务", text(screen, R.id.visit_reason));
        assertEquals("2", text(screen, R.id.will_use_number));
        assertEquals(ADDRESS, text(screen, R.id.visit_addr));
        // The text is the resource prefix followed by a "yyyy-MM-dd HH:mm:ss" time.
        String validTo = text(screen, R.id.valib_time);
        String prefix = app.getString(R.string.ebei_valib_time_to);
        assertTrue(validTo, validTo.startsWith(prefix));
        long until = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(validTo.substring(prefix.length())).getTime();
        // Two days is 2 * 24 * 3600 * 1000 = 172,800,000 ms after start; 60,000 ms of slack covers
        // the request time and the seconds dropped by the format.
        assertTrue(validTo, Math.abs(until - start - 2 * 24 * 3600 * 1000L) < 60_000);
        // The form is cleared once the pass has been created.
        assertEquals("", item(screen, R.id.visitorNameView).getValue());

        // The QR code shown is the one the backend drew for this pass.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Width and height size the ARGB pixel array handed to the QR decoder.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // RGBLuminanceSource turns the pixels into brightness, HybridBinarizer splits them into
        // black and white, and the decoded text is parsed as JSON.
        JSONObject code = new JSONObject(new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
        // 2001 is the seeded house, the same id savePass writes.
        assertEquals("2001", code.getString("houseId"));
        // Matches the visitor count of 2 chosen in the form.
        assertEquals("2", code.getString("availNumber"));

        // Sharing hands the picture to WeChat, which this device lacks.
        screen.findViewById(R.id.share_button).performClick();
        // The share sheet's entry from resources; tapping it shows a toast because the target app
        // is not installed.
        pick(app.getString(R.string.ebei_share_wx));
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingPastVisitorRefillsForm() throws Exception {
        String phone = phone();
        // Saved before the screen opens, so the past-visitor list already contains it.
        savePass("钱七", phone);
        VisitorTrafficActivity screen = openWithAddress();
        ((ViewGroup) screen.findViewById(R.id.right_layout)).getChildAt(0).performClick();
        // The list is started for a result; the same intent is used to build that screen and to
        // deliver its result.
        Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(VisitorRecordActivity.class.getName(), next.getComponent().getClassName());
        // The screen passes the owner id 4001, not the member id 5001 it was opened with.
        assertEquals("4001", next.getStringExtra("ownerId"));

        // Building the list screen with exactly that intent gives it the same extras.
        VisitorRecordActivity records = Robolectric.buildActivity(VisitorRecordActivity.class, next).setup().get();
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.listView)).getRefreshableView();
        assertTrue(TestSupport.waitFor(() -> row(list, phone) >= 0, 8000));
        // A null convertView makes the adapter inflate a fresh row, so the texts are read from a
        // real row view.
        View shown = list.getAdapter().getView(row(list, phone), null, list);
        assertEquals("钱七", ((TextView) shown.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("探亲访友", ((TextView) shown.findViewById(R.id.tv_reason)).getText().toString());
        // The row shows only the date part of the pass's availDate.
        assertEquals("有效期至：2030-01-01", ((TextView) shown.findViewById(R.id.tv_days)).getText().toString());

        // A pass made elsewhere appears when the list is pulled down.
        String other = phone();
        // Saved after the list has loaded, so it can appear only through a refresh.
        savePass("孙八", other);
        ((PullToRefreshListView) records.findViewById(R.id.listView)).doPullRefreshing(true, 0);
        assertTrue(TestSupport.waitFor(() -> row(list, other) >= 0, 8000));

        // The position is looked up again, because the refresh may have reordered the rows.
        int position = row(list, phone);
        // Clicking a row makes the list screen set a result and finish.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(records.isFinishing());
        // Robolectric does not deliver results by itself; this hands the list's result code and
        // intent to the form's result handler.
        shadowOf(screen).receiveResult(next, shadowOf(records).getResultCode(), shadowOf(records).getResultIntent());
        // Name, phone and reason are copied from the chosen record.
        assertEquals("钱七", item(screen, R.id.visitorNameView).getValue());
        assertEquals(phone, item(screen, R.id.visitorPhoneView).getValue());
        assertEquals("探亲访友", item(screen, R.id.visitorMatterView).getValue());
        // The visitor count is not copied, so it stays empty.
        assertEquals("", item(screen, R.id.visitorNumberView).getValue());
    }

    @Test
    public void createChecksFieldsInOrder() throws Exception {
        VisitorTrafficActivity screen = openWithAddress();
        // The order of the checks: name, phone missing, phone invalid, count, days, reason.
        int[] reminds = {R.string.ebei_visitor_name_remind, R.string.ebei_visitor_phone_remind,
                R.string.ebei_visitor_phone_remind_to, R.string.ebei_use_number_remind,
                R.string.ebei_valib_days_remind, R.string.ebei_visit_reason_remind};
        // fill[i] goes into items[i] after the i-th toast; "1380000" is too short, which leads to
        // the invalid-phone toast before the full number is set.
        String[] fill = {"周九", "1380000", "13800000009", "3", "1"};
        int[] items = {R.id.visitorNameView, R.id.visitorPhoneView, R.id.visitorPhoneView,
                R.id.visitorNumberView, R.id.visitorDayView};
        // Six clicks but five fills: the last click only checks the reason toast, because the
        // reason is never filled.
        for (int i = 0; i < reminds.length; i++) {
            // Reset, so the toast read below can only come from this click.
            ShadowToast.reset();
            screen.findViewById(R.id.pass_create_button).performClick();
            assertEquals(app.getString(reminds[i]), ShadowToast.getTextOfLatestToast());
            if (i < items.length) {
                item(screen, items[i]).setValue(fill[i]);
            }
        }
        // The panel never appears, since every click failed one check.
        assertEquals(View.GONE, screen.findViewById(R.id.created_infor).getVisibility());
    }

    @Test
    public void ownerWithoutDefaultAddressIsSentBack() throws Exception {
        // A member just registered: no house, so no authorised default address.
        String phone = phone();
        // The form-encoded Retrofit client, as the login screens use it.
        HttpCommonServiceRx api = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
        // Asks for an SMS code; smsCode then reads the code the backend issued for this phone.
        call(api.getSecurityCode(Map.of("mobiles", phone)));
        // The same map is used as the body and to build the request headers.
        Map<String, String> register = Map.of("phoneNumber", phone, "code", TestSupport.smsCode(phone));
        // The new member's id, taken from data.member.memberId in the reply.
        String memberId = call(api.doRegister(register, HttpService.generateHeaders(register)))
                .getJSONObject("data").getJSONObject("member").getString("memberId");

        VisitorTrafficActivity screen = open(memberId, phone);
        // The alert is a fragment found by tag; the wait ends once it shows the no-default-address
        // message.
        assertTrue(TestSupport.waitFor(() -> alert(screen) != null
                && "请设置默认路址并进行认证".equals(alert(screen).getMessage()), 8000));
        alert(screen).getView().findViewById(R.id.btn_ok).performClick();
        // Confirming the alert closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyOrFailedReasonListIsReported() throws Exception {
        VisitorTrafficActivity screen = openWithAddress();
        CommonItemView reason = item(screen, R.id.visitorMatterView);
        // Reads the running backend's data by reflection on the class as the system class loader
        // loads it.
        Class<?> server = ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer");
        Object data = field(server, "data").get(null);
        @SuppressWarnings("unchecked")
        Map<String, List<String>> dicts = (Map<String, List<String>>) field(data.getClass(), "dicts").get(data);
        // Kept so the finally block can restore it.
        List<String> seeded = dicts.get("visitReason");
        // No reasons configured, then the backend failing on the request (500).
        List<List<String>> answers = Arrays.asList(List.of(), null);
        int[] toasts = {R.string.ebei_data_null, R.string.ebei_network_load_failure};
        try {
            for (int i = 0; i < toasts.length; i++) {
                // Changes what the next reason request returns.
                dicts.put("visitReason", answers.get(i));
                String expected = app.getString(toasts[i]);
                ShadowToast.reset();
                reason.performClick();
                assertTrue(TestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 8000));
                // After either failure the item stays enabled and empty, so the user can tap it
                // again.
                assertTrue(reason.isEnabled());
                assertEquals("", reason.getValue());
            }
        } finally {
            // Restores the seeded reasons, so later requests get them again.
            dicts.put("visitReason", seeded);
        }
    }

    @Test
    public void passTheServerNoLongerKnowsIsReported() throws Exception {
        // The detail of a pass is fetched only after the address has loaded.
        VisitorTrafficActivity screen = openWithAddress();
        // A saved pass (message 1) whose detail the server answers with an error status and no data.
        field(VisitorTrafficActivity.class, "scene").set(screen, "0000000000000000");
        // Reset, so only a toast raised by the detail request can match.
        ShadowToast.reset();
        ((Handler) field(VisitorTrafficActivity.class, "handler").get(screen)).sendEmptyMessage(1);
        String failure = app.getString(R.string.ebei_network_load_failure);
        // An error status with no data is reported as a network failure.
        assertTrue(TestSupport.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast()), 8000));
        // The panel stays hidden, since no pass detail was received.
        assertEquals(View.GONE, screen.findViewById(R.id.created_infor).getVisibility());
    }

    /** Logs the member in and opens the visitor pass screen as the web home's visitorPassView does. */
    private VisitorTrafficActivity open(String memberId, String account) {
        // Only id, account and name are set; the screen reads the logged-in user when it is
        // created, so the user is set first.
        User user = new User();
        user.setUserId(memberId);
        user.setUserAccount(account);
        user.setUserName("owner");
        EbeiApplication.setUser(user);
        return Robolectric.buildActivity(VisitorTrafficActivity.class, new Intent(app, VisitorTrafficActivity.class)).setup().get();
    }

    /** The seeded owner's screen once its default address is shown. */
    private VisitorTrafficActivity openWithAddress() throws Exception {
        // The seeded member 5001 with its account.
        VisitorTrafficActivity screen = open("5001", "13800000001");
        // Returns only once the default address text is shown.
        assertTrue(TestSupport.waitFor(() -> ADDRESS.equals(text(screen, R.id.visit_addr)), 8000));
        return screen;
    }

    /** Taps a form item and picks one entry of the action sheet it opens. */
    private static void choose(Activity screen, int id, String entry) throws Exception {
        // Lets the click debouncer re-arm before the tap, as between the tab clicks in the other
        // tests.
        TestSupport.waitFor(() -> false, 60);
        screen.findViewById(id).performClick();
        // Waits until the latest dialog is showing and holds the entry, because the sheet's
        // entries may come from a request.
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && find(ShadowDialog.getLatestDialog(), entry) != null, 8000));
        pick(entry);
        // The picked entry becomes the item's value.
        assertEquals(entry, item(screen, id).getValue());
    }

    private static void pick(String entry) throws Exception {
        // The result of the wait is ignored; if the entry is missing, find returns null and the
        // click below fails the test.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000);
        find(ShadowDialog.getLatestDialog(), entry).performClick();
        // Lets the click's effects run on the main looper.
        TestSupport.waitFor(() -> false, 60);
    }

    private static View find(Dialog dialog, String text) {
        // Searches the dialog's whole window, title and entries included.
        return find(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first, pre-order search for the first TextView whose text equals text; returns null if
     * there is none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test in the loop condition makes leaf views skip the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static CommonAlertDialogFragment alert(FragmentActivity screen) {
        // Null when no alert fragment with this tag is attached.
        return (CommonAlertDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
    }

    private static CommonItemView item(Activity screen, int id) {
        return (CommonItemView) screen.findViewById(id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The list position of the record with this visitor phone, or -1. */
    private static int row(ListView list, String phone) {
        // Scans adapter items in order and returns the first match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (phone.equals(((VisitiorRecord) list.getAdapter().getItem(i)).getVisitorPhone())) {
                return i;
            }
        }
        return -1;
    }

    private static String phone() {
        // "1392100" plus four digits from the microsecond clock, zero-padded: nanoTime
        // 123456789012 gives 123456789 microseconds, mod 10000 gives 6789, so "13921006789".
        return String.format("1392100%04d", System.nanoTime() / 1000 % 10000);
    }

    /** Saves a pass for the seeded owner straight through the API, as another device would. */
    private static void savePass(String visitor, String phone) throws Exception {
        PostVisitorBean info = new PostVisitorBean();
        info.setOwnerId("4001");
        info.setHouseInfoId("2001");
        info.setTelephone(phone);
        info.setVisitor(visitor);
        // Two visitors allowed.
        info.setAvailNumber("2");
        info.setExpiryDate("1");
        info.setLimitDay("1");
        // The expiry shown in the past-visitor list as a date.
        info.setAvailDate("2030-01-01 00:00:00");
        info.setVisitReason("探亲访友");
        // The JSON Retrofit client, since this endpoint takes a JSON body.
        HttpOperateServiceRx api = HttpService.getInstance().getJsonRxGsonRetrofit().create(HttpOperateServiceRx.class);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(info));
        // The backend reports a saved pass with data.result equal to 1.
        assertEquals(1, call(api.saveVisitPass(body)).getJSONObject("data").getInt("result"));
    }

    /** Runs a call through HttpService as the screens do and returns the reply; fails unless its status is "200". */
    private static JSONObject call(Call<ResponseBody> call) throws Exception {
        // Set by the listener and read by the main thread's wait loop; AtomicReference makes the
        // value visible across threads.
        AtomicReference<String> reply = new AtomicReference<>();
        HttpService.getInstance().executeHttp(null, call, new HttpListener<String>() {
            @Override
            public void onSuccess(String value) {
                reply.set(value);
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                // Turns an error into a reply whose status is the error message, so the status
                // check below fails and shows that message.
                reply.set("{\"status\":\"" + errorCode.getErrorMsg() + "\"}");
            }
        }, String.class, false);
        // Waits up to 8 seconds for either callback.
        assertTrue(TestSupport.waitFor(() -> reply.get() != null, 8000));
        JSONObject json = new JSONObject(reply.get());
        // The whole reply is the assertion message, so a failure shows what came back.
        assertEquals(reply.get(), "200", json.getString("status"));
        return json;
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        // Looks the field up on this class only, not its superclasses, and makes it readable even
        // when private.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
