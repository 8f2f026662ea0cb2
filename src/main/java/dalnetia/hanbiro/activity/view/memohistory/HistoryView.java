/*
 * Shows the change history of the selected item as a paged, pull-to-refresh list filled from a
 * server request. A load starts in doLoadHistoryList, doLoadHistoryListNoLoadingBar, onRefresh or
 * onLoadMore, and each posts a history-list request whose body it records in currentRequest.
 * doneHTTPRequest drops any reply whose body is not that exact array, checks for an expired
 * session, parses the XML and, on the UI thread, applies the page to mListHistory and refreshes
 * HistoryAdapter. The offset for the next page comes from the id of the last loaded entry, and a
 * full page of 20 keeps the load-more row visible.
 */
package dalnetia.hanbiro.activity.view.memohistory;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import dalnetia.hanbiro.activity.model.HistoryItemModel;
import dalnetia.hanbiro.activity.model.ListHistoryModel;
import dalnetia.hanbiro.activity.xmlparser.XMLHistoryListParser;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;

import java.io.InputStream;

public class HistoryView extends LinearLayout implements RefreshableListView.OnRefreshListener,
		LoadMoreListView.OnLoadMoreListener, HTTPListener {

	/**
	 * Disabled when a request is sent and enabled again once a page has been applied.
	 */
	private RefreshableListView			listView;	

	/**
	 * Paging cursor sent as the offset. At 0 the next reply replaces the list; otherwise it holds
	 * the numeric id of the last loaded entry, not a row count.
	 */
	private int mCurrentOffset;
	/**
	 * Size of the last page received; 20 is read as "more may follow".
	 */
	private int mTotalDownload;

	private HistoryAdapter				mHistoryAdapter;

	private ListHistoryModel mListHistory;

	private Context context;

	/**
	 * Body of the latest request. Replies are matched by reference, so a reply to an older
	 * request, whose array is a different object, is ignored.
	 */
	Object currentRequest;

	private void init() {
		LayoutInflater inflater = (LayoutInflater) super.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_history, this, true);

		listView = (RefreshableListView) findViewById(R.id.listView);

		mListHistory = new ListHistoryModel();
		mHistoryAdapter = new HistoryAdapter(super.getContext());
		// Attached while the model is still empty, so later setAdapters calls find it in place and
		// only send a change notification.
		setAdapters(mHistoryAdapter);

		listView.setOnLoadMoreListener(this);

		listView.setOnRefreshListener(this);

		mCurrentOffset = 0;
		mTotalDownload = 0;


	}

	// END INIT

	private MemoHistoryActivity getActivity() {
		return (MemoHistoryActivity) super.getContext();
	}

	// get selected item
	private BaseItem getItem() {
		return getActivity().getCloudiskApp().getItem();
	}

	// listview set adapter
	private void setAdapters(LoadMoreAdapter adapter) {
		LoadMoreAdapter tmp = listView.getCurrentLoadMoreAdapter();
		// When the same adapter is already attached a change notification is enough; it is
		// attached only when the list has none or a different one.
		if (tmp != null && tmp.equals(adapter)) {
			adapter.notifyDataSetChanged();
		} else {
			listView.setLoadMoreAdapter(adapter);
		}
	}

	// END LISTVIEW

	public HistoryView(Context context) {
		super(context);
		this.context = context;
		init();
	}


	public HistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}


	/**
	 * Resetting the cursor to 0 makes the reply clear the old entries instead of appending to
	 * them.
	 */
	public void doLoadHistoryList() {
		mCurrentOffset = 0;
		mTotalDownload = 0;

		// This page size of 20 must match the 20 tested in doneHTTPRequest to decide whether more
		// pages exist.
		apiLoadHistoryList(getItem().mKey, mCurrentOffset, 20, getActivity().getApp()
				.getCurrentLanguage());

	}

	/**
	 * Same reset as doLoadHistoryList but without the progress dialog; pull-to-refresh uses this
	 * path.
	 */
	public void doLoadHistoryListNoLoadingBar() {
		mCurrentOffset = 0;
		mTotalDownload = 0;

		apiLoadHistoryListNoLoadingBar(getItem().mKey, mCurrentOffset, 20, getActivity().getApp()
				.getCurrentLanguage());
	}


	private void apiLoadHistoryList(String key, int offset, int limit, String lang) {
		// The dialog opened here is closed by stopProcessDialog after the reply has been applied
		// on the UI thread.
		getActivity().showProcessDialog();
		byte[] postData = RequestBuilder.createPostListHistoryFile(key, offset, limit,
				lang).getBytes();
		// Stored before sending so doneHTTPRequest can recognise this reply by reference.
		currentRequest = postData;
		listView.setEnabled(false);
		HTTPController.getInstance().request(
				Constant.HTTP_REQUEST_HISTORY_LIST,
				RequestBuilder.getURL(Prefs.getPreferren(getActivity(), "cloudisk_domain")),
				postData, this);
	}

	private void apiLoadHistoryListNoLoadingBar(String key, int offset, int limit,
			String lang) {
		byte[] postData = RequestBuilder.createPostListHistoryFile(key, offset, limit,
				lang).getBytes();
		currentRequest = postData;
		listView.setEnabled(false);
		HTTPController.getInstance().request(
				Constant.HTTP_REQUEST_HISTORY_LIST,
				RequestBuilder.getURL(Prefs.getPreferren(super.getContext(), "cloudisk_domain")),
				postData, this);
	}

	@Override
	public void onLoadMore(LoadMoreListView loadMoreListView) {
		// Continues from the current cursor without resetting it, so the reply is appended to the
		// loaded entries.
		apiLoadHistoryListNoLoadingBar(getItem().mKey, mCurrentOffset, 20,
				getActivity().getApp().getCurrentLanguage());

	}

	@Override
	public void onRefresh(LoadMoreListView listview) {
		doLoadHistoryListNoLoadingBar();

	}


	@Override
	public void doneHTTPRequest(int paramId, String paramUrl, byte[] paramData,
			InputStream paramResponse) {
		// Only the reply to the latest request body gets past this check.
		if (paramData == currentRequest) {
			if (paramResponse == null) {
				getActivity().stopLoadingOnUIThread(listView);
				getActivity().showAlertOnUIThread(
						super.getContext().getString(R.string.http_error));
			} else {
				// The whole body is read into a string before the stream is closed; a failure to
				// close is only logged.
				String strXml = HTTPUtils.stringFromInputStream(paramResponse);
				try {
					paramResponse.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Log.v(strXml);
				// a bare -3 response means the session has expired
				try {
					// A non-numeric body such as the usual XML makes parseInt throw, and the empty
					// catch lets it fall through to normal parsing.
					int status = Integer.parseInt(strXml);
					if (status == Constant.HTTP_SESSION_EXPIRED) {
						getActivity().stopLoadingOnUIThread(listView);
						getActivity().showAlertOnUIThread(getActivity().getString(R.string.err_session_expired), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getActivity().Logout();
								
							}
						});
						// Returns so an expired-session body is never parsed as a list.
						return;
					}
				} catch (Exception ex) {

				}
				switch (paramId) {
				case Constant.HTTP_REQUEST_HISTORY_LIST:
					// Parsing runs on the thread that delivers the callback; only the model and
					// view updates below are posted to the UI thread.
					final XMLHistoryListParser historyListHandler = new XMLHistoryListParser();
					XMLParserFactory objXMLParserFactory = new XMLParserFactory();
					objXMLParserFactory.parserXML(strXml,
							historyListHandler);
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mCurrentOffset == 0) {
								mListHistory.clear();
							}
							ListHistoryModel tmp = historyListHandler
									.getListHistory();
							mTotalDownload = tmp.getCount();
							mListHistory.add(tmp);
							if (mListHistory.getCount() > 0) {
								// The next offset is the last entry's mId, which must be a decimal
								// integer string or parseInt throws. For example, a last entry
								// with id "105" makes the next load-more request send offset 105.
								mCurrentOffset = Integer
										.parseInt(mListHistory.getItem(
												mListHistory.getCount() - 1).mId);
							}

							// Exactly 20 entries may mean more remain, so the load-more row stays.
							// A page of 7 hides it, and so does an empty one.
							if (mTotalDownload == 20) {
								listView.setShowLoadMore(true);
							} else {
								listView.setShowLoadMore(false);
							}

							// Both completion calls are made because the same reply may answer
							// either a load-more or a pull-to-refresh.
							listView.onLoadMoreCompleted();
							listView.completeRefreshing();
							setAdapters(mHistoryAdapter);
							listView.setEnabled(true);
							getActivity().stopProcessDialog();
						}
					});
					break;


				default:
					// Any other request id only closes the dialog.
					getActivity().stopProcessDialogOnUIThread();
					break;
				}
			}
		}

	}

	/**
	 * Reads mListHistory directly on every call and keeps no copy, so rows match the shared model
	 * after each notification.
	 */
	class HistoryAdapter extends LoadMoreAdapter {
		private Context context;

		public HistoryAdapter(Context c) {
			this.context = c;
		}

		public int getCount() {
			return mListHistory.getCount();
		}

		public Object getItem(int position) {
			return mListHistory.getItem(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is cast to HistoryViewCell, the only row type this adapter creates.
			HistoryViewCell cell = (HistoryViewCell) convertView;
			if (cell == null) {
				cell = new HistoryViewCell(this.context);
			}

			HistoryItemModel item = mListHistory.getItem(position);
			cell.setHistoryData(item);

			// Binding the last row calls the list view's onLoadMore, so reaching the bottom asks
			// for the next page.
			if (position == getCount() - 1) {
				getListView().onLoadMore();
			}

			return cell;
		}
	}
}
