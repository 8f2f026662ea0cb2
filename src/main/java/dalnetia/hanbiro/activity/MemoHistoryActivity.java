/*
 * Shows a memo tab and a history tab for the item currently held by the app object, toggling
 * visibility between a MemoView and a HistoryView. A custom action bar carries a back button and
 * the item's name. The "memo_history" extra picks the starting tab. The isFirst flag decides which
 * tab clicks trigger a load. Leaving by either the back button or Back clears the app's current
 * item.
 */
package dalnetia.hanbiro.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalnetia.hanbiro.activity.view.memohistory.HistoryView;
import dalnetia.hanbiro.activity.view.memohistory.MemoView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;

public class MemoHistoryActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Values of the "memo_history" extra; a missing extra defaults to the memo tab.
	 */
	public static final int ACTIVITY_MEMO_DATA = 1;
	public static final int ACTIVITY_HISTORY_DATA = 2;

	private HistoryView historyView;
	private MemoView memoView;

	private Button btMemo;
	private Button btHistory;

	private Button btBack;
	private TextView tvName;
	private ActionBar actionBar;
	private LinearLayout left_history_memo_action_bar;
	private boolean isFirst;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memo_history);

		actionBar = getSupportActionBar();
		LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		left_history_memo_action_bar = (LinearLayout) lInflater.inflate(
				R.layout.left_action_bar_history_memo, null);
		btBack = (Button) left_history_memo_action_bar
				.findViewById(R.id.btn_memo_back);
		btBack.setOnClickListener(this);
		tvName = (TextView) left_history_memo_action_bar
				.findViewById(R.id.tv_memo_name);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(left_history_memo_action_bar);
		actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);

		btMemo = (Button) findViewById(R.id.btMemo);
		btHistory = (Button) findViewById(R.id.btHistory);

		memoView = (MemoView) findViewById(R.id.memoview);
		historyView = (HistoryView) findViewById(R.id.historyview);

		btMemo.setOnClickListener(this);
		btHistory.setOnClickListener(this);
		btBack.setOnClickListener(this);

		// Reads the app's current item, so an item must be set before this activity starts.
		tvName.setText(getApp().getItem().mName);
		isFirst = true;

		Bundle extras = getIntent().getExtras();
		// With no extras at all, neither tab is selected and nothing loads.
		if (extras != null) {
			int type = getIntent().getIntExtra("memo_history",
					ACTIVITY_MEMO_DATA);
			switch (type) {
			case ACTIVITY_MEMO_DATA:
				onClick(btMemo);
				// onClick has just set isFirst to false, and setting it back to true lets the next
				// tab click load once more. For example, starting on memo loads memo; then a click
				// on history loads history, and after that no click loads again.
				isFirst = true;
				break;
			case ACTIVITY_HISTORY_DATA:
				onClick(btHistory);
				isFirst = true;
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btHistory) {
			memoView.setVisibility(View.GONE);
			historyView.setVisibility(View.VISIBLE);
			btHistory.setBackgroundResource(R.drawable.memo_tab_highlight);
			btMemo.setBackgroundResource(R.drawable.memo_tab_normal);

			// isFirst is shared by both tabs, so only the click that finds it true triggers a
			// load.
			if (isFirst) {
				historyView.doLoadHistoryList();
				isFirst = false;
			}
		} else if (v == btMemo) {
			memoView.setVisibility(View.VISIBLE);
			historyView.setVisibility(View.GONE);
			btHistory.setBackgroundResource(R.drawable.memo_tab_normal);
			btMemo.setBackgroundResource(R.drawable.memo_tab_highlight);

			if (isFirst) {
				memoView.load();
				isFirst = false;
			}

		} else if (v == btBack) {
			doAfterDestroy();
			finish();

		}
	}

	@Override
	public void onBackPressed() {
		doAfterDestroy();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Called on both exit paths so the app no longer holds this screen's item.
	 */
	private void doAfterDestroy() {
		getApp().setItem(null);
	}

	public CloudiskApp getCloudiskApp() {
		return (CloudiskApp) getApplicationContext();
	}

	@Override
	public CloudiskApp getApp() {
		return (CloudiskApp) getApplicationContext();
	}

}
