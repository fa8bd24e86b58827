/*
 * Shows the server's app catalogue in collapsible groups and lets the user download, update or
 * uninstall apps of type "1", which are stored on the device as extracted files. loadAppList
 * fetches the list once from onCreate. Its background step groups the list and reads the locally
 * recorded AppInfo entries from AppInfoDao, and onSuccess then copies both into mDatas and
 * mAppInfoMap and refreshes the adapter. APPListAdapter rebuilds every group's child rows on each
 * getView. Each row's button state comes from whether index.html exists in that app's load
 * directory and from the recorded version. Download and unzip go through HttpService listeners,
 * progress reaches the UI through a main-looper Handler, and uninstall deletes files on an
 * AsyncTask.
 */
package com.talvifen.doorapp.view.setting;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.talvifen.doorapp.view.customviews.RoundPercentTextView;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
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

public class AppManageActivity extends BaseActivity {

    @BindView(R.id.view_title)
    CommonTitleBar mTitleBarView;
    @BindView(R.id.tvTitle)
    TextView mTitleView;
    @BindView(R.id.listView)
    ListView mListView;

    private Context mContext;

    private String mUserId;

    private HttpService mHttpService;

    private CommonAlertDialogFragment mProgressDialog;

    private APPListAdapter mAdapter;
    /**
     * Groups in the order the adapter shows them. This list is replaced only in loadAppList's
     * onSuccess.
     */
    private List<ContentItem> mDatas = new ArrayList<>();
    /**
     * Locally recorded apps keyed by appId. Their versions are compared with the server version to
     * choose between "更新" and "已安装".
     */
    private Map<String, AppInfo> mAppInfoMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A null bundle is replaced so the status-bar flag can still be put in before
        // super.onCreate receives it.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_listview);
        ButterKnife.bind(this);
        mContext = this;
        mUserId = StringUtil.getDefaultString(SPManager.getInstance(mContext).get("userId", ""));
        mHttpService = HttpService.getInstance();
        initView();
        loadAppList();
    }

    private void initView() {
        mTitleView.setText(R.string.ebei_app_manage);
        mAdapter = new APPListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setBackgroundResource(R.color.ebei_activity_bg);
        mListView.setDivider(null);
    }

    private void loadAppList() {
        HttpOperateServiceRx mHttpOperateServiceRx = mHttpService.getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        Call<ResponseBody> call = mHttpOperateServiceRx.doLoadAppList();
        // This dialog is a local variable, separate from the mProgressDialog field, and the two
        // callbacks below dismiss this local one.
        CommonAlertDialogFragment mProgressDialog = ViewUtil.showProgressDialog(mContext);
        mHttpService.executeHttp(mContext, call, new HttpListener<BaseModel>() {

            // The listener builds its results in its own collections and hands them over only in
            // onSuccess. The adapter's list therefore never changes while the background step is
            // still filling it, and after an error mDatas stays as it was.
            private List<ContentItem> datas = new ArrayList<>();
            private Map<String, AppInfo> appMap = new HashMap<>();

            @Override
            public void onDoInBackground(BaseModel result) {
                super.onDoInBackground(result);
                Map<String, List<AppInfo>> map = new HashMap<>();
                try {
                    if (result != null) {
                        Object retData = result.getRetData();
                        // retData is turned back into JSON with Gson and read as a JSONArray, so
                        // each element can be handed to AppInfo.initWithJson as a string.
                        JSONArray jsonArray = new JSONArray(new Gson().toJson(retData));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            AppInfo appInfo = new AppInfo();
                            appInfo.initWithJson(jsonArray.optString(i));
                            // Groups by groupId in order of first appearance. For example, apps
                            // with groups A, B, A give two items: A with two apps and B with one.
                            // The group name comes from the first app seen in that group.
                            List<AppInfo> appInfos = map.get(appInfo.getGroupId());
                            if (appInfos == null) {
                                appInfos = new ArrayList<>();
                                map.put(appInfo.getGroupId(), appInfos);
                                ContentItem item = new ContentItem();
                                item.setGroupName(appInfo.getGroupName());
                                // The item keeps the same list object that is stored in map, so
                                // apps added later in the loop show up in the item.
                                item.setAppInfos(appInfos);
                                datas.add(item);
                            }
                            appInfos.add(appInfo);
                        }
                    }
                    // Local records are read even when result is null, so appMap reflects the
                    // database in every successful pass.
                    List<AppInfo> list = AppInfoDao.getInstance().getAppList(null);
                    for (AppInfo item : list) {
                        appMap.put(item.getAppId(), item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or database failure is rethrown unchecked out of the background
                    // callback.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                ViewUtil.dismissDialog(mProgressDialog);
            }

            @Override
            public void onSuccess(BaseModel result) {
                ViewUtil.dismissDialog(mProgressDialog);

                mDatas.clear();
                // Copies into the existing lists rather than replacing them, because the adapter
                // reads mDatas and mAppInfoMap directly.
                mDatas.addAll(datas);

                mAppInfoMap.clear();
                mAppInfoMap.putAll(appMap);

                mAdapter.notifyDataSetChanged();
            }
        }, BaseModel.class, false);
    }

    class APPListAdapter extends BaseAdapter {

        private int itemWidth;
        private int margin;
        /**
         * Expanded/collapsed state that survives row recycling. A group name key defaults to
         * expanded when absent. A key of "appId-" plus the id marks an app's detail panel and
         * defaults to collapsed. Groups that share a name share one entry.
         */
        private Map<String, Boolean> mContentVisibleMap = new HashMap<>();

        /**
         * onLoad may be called off the main thread, so each progress update is sent here to touch
         * the view on the main looper.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                RoundPercentTextView roundPercentTextView = (RoundPercentTextView) msg.obj;
                // The rate is read from the view's tag when the message is handled, so the latest
                // stored progress is applied. A missing tag counts as 0.
                Integer rate = roundPercentTextView.getTag() == null ? 0 : (Integer) roundPercentTextView.getTag();
                roundPercentTextView.setRate(rate);
            }
        };

        public APPListAdapter() {
            margin = ViewUtil.dp2px(mContext, 10);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.ebei_view_list_title_item, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.viewContent = (LinearLayout) convertView.findViewById(R.id.view_content);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.view_arrow);
                convertView.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
                holder.viewContent.setVisibility(View.VISIBLE);
                holder.arrowView.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
                convertView.setPadding(0, 0, 0, margin);

                // Computed only once, on the first inflate: the screen width minus 20dp, divided
                // into four columns.
                if (itemWidth == 0) {
                    itemWidth = (ViewUtil.getScreenSize((Activity) mContext).widthPixels - ViewUtil.dp2px(mContext, 20)) / 4;
                }

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.arrowView.getLayoutParams();
                lp.width = ViewUtil.dp2px(mContext, 25);
                holder.arrowView.setLayoutParams(lp);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ContentItem contentItem = mDatas.get(position);
            // The click listener is set again on every call so that it captures the ContentItem
            // now bound to this recycled row.
            convertView.findViewById(R.id.view_title).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (holder.viewContent.getVisibility() == View.VISIBLE) {
                        holder.viewContent.setVisibility(View.GONE);
                        mContentVisibleMap.put(contentItem.getGroupName(), false);
                        holder.arrowView.setImageResource(R.drawable.ebei_btn_arrow_down);
                    } else {
                        holder.viewContent.setVisibility(View.VISIBLE);
                        mContentVisibleMap.put(contentItem.getGroupName(), true);
                        holder.arrowView.setImageResource(R.drawable.ebei_btn_arrow_up);
                    }
                }
            });
            holder.tvName.setText(contentItem.getGroupName());
            // The stored group state only chooses the arrow icon here: up when expanded or
            // unknown, down when collapsed.
            boolean isVisible = true;
            if (mContentVisibleMap.containsKey(contentItem.getGroupName())) {
                isVisible = mContentVisibleMap.get(contentItem.getGroupName());
            }
            if (isVisible) {
                holder.arrowView.setImageResource(R.drawable.ebei_btn_arrow_up);
            } else {
                holder.arrowView.setImageResource(R.drawable.ebei_btn_arrow_down);
            }
            List<AppInfo> appInfos = contentItem.getAppInfos();
            LinearLayout parentView = (LinearLayout) holder.viewContent;
            parentView.setPadding(0, 0, 0, 0);
            // Child rows are removed and inflated again on every bind, so changes to state or
            // files show up after notifyDataSetChanged.
            holder.viewContent.removeAllViews();
            for (int i = 0; i < appInfos.size(); i++) {
                final AppInfo appInfo = appInfos.get(i);
                final View itemView = LayoutInflater.from(mContext)
                        .inflate(R.layout.ebei_view_list_app_item, null);
                final ImageView logoImage = (ImageView) itemView.findViewById(R.id.ivLogo);

                // The logo is a square one eighth of the screen width, for example 1080 / 4 / 2 =
                // 135px.
                int width = ViewUtil.getScreenSize(AppManageActivity.this).widthPixels / 4 / 2;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
                logoImage.setLayoutParams(lp);

                Glide.with(mContext)
                        .load(appInfo.getAppLogo())
                        .placeholder(R.color.ebei_transparent)
                        .transform(new GlideRoundTransform(mContext))
                        .into(logoImage);

                TextView appNameText = (TextView) itemView.findViewById(R.id.tvAppName);
                appNameText.setText(appInfo.getAppName());
                TextView appTimeText = (TextView) itemView.findViewById(R.id.tvAppTime);
                String updateTime = appInfo.getUpdateTime();
                // A non-empty update time is turned into milliseconds and then into a short
                // chat-style label. An empty or null time shows as blank.
                if (!StringUtil.isStringNullOrEmpty(updateTime)) {
                    updateTime = com.talvifen.doorapp.qqim.util.TimeUtil.getChatTimeShortStrWithTimeMillis(TimeUtil.getTimeMillis(updateTime));
                } else {
                    updateTime = "";
                }
                appTimeText.setText(updateTime);

                final View topView = itemView.findViewById(R.id.view_top);
                final View infoView = itemView.findViewById(R.id.view_info);
                boolean isAppVisible = false;
                if (mContentVisibleMap.containsKey("appId-" + appInfo.getAppId())) {
                    isAppVisible = mContentVisibleMap.get("appId-" + appInfo.getAppId());
                }
                if (isAppVisible) {
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    infoView.setVisibility(View.GONE);
                }
                topView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (infoView.getVisibility() == View.VISIBLE) {
                            infoView.setVisibility(View.GONE);
                            mContentVisibleMap.put("appId-" + appInfo.getAppId(), false);
                        } else {
                            infoView.setVisibility(View.VISIBLE);
                            mContentVisibleMap.put("appId-" + appInfo.getAppId(), true);
                        }
                    }
                });

                TextView projectNameText = (TextView) itemView.findViewById(R.id.tvProjectName);
                projectNameText.setText("所属公司：" + appInfo.getCompanyName());
                TextView appDescText = (TextView) itemView.findViewById(R.id.tvAppDesc);
                appDescText.setText("描述：" + appInfo.getAppDesc());

                final Button loadBtn = (Button) itemView.findViewById(R.id.btnLoad);
                final Button uninstallBtn = (Button) itemView.findViewById(R.id.btnUninstall);
                // Only type "1" apps get buttons. The button text is both the label and the state
                // that the click handler checks later.
                if ("1".equals(appInfo.getAppType())) {
                    String saveFile = CommonUtil.getAppLoadFile(mContext, appInfo.getAppId());
                    // The app counts as installed when index.html exists in its load directory.
                    // For example, a recorded version "1.0" against server "1.1" gives "更新". A
                    // missing or empty recorded version with the files present gives "已安装".
                    if (FileUtil.fileExist(saveFile + File.separator + "index.html")) {
                        String localVersion = "";
                        if (mAppInfoMap.containsKey(appInfo.getAppId())) {
                            localVersion = mAppInfoMap.get(appInfo.getAppId()).getVersion();
                        }
                        if (!StringUtil.isStringNullOrEmpty(localVersion) && !localVersion.equals(appInfo.getVersion())) {
                            loadBtn.setTextAppearance(mContext, R.style.EbeiButtonBlue);
                            loadBtn.setText("更新");
                        } else {
                            loadBtn.setBackgroundResource(R.color.ebei_transparent);
                            loadBtn.setTextColor(getResources().getColor(R.color.ebei_text_common));
                            loadBtn.setText("已安装");
                            loadBtn.setPadding(0, 0, 0, 0);
                        }
                    } else {
                        loadBtn.setTextAppearance(mContext, R.style.EbeiButtonBlue);
                        loadBtn.setText("下载");
                    }
                    loadBtn.setVisibility(View.VISIBLE);
                    // Uninstall is offered for installed or updatable apps and hidden only while
                    // the app still needs a download.
                    if ("下载".equals(loadBtn.getText().toString())) {
                        uninstallBtn.setVisibility(View.INVISIBLE);
                    } else {
                        uninstallBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    loadBtn.setVisibility(View.INVISIBLE);
                    uninstallBtn.setVisibility(View.INVISIBLE);
                }

                final RoundPercentTextView roundPercentTextView = (RoundPercentTextView) itemView.findViewById(R.id.roundPercentTextView);
                roundPercentTextView.setVisibility(View.GONE);

                View dividerView = itemView.findViewById(R.id.view_divider);
                // Every row but the last in the group gets a divider.
                if (i < appInfos.size() - 1) {
                    dividerView.setVisibility(View.VISIBLE);
                } else {
                    dividerView.setVisibility(View.GONE);
                }

                parentView.addView(itemView);

                loadBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A click does nothing while the text is "已安装".
                        if ("下载".equals(loadBtn.getText().toString()) || "更新".equals(loadBtn.getText().toString())) {
                            loadBtn.setVisibility(View.GONE);
                            String saveFile = CommonUtil.getAppLoadFile(mContext, appInfo.getAppId());
                            String downloadFile = CommonUtil.getCacheFile(mContext) + File.separator + appInfo.getAppId() + ".zip";
                            // Old extracted files and any earlier zip are removed before the
                            // download, so a failed download leaves the app shown as "下载" on the
                            // next refresh.
                            FileUtil.deleteFile(saveFile);
                            FileUtil.deleteFile(downloadFile);
                            roundPercentTextView.setVisibility(View.VISIBLE);
                            roundPercentTextView.setRate(0);
                            mHttpService.downloadFile(mContext,
                                    new HttpListener<String>() {

                                        @Override
                                        public void onError(EbeiErrorCode errorCode) {
                                            roundPercentTextView.setVisibility(View.GONE);
                                            loadBtn.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onDoInBackground(String result) {
                                            super.onDoInBackground(result);
                                            String downloadFile = CommonUtil.getCacheFile(mContext) + File.separator + appInfo.getAppId() + ".zip";
                                            // Extraction uses the one-argument getAppLoadFile,
                                            // which is not the per-app directory that the install
                                            // check and the deletes use.
                                            String saveFile = CommonUtil.getAppLoadFile(mContext);
                                            try {
                                                ZipUtil.unzip(downloadFile, saveFile, false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                throw new RuntimeException(e);
                                            }
                                            // The server's AppInfo is saved only after a
                                            // successful unzip, so the next list load reads the
                                            // new version from the DAO.
                                            AppInfoDao.getInstance().insertOrUpdate(appInfo);
                                        }

                                        @Override
                                        public void onSuccess(String result) {
                                            roundPercentTextView.setVisibility(View.GONE);
                                            loadBtn.setVisibility(View.VISIBLE);
                                            // Updating the in-memory map as well makes this
                                            // refresh compare against the new version and show
                                            // "已安装" without reloading.
                                            mAppInfoMap.put(appInfo.getAppId(), appInfo);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    },
                                    new HttpService.HttpLoadListener() {
                                        @Override
                                        public void onLoad(float progress) {
                                            // Progress is cut to an int and stored on the view,
                                            // and the Handler applies it on the main thread.
                                            roundPercentTextView.setTag((int)progress);

                                            Message message = Message.obtain();
                                            message.obj = roundPercentTextView;
                                            mHandler.sendMessage(message);
                                        }
                                    },
                                    appInfo.getAppUrl(), downloadFile);
                        }
                    }
                });
                uninstallBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewUtil.showAlertDialog(mContext,
                                getString(R.string.ebei_tips),
                                getString(R.string.ebei_dialog_confirm_x_remind, getString(R.string.ebei_uninstall) + appInfo.getAppName()),
                                new CommonAlertDialogFragment.OnBtnClickListener() {
                                    @Override
                                    public void onClick(View view,
                                                        CommonAlertDialogFragment dialog) {
                                        ViewUtil.dismissDialog(dialog);
                                        // The progress dialog is shown only while the activity is
                                        // alive. It goes into the field, which onPostExecute
                                        // dismisses.
                                        if (!AppManageActivity.this.isFinishing()) {
                                            mProgressDialog = ViewUtil.showProgressDialog(mContext);
                                        }
                                        // File deletion runs off the main thread. Only the files
                                        // are removed; the DAO record and mAppInfoMap are left as
                                        // they are, so the missing index.html is what turns the
                                        // button back to "下载".
                                        new AsyncTask<Void, Void, Void>() {

                                            @Override
                                            protected Void doInBackground(Void... voids) {
                                                String saveFile = CommonUtil.getAppLoadFile(mContext, appInfo.getAppId());
                                                String downloadFile = CommonUtil.getCacheFile(mContext) + File.separator + appInfo.getAppId() + ".zip";
                                                FileUtil.deleteFile(saveFile);
                                                FileUtil.deleteFile(downloadFile);
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                super.onPostExecute(aVoid);
                                                if (!AppManageActivity.this.isFinishing()) {
                                                    ViewUtil.dismissDialog(mProgressDialog);

                                                }
                                                // The refresh runs even when the activity is
                                                // finishing; only the dialog dismissal depends on it
                                                // still being alive.
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }.execute();
                                    }
                                }, null);
                    }
                });
            }
            return convertView;
        }

        /**
         * Holds only the group-level views. App rows are inflated anew on each bind, so they are
         * not cached here.
         */
        class ViewHolder {
            TextView tvName;
            ImageView arrowView;
            ViewGroup viewContent;
        }

    }

    /**
     * One group: its display name and the apps the server listed under it.
     */
    class ContentItem {
        private String groupName;
        private List<AppInfo> appInfos;

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public List<AppInfo> getAppInfos() {
            // Lazily creates an empty list, so callers never get null.
            if (appInfos == null) {
                appInfos = new ArrayList<>();
            }
            return appInfos;
        }

        public void setAppInfos(List<AppInfo> appInfos) {
            this.appInfos = appInfos;
        }
    }

}
