/*
 * Lets the user browse cloud folders by swapping one HostFragment per level into the content view
 * under a single tag: tabs start a new back stack, and a folder tap pushes a level onto it.
 * Actions on items come from the quick-action popup, the options menu or the multi-select action
 * mode, and end in HostFragment api calls or in dialogs whose callbacks read the keys kept by
 * chooseDest. The tab and the trash, share and search flags on CloudiskApp are set by showTab and
 * read by initPopup and onCreateOptionsMenu. Transfers go as Messages to DownloadUploadService
 * through a Messenger bound in onCreate and unbound in onDestroy. The service's replies reach
 * IncomingHandler, which updates the rows.
 */
package dalnetia.hanbiro.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import dalnetia.hanbiro.activity.controller.DownloadUploadService;
import dalnetia.hanbiro.activity.controller.FileFolderManager;
import dalnetia.hanbiro.activity.controller.FileUploadDownloadManager;
import dalnetia.hanbiro.activity.dialog.ChooseDestFolderDialog;
import dalnetia.hanbiro.activity.dialog.CommonDialog;
import dalnetia.hanbiro.activity.dialog.DialogMenuFile;
import dalnetia.hanbiro.activity.fragment.HostFragment;
import dalnetia.hanbiro.activity.infrastructure.ActivityUtils;
import dalnetia.hanbiro.activity.infrastructure.Cache;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.GlobalVar;
import dalnetia.hanbiro.activity.infrastructure.MyFileUtils;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.FileItemModel;
import dalnetia.hanbiro.activity.model.FolderItemModel;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;
import dalnetia.hanbiro.activity.quickaction.QuickAction;
import dalnetia.hanbiro.activity.view.SubFolderFileCell;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.Vector;

/**
 * The main screen. It hosts one HostFragment per folder level (tag FRAGMENT_TAGS), runs the
 * quick actions, the multi-select action mode and the options menu on it, and passes transfers
 * to DownloadUploadService.
 */
public class HomeActivity extends BaseActivity implements
		HostFragment.OnListViewChildSelectedListener, QuickAction.OnActionItemClickListener,
		TextView.OnEditorActionListener, ChooseDestFolderDialog.ChooseDestFolderDialogListener,
		CommonDialog.CommonDialogListener, DialogMenuFile.IDialogMenuFileListener {
	/**
	 * Every level is committed under this one tag, so getHostFragment finds whichever level is
	 * currently added.
	 */
	public static final String FRAGMENT_TAGS = "host_fragment";
	/** Key of the user's own root folder. */
	public static final String MyFolder = "my";

	/**
	 * Rebuilt by each initPopup call, so actions from an earlier item never carry over.
	 */
	public QuickAction quickActionPopup;
	/**
	 * Non-null only while the multi-select mode is shown; ShowActionMode uses this to avoid
	 * starting a second one.
	 */
	public ActionMode actionMode;
	/**
	 * When true at onDestroyActionMode, the checked action is skipped; that method resets it to
	 * false.
	 */
	public boolean isBack;
	/**
	 * Keys held from chooseDest until the destination dialog calls onWillCopy, onWillMove or
	 * onWillRestore; each chooseDest overwrites them.
	 */
	private Vector<String> pendingKeys;
	/**
	 * Target the camera writes to; onActivityResult reads it for the two capture request codes.
	 */
	private File captureFile;
	/** Set when a folder's share screens open; the level on screen is reloaded on the way back. */
	private boolean sharing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enter in the search box is handled by onEditorAction.
		searchBox.setOnEditorActionListener(this);
		// Bound through the application context; onDestroy must unbind through the same context.
		getApplicationContext().bindService(new Intent(this, DownloadUploadService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		// On recreation the fragment manager restores the levels itself, so the home tab is built
		// only on a fresh start.
		if (savedInstanceState == null)
			showTab(CloudiskApp.HomeTab, HostFragment.tabHome, "", MyFolder, "");
		openNotifiedItem(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When the activity already exists, a notification's intent arrives here instead of
		// onCreate.
		openNotifiedItem(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A saved share changes the folder's share flag, which the list on screen still holds.
		if (sharing) {
			sharing = false;
			HostFragment f = getHostFragment();
			// Reloads the level on screen, passing its own list view.
			f.onRefresh(f.child_listview);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds with the application context, as in onCreate.
		getApplicationContext().unbindService(mConnection);
	}

	/** A tap on a download notification carries the finished item. */
	private void openNotifiedItem(Intent intent) {
		// Without the extra this is null and nothing is opened.
		BaseItem item = intent.getParcelableExtra(DownloadUploadService.SERVICE_BASEITEM);
		if (item != null)
			doOpenFile(item);
	}

	private HostFragment getHostFragment() {
		// Returns null when no fragment with the tag is added; doOpenFile checks for this, the
		// other callers do not.
		return (HostFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAGS);
	}

	/** Starts a tab afresh: the back stack of folders is dropped. */
	private void showTab(int tab, int kind, String parent, String child, String path) {
		getApp().setCurrentTab(tab);
		getApp().setTrash(false);
		getApp().setShare(false);
		FragmentManager fm = getSupportFragmentManager();
		// Popping every entry inclusively means Back from the new tab never returns to folders of
		// the previous one.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(android.R.id.content,
				HostFragment.newInstance(kind, parent, child, path, 0), FRAGMENT_TAGS).commit();
		// The menu is rebuilt because onCreateOptionsMenu depends on the tab and the flags just
		// set.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onClick(View v) {
		if (v == btnHome) {
			// A cached root list does not set the path, so the name stored by HostFragment is given.
			showTab(CloudiskApp.HomeTab, HostFragment.tabHome, "", MyFolder,
					Prefs.getPreferren(this, MyFolder, ""));
		} else if (v == btnFarvorite) {
			// The same key as parent and child makes HostFragment show the Favorite level itself.
			FolderItemModel fav = ((ListFileFolderModel) Cache.getInstance().get("")).getFavorite();
			showTab(CloudiskApp.FavoriteTab, HostFragment.tabFavorite, fav.mKey, fav.mKey, fav.mName);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The Enter key reports both down and up; only one search is started.
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			String key = getSearchKey();
			hideSoftKeyboard(this);
			// The keyword fills the parent, child and path arguments; returning true consumes the
			// editor action either way.
			showTab(CloudiskApp.SearchTab, HostFragment.tabSearch, key, key, key);
		}
		return true;
	}

	/**
	 * addToBackStack lets Back bring the previous level back; the tapped position is passed on to
	 * the new level.
	 */
	@Override
	public void onChildListViewSelected(BaseItem item, int kind, String key, String keyChild,
			String path, int position) {
		// The folder that was the child becomes the parent of the new level.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
				HostFragment.newInstance(kind, keyChild, key, path, position), FRAGMENT_TAGS)
				.addToBackStack(null).commit();
	}

	/** Called on the HTTP worker thread when the root listing is empty. */
	public void showDialogAndExit() {
		// The alert is posted to the UI thread, and its button closes the app.
		showAlertOnUIThread(getString(R.string.home_nothing_to_show),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitApplication();
					}
				});
	}

	/**
	 * Images of the current list open in the preview; any other file opens in an outside viewer.
	 */
	public void doOpenFile(BaseItem item) {
		// The preview is used only if the item's key is found in the current level's image list; a
		// missing fragment or a key not found (index -1) sends the file to an outside viewer.
		HostFragment f = getHostFragment();
		ListFileFolderModel images = f == null ? null : f.mListFolderChild.getGraphicsListObject();
		int index = images == null ? -1 : images.findPositionByKey(item.mKey);
		if (index >= 0) {
			getApp().setData(images);
			// Off the home tab the items come from several folders, so each path is asked for.
			getApp().setCurrentBackStack(getApp().getCurrentTab() == CloudiskApp.HomeTab
					? item.fullPath.substring(0, item.fullPath.lastIndexOf("/")) : "");
			// The preview gets the image index, the current parent key, the count of all loaded
			// rows and whether more rows can be loaded.
			startActivity(new Intent(this, PreviewBitmapActivity.class)
					.putExtra(Constant.ACTIVITY_PREVIEW_BITMAP, index)
					.putExtra(Constant.ACTIVITY_PREVIEW_BITMAP_PARENT_KEY, f.mChidKey)
					.putExtra(Constant.ACTIVITY_PREVIEW_OFFSET, f.mListFolderChild.getCount())
					.putExtra(Constant.ACTIVITY_IS_SHOW_LOADMORE, f.child_listview.isShowLoadMore()));
		} else {
			// Sets the manager's path from the item's full path, then opens the file at getPath()
			// + "/" + name.
			FileFolderManager.getInstance(this).setPath(item.fullPath);
			ActivityUtils.startExecuteFile(this,
					FileFolderManager.getInstance(this).getPath() + "/" + item.mName);
		}
	}

	// ---- quick-action popup

	private void addAction(int actionId, int title) {
		// The title is a string resource id, resolved here.
		quickActionPopup.addActionItem(actionId, getString(title));
	}

	/**
	 * Offers what the item's permissions allow. In the trash only restore and delete are left. In
	 * search results nothing that reloads the list is offered, because a reload lists the
	 * keyword as a folder.
	 */
	public void initPopup(String childKey, BaseItem item) {
		CloudiskApp app = getApp();
		// A new popup is built for each item, with this activity as its click listener.
		quickActionPopup = new QuickAction(this);
		quickActionPopup.setOnActionItemClickListener(this);
		if (app.isTrash) {
			// Restore needs the upload permission on the destination; the dialog checks it.
			addAction(Constant.POPUP_RESTORE, R.string.popup_restore);
			if (BaseItem.canDelete(item))
				addAction(Constant.POPUP_DELETE, R.string.history_type_delete);
			return;
		}
		// Download is offered for files only and needs the download permission.
		if (item instanceof FileItemModel && BaseItem.canDownload(item))
			addAction(Constant.POPUP_DOWNLOAD, R.string.history_type_download);
		// Hidden while the share view is on.
		if (!app.isShare && BaseItem.canShare(item))
			addAction(Constant.POPUP_SHARE, R.string.history_type_share);
		// History and notification are offered for every item outside the trash.
		addAction(Constant.POPUP_HISTORY, R.string.label_history);
		addAction(Constant.POPUP_NOTIFICATION, R.string.notification);
		if (app.isSearch)
			return;
		// The Favorite tab offers removal and every other tab offers adding, so only one of the
		// two appears.
		if (app.getCurrentTab() == CloudiskApp.FavoriteTab)
			addAction(Constant.POPUP_UN_FAVOURITE, R.string.label_remove_favorite);
		else
			addAction(Constant.POPUP_FAVOURITE, R.string.label_add_favorite);
		if (BaseItem.canCopy(item))
			addAction(Constant.POPUP_COPY, R.string.popup_copy);
		if (BaseItem.canDelete(item))
			addAction(Constant.POPUP_DELETE, R.string.history_type_delete);
		// More is always added; it leads to rename, move and memo, whose permissions onItemClick
		// checks.
		addAction(Constant.POPUP_MORE, R.string.label_more);
	}

	@Override
	public void onItemClick(final QuickAction source, int pos, int actionId) {
		final BaseItem item = source.getData();
		final HostFragment f = getHostFragment();
		// The single-item actions share this one-key vector.
		Vector<String> keys = new Vector<String>();
		keys.add(item.mKey);
		switch (actionId) {
		case Constant.POPUP_DOWNLOAD:
			ListFileFolderModel list = new ListFileFolderModel();
			// The item is sent as a one-item list and marked waiting; IncomingHandler clears that
			// flag on start, finish or fail.
			item.fullPath = "";
			item.mWaitingDownloadToSDCard = true;
			list.addItem(item);
			sendHandler(DownloadUploadService.SERVICE_DOWNLOAD, list);
			f.editModeComplete();
			break;
		case Constant.POPUP_FAVOURITE:
			f.apiFavoriteFile(keys, "ADD");
			break;
		case Constant.POPUP_UN_FAVOURITE:
			f.apiFavoriteFile(keys, "DEL");
			break;
		case Constant.POPUP_DELETE:
			// The second argument is "Y" only while the trash is shown.
			f.apiDeleteFile(keys, getApp().isTrash ? "Y" : "N");
			break;
		case Constant.POPUP_COPY:
			chooseDest(ChooseDestFolderDialog.COPY, keys);
			break;
		case Constant.POPUP_MOVE:
			// Reached through More, which initPopup adds without checking this permission, so it
			// is checked here.
			if (BaseItem.canMove(item))
				chooseDest(ChooseDestFolderDialog.MOVE, keys);
			break;
		case Constant.POPUP_RESTORE:
			chooseDest(ChooseDestFolderDialog.RESTORE, keys);
			break;
		case Constant.POPUP_RENAME:
			// The rename permission is checked here for the same reason as move.
			if (BaseItem.canRename(item))
				showNameDialog(R.string.dlg_rename, GlobalVar.ACTION_BAR_RENAME, item);
			break;
		case Constant.POPUP_MEMO:
		case Constant.POPUP_HISTORY:
			getApp().setItem(item);
			// Memo and history open one screen; the extra picks which data it shows.
			startActivity(new Intent(this, MemoHistoryActivity.class).putExtra(
					Constant.ACTIVITY_MEMO_HISOTRY, actionId == Constant.POPUP_MEMO
					? MemoHistoryActivity.ACTIVITY_MEMO_DATA : MemoHistoryActivity.ACTIVITY_HISTORY_DATA));
			break;
		case Constant.POPUP_SHARE:
			if (item instanceof FolderItemModel) {
				// Only a folder sets sharing, so onRestart reloads the level. A file opens the
				// email screen with its key under "fileId".
				sharing = true;
				startActivity(new Intent(this, ShareFolderActicity.class)
						.putExtra(ShareFolderActicity.FOLDER_ID, item.mKey)
						.putExtra(ShareFolderActicity.FOLDER_IS_SHARE, ((FolderItemModel) item).mShare));
			} else
				startActivity(new Intent(this, SendEmailActivity.class).putExtra("fileId", item.mKey));
			break;
		case Constant.POPUP_NOTIFICATION:
			// The minutes and the labels are matched by position: choosing row 2 sends minutes[2].
			// The preselected row is 1 if a notification is set, otherwise 0.
			final int[] minutes = getResources().getIntArray(R.array.home_notification_minutes);
			showSingleChoiceList(getResources().getStringArray(R.array.home_notification_times),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							f.apiSetNotification(item.mKey, minutes[which]);
						}
					}, item.isNotification() ? 1 : 0);
			break;
		case Constant.POPUP_MORE:
			// The entries of POPUP_MORE_DATA: rename, move, history / memo.
			final int[] more = { Constant.POPUP_RENAME, Constant.POPUP_MOVE, Constant.POPUP_MEMO };
			showSingleChoiceList(POPUP_MORE_DATA, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onItemClick(source, which, more[which]);
				}
			}, -1);
			break;
		}
	}

	private void chooseDest(int mode, Vector<String> keys) {
		// Keys must be stored before the dialog shows, since its callbacks read pendingKeys.
		pendingKeys = keys;
		new ChooseDestFolderDialog(this, mode, this).show();
	}

	@Override
	public void onWillCopy(BaseItem dest) {
		getHostFragment().apiCopyFile(pendingKeys, dest.mKey);
	}

	@Override
	public void onWillMove(BaseItem dest) {
		getHostFragment().apiMoveFile(pendingKeys, dest.mKey);
	}

	@Override
	public void onWillRestore(BaseItem dest) {
		// Restore is reached only from the popup, which passes one key, so only the first key is
		// sent.
		getHostFragment().apiRecoverTrash(dest.mKey, pendingKeys.get(0));
	}

	@Override
	public void onWillUpload(BaseItem dest) {
	}

	private void showNameDialog(int title, int action, BaseItem item) {
		CommonDialog dlg = new CommonDialog(this);
		// The action id and the item come back unchanged in onCommongDialogResponse.
		dlg.setData(getString(title), action, item);
		dlg.setListener(this);
		dlg.show();
	}

	@Override
	public void onCommongDialogResponse(int action, String text, Object data) {
		// New folder passes null data, so it is checked before any cast.
		if (action == GlobalVar.ACTION_BAR_MORE_NEW_FOLDER) {
			getHostFragment().NewFolder(text);
		} else if (!((BaseItem) data).mName.equals(text)) {
			getHostFragment().apiRename(((BaseItem) data).mKey, text);
		}
	}

	// ---- options menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.home, menu);
		CloudiskApp app = getApp();
		// Example: in the trash, upload, new folder and download are hidden and empty trash is
		// shown; in search results, delete is hidden.
		boolean home = app.getCurrentTab() == CloudiskApp.HomeTab && !app.isTrash;
		boolean favorite = app.getCurrentTab() == CloudiskApp.FavoriteTab;
		menu.findItem(R.id.home_upload).setVisible(home);
		menu.findItem(R.id.home_new_folder).setVisible(home);
		menu.findItem(R.id.sub_action_download).setVisible(!app.isTrash);
		menu.findItem(R.id.sub_action_delete).setVisible(!app.isSearch);
		menu.findItem(R.id.sub_action_copy).setVisible(home || favorite);
		menu.findItem(R.id.sub_action_move).setVisible(home || favorite);
		menu.findItem(R.id.sub_action_favorite).setVisible(home);
		menu.findItem(R.id.sub_action_un_favorite).setVisible(favorite);
		menu.findItem(R.id.home_empty_trash).setVisible(app.isTrash);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		HostFragment f = getHostFragment();
		switch (menuItem.getItemId()) {
		case R.id.home_upload:
		case R.id.home_new_folder:
			// Both add to the folder shown, which needs the upload permission.
			BaseItem folder = f.getCurrentItem();
			if (folder == null || !BaseItem.canUpload(folder)) {
				showToast(getString(R.string.no_permission));
			} else if (menuItem.getItemId() == R.id.home_new_folder) {
				showNameDialog(R.string.history_type_new_folder, GlobalVar.ACTION_BAR_MORE_NEW_FOLDER, null);
			} else {
				DialogMenuFile dlg = new DialogMenuFile(this);
				dlg.setListener(this);
				dlg.show();
			}
			break;
		case R.id.sub_action_download:
		case R.id.sub_action_delete:
		case R.id.sub_action_copy:
		case R.id.sub_action_move:
		case R.id.sub_action_favorite:
		case R.id.sub_action_un_favorite:
			// The rows show checkboxes for this action; the action mode confirms or cancels it.
			f.ActionItemId = menuItem.getItemId();
			f.isEditMode = true;
			f.editModeComplete();
			Frezee();
			ShowActionMode();
			break;
		case R.id.home_empty_trash:
			f.apiEmptyTrash();
			break;
		case R.id.home_all_history:
			startActivity(new Intent(this, HistoryActivity.class));
			break;
		case R.id.home_setting:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.home_logout:
			Logout();
			break;
		}
		// The superclass's result is returned for every item, handled or not.
		return super.onOptionsItemSelected(menuItem);
	}

	// ---- upload sources

	@Override
	public void onDialogMenuFileSelected(int menuType) {
		Intent intent;
		if (menuType == DialogMenuFile.DIALOG_MENU_FILE_TAKE_PHOTO
				|| menuType == DialogMenuFile.DIALOG_MENU_FILE_TAKE_VIDEO) {
			boolean photo = menuType == DialogMenuFile.DIALOG_MENU_FILE_TAKE_PHOTO;
			// Named after the current time in milliseconds inside the external cache folder, e.g.
			// "<millis>.jpg" for a photo.
			captureFile = new File(getExternalCacheDir(), System.currentTimeMillis()
					+ (photo ? ".jpg" : ".mp4"));
			intent = new Intent(photo ? MediaStore.ACTION_IMAGE_CAPTURE
					: MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(captureFile));
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT).setType(
					menuType == DialogMenuFile.DIALOG_MENU_FILE_CHOOSE_PHOTO ? "image/*"
							: menuType == DialogMenuFile.DIALOG_MENU_FILE_CHOOSE_VIDEO ? "video/*"
									: "*/*");
		}
		// The menu type is the request code, which onActivityResult uses to tell capture from
		// picking.
		startActivityForResult(intent, menuType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		// Relies on both capture types being numbered no higher than TAKE_VIDEO and every pick
		// type higher. A pick is turned from its content Uri into a file path.
		File file = requestCode <= DialogMenuFile.DIALOG_MENU_FILE_TAKE_VIDEO ? captureFile
				: new File(MyFileUtils.getRealPath(data.getData(), this));
		FileItemModel item = new FileItemModel();
		item.mName = file.getName();
		item.mSize = file.length() + "";
		// The upload goes into the folder shown at the time of the result. The size is the byte
		// length as text.
		item.mPKey = getHostFragment().mChidKey;
		item.fullPath = file.getAbsolutePath();
		item.mWaitingUploadToSDCard = true;
		ListFileFolderModel list = new ListFileFolderModel();
		list.addItem(item);
		sendHandler(DownloadUploadService.SERVICE_UPLOAD, list);
	}

	// ---- multi-select action mode

	public void ShowActionMode() {
		// Only one mode is started; a repeated call while it is shown does nothing.
		if (actionMode == null) {
			actionMode = startActionMode(mActionModeCallback);
			customizeActionModeCloseButton();
		}
	}

	public void closeActionMode() {
		if (actionMode != null) {
			// isBack is set before finish, because finish calls onDestroyActionMode, which would
			// otherwise run the checked action.
			isBack = true;
			actionMode.finish();
			actionMode = null;
		}
	}

	/** Runs the chosen action on the checked rows. */
	private void doCheckedAction(HostFragment f) {
		// The checked rows of the level on screen.
		ListFileFolderModel list = f.mListFolderChild;
		switch (f.ActionItemId) {
		case R.id.sub_action_download:
			sendHandler(DownloadUploadService.SERVICE_DOWNLOAD, list.getCheckedListObjectDownload());
			break;
		case R.id.sub_action_delete:
			f.apiDeleteFile(list.getCheckedListString(), getApp().isTrash ? "Y" : "N");
			break;
		case R.id.sub_action_copy:
			// Copy and move go through the destination dialog, which picks up these keys from
			// pendingKeys.
			chooseDest(ChooseDestFolderDialog.COPY, list.getCheckedListString());
			break;
		case R.id.sub_action_move:
			chooseDest(ChooseDestFolderDialog.MOVE, list.getCheckedListString());
			break;
		case R.id.sub_action_favorite:
			f.apiFavoriteFile(list.getCheckedListString(), "ADD");
			break;
		case R.id.sub_action_un_favorite:
			f.apiFavoriteFile(list.getCheckedListString(), "DEL");
			break;
		}
	}

	/**
	 * The close button confirms the action. Cancel, an emptied selection and closeActionMode set
	 * isBack first, and then only edit mode is left.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Only cancel sets isBack. The close button finishes the mode with isBack false, so
			// the action runs.
			if (item.getItemId() == R.id.action_bar_cancel) {
				isBack = true;
				mode.finish();
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.contextual_actions, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// The action must run before clearCheckList, because it reads the checked rows.
			actionMode = null;
			HostFragment f = getHostFragment();
			if (!isBack)
				doCheckedAction(f);
			isBack = false;
			f.isEditMode = false;
			f.mListFolderChild.clearCheckList();
			UnFrezee();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was left unchanged.
			return false;
		}
	};

	// ---- DownloadUploadService

	private Messenger mService = null;
	/**
	 * The handler is created on the main thread along with the activity, so replies are handled on
	 * the UI thread.
	 */
	final Messenger mRecvHandler = new Messenger(new IncomingHandler());

	/** Messages are dropped while the service is not connected. */
	public void sendHandler(int nType, ListFileFolderModel list) {
		// The list travels as the Message's obj, with the type as what.
		send(Message.obtain(null, nType, list));
	}

	public void sendHandler(int nType, BaseItem item) {
		send(Message.obtain(null, nType, item));
	}

	private void send(Message msg) {
		try {
			// A RemoteException is ignored, so a failed send is dropped just like one made before
			// connecting.
			if (mService != null)
				mService.send(msg);
		} catch (RemoteException e) {
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Registers with replyTo set, so the service can answer through IncomingHandler; arg1
			// marks the sender as the main activity.
			mService = new Messenger(service);
			Message msg = Message.obtain(null, DownloadUploadService.SERVICE_REGISTER_ACTIVITY);
			msg.replyTo = mRecvHandler;
			msg.arg1 = DownloadUploadService.MAIN_ACTIVITY;
			send(msg);
		}

		public void onServiceDisconnected(ComponentName className) {
			// Later sends are dropped until the service connects again.
			mService = null;
		}
	};

	/** Shows transfer states in the rows. */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			BaseItem item = (BaseItem) msg.obj;
			// Whether the message concerns a download or an upload comes from the data bundle, not
			// from the flags on the item.
			boolean download = msg.getData().getInt(DownloadUploadService.SERVICE_TYPE)
					== FileUploadDownloadManager.DOWNLOAD_TYPE;
			HostFragment f = getHostFragment();
			switch (msg.what) {
			// Progress only updates the row's cell, if it has one, and returns without calling
			// editModeComplete.
			case DownloadUploadService.MSG_PROGRESS_CHANGE:
				if (item.mCell != null)
					((SubFolderFileCell) item.mCell).setProgressDownloadUpload(
							msg.getData().getInt(DownloadUploadService.SERVICE_PROGRESS));
				return;
			// The flag for the running kind is set and both waiting flags are cleared.
			case DownloadUploadService.MSG_START_DOWNLOAD_UPLOAD:
				item.mDownloadToSDCard = download;
				item.mWaitingDownloadToSDCard = false;
				item.mUploadToSDCard = !download;
				item.mWaitingUploadToSDCard = false;
				break;
			case DownloadUploadService.MSG_FINISHED_ITEM:
			case DownloadUploadService.MSG_FAIL_ITEM:
				// Finishing or failing clears every transfer flag first.
				item.mDownloadToSDCard = item.mWaitingDownloadToSDCard = false;
				item.mUploadToSDCard = item.mWaitingUploadToSDCard = false;
				int status = msg.getData().getInt(DownloadUploadService.SERVICE_STATUS);
				if (msg.what == DownloadUploadService.MSG_FAIL_ITEM) {
					// A failure shows the item name followed by the message for its status code
					// and kind.
					showToast(item.mName + (download
							? FileUploadDownloadManager.getMessageErrorDownload(HomeActivity.this, status)
							: FileUploadDownloadManager.getMessageErrorUpload(HomeActivity.this, status)));
				} else if (!download) {
					// A finished upload reloads the list so the new file appears.
					f.onRefreshChildList();
				} else if (msg.getData().getInt(DownloadUploadService.SERVICE_PROGRESS)
						== DownloadUploadService.SERVICE_RUN_FILE) {
					doOpenFile(item);
				}
				break;
			case DownloadUploadService.MSG_COMPLETED_REMOVE:
				// Nothing changes on the item; it only reaches editModeComplete below.
				break;
			default:
				// Any other message type returns without updating rows.
				return;
			}
			f.editModeComplete();
		}
	}
}
