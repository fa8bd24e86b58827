/*
 * Lists the visit records of the owner whose id comes in the ownerId Intent extra, and returns a
 * tapped record to the caller. onCreate creates the Retrofit service and reads the extra. It then
 * calls init before initData, because the request and its callback use the service, the owner id
 * and the adapter. downSecondListTask posts the owner id as JSON. Its listener turns the response
 * into records in onDoInBackground. onSuccess then copies them into visitiorRecordList, which is
 * the same list object the adapter reads, and notifies the adapter. Pull-down repeats the request;
 * pull-up loading is disabled.
 */
package com.talvifen.doorapp.view.opendoor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.opendoor.bean.PostRecordBean;
import com.talvifen.doorapp.view.opendoor.bean.RecordBean;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshBase;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.library.util.XmlToJson;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

public class VisitorRecordActivity extends BaseActivity implements View.OnClickListener {
	private CommonTitleBar commonTitleBar;
	private Context mContext;
	private PullToRefreshListView pullListView = null;
	private ListView listView = null;
	private BaseAdapter listAdapter = null;
	/**
	 * Shared by reference with VisitorRecordAdapter. It must be changed in place and followed by
	 * notifyDataSetChanged; assigning a new list here would leave the adapter on the old one.
	 */
	private List<VisitiorRecord> visitiorRecordList = null;
	private HttpOperateServiceRx mHttpOperateServiceRx;
	private CommonAlertDialogFragment loadingDialog;
	/**
	 * Null when the Intent carries no ownerId extra.
	 */
	private String ownerId;


   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ebei_activity_pulltorefreshlistview);
        mContext = this;
        mHttpOperateServiceRx = HttpService.getInstance().getJsonRxGsonRetrofit().create(HttpOperateServiceRx.class);

		Intent intent = this.getIntent();
		if (intent != null) {
			ownerId = intent.getStringExtra("ownerId");
		}
		init();
		initData();
	}

	private void init() {

		commonTitleBar = (CommonTitleBar) findViewById(R.id.view_title);
        commonTitleBar.setTitle(getString(R.string.ebei_fksq_record));



	
		visitiorRecordList=new ArrayList<>();
		pullListView = (PullToRefreshListView) findViewById(R.id.listView);
		listView=pullListView.getRefreshableView();
		listAdapter=new VisitorRecordAdapter(this, visitiorRecordList);

		listView.setAdapter(listAdapter);
		listView.setDivider(null);
		listView.setSelector(R.color.ebei_transparent);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(true);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData();
				// The refresh indicator closes as soon as the request starts, not when the
				// response arrives. The loading dialog covers the wait.
				pullListView.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VisitiorRecord visitiorRecord = visitiorRecordList.get(position);

				Intent intent = new Intent();
				// Putting the record as an extra relies on VisitiorRecord being Serializable. The
				// screen closes at once with RESULT_OK.
				intent.putExtra("visitiorRecord",visitiorRecord);
				// The caller reads the "visitiorRecord" extra.
				setResult(RESULT_OK, intent);
				finish();
			}
		});

	}

	private void initData() {
        refreshData();
	}

	    private void refreshData() {
        	downSecondListTask();
    }

	@Override
	public void onClick(View v) {
	}

	private void downSecondListTask() {

		showLoadingDialog(getString(R.string.ebei_loading));
		Map<String, String> params = new HashMap<String, String>();
		params.put("ownerId",ownerId);
		// The request body is the Gson JSON of a PostRecordBean that holds only the owner id, sent
		// as UTF-8 JSON.
		PostRecordBean postRecordBean = new PostRecordBean();
		postRecordBean.setOwnerId(ownerId);
		Gson gson = new Gson();
		String strEntity = gson.toJson(postRecordBean);
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), strEntity);
		Call<ResponseBody> call = mHttpOperateServiceRx.getVisitorRecord(body);

		HttpService.getInstance().executeHttp(mContext,
				call,
				new HttpListener<String>() {
					// Each refresh creates a new listener, so these records and resultInt never
					// carry over from one request to the next.
					private ArrayList<VisitiorRecord> visitiorRecords = new ArrayList<VisitiorRecord>();
					// Outcome code read by onSuccess: 0 means no parse set it, 1 means at least
					// one record, 2 means the response parsed but held no records.
					private int resultInt = 0;

					@Override
					public void onStart() {
					}

					@Override
					public void onError(EbeiErrorCode errorCode) {
						// Errors reuse onSuccess. If onDoInBackground has not set resultInt, it is
						// still 0, so the user sees the network failure toast and the list is
						// emptied.
						onSuccess(null);
					}

					@Override
					public void onDoInBackground(String obj) {
						super.onDoInBackground(obj);

						visitiorRecords.clear();
						// First pass: Gson maps the response to RecordBean, and each DataBean is
						// copied into a new VisitiorRecord.
						RecordBean recordBean = gson.fromJson(obj, RecordBean.class);
						int i = 0;
						for (i = 0; i < recordBean.getData().size(); i++) {
							VisitiorRecord visitiorRecord = new VisitiorRecord();
							RecordBean.DataBean dataBean = recordBean.getData().get(i);
							visitiorRecord.setVisitorName(dataBean.getVisitor());
							visitiorRecord.setVisitorReason(dataBean.getVisitReason());
							visitiorRecord.setVisitorPhone(dataBean.getTelephone());
							visitiorRecord.setExpiryDate(dataBean.getAvailDate());
							visitiorRecord.setNid(dataBean.getVisitId());
							// Concatenating with an empty string turns the count into text; for
							// example 6 becomes "6".
							visitiorRecord.setAvailableNum("" + dataBean.getAvailNumber());
							visitiorRecord.setCreateDate(dataBean.getCreateDate());
							visitiorRecords.add(visitiorRecord);
						}
						if (null != visitiorRecords && visitiorRecords.size() > 0) {
							resultInt = 1;
						} else {
							resultInt = 2;
						}
						// Second pass: the response also goes through XmlToJson. When that yields
						// an object, the text is parsed as a JSON array and each entry is appended
						// through VisitiorRecord.initWithJson, which sets resultInt again.
						XmlToJson xmlToJson = new XmlToJson.Builder(obj).build();
						JSONObject jsonObject = xmlToJson.toJson();
						try {
							if (null != jsonObject) {
								JSONArray jsonArray = new JSONArray(obj);
								for (i = 0; i < jsonArray.length(); i++) {
									JSONObject recordObject = jsonArray.getJSONObject(i);
									VisitiorRecord visitiorRecord = new VisitiorRecord();
									visitiorRecord.initWithJson(recordObject.toString());
									visitiorRecords.add(visitiorRecord);
								}
								if (null != visitiorRecords && visitiorRecords.size() > 0) {
									resultInt = 1;
								} else {
									resultInt = 2;
								}
							}
						} catch (Exception e){
							e.printStackTrace();
						}
					}

					@Override
					public void onSuccess(String result) {
						// The dialog is dismissed first, whatever the outcome.
						if (isLoadingDialogShow()) {
							dismissLoadingDialog();
						}
						if (resultInt == 1) {
							visitiorRecordList.clear();
							visitiorRecordList.addAll(visitiorRecords);
							listAdapter.notifyDataSetChanged();
						} else if(resultInt == 2){
							showCustomToast(getResources().getString(R.string.ebei_data_null));
							visitiorRecordList.clear();
							listAdapter.notifyDataSetChanged();
						}else {
							showCustomToast(R.string.ebei_network_load_failure);
							visitiorRecordList.clear();
							listAdapter.notifyDataSetChanged();
						}
					}
				}, String.class, false);
	}

	private void showCustomToast(int msgStringRsId) {
		ViewUtil.toastMsg(mContext, getString(msgStringRsId));
	}

	private void showCustomToast(String msgString) {
		ViewUtil.toastMsg(mContext, msgString);
	}

	private void showLoadingDialog(String msgString) {
		// Shows the progress dialog with the loading string resource and keeps the returned
		// fragment, so that isLoadingDialogShow and dismissLoadingDialog can act on it.
		loadingDialog = ViewUtil.showProgressDialog(mContext, -1, R.string.ebei_loading);
	}

	private boolean isLoadingDialogShow() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			return true;
		} else {
			return false;
		}
	}

	private void dismissLoadingDialog() {
		ViewUtil.dismissDialog(loadingDialog);
	}

}
