/*
 * Lets the user browse server folders and pick a target for copy, move, restore or gallery upload,
 * then hands the picked item to a listener. Entering a folder pushes it on a back stack and the
 * path bar's up action pops it. Each listing comes from the shared Cache when present, or else
 * from paged HTTP requests. Replies reach doneHTTPRequest, which drops any whose post body is not
 * the last one sent, then merges pages into listFolder on the UI thread, where the inner adapter
 * reads them.
 */
package dalnetia.hanbiro.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import dalnetia.hanbiro.activity.BaseActivity;
import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.custom.CustomTitlePath;
import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.http.HTTPListener;
import dalnetia.hanbiro.activity.http.RequestBuilder;
import dalnetia.hanbiro.activity.infrastructure.Cache;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.HTTPUtils;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.listview.LoadMoreAdapter;
import dalnetia.hanbiro.activity.listview.LoadMoreListView;
import dalnetia.hanbiro.activity.listview.RefreshableListView;
import dalnetia.hanbiro.activity.model.BackStackList;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.FolderItemModel;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;
import dalnetia.hanbiro.activity.view.FolderItemCell;
import dalnetia.hanbiro.activity.xmlparser.XMLFolderListParser;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;

import java.io.InputStream;
import java.util.ArrayList;

public class ChooseDestFolderDialog extends Dialog implements View.OnClickListener, LoadMoreListView.OnLoadMoreListener,
		RefreshableListView.OnRefreshListener, CustomTitlePath.CustomTitlePathListener, HTTPListener, AdapterView.OnItemClickListener,
		FolderItemCell.FolderItemCellListener {

	private Button btOk, btCancel;
	private TextView tvTitle;

	Activity activity;

	private CustomTitlePath customTitlePath;
	private RefreshableListView listView;
	private ProgressBar progressBar;
	private FolderAdapter folderAdapter;
	/**
	 * Offset of the next page to request, kept equal to the row count of listFolder after each
	 * load.
	 */
	private int mCurrentOffset;
	/**
	 * Row count of the last page received; paging logic compares it with Constant.DIR_LIMIT.
	 */
	private int mTotalDownloaded;
	private ListFileFolderModel listFolder;
	private BackStackList backStack;
	ArrayList<String> paths;
	int mode;
	private String mKey;

	/**
	 * Post body of the request still awaited, compared by reference against replies; null after a
	 * cache load, so late replies are dropped.
	 */
	Object currentRequest;
	View currentView;
	/**
	 * Row selected in listFolder, or -1 when nothing is selected.
	 */
	int currentIndex;
	/**
	 * Values for mode, fixed at construction, that choose the title, the permission check and the
	 * listener callback.
	 */
	public static int COPY = 0;
	public static int MOVE = 1;
	public static int RESTORE = 2;
	public static int UPLOAD_GALLERY = 3;

	ChooseDestFolderDialogListener listener;

	public BaseActivity getActivity() {
		return (BaseActivity) activity;
	}

	public void stopProgressBarUIThread() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
				// A load that ends without a listing also ends the pull or load-more, and the list
				// can be used again.
				listView.onLoadMoreCompleted();
				listView.completeRefreshing();
				listView.setEnabled(true);
			}
		});
	}

	/**
	 * Marks the list busy and requests one page of dirKey's contents, starting at offset and
	 * holding up to limit rows.
	 */
	private void loadSubFileList(String dirKey, int offset, int limit) {
		progressBar.setVisibility(View.VISIBLE);
		listView.setEnabled(false);
		byte[] postData = RequestBuilder.createPostFileList(getActivity().getApp().getCurrentLanguage(), dirKey, "ALL",
				offset, limit, "", "ASC", "").getBytes();
		currentRequest = postData;
		// This request id is the one parsed in doneHTTPRequest; any other id only stops the progress
		// bar.
		HTTPController.getInstance().request(Constant.HTTP_REQUEST_SUB_FILE_LIST, RequestBuilder.getURL(Prefs.getPreferren(activity, "cloudisk_domain")), postData,
				this);
	}

	/**
	 * Same request as loadSubFileList but without the progress bar; used for load-more and
	 * pull-to-refresh.
	 */
	private void loadSubFileListDontShowProgressBar(String dirKey, int offset, int limit) {
		listView.setEnabled(false);
		byte[] postData = RequestBuilder.createPostFileList(getActivity().getApp().getCurrentLanguage(), dirKey, "ALL", offset, limit, "", "ASC", "")
				.getBytes();
		currentRequest = postData;
		HTTPController.getInstance().request(Constant.HTTP_REQUEST_SUB_FILE_LIST, RequestBuilder.getURL(Prefs.getPreferren(activity, "cloudisk_domain")), postData,
				this);
	}

	/**
	 * Wires up the views, then shows the root listing from the cache entry under key "" or
	 * requests it; in upload mode it also sets the request token from the stored session.
	 */
	public ChooseDestFolderDialog(Activity activity, int mode, ChooseDestFolderDialogListener lis) {
		super(activity);
		this.listener = lis;
		this.mode = mode;
		this.activity = activity;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_choose_dest_folder);

		listFolder = new ListFileFolderModel();

		tvTitle = (TextView) findViewById(R.id.tvTitle);

		this.progressBar = (ProgressBar) findViewById(R.id.processBar);

		customTitlePath = (CustomTitlePath) findViewById(R.id.customTitlePath);
		customTitlePath.setListener(this);

		btCancel = (Button) findViewById(R.id.btCancel);
		btOk = (Button) findViewById(R.id.btOK);

		listView = (RefreshableListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		folderAdapter = new FolderAdapter();

		listView.setLoadMoreAdapter(folderAdapter);
		listView.setOnLoadMoreListener(this);
		listView.setOnRefreshListener(this);
		btOk.setOnClickListener(this);
		btCancel.setOnClickListener(this);

		mCurrentOffset = 0;
		mTotalDownloaded = 0;

		this.backStack = new BackStackList();
		mKey = "";
		Object obj = Cache.getInstance().get(mKey);
		if (obj == null)
			loadSubFileList("", mCurrentOffset, mTotalDownloaded);
		else
			this.doHomeLoadFromLocal(obj);

		if (mode == COPY) {
			this.tvTitle.setText(activity.getString(R.string.popup_copy));
		} else if (mode == ChooseDestFolderDialog.MOVE) {
			this.tvTitle.setText(activity.getString(R.string.popup_move));
		} else if (mode == RESTORE) {
			this.tvTitle.setText(activity.getString(R.string.popup_restore));
		} else if (mode == UPLOAD_GALLERY) {
			RequestBuilder.setToken(Prefs.getPreferren(activity, "cloudisk_session"));
			this.tvTitle.setText(activity.getString(R.string.popup_upload_from_gallery));
		}
		currentIndex = -1;
	}

	/**
	 * Same setup as the other constructor, but keeps paths so that a session expiry in upload mode
	 * can pass them on to the login screen.
	 */
	public ChooseDestFolderDialog(Activity activity, int mode, ChooseDestFolderDialogListener lis, ArrayList<String> paths) {
		super(activity);
		this.listener = lis;
		this.mode = mode;
		this.activity = activity;
		this.paths = paths;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_choose_dest_folder);

		listFolder = new ListFileFolderModel();

		tvTitle = (TextView) findViewById(R.id.tvTitle);

		this.progressBar = (ProgressBar) findViewById(R.id.processBar);

		customTitlePath = (CustomTitlePath) findViewById(R.id.customTitlePath);
		customTitlePath.setListener(this);

		btCancel = (Button) findViewById(R.id.btCancel);
		btOk = (Button) findViewById(R.id.btOK);

		listView = (RefreshableListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		folderAdapter = new FolderAdapter();

		listView.setLoadMoreAdapter(folderAdapter);
		listView.setOnLoadMoreListener(this);
		listView.setOnRefreshListener(this);
		btOk.setOnClickListener(this);
		btCancel.setOnClickListener(this);

		mCurrentOffset = 0;
		mTotalDownloaded = 0;

		this.backStack = new BackStackList();
		mKey = "";
		Object obj = Cache.getInstance().get(mKey);
		if (obj == null)
			loadSubFileList("", mCurrentOffset, mTotalDownloaded);
		else
			this.doHomeLoadFromLocal(obj);

		if (mode == COPY) {
			this.tvTitle.setText(activity.getString(R.string.popup_copy));
		} else if (mode == ChooseDestFolderDialog.MOVE) {
			this.tvTitle.setText(activity.getString(R.string.popup_move));
		} else if (mode == RESTORE) {
			this.tvTitle.setText(activity.getString(R.string.popup_restore));
		} else if (mode == UPLOAD_GALLERY) {
			RequestBuilder.setToken(Prefs.getPreferren(activity, "cloudisk_session"));
			this.tvTitle.setText(activity.getString(R.string.popup_upload_from_gallery));
		}
		currentIndex = -1;
	}

	@Override
	public void onLoadMore(LoadMoreListView loadMoreListView) {
		// Requests the page after the rows already shown, for the folder on top of the back stack.
		loadSubFileListDontShowProgressBar(backStack.topBackStack().mKey, mCurrentOffset, Constant.DIR_LIMIT);
	}

	@Override
	public void onClick(View v) {
		// With no listener set, neither button does anything, not even dismiss.
		if (this.listener != null) {
			if (v == this.btOk) {
				BaseItem item = null;
				// A selected row wins; with no selection the folder on top of the back stack is
				// the target.
				if (currentIndex >= 0) {
					item = listFolder.getItem(currentIndex);
				} else {
					item = backStack.topBackStack();
				}
				// A failed permission check shows a toast and leaves the dialog open so another
				// folder can be picked.
				if (mode == COPY) {
					if (!BaseItem.canCopyExt(item)) {

						getActivity().showToast(activity.getString(R.string.no_permission));
						return;
					}
				} else if (mode == ChooseDestFolderDialog.MOVE) {
					if (!BaseItem.canMoveExt(item)) {

						getActivity().showToast(activity.getString(R.string.no_permission));
						return;
					}
				} else if (mode == RESTORE) {
					if (!BaseItem.canRestore(item)) {

						getActivity().showToast(activity.getString(R.string.no_permission));
						return;
					}
				} else if (mode == UPLOAD_GALLERY) {
					if (!BaseItem.canUpload(item)) {

						getActivity().showToast(activity.getString(R.string.no_permission));
						return;
					}
				}
				if (mode == COPY)
					this.listener.onWillCopy(item);
				else if (mode == ChooseDestFolderDialog.MOVE)
					this.listener.onWillMove(item);
				else if (mode == RESTORE)
					this.listener.onWillRestore(item);
				else if (mode == UPLOAD_GALLERY)
					this.listener.onWillUpload(item);

				this.dismiss();
			} else if (v == this.btCancel) {
				this.dismiss();
				// Cancelling a gallery upload also finishes the host activity.
				if (mode == UPLOAD_GALLERY)
					getActivity().finish();
			}
		}
	}

	@Override
	public void onCustomTitlePathAction(int action) {
		switch (action) {
		case CustomTitlePath.CUSTOM_TITLE_PATH_UP:
			// A stack of size 1 means the root is shown and nothing is popped.
			if (backStack.getSize() != 1)
				doBack();
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the selection, restarts paging and loads the listing of the item that popBackStack
	 * returns. A null or empty key is the root, which keeps file rows and drops the trash row in
	 * restore mode; any other key goes through doSubLoadFromLocal when cached.
	 */
	private void doBack() {
		BaseItem item = backStack.popBackStack();
		this.mKey = item.mKey;
		currentView = null;
		currentIndex = -1;
		if (item.mKey == null || item.mKey.equals("")) {
			mCurrentOffset = 0;
			mTotalDownloaded = 0;
			Object obj = Cache.getInstance().get("");
			if (obj == null)
				loadSubFileList("", mCurrentOffset, Constant.DIR_LIMIT);
			else
				this.doHomeLoadFromLocal(obj);
		} else {
			mCurrentOffset = 0;
			mTotalDownloaded = 0;
			Object obj = Cache.getInstance().get(item.mKey);
			if (obj == null)
				loadSubFileList(item.mKey, mCurrentOffset, Constant.DIR_LIMIT);
			else
				this.doSubLoadFromLocal(obj);
		}
	}

	@Override
	public void doneHTTPRequest(int id, String url, byte[] data, InputStream response) {
		// Reference comparison: a reply to an older request, or one arriving after a cache load,
		// is ignored.
		if (data == currentRequest) {
			if (response == null) {
				// error
				stopProgressBarUIThread();
				getActivity().showAlertOnUIThread(activity.getString(R.string.http_error));
			} else {
				String strXml = HTTPUtils.stringFromInputStream(response);
				try {
					response.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Log.v(strXml);
				// A body that parses as an integer is an error code. Only the session-expired code
				// is handled here; any other number or a non-numeric body goes on to XML parsing.
				try {
					int errorCode = Integer.parseInt(strXml);
					if (errorCode == Constant.HTTP_SESSION_EXPIRED) {
						getActivity().showAlertOnUIThread(getActivity().getString(R.string.err_session_expired),

						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mode == UPLOAD_GALLERY) {
									getActivity().finish();
									getActivity().doExitAndShowLoginForUpload(paths);
								} else {
									getActivity().doExitAndShowLogin();
								}
							}
						});
						return;
					}

				} catch (Exception e) {
				}

				switch (id) {
				case Constant.HTTP_REQUEST_SUB_FILE_LIST:
					XMLFolderListParser handler = new XMLFolderListParser();
					XMLParserFactory factory = new XMLParserFactory();
					factory.parserXML(strXml, handler);
					final ListFileFolderModel tmp = handler.getList();
					// The list the adapter shows, like the views, is touched only on the UI thread.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
					// Offset 0 means a new folder or a refresh, so the new page replaces the rows
					// instead of adding to them.
					if (mCurrentOffset == 0) {
						listFolder.clear();
					}
					// Size of this page alone, taken before it is merged.
					mTotalDownloaded = tmp.getCount();
					listFolder.add(tmp);

					// Taken before the trash row is removed, so the count still includes that row.
					mCurrentOffset = listFolder.getCount();
					FolderItemModel trashItem = null;
					if (mode == ChooseDestFolderDialog.RESTORE) {
						for (BaseItem model : listFolder.getList()) {
							// Rows kept from a cached root listing may be files; only a folder can be
							// the trash.
							if (!(model instanceof FolderItemModel))
								continue;
							FolderItemModel item = (FolderItemModel) model;
							if (item.mKind.equals("TRASH"))
								trashItem = item;
						}
						if (trashItem != null) {
							listFolder.removeObject(trashItem);
						}
					}
							// A page of exactly DIR_LIMIT rows may have more after it, so the
							// load-more row is shown; a shorter page hides it.
							if (mTotalDownloaded == Constant.DIR_LIMIT) {
								listView.setShowLoadMore(true);
							} else {
								listView.setShowLoadMore(false);
							}
							listView.onLoadMoreCompleted();
							listView.completeRefreshing();
							customTitlePath.setPathText(backStack);
							folderAdapter.notifyDataSetChanged();
							listView.setEnabled(true);
							progressBar.setVisibility(View.GONE);
						}
					});
					break;
				default:
					stopProgressBarUIThread();
					break;
				}
			}
		}
	}

	/**
	 * Reads through the listFolder field, so it shows the list even after a cache load puts a new
	 * list in that field.
	 */
	public class FolderAdapter extends LoadMoreAdapter {
		@Override
		public int getCount() {
			return listFolder.getCount();
		}

		@Override
		public Object getItem(int position) {
			return listFolder.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BaseItem item = listFolder.getItem(position);
			FolderItemCell cell = (FolderItemCell) convertView;
			if (cell == null)
				cell = new FolderItemCell(activity);
			// A recycled cell is given the listener and the row data again, so it never shows a
			// previous row.
			cell.setListener(ChooseDestFolderDialog.this);
			cell.setFileItemData(item);
			return cell;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Tapping the selected row again keeps it selected; tapping another row moves the
		// selection and records its position.
		if (view == this.currentView) {
			currentView.setSelected(true);
		} else {
			if (currentView != null)
				currentView.setSelected(false);
			view.setSelected(true);
			this.currentView = view;
			this.currentIndex = position;
		}
	}

	/**
	 * Shows the cached root listing. In restore mode it drops the folder whose kind is TRASH from
	 * the list returned by copy(), and passes null to the path bar for the root.
	 */
	private void doHomeLoadFromLocal(Object obj) {
		currentRequest = null;
		listView.setEnabled(true);
		listFolder = ((ListFileFolderModel) obj).copy();
		FolderItemModel trashItem = null;
		if (this.mode == ChooseDestFolderDialog.RESTORE) {
			for (BaseItem model : this.listFolder.getList()) {
				// The cached listing may hold files; only a folder can be the trash.
				if (!(model instanceof FolderItemModel))
					continue;
				FolderItemModel item = (FolderItemModel) model;
				if (item.mKind.equals("TRASH"))
					trashItem = item;
			}
			if (trashItem != null) {
				this.listFolder.removeObject(trashItem);
			}
		}
		folderAdapter.notifyDataSetChanged();
		customTitlePath.setPathText(null);
		mCurrentOffset = listFolder.getCount();
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Shows a cached sub-folder listing with file rows trimmed and the path bar set from the back
	 * stack.
	 */
	private void doSubLoadFromLocal(Object obj) {
		currentRequest = null;
		listView.setEnabled(true);
		listFolder = ((ListFileFolderModel) obj).copy().trimFileItem();
		folderAdapter.notifyDataSetChanged();
		mCurrentOffset = listFolder.getCount();

		// A count that is a whole multiple of DIR_LIMIT shows load-more. With a limit of 50, 100
		// rows give 0 and show it, while 73 rows give 23 and hide it; 0 rows also show it.
		mTotalDownloaded = listFolder.getCount() % Constant.DIR_LIMIT;
		if (mTotalDownloaded == 0) {
			listView.setShowLoadMore(true);
		} else {
			listView.setShowLoadMore(false);
		}
		customTitlePath.setPathText(backStack);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onGoNext(BaseItem item) {
		currentView = null;
		currentIndex = -1;
		backStack.pushBackStack(item);
		mCurrentOffset = 0;
		mTotalDownloaded = 0;
		this.mKey = item.mKey;
		Object obj = Cache.getInstance().get(item.mKey);
		if (obj == null)
			loadSubFileList(item.mKey, mCurrentOffset, Constant.DIR_LIMIT);
		else
			this.doSubLoadFromLocal(obj);
	}

	@Override
	protected void onStop() {
		// Clears the selection so a reopened dialog does not send a stale row.
		super.onStop();
		currentView = null;
		currentIndex = -1;
	}

	@Override
	public void onRefresh(LoadMoreListView listview) {
		// Offset 0 makes the reply replace the current rows instead of adding to them.
		mCurrentOffset = 0;
		mTotalDownloaded = 0;
		loadSubFileListDontShowProgressBar(backStack.topBackStack().mKey, mCurrentOffset, Constant.DIR_LIMIT);
	}

	/**
	 * One callback per mode, each given the chosen destination item.
	 */
	public interface ChooseDestFolderDialogListener {
		public void onWillMove(BaseItem item);

		public void onWillCopy(BaseItem item);

		public void onWillRestore(BaseItem item);

		public void onWillUpload(BaseItem item);
	}

}
