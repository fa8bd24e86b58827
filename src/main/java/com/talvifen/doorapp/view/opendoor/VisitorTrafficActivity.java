/*
 * Builds a visitor pass from a form of visitor name, phone, number of uses, valid days and visit
 * reason, posts it to the server, then loads the issued pass with its QR image so it can be shown
 * and shared to WeChat. At start the activity lays out its views, fills the fixed pick lists and
 * asks the server for the user's buildings. Each network callback passes its result to one
 * main-thread Handler as a message code from 1 to 4, and the shared action-sheet listener uses the
 * `flag` field to decide which field a pick goes into. Order matters: the building lookup must set
 * `roadAccess` and `ownerId` before a submit. The submit's returned `scene` is what the pass
 * lookup sends.
 */
package com.talvifen.doorapp.view.opendoor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.opendoor.bean.DictBean;
import com.talvifen.doorapp.view.opendoor.bean.PostQrCodeBean;
import com.talvifen.doorapp.view.opendoor.bean.PostVisitorBean;
import com.talvifen.doorapp.view.opendoor.bean.ResultBean;
import com.talvifen.doorapp.view.opendoor.bean.VisitorBean;
import com.talvifen.doorapp.wechat.WechatShareManager;
import com.talvifen.library.ui.CommonItemView;
import com.talvifen.library.ui.CommonListView;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.ActionSheetDialog;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.dialog.DialogStyle;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.MathUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.library.util.XmlToJson;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

public class VisitorTrafficActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private View shareButton;
    /**
     * Request code for the visitor-record picker; onActivityResult only accepts results that carry
     * this code.
     */
    private final int CHOOSE_ALL = 259;
    /**
     * Option lists for the action sheets. dayList holds "1" to "3", numberList "1" to "5", and
     * shareList the single WeChat label; all three are created in init and filled in initData.
     * matterList is replaced by each reason download.
     */
    private ArrayList<String> dayList = null;
    private ArrayList<String> numberList = null;
    private ArrayList<String> matterList = null;
    private ArrayList<String> shareList = null;
    /**
     * Buildings returned by the location lookup. Handler case 4 scans them to choose the default
     * authenticated one.
     */
    private ArrayList<RoadAccess> roads = null;
    private CommonItemView visitorNameItemView;
    private CommonItemView visitorPhoneItemView;
    private CommonItemView visitorNumberItemView;
    private CommonItemView visitorDayItemView;
    private CommonItemView visitorMatterItemView;
    private Button createButton;
    private ImageView visitQrcode;
    private View createdInfor;
    /**
     * Tells the shared sheet listener which list the open sheet shows: 1 uses, 2 days, 3 reasons,
     * 4 share targets. It must be set before each showDialog call.
     */
    private int flag = 0;
    private WechatShareManager mShareManager;
    /**
     * Decoded QR image of the latest pass. It is null until the download finishes; the share
     * button does nothing while it is null, and onDestroy recycles it.
     */
    private Bitmap mBCode;
    private TextView valibTime, visitAddr, userName, visitReason, visitName, wUseNumber, tvVisitorPassTitle;
    /**
     * Owner id of the chosen default building, sent with the new pass and handed to the record
     * picker.
     */
    private String ownerId;
    /**
     * Default authenticated building chosen in handler case 4. Its house id and address go into
     * the submitted pass, and its address and contact fill the pass card.
     */
    private RoadAccess roadAccess;
    /**
     * Key returned by a successful save. loadVisitPassInforTask posts it to fetch the pass
     * details.
     */
    private String scene;
    private String telphone;
    /**
     * Cache file that holds the downloaded QR image; onDestroy deletes it.
     */
    private String picPath;
    private TextView userPhone;
    private CommonTitleBar commonTitleBar;
    private String uname;
    private CommonAlertDialogFragment loadingDialog;
    private CommonAlertDialogFragment dialog;
    private HttpOperateServiceRx mHttpOperateServiceRx;
    private HttpOperateServiceRx mJsonHttpOperateServiceRx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_visitor_traffic_layout);
        mContext = this;
        // Two service proxies from two Retrofit setups. Calls with form-style parameter maps use
        // the first, and calls with a JSON RequestBody use the second.
        mHttpOperateServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        mJsonHttpOperateServiceRx = HttpService.getInstance().getJsonRxGsonRetrofit().create(HttpOperateServiceRx.class);
        // init must run first because it creates the lists that initData fills. getLocation runs
        // last and starts the lookup that picks the building.
        init();
        initData();
        getLocation();
    }

    private void init() {
        commonTitleBar = findViewById(R.id.view_title);
        commonTitleBar.setTitle("访客邀请");
        // The right title-bar icon opens the saved-visitor picker, whose result comes back through
        // onActivityResult.
        commonTitleBar.setBtnRightImage(R.drawable.ebei_icon_btn_visitor, view -> onRightClicked(view));
        CommonListView listView = findViewById(R.id.visitorListView);
        listView.setIsShowStartAndEndDivider(false);
        visitorNameItemView = findViewById(R.id.visitorNameView);
        visitorPhoneItemView = findViewById(R.id.visitorPhoneView);
        visitorPhoneItemView.setEditForTelephoneType();
        visitorNumberItemView = findViewById(R.id.visitorNumberView);
        visitorDayItemView = findViewById(R.id.visitorDayView);
        visitorMatterItemView = findViewById(R.id.visitorMatterView);
        createButton = findViewById(R.id.pass_create_button);
        shareButton = findViewById(R.id.share_button);
        visitorNumberItemView.setOnClickListener(this);
        visitorDayItemView.setOnClickListener(this);
        visitorMatterItemView.setOnClickListener(this);
        createButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        dayList = new ArrayList<>();
        numberList = new ArrayList<>();
        shareList = new ArrayList<>();
        roads = new ArrayList<>();
        valibTime = findViewById(R.id.valib_time);
        // The view's size is only known after layout. The listener waits for a pass with a
        // non-zero width and height, removes itself so it runs once, fits any text already
        // present, and keeps the size for later.
        ViewTreeObserver vto = valibTime.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int picWidth = valibTime.getMeasuredWidth();
                int picHeight = valibTime.getMeasuredHeight();
                if (picWidth != 0 && picHeight != 0) {
                    valibTime.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (!StringUtil.isStringNullOrEmpty(valibTime.getText().toString())) {
                        ViewUtil.setTextFitView(valibTime, picWidth, picHeight);
                    }
                    // The size is stored as "width/height", for example "300/40", so that handler
                    // case 2 can split it and refit the text after it sets the expiry line.
                    valibTime.setTag("" + picWidth + "/" + picHeight);
                }
            }
        });
        visitQrcode = findViewById(R.id.visit_qrcode);
        visitQrcode.setOnClickListener(this);
        createdInfor = findViewById(R.id.created_infor);
        visitAddr = findViewById(R.id.visit_addr);
        userName = findViewById(R.id.user_name);
        userPhone = findViewById(R.id.user_phone_text);
        visitReason = findViewById(R.id.visit_reason);
        visitName = findViewById(R.id.visit_name);
        wUseNumber = findViewById(R.id.will_use_number);
        tvVisitorPassTitle = findViewById(R.id.tvVisitorPassTitle);
        // A single line is forced so that fitting the text to the measured box, in the listener
        // below, scales the title rather than wrapping it.
        tvVisitorPassTitle.setSingleLine(true);
        vto = tvVisitorPassTitle.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int picWidth = tvVisitorPassTitle.getMeasuredWidth();
                int picHeight = tvVisitorPassTitle.getMeasuredHeight();
                if (picWidth != 0 && picHeight != 0) {
                    tvVisitorPassTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (!StringUtil.isStringNullOrEmpty(tvVisitorPassTitle.getText().toString())) {
                        ViewUtil.setTextFitView(tvVisitorPassTitle, picWidth, picHeight);
                    }
                }
            }
        });
    }

    private void initData() {
        // Valid days run from 1 to 3 and uses from 1 to 5. They are stored as strings because the
        // sheet shows them and the chosen one is written straight into the item view.
        for (int i = 1; i <= 3; i++) {
            dayList.add("" + i);
        }
        for (int i = 1; i <= 5; i++) {
            numberList.add("" + i);
        }
        mShareManager = WechatShareManager.getInstance(this);
        shareList.add(getResources().getString(R.string.ebei_share_wx));
        // With no logged-in user, uname and telphone stay null; nothing else in this class reads
        // them.
        User user = EbeiApplication.getUser();
        if (user != null) {
            uname = user.getUserName();
            telphone = user.getUserAccount();
        }
    }

    public void onLeftClicked(View view) {
        finish();
    }

    /**
     * Passes the current ownerId, which may still be null if the building lookup has not finished,
     * to the record screen.
     */
    public void onRightClicked(View view) {
        Intent mIntent = new Intent(this, VisitorRecordActivity.class);
        mIntent.putExtra("ownerId", ownerId);
        startActivityForResult(mIntent, CHOOSE_ALL);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes the cached QR file and frees the bitmap, so the image does not outlive the
        // screen.
        super.onDestroy();
        if (!StringUtil.isStringNullOrEmpty(picPath)) {
            FileUtil.deleteFile(picPath);
        }
        if (mBCode != null) {
            mBCode.recycle();
            mBCode = null;
            System.gc();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity. Each picker branch closes the keyboard and sets `flag`
        // before it opens its sheet, so the listener writes to the right field.
        if (visitorNumberItemView == v) {
            CommonUtil.closeKeyBoard(this, this);
            flag = 1;
            showDialog(numberList);
        } else if (visitorDayItemView == v) {
            CommonUtil.closeKeyBoard(this, this);
            flag = 2;
            showDialog(dayList);
        } else if (visitorMatterItemView == v) {
            // The reason item is disabled until the download's onSuccess enables it again, which
            // blocks a second request while one is in flight.
            visitorMatterItemView.setEnabled(false);
            downVisitReasonTask();
        } else if (shareButton == v) {
            // Sharing needs the QR bitmap, so taps before a pass image has loaded are ignored.
            if (mBCode != null) {
                CommonUtil.closeKeyBoard(this, this);
                flag = 4;
                showDialog(shareList);
            }
        } else if (createButton == v) {
            // The checks run in form order and stop at the first failure, so only one reminder
            // toast shows per tap. Only when all pass does the pass get submitted.
            if (StringUtil.isStringNullOrEmpty(visitorNameItemView.getValue())) {
                showCustomToast(getResources().getString(R.string.ebei_visitor_name_remind));
            } else if (StringUtil.isStringNullOrEmpty(visitorPhoneItemView.getValue())) {
                showCustomToast(getResources().getString(R.string.ebei_visitor_phone_remind));
            } else if (visitorPhoneItemView.getValue().length() < 11) {
                showCustomToast(getResources().getString(R.string.ebei_visitor_phone_remind_to));
            } else if (StringUtil.isStringNullOrEmpty(visitorNumberItemView.getValue())) {
                showCustomToast(getResources().getString(R.string.ebei_use_number_remind));
            } else if (StringUtil.isStringNullOrEmpty(visitorDayItemView.getValue())) {
                showCustomToast(getResources().getString(R.string.ebei_valib_days_remind));
            } else if (StringUtil.isStringNullOrEmpty(visitorMatterItemView.getValue())) {
                showCustomToast(getResources().getString(R.string.ebei_visit_reason_remind));
            } else {
                submitVisitorContentTask();
            }
        } else if (visitQrcode == v) {
        }
    }

    /**
     * Fetches the buildings the member may issue passes for, using the stored "userId" ("" if none
     * saved). The parsed list reaches the UI through handler message 4.
     */
    private void getLocation() {
        showLoadingDialog(getString(R.string.ebei_loading));
        Map<String, String> params = new HashMap<>();
        String userId = SPManager.getInstance(mContext).get("userId", "");
        params.put("memberId", userId);
        Call<ResponseBody> call = mHttpOperateServiceRx.getBuildLocation(params, HttpService.generateHeaders(params));

        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {
            // Buffer filled on the background step and copied into `roads` in onSuccess, so the
            // shared list is only changed in onSuccess.
            private ArrayList<RoadAccess> roadsT = new ArrayList<>();
            @Override
            public void onStart() {

            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                String errorMsg = errorCode.getErrorMsg();
                if (StringUtil.isStringNullOrEmpty(errorMsg)) {
                    errorMsg = mContext.getString(R.string.ebei_operate_failure);
                }
                ViewUtil.toastMsg(mContext, errorMsg);
                // The error path also goes through onSuccess with null. An empty roadsT clears
                // `roads`, case 4 finds no default building, and the blocking dialog ends the
                // screen.
                onSuccess(null);
            }

            @Override
            public void onDoInBackground(String result) {
                super.onDoInBackground(result);
                dismissLoadingDialog();
                try {
                    // Entries are only read when status is "200" and data.authBuildings is an
                    // array; any other shape leaves roadsT empty. Parse exceptions are printed and
                    // also leave it partly or fully empty.
                    if (result != null && !StringUtil.isStringNullOrEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.optString("status");
                        if ("200".equals(status)) {
                            JSONArray array = null;
                            if (jsonObject.optJSONObject("data") != null) {
                                array = jsonObject.optJSONObject("data").optJSONArray("authBuildings");
                            }
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    String itemS = array.optString(i);
                                    RoadAccess road = new RoadAccess();
                                    // Each array element is read as a JSON string and parsed by
                                    // RoadAccess itself.
                                    road.initWithJson(itemS);
                                    roadsT.add(road);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String result) {
                // Replaces the list's contents rather than the list, so the reference passed in
                // the message is the same `roads` field that case 4 reads.
                roads.clear();
                roads.addAll(roadsT);
                Message msg = new Message();
                msg.obj = roads;
                msg.what = 4;
                handler.sendMessage(msg);
            }
        }, String.class, false);
    }

    /**
     * Downloads the reason options ("visitReason" dictionary) each time the reason item is tapped,
     * then shows them in a sheet through handler message 3.
     */
    private void downVisitReasonTask() {
        showLoadingDialog(getString(R.string.ebei_download_visit_reason));
        Map<String, String> params = new HashMap<>();
        params.put("dictCode", "visitReason");
        Call<ResponseBody> call = mHttpOperateServiceRx.downVisitReason(params, HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {
            // Outcome code: 0 means no parse ran (the error path), 1 means reasons were found, 2
            // means an empty list, and 3 means parsing threw.
            private int resultInt = 0;
            private ArrayList<String> reasons = new ArrayList<>();

            @Override
            public void onStart() {
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                // Error leaves resultInt at 0, so onSuccess shows the network-failure toast.
                onSuccess(null);
            }

            @Override
            public void onDoInBackground(String result) {
                super.onDoInBackground(result);
                try {
                    Gson gson = new Gson();
                    DictBean dictBean = gson.fromJson(result, DictBean.class);
                    // A null result, null bean or null data throws here and is caught as code 3,
                    // which gives the same failure toast as a network error.
                    for (int i = 0; i < dictBean.getData().size(); i++) {
                        String reason = dictBean.getData().get(i).getDetail_name();
                        reasons.add(reason);
                    }
                    if (reasons.size() > 0) {
                        resultInt = 1;
                    } else {
                        resultInt = 2;
                    }
                } catch (Exception e) {
                    resultInt = 3;
                }
            }

            @Override
            public void onSuccess(String result) {
                // Runs on every outcome, so the reason item becomes tappable again even after a
                // failure.
                visitorMatterItemView.setEnabled(true);
                if (isLoadingDialogShow()) {
                    dismissLoadingDialog();
                }
                if (resultInt == 1) {
                    Message msg = new Message();
                    msg.obj = reasons;
                    msg.what = 3;
                    handler.sendMessage(msg);
                } else if (resultInt == 2) {
                    showCustomToast(getResources().getString(R.string.ebei_data_null));
                } else {
                    showCustomToast(R.string.ebei_network_load_failure);
                }
            }
        }, String.class, false);
    }

    /**
     * One listener serves every sheet. `which` is treated as 1-based: the first item, which 1,
     * maps to index 0 of the list chosen by `flag`.
     */
    private ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onClick(int which) {
            if (flag == 1) {
                visitorNumberItemView.setValue(numberList.get(which - 1));
            } else if (flag == 2) {
                visitorDayItemView.setValue(dayList.get(which - 1));
            } else if (flag == 3) {
                visitorMatterItemView.setValue(matterList.get(which - 1));
            } else if (flag == 4) {
                // The picked label is matched against the WeChat share string. shareList only
                // holds that label, so this is the only share path.
                String name = shareList.get(which - 1);
                if (!StringUtil.isStringNullOrEmpty(name)
                        && getResources().getString(R.string.ebei_share_wx).equals(name)) {
                    if (mBCode != null) {
                        try {
                            // Shares the QR bitmap as a picture with empty title and description
                            // to a WeChat chat. Any exception is printed and the tap has no other
                            // effect.
                            WechatShareManager.ShareContent shareContent = mShareManager.getShareContentPicture("", "", mBCode);
                            mShareManager.shareByWebchat(shareContent, WechatShareManager.WECHAT_SHARE_TYPE_TALK);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    @SuppressWarnings("deprecation")
    private void showDialog(ArrayList<String> list) {
        ActionSheetDialog dialog = new ActionSheetDialog(this).builder();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        for (String str : list) {
            dialog.addSheetItem(str, ActionSheetDialog.SheetItemColor.Blue, listener);
        }
        dialog.show();
    }

    /**
     * Returns the type followed by the current time in milliseconds, or just the time when type is
     * null, giving a per-call unique tag.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Sends the form as a JSON PostVisitorBean. Building data come from roadAccess and the project
     * from the stored "projectId". The expiry is the current time plus the chosen number of days.
     */
    private void submitVisitorContentTask() {
        showLoadingDialog(getString(R.string.ebei_submiting_data));
        String availNumber = visitorNumberItemView.getValue();
        String visitorName = visitorNameItemView.getValue();
        String availDate = visitorDayItemView.getValue();
        String visitReason = visitorMatterItemView.getValue();
        String visitorPhoneNum = visitorPhoneItemView.getValue();
        String projectId = SPManager.getInstance(mContext).get("projectId", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date current_date = new Date();
        String availDates = format.format(current_date);
        // Example: with "2" days chosen, the current time string moves forward by 172,800,000 ms.
        availDates = addTime(availDates, availDate);
        String applet = "73";

        Map<String, String> valuePair = new HashMap<>();
        valuePair.put("ownerId", ownerId);
        valuePair.put("telephone", visitorPhoneNum);
        valuePair.put("projectId", projectId);
        valuePair.put("houseInfoId", roadAccess.getHouseId());
        valuePair.put("availNumber", availNumber);
        valuePair.put("visitor", visitorName);
        valuePair.put("ExpiryDate", availDate);
        valuePair.put("availDate", availDates);
        valuePair.put("visitReason", visitReason);
        valuePair.put("appletId", applet);

        PostVisitorBean info = new PostVisitorBean();
        info.setOwnerId(ownerId);
        info.setTelephone(visitorPhoneNum);
        info.setProjectId(projectId);
        info.setAddress(roadAccess.getAddress());
        info.setHouseInfoId(roadAccess.getHouseId());
        info.setAvailNumber(availNumber);
        info.setVisitor(visitorName);
        // Both ExpiryDate and LimitDay carry the raw day count, such as "2", while availDate
        // carries the computed expiry timestamp.
        info.setExpiryDate(availDate);
        info.setLimitDay(availDate);
        info.setAvailDate(availDates);
        info.setVisitReason(visitReason);
        info.setAppletId(applet);

        Gson gson = new Gson();
        String obj = gson.toJson(info);
        // The body is sent as UTF-8 JSON through the JSON-configured service.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj);
        Call<ResponseBody> call = mJsonHttpOperateServiceRx.saveVisitPass(body);
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {
            private int resultInt = 0;

            @Override
            public void onStart() {
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                String errorMsg = errorCode.getErrorMsg();
                if (StringUtil.isStringNullOrEmpty(errorMsg)) {
                    errorMsg = mContext.getString(R.string.ebei_operate_failure);
                }
                ViewUtil.toastMsg(mContext, errorMsg);
                // After the error toast, onSuccess(null) runs. Gson yields null for a null string,
                // so the submit-failure toast also shows.
                onSuccess(null);
            }

            @Override
            public void onDoInBackground(String result) {
                super.onDoInBackground(result);
            }

            @Override
            public void onSuccess(String result) {
                if (isLoadingDialogShow()) {
                    dismissLoadingDialog();
                }
                Gson resultGson = new Gson();
                // Success needs three things: a parsed body, status "200", and data.result equal
                // to 1. Only then is the scene kept and message 1 sent to load the pass.
                ResultBean resultBean = resultGson.fromJson(result, ResultBean.class);
                if (resultBean != null && "200".equals(resultBean.getStatus()) && resultBean.getData().getResult() == 1) {
                    resultInt = 1;
                    scene = resultBean.getData().getScene();
                    handler.sendEmptyMessage(1);
                } else {
                    showCustomToast(R.string.ebei_submit_failure);
                }
            }
        }, String.class, false);
    }

    /**
     * Adds `days` days to a "yyyy-MM-dd HH:mm:ss" string and returns it in the same format. The
     * string is first turned into milliseconds through TimeUtil.
     */
    private String addTime(String date, String days) {
        String format = "yyyy-MM-dd HH:mm:ss";
        long timeMillis = TimeUtil.getTimeMillis(TimeUtil.getDateToString(date, format));
        Date d = new Date(timeMillis);
        if (d == null) {
            return "";
        }
        long millis = d.getTime();
        // Empty or null days count as 1. Parsing as a double allows fractions: "1.5" adds
        // 129,600,000 ms. Text that is not a number throws NumberFormatException.
        double dayCount = Double.parseDouble(StringUtil.isStringNullOrEmpty(days) ? "1" : days);
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, so "3" gives 259,200,000 ms.
        long addTime = (long) (24.0 * dayCount * 60.0 * 60.0 * 1000.0);
        millis = millis + addTime;

        return milMillis2String(millis, format);
    }

    /**
     * Formats epoch milliseconds with the given pattern, falling back to "yyyy-MM-dd HH:mm:ss"
     * when the pattern is null.
     */
    private String milMillis2String(long milMillis, String dateFormat) {
        Date date = new Date(milMillis);
        if (dateFormat == null) {
            dateFormat = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(date);
    }

    /**
     * Fetches the issued pass by `scene` from the last successful save. It also starts the QR
     * image download and passes the details to handler message 2.
     */
    private void loadVisitPassInforTask() {
        showLoadingDialog("正在读取数据");
        Map<String, String> params = new HashMap<>();
        params.put("scene", scene);

        // Only this JSON bean is sent in the request body.
        PostQrCodeBean bean = new PostQrCodeBean();
        bean.setScene(scene);

        Gson gson = new Gson();
        String obj = gson.toJson(bean);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj);
        Call<ResponseBody> call = mJsonHttpOperateServiceRx.getVisitPass(body);
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {
            private int resultInt = 0;
            private VisitorBean visitorBean;

            @Override
            public void onStart() {
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                onSuccess(null);
            }

            @Override
            public void onDoInBackground(String result) {
                super.onDoInBackground(result);
                if (!StringUtil.isStringNullOrEmpty(result)) {
                    Gson visitGson = new Gson();
                    visitorBean = visitGson.fromJson(result, VisitorBean.class);
                    if (visitorBean != null && visitorBean.getData() != null) {
                        // The pass counts as loaded as soon as the body parses to a bean with data
                        // (an error status comes without it), whether or not a QR image path is
                        // present.
                        resultInt = 1;
                        String path = visitorBean.getData().getCodePath();
                        if (!StringUtil.isStringNullOrEmpty(path)) {
                            String picUrl = path;
                            // Every download writes to the same "share.png" in the cache,
                            // replacing the previous pass image.
                            picPath = CommonUtil.getCacheFile(mContext) + "share.png";
                            HttpService.getInstance().downloadFile(mContext, new HttpListener<String>() {
                                @Override
                                public void onError(EbeiErrorCode errorCode) {
                                }

                                @Override
                                public void onSuccess(String result) {
                                    // Reads the file just written and shows it. From here on
                                    // mBCode is non-null, which makes the share button work.
                                    mBCode = BitmapFactory.decodeFile(picPath);
                                    visitQrcode.setImageBitmap(mBCode);
                                }
                            }, null, picUrl, picPath);
                        }
                    }
                }
            }

            @Override
            public void onSuccess(String result) {
                if (isLoadingDialogShow()) {
                    dismissLoadingDialog();
                }
                // The toast shows both when the error path runs and when the body lacked data.
                if (resultInt == 1) {
                    Message msg = new Message();
                    msg.obj = visitorBean;
                    msg.what = 2;
                    handler.sendMessage(msg);
                } else {
                    showCustomToast(getString(R.string.ebei_network_load_failure));
                }
            }
        }, String.class, false);
    }

    /**
     * Main-thread dispatcher for results from the network callbacks. 1 means saved, 2 means pass
     * loaded, 3 means reasons downloaded, and 4 means buildings loaded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The save succeeded. The pass is fetched straight away with the scene just
                // stored.
                case 1:
                    showCustomToast(R.string.ebei_submit_success);
                    loadVisitPassInforTask();
                    break;
                case 2:
                    VisitorBean passObj = (VisitorBean) msg.obj;
                    // Sets the expiry line, then refits it using the "width/height" tag stored by
                    // the layout listener. If the first layout has not run yet, the tag is null
                    // and no refit is done here.
                    valibTime.setText(getResources().getString(R.string.ebei_valib_time_to) + passObj.getData().getAvailDate());
                    String tag = (String) valibTime.getTag();
                    if (!StringUtil.isStringNullOrEmpty(tag) && tag.contains("/")) {
                        int width = MathUtil.parseInt(tag.split("/")[0]);
                        int height = MathUtil.parseInt(tag.split("/")[1]);
                        if (width > 0 && height > 0) {
                            ViewUtil.setTextFitView(valibTime, width, height);
                        }
                    }
                    // Address and contact come from the chosen building, not from the response;
                    // the other card fields come from the returned pass.
                    visitAddr.setText(roadAccess.getAddress());
                    userName.setText(roadAccess.getContactName());
                    userPhone.setText(passObj.getData().getTelephone());
                    visitReason.setText(passObj.getData().getVisitReason());
                    visitName.setText(passObj.getData().getVisitor());
                    wUseNumber.setText(StringUtil.getDefaultString("" + passObj.getData().getAvailNumber()));
                    valibTime.setVisibility(View.VISIBLE);
                    createdInfor.setVisibility(View.VISIBLE);
                    // The form is emptied only after the card is filled, so the next pass starts
                    // blank while the last pass stays visible.
                    clearInfor();
                    break;
                case 3:
                    // Stores the downloaded reasons so the listener can index them, then opens
                    // their sheet with flag 3.
                    matterList = (ArrayList<String>) msg.obj;
                    CommonUtil.closeKeyBoard(VisitorTrafficActivity.this, VisitorTrafficActivity.this);
                    flag = 3;
                    showDialog(matterList);
                    break;
                case 4:
                    // Picks the first building that is both authenticated and default. For
                    // example, [authenticated but not default, authenticated and default] selects
                    // the second. A default building that is not authenticated never counts.
                    boolean auth = false;
                    boolean defa = false;
                    if (roads != null && roads.size() > 0) {
                        for (RoadAccess road : roads) {
                            if (road.isAuthType()) {
                                auth = true;
                                if (road.isDefault()) {
                                    defa = true;
                                    roadAccess = road;
                                    ownerId = road.getOwnerId();
                                    break;
                                }
                            }
                        }
                    }
                    // With no qualifying building, the user is told to set and verify a default
                    // address and the screen closes.
                    if (!auth || !defa) {
                        showDialogMsg(1);
                    } else {
                        visitAddr.setText(roadAccess.getAddress());
                        userName.setText(roadAccess.getContactName());
                    }
                    break;
            }
        }
    };

    /**
     * Both buttons finish the activity, and the dialog cannot be cancelled with its cancel button
     * hidden, so closing is the only way out.
     */
    private void showDialogMsg(int n) {
        String remind = "请设置默认路址并进行认证";
        dialog = ViewUtil.getAlertDialog(mContext,
                getString(R.string.ebei_tips),
                remind, new CommonAlertDialogFragment.OnBtnClickListener() {
                    @Override
                    public void onClick(View v, CommonAlertDialogFragment dialog) {
                        finish();
                    }
                }, new CommonAlertDialogFragment.OnBtnClickListener() {
                    @Override
                    public void onClick(View v, CommonAlertDialogFragment dialog) {
                        finish();
                    }
                }, getString(R.string.ebei_ok), getString(R.string.ebei_cancel));
        dialog.setCancelable(false);
        dialog.setCancelButtonVisible(false);
        ViewUtil.showCommonDialog(mContext, dialog);
    }

    /**
     * Empties all five form fields but leaves the pass card and the QR image as they are.
     */
    private void clearInfor() {
        visitorNameItemView.setValue("");
        visitorPhoneItemView.setValue("");
        visitorNumberItemView.setValue("");
        visitorDayItemView.setValue("");
        visitorMatterItemView.setValue("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode && CHOOSE_ALL == requestCode) {
            // The record arrives as a Serializable extra under "visitiorRecord"; a null record
            // leaves the form unchanged.
            VisitiorRecord visitiorRecord = (VisitiorRecord) data.getSerializableExtra("visitiorRecord");
            if (visitiorRecord != null) {
                visitorNameItemView.setValue(visitiorRecord.getVisitorName());
                visitorPhoneItemView.setValue(visitiorRecord.getVisitorPhone());
                visitorMatterItemView.setValue(visitiorRecord.getVisitorReason());
            }
        }
    }

    private void showCustomToast(int resId) {
        ViewUtil.toastMsg(mContext, getString(resId));
    }

    private void showCustomToast(String text) {
        ViewUtil.toastMsg(mContext, text);
    }

    /**
     * A new progress dialog is only built when none is showing. A call made while one is visible
     * keeps the existing dialog and its text.
     */
    private void showLoadingDialog(String text) {
        if (!isLoadingDialogShow()) {
            dismissLoadingDialog();
            loadingDialog = ViewUtil.getAlertDialog(mContext, null, text, null, null, "", "");
            loadingDialog.setStyle(DialogStyle.PROGRESS);
            ViewUtil.showCommonDialog(mContext, loadingDialog);
        }
    }

    /**
     * False when no dialog was ever created, so callers can check it before the first loading
     * call.
     */
    private boolean isLoadingDialogShow() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    private void dismissLoadingDialog() {
        ViewUtil.dismissDialog(loadingDialog);
    }

    /**
     * Converts an XML string into a JSONObject through the XmlToJson builder.
     */
    private JSONObject getResult(String xmlString) {
        XmlToJson xmlToJson = new XmlToJson.Builder(xmlString).build();
        return xmlToJson.toJson();
    }
}
