/*
 * Shows the memos attached to the selected item in a paged, pull-to-refresh list, and lets the
 * user write a new memo or remove one. The list, write and remove requests all go through
 * HTTPController with this view as listener and store their body in currentRequest, so
 * doneHTTPRequest handles only the reply to the most recent request of any kind. A list reply is
 * parsed and applied on the UI thread, replacing the list when the cursor is 0 and appending
 * otherwise. A successful write or remove calls onRefresh, which reloads from the start and clears
 * the text field, and MemoViewCell rows report remove taps through MemoViewCellListener.
 */
package dalnetia.hanbiro.activity.view.memohistory;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import dalnetia.hanbiro.activity.MemoHistoryActivity;
import dalnetia.hanbiro.activity.R;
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
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.ListMemoModel;
import dalnetia.hanbiro.activity.model.MemoItemModel;
import dalnetia.hanbiro.activity.xmlparser.XMLMemoListParser;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;
import dalnetia.hanbiro.activity.xmlparser.XMLRemoveMemoParser;

import java.io.InputStream;

public class MemoView extends LinearLayout implements View.OnClickListener, HTTPListener, LoadMoreListView.OnLoadMoreListener, RefreshableListView.OnRefreshListener, MemoViewCell.MemoViewCellListener{

	private EditText						edMemo;
	private Button						btDone;
	/**
	 * Disabled when any request is sent and enabled again once a list page has been applied.
	 */
	private RefreshableListView			listView;	

	/**
	 * Paging cursor. At 0 the next reply replaces the list; otherwise it holds the numeric id of
	 * the last loaded memo, sent as the offset for the next page.
	 */
	private int mCurrentOffset;
	/**
	 * Size of the last page received; 20 means more may follow.
	 */
	private int mTotalDownload;

	private MemoAdapter				mMemoAdapter;

	private ListMemoModel mListMemo;

	private Context context;

	/**
	 * Shared by list, write and remove requests, so sending a new request makes the reply to an
	 * earlier one be ignored.
	 */
	Object currentRequest;

	private void init() {
		LayoutInflater inflater = (LayoutInflater) super.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_memo, this, true);

		edMemo = (EditText) findViewById(R.id.edMemo);
		btDone = (Button) findViewById(R.id.btDone);
		listView = (RefreshableListView) findViewById(R.id.listView);

		btDone.setOnClickListener(this);
		

		mListMemo = new ListMemoModel();
		mMemoAdapter = new MemoAdapter(super.getContext());
		// Attached while the model is still empty, so later setAdapters calls only send a change
		// notification.
		setAdapters(mMemoAdapter);

		listView.setOnLoadMoreListener(this);

		listView.setOnRefreshListener(this);

		mCurrentOffset = 0;
		mTotalDownload = 0;

	}

	/**
	 * Shows the dialog and loads from the current cursor; while mCurrentOffset is still 0 this
	 * fetches the first page.
	 */
	public void load() {
		apiLoadMemoList(getItem().mKey, mCurrentOffset, 20);
	}

	// END INIT

	private MemoHistoryActivity getActivity() {
		return (MemoHistoryActivity) super.getContext();
	}

	// get selected item
	private BaseItem getItem() {
		return getActivity().getApp().getItem();
	}

	// listview set adapter
	private void setAdapters(LoadMoreAdapter adapter) {
		LoadMoreAdapter tmp = listView.getCurrentLoadMoreAdapter();
		// When the same adapter is already attached a change notification is enough; otherwise it
		// is attached.
		if (tmp != null && tmp.equals(adapter)) {
			adapter.notifyDataSetChanged();
		} else {
			listView.setLoadMoreAdapter(adapter);
		}
	}

	// END LISTVIEW


	private void apiLoadMemoList(String key, int offset, int limit) {
		// The dialog opened here, and by write and remove, is closed only after a list reply is
		// applied. Write and remove reach that point through onRefresh.
		getActivity().showProcessDialog();
		byte[] postData = RequestBuilder.createPostListMemo(key, offset, limit).getBytes();
		currentRequest = postData;
		listView.setEnabled(false);
		HTTPController.getInstance().request(
				Constant.HTTP_REQUEST_MEMO_LIST,
				RequestBuilder.getURL(Prefs.getPreferren(super.getContext(), "cloudisk_domain")),
				postData, this);
	}
	
	private void apiLoadMemoListNoLoadingBar(String key, int offset, int limit) {
		byte[] postData = RequestBuilder.createPostListMemo(key, offset, limit).getBytes();
		currentRequest = postData;
		listView.setEnabled(false);
		HTTPController.getInstance().request(
				Constant.HTTP_REQUEST_MEMO_LIST,
				RequestBuilder.getURL(Prefs.getPreferren(super.getContext(), "cloudisk_domain")),
				postData, this);
	}
	
	/**
	 * Sends the memo id rather than the item key; the reply is handled in the remove case of
	 * doneHTTPRequest.
	 */
	private void apiRemoveMemo(String id) {
		getActivity().showProcessDialog();
		byte[] postData = RequestBuilder.createPostRemoveMemo(id).getBytes();
		currentRequest = postData;
		listView.setEnabled(false);
		HTTPController.getInstance().request(
				Constant.HTTP_REQUEST_REMOVE_MEMO,
				RequestBuilder.getURL(Prefs.getPreferren(super.getContext(), "cloudisk_domain")),
				postData, this);
	}
	
	private void apiWriteMemo(String key, String text) {
		getActivity().showProcessDialog();
		byte[] postData = RequestBuilder.createPostWriteMemo(key, text).getBytes();
		currentRequest = postData;
		listView.setEnabled(false);
		HTTPController.getInstance().request(
				Constant.HTTP_REQUEST_WRITE_MEMO,
				RequestBuilder.getURL(Prefs.getPreferren(super.getContext(), "cloudisk_domain")),
				postData, this);
	}

	/**
	 * Empty text sends nothing, but text of only spaces is still sent.
	 */
	private void doWriteMemo() {
		String memo = edMemo.getText().toString();
		if (memo == null || memo.equals(""))
			return;
		
		// The field is cleared only when the write succeeds and onRefresh runs, so a failed write
		// keeps the typed text.
		apiWriteMemo(getItem().mKey, memo);
		
	}

	public MemoView(Context context) {
		super(context);
		this.context = context;
		init();
	}


	public MemoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	@Override
	public void onClick(View v) {
		if (v == btDone){
			doWriteMemo();
		}
	}

	@Override
	public void doneHTTPRequest(int paramId, String paramUrl, byte[] paramData,
			InputStream paramResponse) {
		// Reference match: only the reply to the latest request body is handled.
		if (paramData == currentRequest) {
			if (paramResponse == null) {
				getActivity().stopLoadingOnUIThread(listView);
				getActivity().showAlertOnUIThread(
						super.getContext().getString(R.string.http_error));
			} else {
				String strXml = HTTPUtils.stringFromInputStream(paramResponse);
				try {
					paramResponse.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Log.v(strXml);
				// a bare -3 response means the session has expired
				try {
					// A non-numeric body makes parseInt throw, and the empty catch lets it fall
					// through to the switch below.
					int status = Integer.parseInt(strXml);
					if (status == Constant.HTTP_SESSION_EXPIRED) {
						getActivity().stopLoadingOnUIThread(listView);
						getActivity().showAlertOnUIThread(getActivity().getString(R.string.err_session_expired), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getActivity().Logout();
								
							}
						});
						// Returns so an expired-session body is never parsed.
						return;
					}
				} catch (Exception ex) {

				}
				switch (paramId) {
				case Constant.HTTP_REQUEST_MEMO_LIST:
					final XMLMemoListParser memoListHandler = new XMLMemoListParser();
					XMLParserFactory objXMLParserFactory = new XMLParserFactory();
					objXMLParserFactory.parserXML(strXml,
							memoListHandler);
					// Parsing is done on the callback's thread; the model and list updates run on
					// the UI thread.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mCurrentOffset == 0) {
								mListMemo.clear();
							}
							ListMemoModel tmp = memoListHandler
									.getListMemo();
							mTotalDownload = tmp.getCount();
							mListMemo.add(tmp);
							if (mListMemo.getCount() > 0) {
								// The cursor becomes the last memo's mId, which must be a decimal
								// integer string. For example, a last memo with id "42" makes the
								// next load-more request send offset 42.
								mCurrentOffset = Integer
										.parseInt(mListMemo.getItem(
												mListMemo.getCount() - 1).mId);
							}

							// A full page of 20 keeps the load-more row; a page of 3, or an empty
							// one, hides it.
							if (mTotalDownload == 20) {
								listView.setShowLoadMore(true);
							} else {
								listView.setShowLoadMore(false);
							}

							// Both completion calls are made because the reply may answer either a
							// load-more or a pull-to-refresh.
							listView.onLoadMoreCompleted();
							listView.completeRefreshing();
							setAdapters(mMemoAdapter);
							listView.setEnabled(true);
							getActivity().stopProcessDialog();
						}
					});
					break;
					
					
				case Constant.HTTP_REQUEST_WRITE_MEMO:
					// The write reply is read with the same status parser as the remove reply, and
					// only its status is compared with HTTP_OK.
					XMLRemoveMemoParser writeMemoParser = new XMLRemoveMemoParser();
					XMLParserFactory writeParserFactory = new XMLParserFactory();
					writeParserFactory.parserXML(strXml, writeMemoParser);
					if (writeMemoParser.status == Constant.HTTP_OK) {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Reloads from the first page without a new dialog; that list
								// reply then closes the dialog opened by apiWriteMemo.
								onRefresh();
								
							}
						});
						
					} else {
						getActivity().stopLoadingOnUIThread(listView);
						getActivity().showAlertOnUIThread(
								super.getContext().getString(
										R.string.memo_error_write));
					}

					break;
					
					
				case Constant.HTTP_REQUEST_REMOVE_MEMO:
					XMLRemoveMemoParser removeMemoParser = new XMLRemoveMemoParser();
					XMLParserFactory removeParserFactory = new XMLParserFactory();
					removeParserFactory.parserXML(strXml, removeMemoParser);
					// Success is handled like a write: onRefresh reloads from the start, and the
					// reply closes the dialog.
					if (removeMemoParser.status == Constant.HTTP_OK) {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								onRefresh();
								
							}
						});
						
					} else {
						getActivity().stopLoadingOnUIThread(listView);
						getActivity().showAlertOnUIThread(
								super.getContext().getString(
										R.string.memo_error_delete));
					}

					break;
					

				default:
					// Any other request id only closes the dialog.
					getActivity().stopProcessDialogOnUIThread();
					break;
				}
			}
		}
		
	}

	@Override
	public void onLoadMore(LoadMoreListView loadMoreListView) {
		// Continues from the current cursor without resetting it, so the page is appended.
		apiLoadMemoListNoLoadingBar(getItem().mKey, mCurrentOffset, 20);
	}


	/**
	 * Called after a successful write or remove. It differs from the pull-to-refresh overload only
	 * in clearing edMemo.
	 */
	public void onRefresh() {
		mCurrentOffset = 0;
		mTotalDownload = 0;
		
		apiLoadMemoListNoLoadingBar(getItem().mKey, mCurrentOffset, 20);
		edMemo.setText("");
	}
	
	@Override
	public void onRemoveClick(MemoItemModel item) {
		// Memos that canDelete rejects are ignored without any message.
		if (MemoItemModel.canDelete(item)){
			apiRemoveMemo(item.mId);
		}
		
	}

	class MemoAdapter extends LoadMoreAdapter {
		private Context context;

		public MemoAdapter(Context c) {
			this.context = c;
		}

		public int getCount() {
			return mListMemo.getCount();
		}

		public Object getItem(int position) {
			return mListMemo.getItem(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MemoViewCell cell = (MemoViewCell) convertView;
			if (cell == null) {
				cell = new MemoViewCell(this.context);
			}

			// Set on every bind because a recycled cell may come from elsewhere; MemoView then
			// receives its remove taps.
			cell.setListener(MemoView.this);
			
			MemoItemModel item = mListMemo.getItem(position);
			cell.setMemoData(item);

			// Binding the last row calls the list view's onLoadMore, so reaching the bottom asks
			// for the next page.
			if (position == getCount() - 1) {
				getListView().onLoadMore();
			}

			return cell;
		}
	}

	/**
	 * Pull-to-refresh resets the cursor and reloads without a dialog, and leaves edMemo untouched.
	 */
	@Override
	public void onRefresh(LoadMoreListView listview) {
		mCurrentOffset = 0;
		mTotalDownload = 0;

		apiLoadMemoListNoLoadingBar(getItem().mKey, mCurrentOffset, 20);
		
	}
}
