/*
 * Binds each VisitiorRecord to a row of ebei_visitor_record_item and reuses rows through a
 * ViewHolder stored as the view's tag. The list is the activity's own list object, so after
 * notifyDataSetChanged the count and rows follow its current contents. Both dates are cut to their
 * first 10 characters, and the available count is shown halved.
 */
package com.talvifen.doorapp.view.opendoor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.library.util.MathUtil;
import com.talvifen.library.util.StringUtil;

import java.util.List;

public class VisitorRecordAdapter extends BaseAdapter {
	private Context mContext;
	private List<VisitiorRecord> visitiorRecordList;

	public VisitorRecordAdapter(Context context, List<VisitiorRecord> visitiorRecordList) {
		this.mContext = context;
		this.visitiorRecordList = visitiorRecordList;
	}

	@Override
	public int getCount() {
		return visitiorRecordList.size();
	}

	@Override
	public Object getItem(int position) {
		return visitiorRecordList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// A new row is inflated and its six text views are found once. A recycled row brings its
		// holder from the tag, so below only the text is set.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ebei_visitor_record_item, null);
			mViewHolder = new ViewHolder();
			mViewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			mViewHolder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
			mViewHolder.timesText = (TextView) convertView.findViewById(R.id.tv_times);
			mViewHolder.daysText = (TextView) convertView.findViewById(R.id.tv_days);
			mViewHolder.reasonText = (TextView) convertView.findViewById(R.id.tv_reason);
			mViewHolder.dateText = (TextView) convertView.findViewById(R.id.tv_date);

			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		VisitiorRecord info = visitiorRecordList.get(position);

		mViewHolder.nameText.setText(info.getVisitorName());
		mViewHolder.numberText.setText(info.getVisitorPhone());
		if (!StringUtil.isEmpty(info.getExpiryDate())){
			String expiryDate = info.getExpiryDate();
			// A longer value keeps only its first 10 characters; for example, a 19-character
			// timestamp shows its leading 10. A shorter value is shown whole.
			if (expiryDate.length() > 10){
				expiryDate = expiryDate.substring(0, 10);
			}
			mViewHolder.daysText.setText("有效期至："+ expiryDate);
		} else{
			// Set to empty because a recycled row may still show the previous record's text.
			mViewHolder.daysText.setText("");
		}

		mViewHolder.reasonText.setText(info.getVisitorReason());
		String date = info.getCreateDate();
		// Unlike the expiry date, a null creation date is passed to setText as is.
		if (date != null && date.length() > 10){
			date = date.substring(0, 10);
		}
		mViewHolder.dateText.setText(date);
		String availableNum = "";
		if (!StringUtil.isStringNullOrEmpty(info.getAvailableNum())){
			// Integer division halves the stored count: "6" shows 3 and "5" shows 2.
			int values = MathUtil.parseInt(info.getAvailableNum())/2;
			availableNum  = "" + values;
		}
		// A null or empty count still shows the label, with nothing after it.
		mViewHolder.timesText.setText("次数：" + availableNum);
		return convertView;
	}

	class ViewHolder {
		private TextView nameText;
		private TextView numberText;
		private TextView timesText;
		private TextView daysText;
		private TextView reasonText;
		private TextView dateText;
	}
}
