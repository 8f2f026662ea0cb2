/*
 * Shows a paged, filterable list of history entries, or of notifications from the last five days,
 * fetched from the saved domain and drawn by an inner adapter over the shared mListHistory model.
 * onCreate, the menu handler, pull-to-refresh and load-more all go through a load method that
 * stores its POST body in currentRequest, disables the list and sends the request. doneHTTPRequest
 * drops any response whose body array is not the latest one, parses the XML, then on the UI thread
 * replaces or extends the list, moves the paging cursor and re-enables the list. currentType picks
 * the request kind, and an empty string asks for every type.
 */
package dalnetia.hanbiro.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.http.HTTPListener;
import dalnetia.hanbiro.activity.http.RequestBuilder;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.HTTPUtils;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.listview.LoadMoreAdapter;
import dalnetia.hanbiro.activity.listview.LoadMoreListView;
import dalnetia.hanbiro.activity.listview.RefreshableListView;
import dalnetia.hanbiro.activity.model.HistoryItemModel;
import dalnetia.hanbiro.activity.model.ListHistoryModel;
import dalnetia.hanbiro.activity.view.memohistory.HistoryViewCell;
import dalnetia.hanbiro.activity.xmlparser.XMLHistoryListParser;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HistoryActivity extends BaseActivity implements View.OnClickListener,
		LoadMoreListView.OnLoadMoreListener,RefreshableListView.OnRefreshListener,HTTPListener {
	/**
	 * The format gives yyyyMMdd strings, used only for the notification date range.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private LinearLayout left_history_action_bar;
	private Button btBack;
	private RefreshableListView listView;
	private ListHistoryModel mListHistory;
	private HistoryAdapter mHistoryAdapter;
	/**
	 * Paging cursor sent as offset. After each response it holds the numeric mId of the last
	 * loaded item, not a count of items, and 0 means the first page.
	 */
	private int mCurrentOffset;
	/**
	 * Number of items in the last page received; the value 20 is read as more pages may exist.
	 */
	private int mTotalDownload;
	private String currentType;
	/**
	 * Compared by reference in doneHTTPRequest. Each load builds a new array, so only the response
	 * to the most recent request is applied.
	 */
	byte[] currentRequest;
	private String startTime;
	private String endTime;
	private int currentAction;
	private ActionBar actionBar;
	private TextView tvName;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_layout);
		Calendar calendar = Calendar.getInstance();
		// The notification window runs from five days before today up to today; if today is day
		// 100 of the year, startTime is day 95.
		endTime = dateFormat.format(calendar.getTime());
		calendar.add(Calendar.DAY_OF_YEAR, -5);
		startTime = dateFormat.format(calendar.getTime());
		actionBar = getSupportActionBar();
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		left_history_action_bar = (LinearLayout) inflator.inflate(
				R.layout.left_action_bar_history_, null);
		btBack = (Button) left_history_action_bar
				.findViewById(R.id.btn_history_back);
		btBack.setOnClickListener(this);
		tvName = (TextView)left_history_action_bar.findViewById(R.id.tvName);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(left_history_action_bar);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mListHistory = new ListHistoryModel();
		tvName = (TextView)findViewById(R.id.tvName);
		listView = (RefreshableListView)findViewById(R.id.listView);
		listView.setOnLoadMoreListener(this);
		listView.setOnRefreshListener(this);
		mHistoryAdapter = new HistoryAdapter(this);
		listView.setLoadMoreAdapter(mHistoryAdapter);
		mCurrentOffset = 0;
		mTotalDownload = 0;
		currentType = "";
		// Launching with the boolean extra "key" set opens straight into notification mode;
		// otherwise every history type is loaded.
		if(getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("key")){
			currentType = "NOTIFICATION";
			mCurrentOffset = 0;
			mTotalDownload = 0;
			apiLoadNotification(startTime, endTime, getApp().getCurrentLanguage(),
					mCurrentOffset, 20);
			tvName.setText(getString(R.string.notification));
		}else{
			apiLoadHistoryList(currentType, 0, 20, getApp().getCurrentLanguage());
		}
	}

	private void apiLoadHistoryList(String type, int offset, int limit,
			String lang) {
		showProcessDialog();
		byte[] postData = RequestBuilder.createPostListAllHistoryFile(type,
				offset, limit, lang).getBytes();
		currentRequest = postData;
		// The list stays disabled until the response runnable re-enables it, which blocks
		// overlapping refresh or load-more gestures.
		listView.setEnabled(false);
		HTTPController.getInstance().request(Constant.HTTP_REQUEST_HISTORY_LIST,
				RequestBuilder.getURL(Prefs.getPreferren(
						this.getApplicationContext(),
						"cloudisk_domain")), postData, this);
	}

	/**
	 * Same request as apiLoadHistoryList but with no progress dialog; onRefresh uses it for
	 * history types.
	 */
	private void apiLoadHistoryListNoLoadingBar(String type, int offset,
			int limit, String lang) {
		byte[] postData = RequestBuilder.createPostListAllHistoryFile(type,
				offset, limit, lang).getBytes();
		currentRequest = postData;
		listView.setEnabled(false);
		HTTPController.getInstance().request(Constant.HTTP_REQUEST_HISTORY_LIST,
				RequestBuilder.getURL(Prefs.getPreferren(this,
						"cloudisk_domain")), postData, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflate = getSupportMenuInflater();
		inflate.inflate(R.menu.action_bar_history, menu);
		return true;
	}

	@Override
	protected void onResume() {
		overridePendingTransition(0, 0);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == btBack) {
			this.finish();
		} 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The history_action_more item is skipped; every other item id triggers a reload through
		// doAction.
		if (item.getItemId() != R.id.history_action_more) {
			doAction(item.getItemId());
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An id not in the switch leaves currentType as it was, but the offset is still reset and that
	 * type is reloaded from the first page.
	 */
	private void doAction(int actionID) {
		switch (actionID) {
		case R.id.history_sub_action_total:
			currentType = "";
			break;
		case R.id.history_sub_action_file_upload:
			currentType = "UPLOAD";
			break;
		case R.id.history_sub_action_new_folder:
			currentType = "FOLDER";
			break;
		case R.id.history_sub_action_notification:
			currentType = "NOTIFICATION";
			break;
		case R.id.history_sub_action_download:
			currentType = "DOWNLOAD";
			break;
		case R.id.history_sub_action_preview:
			currentType = "PREVIEW";
			break;
		case R.id.history_sub_action_move:
			currentType = "MOVE";
			break;
		case R.id.history_sub_action_copy:
			currentType = "COPY";
			break;
		case R.id.history_sub_action_edit:
			currentType = "EDIT";
			break;
		case R.id.history_sub_action_edit_image:
			currentType = "IMAGE";
			break;
		case R.id.history_sub_action_delete:
			currentType = "DELETE";
			break;
		case R.id.history_sub_action_restore:
			currentType = "RECOVER";
			break;
		case R.id.history_sub_action_memo:
			currentType = "COMMENT";
			break;
		case R.id.history_sub_action_wedlink:
			currentType = "LINK";
			break;
		case R.id.history_sub_action_share:
			currentType = "SHARE";
			break;
		case R.id.history_sub_action_decrypt:
			currentType = "DECRYPT";
			break;
		case R.id.history_sub_action_ecrypt:
			currentType = "ENCRYPT";
			break;
		case R.id.history_sub_action_guest:
			currentType = "GUEST";
			break;
		case R.id.history_sub_action_rename:
			currentType = "RENAME";
			break;
		case R.id.history_sub_action_file_lock:
			currentType = "LOCK";
			break;
		}
		mCurrentOffset = 0;
		mTotalDownload = 0;
		// Notifications use their own request with the date range, and the title shows the
		// notification string rather than a type name.
		if(currentType.equals("NOTIFICATION")){
			apiLoadNotification(startTime, endTime, getApp().getCurrentLanguage(),
					mCurrentOffset, 20);
			tvName.setText(getString(R.string.notification));
		}else {
			apiLoadHistoryList(currentType, mCurrentOffset, 20,getApp().getCurrentLanguage());
			tvName.setText(HistoryItemModel.getTypeString(this, currentType));
		}
	}

	@Override
	public void onRefresh(LoadMoreListView listview) {
		// Setting the cursor to 0 makes the response handler clear the list before adding the new
		// page. In notification mode a refresh still shows the progress dialog.
		mCurrentOffset = 0;
		mTotalDownload = 0;
		if(currentType.equals("NOTIFICATION"))
			apiLoadNotification(startTime, endTime, getApp().getCurrentLanguage(), mCurrentOffset, 20);
		else
			apiLoadHistoryListNoLoadingBar(currentType, mCurrentOffset,
					20, getApp().getCurrentLanguage());
	}

	@Override
	public void onLoadMore(LoadMoreListView loadMoreListView) {
		// Continues from mCurrentOffset, the id of the last loaded item; if that item's mId is
		// "4521", the next request is sent with offset 4521.
		if(currentType.equals("NOTIFICATION")){
			apiLoadNotification(startTime,endTime,getApp().getCurrentLanguage(),mCurrentOffset, 20);
		}else{
			apiLoadHistoryList(currentType, mCurrentOffset,
					20, getApp()
							.getCurrentLanguage());
		}
	}

	public CloudiskApp getCloudiskApp() {
		return (CloudiskApp) this.getApplicationContext();
	}

	/**
	 * Reads mListHistory of the enclosing activity directly, so notifyDataSetChanged after each
	 * response is what refreshes the rows.
	 */
	class HistoryAdapter extends LoadMoreAdapter {
		private Context context;

		public HistoryAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mListHistory.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mListHistory.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as HistoryViewCell; a new cell is made only when no view is
			// passed in.
			HistoryViewCell view = (HistoryViewCell) convertView;
			if (view == null) {
				view = new HistoryViewCell(context);
			}
			HistoryItemModel item = mListHistory.getItem(position);
			view.setHistoryData(item);
			// Drawing the last row asks the list for the next page, so scrolling to the bottom
			// pages in more data.
			if (position == getCount() - 1) {
				getListView().onLoadMore();
			}
			return view;
		}
	}

	@Override
	public void doneHTTPRequest(int requestId, String url, byte[] request,
			InputStream input) {
		// A response to a request that was later replaced, for example by switching type mid-load,
		// is ignored.
		if (request != currentRequest)
			return;

		if (input == null) {
			stopLoadingOnUIThread(listView);
			showAlertOnUIThread(getString(R.string.http_error));
			return;
		}

		final String data = HTTPUtils.stringFromInputStream(input);
		try {
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v(data);

		try {
			// A body that is just a number is treated as a status code; an XML body throws here,
			// the exception is printed, and processing continues to the parser.
			final int status = Integer.parseInt(data);
			if (status == Constant.HTTP_SESSION_EXPIRED) {
				stopLoadingOnUIThread(listView);
				showAlertOnUIThread(getString(R.string.err_session_expired),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only after the user dismisses the session-expired alert is
								// reLogin called.
								reLogin();
							}
						});
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (requestId) {
		case Constant.HTTP_REQUEST_HISTORY_LIST:
			// Notification responses share this request id, so both kinds are parsed by the
			// history list parser; parsing runs on the calling thread and only the model and view
			// updates move to the UI thread.
			final XMLHistoryListParser historyListHandler = new XMLHistoryListParser();
			XMLParserFactory factory = new XMLParserFactory();
			factory.parserXML(data, historyListHandler);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				// Offset 0 marks a first page or refresh, so old items are dropped before the new
				// page is added.
				if (mCurrentOffset == 0)
					mListHistory.clear();	
			
				ListHistoryModel result = historyListHandler.getListHistory();
				mTotalDownload = result.getCount();
				mListHistory.add(result);
			
				if(mListHistory.getCount()>0){
					// Requires mId to parse as an integer; it becomes the cursor for the next
					// load-more.
					mCurrentOffset = Integer.parseInt(mListHistory.getItem(mListHistory.getCount()-1).mId);
				}
				// A full page of 20 keeps the load-more footer shown. A page of 13, for example,
				// hides it as the end of the data.
				if (mTotalDownload == 20)
						listView.setShowLoadMore(true);
				else
						listView.setShowLoadMore(false);
				listView.onLoadMoreCompleted();
				listView.completeRefreshing();
				mHistoryAdapter.notifyDataSetChanged();
				listView.setEnabled(true);
				stopProcessDialog();
				}
			});
			break;
		default:
			stopProcessDialogOnUIThread();
			break;
		}
	}
	private void apiLoadNotification(String startTime,String endTime,String lang,int offset,int limit){
		// The post body is built before the dialog is shown; the request still uses the history
		// list id, so doneHTTPRequest handles it the same way.
		byte[] postData = RequestBuilder.createPostLoadNofication(startTime,endTime,lang,offset,limit).getBytes();
		showProcessDialog();
		currentRequest = postData;
		listView.setEnabled(false);
		HTTPController.getInstance().request(
				Constant.HTTP_REQUEST_HISTORY_LIST,
				RequestBuilder.getURL(Prefs.getPreferren(this,
						"cloudisk_domain")), postData, this);
	}
}
