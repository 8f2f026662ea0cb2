/*
 * One row of the memo list. It shows the memo's user name, its time formatted by TextUtils and its
 * text, and it forwards taps on its remove button to a MemoViewCellListener together with the memo
 * it currently shows.
 */
package dalnetia.hanbiro.activity.view.memohistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.infrastructure.TextUtils;
import dalnetia.hanbiro.activity.model.MemoItemModel;

public class MemoViewCell extends LinearLayout implements View.OnClickListener{

	private TextView						tvName, tvDate;
	private TextView						tvComment;
	private Button						btRemove;
	private MemoViewCellListener		listener;
	
	private MemoItemModel				mCurrentItem;

	public void setListener(MemoViewCellListener lis) {
		this.listener = lis;
	}

	public MemoViewCell(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) super.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_memo_cell, this, true);

		tvName = (TextView) findViewById(R.id.tvName);
		tvDate = (TextView) findViewById(R.id.tvDate);
		
		tvComment = (TextView) findViewById(R.id.tvCommentText);
		
		btRemove = (Button) findViewById(R.id.btRemove);
		// The cell handles the button itself, so the listener learns which memo was tapped, not
		// which view.
		btRemove.setOnClickListener(this);
	}

	

	public void setMemoData(MemoItemModel model) {
		// Kept so a remove tap reports the memo bound last, which is the right row even after the
		// cell is recycled.
		this.mCurrentItem = model;
		tvName.setText(mCurrentItem.mUserName);
		tvDate.setText(TextUtils.getTimeOfStringExt(mCurrentItem.mTime));
		
		tvComment.setText(mCurrentItem.mMemoText);
	}

	@Override
	public void onClick(View v) {
		// With no listener set, a remove tap does nothing.
		if (listener == null)
			return;
		if (v == btRemove){
			listener.onRemoveClick(mCurrentItem);
		}
		
	}
	
	/**
	 * MemoView implements this and removes the memo only when MemoItemModel.canDelete allows it.
	 */
	public interface MemoViewCellListener {
		public void onRemoveClick(MemoItemModel item);
	}

}
