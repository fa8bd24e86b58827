/*
 * Shows the messages of one type, taken from the "MESSAGE_TYPE_ID" extra, as a paged
 * pull-to-refresh list read from EMessageDao on a background thread, and merges messages pushed
 * through an "ACTION_MESSAGE_RECEIVE" broadcast into the list. Pull-down resets to page 1 and
 * pull-up asks for the next page; both go through loadMessage, whose onPostExecute shares
 * mCurrentPage, mLastPage and isRefreshing with the refresh listener. Opening the screen marks the
 * type's messages read, and finish then announces a count change. Rows with an invoke URL open
 * CordovaBaseActivity on a web address or a local H5 page.
 */
package com.talvifen.doorapp.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.constants.CommonConstants;
import com.talvifen.doorapp.domain.EMessage;
import com.talvifen.doorapp.domain.dao.EMessageDao;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshBase;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity {

    private Context mContext;
    /**
     * Not bound by ButterKnife; initView takes it from the pull-to-refresh wrapper.
     */
    ListView mListView;
    @BindView(R.id.listView)
    PullToRefreshListView mPullToRefreshView;
    @BindView(R.id.view_title)
    CommonTitleBar mTitleBarView;

    private String mTypeId;

    private List<EMessage> messageList = new ArrayList<>();
    private BaseAdapter mAdapter;
    private EMessageDao mMessageDao;
    /**
     * One-based page last requested; it is advanced before the load runs, and the background query
     * reads it.
     */
    private int mCurrentPage;
    /**
     * -1 while the end is unknown; set to the current page once a page comes back short or empty,
     * after which pull-up stops loading.
     */
    private int mLastPage;
    /**
     * Set before each load and cleared at the end of onPostExecute, so at most one load runs at a
     * time.
     */
    private boolean isRefreshing;
    /**
     * True when marking the type read returned a value above -1, e.g. 0 gives true and -1 gives
     * false.
     */
    private boolean isChange;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 推送消息
            if ("ACTION_MESSAGE_RECEIVE".equals(action)) {
                EMessage message = (EMessage) intent.getSerializableExtra("MESSAGE");
                // Only messages of the shown type are merged; StringUtil.getDefaultString is
                // applied to mTypeId before the compare.
                if (message != null && StringUtil.getDefaultString(mTypeId).equals(message.getTypeId())) {
                    // Relies on EMessage.equals: a matching message is replaced where it stands,
                    // otherwise the new one goes to the top.
                    int index = messageList.indexOf(message);
                    if (index > -1) {
                        messageList.set(index, message);
                    } else {
                        messageList.add(0, message);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_pulltorefreshlistview);
        // Must follow setContentView so the bound views exist before initView uses them.
        ButterKnife.bind(this);
        mContext = this;

        mMessageDao = EMessageDao.getInstance();

        Intent intent = getIntent();
        if (intent != null) {
            mTypeId = intent.getStringExtra("MESSAGE_TYPE_ID");
        }
        initView();
        registerBroadCast();

        isChange = mMessageDao.setMessageReadByType(mTypeId) > -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBroadCast in onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void finish() {
        // Runs before super.finish so the count-change broadcast and RESULT_OK reach the caller.
        if(isChange) {
            Intent intent = new Intent("ACTION_MESSAGE_COUNT_CHANGE");
            sendBroadcast(intent);
            setResult(RESULT_OK);
        }
        super.finish();
    }

    /**
     * 初始化View，加载对应的模块数据
     */
    private void initView() {
        mTitleBarView.setTitle(getString(R.string.ebei_message));

        mAdapter = new MessageAdapter();


        mListView = mPullToRefreshView.getRefreshableView();
        mPullToRefreshView.setScrollLoadEnabled(true);
        mPullToRefreshView.setPullRefreshEnabled(true);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down during a running load only closes the indicator; otherwise page 1
                // and mLastPage -1 re-enable pull-up after the end was reached.
                if (!isRefreshing) {
                    isRefreshing = true;
                    mCurrentPage = 1;
                    mLastPage = -1;
                    loadMessage();
                } else {
                    mPullToRefreshView.onPullDownRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // When the last page is known, pull-up shows the end toast instead of loading. If
                // a load is already running, nothing is done here and that load's onPostExecute
                // closes the indicator.
                if (mCurrentPage != mLastPage) {
                    if (!isRefreshing) {
                        isRefreshing = true;
                        mCurrentPage++;
                        loadMessage();
                    }
                } else {
                    mPullToRefreshView.onPullUpRefreshComplete();
                    Toast.makeText(mContext, R.string.ebei_pull_to_refresh_to_end, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);

        // Starts a pull-down refresh from code, with 300 passed as its delay argument, which is
        // what brings in the first page.
        mPullToRefreshView.doPullRefreshing(true, 300);
    }

    private void registerBroadCast() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("ACTION_MESSAGE_RECEIVE");
        // The permission argument limits delivery to senders that hold it.
        registerReceiver(mBroadcastReceiver, myIntentFilter, "com.lvdu.community.permission.APP_BROADCAST", null);
    }

    /**
     * 分页加载消息列表
     */
    private void loadMessage() {
        // A progress dialog is shown per load and dismissed in onPostExecute.
        final CommonAlertDialogFragment mProgressDialog = ViewUtil.showProgressDialog(mContext);
        new AsyncTask<Void, Void, Void>() {

            private List<EMessage> messageListT = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                messageListT = mMessageDao.getMessageListWithPage(mTypeId, mCurrentPage, CommonConstants.PAGE_SIZE);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Dismissal is skipped while the activity is finishing.
                if (!isFinishing()) {
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                // Page 1 replaces the list instead of appending; the clear happens after the
                // query, so old rows stay visible while loading.
                if (mCurrentPage == 1) {
                    messageList.clear();
                }
                if (messageListT != null && messageListT.size() > 0) {
                    messageList.addAll(messageListT);
                    // A short page is the last one, e.g. page 2 returning fewer rows than
                    // PAGE_SIZE sets mLastPage to 2.
                    if (messageListT.size() < CommonConstants.PAGE_SIZE) {
                        mLastPage = mCurrentPage;
                    }
                } else {
                    // An empty or null page also ends paging; mCurrentPage keeps its advanced
                    // value.
                    mLastPage = mCurrentPage;
                }
                mAdapter.notifyDataSetChanged();
                // Both indicators are closed because either direction may have started this load.
                mPullToRefreshView.onPullDownRefreshComplete();
                mPullToRefreshView.onPullUpRefreshComplete();
                isRefreshing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads messageList directly, so every list change must be followed by notifyDataSetChanged on
     * the main thread.
     */
    class MessageAdapter extends BaseAdapter {

        private float imageWidth;
        private float imageMargin;
        private float maxWidth;

        public MessageAdapter() {
            imageWidth = ViewUtil.dp2px(mContext, 55);
        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public Object getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            // A recycled row reuses the views cached in its tag; only a new row inflates and looks
            // them up.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_list_message_item, null);
                mViewHolder = new ViewHolder();
                mViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                mViewHolder.tvMsg = (TextView) convertView.findViewById(R.id.tvMsg);
                mViewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                mViewHolder.detailView = convertView.findViewById(R.id.view_detail);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            final EMessage message = (EMessage) getItem(position);
            mViewHolder.tvTitle.setText(message.getFromName());
            // A non-empty time string is turned into millis and then into chat-style text;
            // otherwise the field is blank.
            String time = message.getTime();
            if (!StringUtil.isStringNullOrEmpty(time)) {
                time = com.talvifen.doorapp.qqim.util.TimeUtil.getChatTimeStrWithTimeMillis(TimeUtil.getTimeMillis(time));
            } else {
                time = "";
            }
            mViewHolder.tvTime.setText(time);
            mViewHolder.tvMsg.setText(message.getContent());

            // Captured as final so the click listener sees this row's URL.
            final String invokeUrl = message.getInvokeUrl();

            if (StringUtil.isStringNullOrEmpty(invokeUrl)) {
                mViewHolder.detailView.setVisibility(View.GONE);
            } else {
                mViewHolder.detailView.setVisibility(View.VISIBLE);
            }
            // Set on every bind so a recycled row acts on its current message.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!StringUtil.isStringNullOrEmpty(invokeUrl)) {
                        String url = null;
                        // 表示为URL
                        if (invokeUrl.contains("http://") || invokeUrl.contains("https://")) {
                            url = invokeUrl;
                        } else {
                            // 表示为H5模块地址
                            if ("1".equals(message.getMessageType())) {
                                // Builds a file URL to the app folder's index.html with invokeUrl
                                // as the hash route, and stores the sender id under "appId" before
                                // the page opens.
                                url = "file:///" + PublicUtil.getAppFile(mContext) + File.separator
                                        + "index.html#/" + invokeUrl;
                                SPManager.getInstance(mContext).put("appId", message.getFromId());
                            }
                        }

                        if (url != null) {
                            Intent intent = new Intent(mContext, CordovaBaseActivity.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView tvTitle;
            TextView tvMsg;
            TextView tvTime;
            View detailView;
        }
    }
}
