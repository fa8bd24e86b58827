/*
 * Shows the app catalogue as a pull-to-refresh list where each row is a group name followed by
 * that group's apps, four per line. loadAppList fetches the list and groups it by group id in
 * onDoInBackground, and onSuccess swaps the grouped rows into mDatas and notifies the adapter.
 * Tapping an app of type "0" opens its URL directly in CordovaBaseActivity. Other apps are opened
 * from a local copy through openUrl, which downloads and unzips the package first when index.html
 * is missing. The opened app's id is kept in shared preferences under "appId" and cleared when the
 * launched activity returns.
 */
package com.talvifen.doorapp.view.homepage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.domain.AppInfo;
import com.talvifen.doorapp.domain.dao.AppInfoDao;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.util.image.GlideRoundTransform;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshBase;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.library.util.ZipUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Call;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * @ClassName AppListActivity
 * @Description 应用列表
 */
public class AppListActivity extends BaseActivity {

    /**
     * Set when a pull-down refresh starts a load and cleared in both onSuccess and onError. A pull
     * made while it is true only ends the gesture and starts no second request.
     */
    private boolean isRefreshing;
    private APPListAdapter mAdapter;
    private Context mContext;
    private HttpService mHttpService;
    ListView mListView;
    /**
     * Shared by openUrl and the download path. loadAppList keeps its own local dialog instead.
     */
    private CommonAlertDialogFragment mProgressDialog;
    @BindView(R.id.listView)
    PullToRefreshListView mPullToRefreshView;
    @BindView(R.id.view_title)
    CommonTitleBar mTitleBarView;
    @BindView(R.id.tvTitle)
    TextView mTitleView;
    private String mUserId;
    /**
     * One row per group, in the order the groups first appear in the response, replaced wholesale
     * on each successful load.
     */
    private List<ContentItem> mDatas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A Bundle is created when there is none, so the IS_FIT_STATUS_BAR flag can reach
        // BaseActivity.onCreate. This is why putBoolean must come before super.onCreate.
        if (null == savedInstanceState) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_pulltorefreshlistview);
        // Binding must come before initView, which reads the bound views.
        ButterKnife.bind(this);
        mContext = this;
        mUserId = StringUtil.getDefaultString(SPManager.getInstance(mContext).get("userId", ""));
        mHttpService = HttpService.getInstance();
        initView();
        loadAppList();
    }

    private void initView() {
        //设置标题栏
        mTitleView.setText("应用");
        mTitleBarView.setBtnBackVisible(false);
        // The adapter goes on the ListView inside the pull-to-refresh container. Scroll loading is
        // switched off and pull-down refresh switched on.
        mListView = mPullToRefreshView.getRefreshableView();
        mPullToRefreshView.setScrollLoadEnabled(false);
        mPullToRefreshView.setPullRefreshEnabled(true);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!isRefreshing) {
                    isRefreshing = true;
                    loadAppList();
                } else {
                    mPullToRefreshView.onPullDownRefreshComplete();
                }


            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        mAdapter = new APPListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setBackgroundResource(R.color.ebei_activity_bg);
        mListView.setDivider(null);
    }

    private void loadAppList() {
        // The Retrofit service is built on every load, and HttpService runs the call and drives
        // the listener callbacks below.
        HttpOperateServiceRx mHttpOperateServiceRx = mHttpService.getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        Call<ResponseBody> call = mHttpOperateServiceRx.doLoadAppList();
        // Captured by the listener so this load dismisses the dialog it opened, rather than the
        // shared mProgressDialog field.
        final CommonAlertDialogFragment mProgressDialog = ViewUtil.showProgressDialog(mContext);
        mHttpService.executeHttp(mContext, call, new HttpListener<BaseModel>() {
            // Rows are built here per request and copied into mDatas only in onSuccess.
            private List<ContentItem> datas = new ArrayList<>();

            @Override
            public void onDoInBackground(BaseModel result) {
                super.onDoInBackground(result);
                // Maps each group id to the list already attached to a ContentItem, so later apps
                // of the same group append to that row. Example: apps A(g1), B(g2), C(g1) give two
                // rows, g1 with [A, C] followed by g2 with [B].
                Map<String, List<AppInfo>> map = new HashMap<>();
                // A null result leaves datas empty, so onSuccess then clears the list.
                if (null != result) {
                    try {
                        Object retData = result.getRetData();
                        // retData is turned into JSON text with Gson so it can be walked as a
                        // JSONArray, and each element is parsed by AppInfo.initWithJson. Any
                        // failure is rethrown as a RuntimeException.
                        JSONArray jsonArray = new JSONArray(new Gson().toJson(retData));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            AppInfo appInfo = new AppInfo();
                            appInfo.initWithJson(jsonArray.optString(i));
                            List<AppInfo> appInfos = map.get(appInfo.getGroupId());
                            if (appInfos == null) {
                                appInfos = new ArrayList<>();
                                map.put(appInfo.getGroupId(), appInfos);
                                ContentItem item = new ContentItem();
                                item.setGroupName(appInfo.getGroupName());
                                item.setAppInfos(appInfos);
                                datas.add(item);
                            }
                            appInfos.add(appInfo);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                // On failure the existing rows stay as they are. Only the dialog, the refresh flag
                // and the refresh indicator are reset.
                ViewUtil.dismissDialog(mProgressDialog);
                isRefreshing = false;
                mPullToRefreshView.onPullDownRefreshComplete();
            }

            @Override
            public void onSuccess(BaseModel result) {
                ViewUtil.dismissDialog(mProgressDialog);
                // Clearing and refilling keeps the same list object that the adapter reads from.
                mDatas.clear();
                mDatas.addAll(datas);
                mAdapter.notifyDataSetChanged();
                isRefreshing = false;
                mPullToRefreshView.onPullDownRefreshComplete();
            }
        }, BaseModel.class, false);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every CordovaBaseActivity launch in this class uses request code 1, so a return from any
        // opened app clears the stored appId.
        if (requestCode == 1) {
            SPManager.getInstance(mContext).put("appId", "");
        }
    }

    /**
     * Resolves an unpacked app's index.html on an io thread and handles the result on the main
     * thread. An empty string is emitted when appInfo is null or the file is missing, and then
     * only the dialog is dismissed.
     */
    private void openUrl(final AppInfo appInfo) {
        // The dialog is shown here, and dismissed in onNext, only while the activity is not
        // finishing.
        if (!isFinishing()) {
            mProgressDialog = ViewUtil.showProgressDialog(mContext);
        }
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String url = "";
                if (null != appInfo) {
                    String saveFile = CommonUtil.getAppLoadFile(AppListActivity.this.mContext, appInfo.getAppId());
                    String indexFile = saveFile + File.separator + "index.html";
                    if (FileUtil.fileExist(indexFile)) {
                        url = "file://" + indexFile;
                    }
                }
                subscriber.onNext(url);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String url) {
                        if (!isFinishing()) {
                            ViewUtil.dismissDialog(mProgressDialog);
                        }
                        if (!StringUtil.isStringNullOrEmpty(url)) {
                            Intent intent = new Intent(mContext, CordovaBaseActivity.class);
                            intent.putExtra("url", url);
                            // The id is stored before the launch and reset to empty in
                            // onActivityResult.
                            SPManager.getInstance(mContext).put("appId", appInfo.getAppId());
                            startActivityForResult(intent, 1);
                        }
                    }
                });
    }

    /**
     * getAppInfos never returns null and creates an empty list on demand.
     */
    class ContentItem {
        private List<AppInfo> appInfos;
        private String groupName;

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public List<AppInfo> getAppInfos() {
            if (null == appInfos) {
                appInfos = new ArrayList<>();
            }
            return appInfos;
        }

        public void setAppInfos(List<AppInfo> appInfos) {
            this.appInfos = appInfos;
        }
    }

    class APPListAdapter extends BaseAdapter {

        /**
         * Cell width is the screen width minus 20dp, divided by four, and is computed on the first
         * inflated row. Example: a 1080px screen at 3x density gives (1080-60)/4 = 255px.
         */
        private int itemWidth;
        /**
         * Evaluated at construction, so the adapter must be created after mContext is set. Serves
         * as row padding, as the gap between app lines, and (halved) above each app name.
         */
        private int margin = ViewUtil.dp2px(mContext, 10);

        public APPListAdapter() {
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Rows are inflated once and reused through the ViewHolder tag. The divider,
            // visibility and padding are set only on inflation.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_list_title_item, null);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                viewHolder.viewContent = (LinearLayout) convertView.findViewById(R.id.view_content);
                convertView.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
                viewHolder.viewContent.setVisibility(View.VISIBLE);
                viewHolder.viewContent.setPadding(0, margin, 0, margin);
                convertView.setTag(viewHolder);
                if (itemWidth == 0) {
                    itemWidth = (ViewUtil.getScreenSize((Activity) mContext).widthPixels - ViewUtil.dp2px(mContext,20)) / 4;
                }
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ContentItem contentItem = mDatas.get(position);
            viewHolder.tvName.setText(contentItem.getGroupName());
            final List<AppInfo> appInfos = contentItem.getAppInfos();
            LinearLayout parentView = null;
            // A recycled row still holds the previous group's app views, so the content area is
            // rebuilt on every bind.
            viewHolder.viewContent.removeAllViews();
            for (int i = 0; i < appInfos.size(); i++) {
                final AppInfo appInfo = appInfos.get(i);
                // A new horizontal line starts every four apps, and every line after the first
                // gets a top margin. Example: 6 apps give a first line with indices 0-3 and a
                // second, margined line with 4-5.
                if (i % 4 == 0) {
                    parentView = new LinearLayout(mContext);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i > 3) {
                        lp.setMargins(0, margin, 0, 0);
                    }
                    parentView.setLayoutParams(lp);
                    viewHolder.viewContent.addView(parentView);
                }
                LinearLayout itemView = new LinearLayout(mContext);
                itemView.setOrientation(LinearLayout.VERTICAL);
                itemView.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView appLogoImage = new ImageView(mContext);
                // The icon is a square one eighth of the screen width, e.g. 135px on a 1080px
                // screen, independent of itemWidth.
                int width = ViewUtil.getScreenSize(AppListActivity.this).widthPixels / 4 / 2;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
                itemView.addView(appLogoImage, lp);
                appLogoImage.measure(0, 0);
                // Glide loads only when a logo URL is present. The ImageView is new on each bind,
                // so no earlier image carries over.
                if (!StringUtil.isStringNullOrEmpty(appInfo.getAppLogo())) {
                    Glide.with(mContext)
                            .load(appInfo.getAppLogo())
                            .placeholder(R.color.ebei_transparent)
                            .transform(new GlideRoundTransform(mContext))
                            .into(appLogoImage);
                }
                TextView textView = new TextView(mContext);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setText(appInfo.getAppName());
                textView.setTextColor(getResources().getColor(R.color.ebei_black));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ebei_common_small_text_size));
                textView.setPadding(0, margin / 2, 0, 0);
                itemView.addView(textView);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                parentView.addView(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //类型为0时直接打开链接
                        if ("0".equals(appInfo.getAppType())) {
                            Intent intent = new Intent(mContext, CordovaBaseActivity.class);
                            intent.putExtra("url", appInfo.getAppUrl());
                            SPManager.getInstance(mContext).put("appId", appInfo.getAppId());
                            startActivityForResult(intent, 1);
                        } else {
                            // Other types run from a local copy. saveFile is the app's unpack
                            // folder and downloadFile is the cached zip named after the app id.
                            // index.html is checked before the unzip below, so only an app that
                            // was already unpacked takes the openUrl branch.
                            String saveFile = CommonUtil.getAppLoadFile(AppListActivity.this.mContext, appInfo.getAppId());
                            String downloadFile = CommonUtil.getCacheFile(AppListActivity.this.mContext) + File.separator + appInfo.getAppId() + ".zip";
                            String indexFile = saveFile + File.separator + "index.html";
                            boolean isLoad = FileUtil.fileExist(indexFile);
                            try {
                                // Exceptions from this unzip are printed and swallowed, so the
                                // click handling continues either way.
                                ZipUtil.unzip(downloadFile, saveFile, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (isLoad) {
                                openUrl(appInfo);
                            } else {
                                if (!isFinishing()) {
                                    mProgressDialog = ViewUtil.showProgressDialog(mContext);
                                }
                                // The folder and the cached zip are deleted before the download is
                                // written to that same zip path.
                                FileUtil.deleteFile(saveFile);
                                FileUtil.deleteFile(downloadFile);
                                mHttpService.downloadFile(AppListActivity.this.mContext, new HttpListener<String>() {

                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onDoInBackground(String result) {
                                        super.onDoInBackground(result);
                                        // After the download, the zip is unpacked into the folder
                                        // getAppLoadFile returns without an app id, and the app is
                                        // then saved through AppInfoDao. An unzip failure is
                                        // rethrown as a RuntimeException.
                                        String downloadFile = CommonUtil.getCacheFile(AppListActivity.this.mContext) + File.separator + appInfo.getAppId() + ".zip";
                                        String saveFile = CommonUtil.getAppLoadFile(AppListActivity.this.mContext);
                                        try {
                                            ZipUtil.unzip(downloadFile, saveFile, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            throw new RuntimeException(e);
                                        }
                                        AppInfoDao.getInstance().insertOrUpdate(appInfo);
                                    }

                                    @Override
                                    public void onError(EbeiErrorCode errorCode) {
                                        if (!isFinishing()) {
                                            ViewUtil.dismissDialog(mProgressDialog);
                                        }
                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        if (!isFinishing()) {
                                            ViewUtil.dismissDialog(mProgressDialog);
                                        }
                                        // openUrl checks for index.html again and opens it only if
                                        // it exists.
                                        openUrl(appInfo);
                                    }
                                }, null, appInfo.getAppUrl(), downloadFile);
                            }
                        }
                    }
                });
            }
            return convertView;
        }

        /**
         * tvName shows the group name, and viewContent receives the app lines built in getView.
         */
        class ViewHolder {
            TextView tvName;
            ViewGroup viewContent;
        }

    }
}
