/*
 * One row of the history list. It inflates its layout, keeps its text views and, in
 * setHistoryData, shows the entry's type label, its message, and its time formatted by TextUtils
 * followed by a space and the user.
 */
package dalnetia.hanbiro.activity.view.memohistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.infrastructure.TextUtils;
import dalnetia.hanbiro.activity.model.HistoryItemModel;

public class HistoryViewCell extends LinearLayout implements View.OnClickListener{

	private TextView						tvType, tvMessage;
	private TextView						tvDetail;
	private HistoryViewCellListener		listener;
	
	private HistoryItemModel				mCurrentItem;

	public void setListener(HistoryViewCellListener lis) {
		this.listener = lis;
	}

	public HistoryViewCell(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) super.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_history_cell, this, true);

		tvType = (TextView) findViewById(R.id.tvType);
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		
		tvDetail = (TextView) findViewById(R.id.tvDetail);
		
	}

	

	/**
	 * The model must not be null; a recycled cell is simply overwritten by the next call.
	 */
	public void setHistoryData(HistoryItemModel model) {
		this.mCurrentItem = model;
		tvType.setText(HistoryItemModel.getTypeString(super.getContext(), mCurrentItem.mType));
		tvMessage.setText(mCurrentItem.mMessage);
		// Time and user share one text view, for example the formatted time, a space, then the
		// user name.
		tvDetail.setText(TextUtils.getTimeDDMMYYHHMMSSOfString(mCurrentItem.mTime) + " " + mCurrentItem.mUser);
	}

	public interface HistoryViewCellListener {

	}

	@Override
	public void onClick(View v) {
		if (listener == null)
			return;
		
		
	}

}
