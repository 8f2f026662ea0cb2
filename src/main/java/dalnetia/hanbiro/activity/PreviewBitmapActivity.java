/*
 * A full-screen image pager over a file list taken from the app object: it shows each image from
 * its local copy and leaves downloads and uploads to a bound background service, talking to it
 * over Messenger. Selecting a page calls setBitmapItem. If the file is on storage, a
 * BitmapAsyncTask decodes it. Otherwise the item is queued for download, and the progress, finish
 * and failure replies return through IncomingHandler to redraw that page's cell. Menu actions post
 * HTTP requests, and doneHTTPRequest handles a reply only if it belongs to the latest request.
 * Editing rotates the picture in 90-degree steps, writes the result over the local file and queues
 * it for upload; if the upload fails, the rotation is undone on disk.
 */
package dalnetia.hanbiro.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalnetia.hanbiro.activity.controller.FileFolderManager;
import dalnetia.hanbiro.activity.controller.FileThumbManager;
import dalnetia.hanbiro.activity.controller.FileUploadDownloadManager;
import dalnetia.hanbiro.activity.controller.PreviewDownloadSyncService;
import dalnetia.hanbiro.activity.custom.zoomimageview.TouchImageView;
import dalnetia.hanbiro.activity.custom.zoomimageview.TouchViewPager;
import dalnetia.hanbiro.activity.custom.zoomimageview.ViewPagerCell;
import dalnetia.hanbiro.activity.dialog.CommonDialog;
import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.http.HTTPListener;
import dalnetia.hanbiro.activity.http.RequestBuilder;
import dalnetia.hanbiro.activity.infrastructure.ActivityUtils;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.GlobalVar;
import dalnetia.hanbiro.activity.infrastructure.GraphicsUtil;
import dalnetia.hanbiro.activity.infrastructure.HTTPUtils;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;
import dalnetia.hanbiro.activity.pref.Prefs;
import dalnetia.hanbiro.activity.quickaction.QuickAction;
import dalnetia.hanbiro.activity.xmlparser.XMLCommonParser;
import dalnetia.hanbiro.activity.xmlparser.XMLCommonParserExt;
import dalnetia.hanbiro.activity.xmlparser.XMLFileInfoParser;
import dalnetia.hanbiro.activity.xmlparser.XMLFileListParser;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;
import dalnetia.hanbiro.activity.xmlparser.XMLRenameParser;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Vector;

/**
 * Acts as its own listener for HTTP replies, page changes, clicks, quick-action items and the
 * rename dialog, so most of the control flow comes back into this one class.
 */
public class PreviewBitmapActivity extends BaseActivity implements
		HTTPListener, ViewPager.OnPageChangeListener, View.OnClickListener,
		TouchViewPager.OnTouchViewPagerListener, QuickAction.OnActionItemClickListener,
		CommonDialog.CommonDialogListener {
	private TouchViewPager viewPager;
	private TextView tvName;
	private Button btBack;
	private ImageAdapter adapter;
	/**
	 * Offset for the next page request. It starts from the "position__" extra and grows by the
	 * count of each page that arrives.
	 */
	private int mOffset;
	private boolean isShowLoadmore;
	/**
	 * Folder key sent with each further page request in loadSubFileList.
	 */
	private String mChildKey;
	private ActionBar actionBar;
	private int selectedIndexFromMainActivity;

	private ListFileFolderModel mListItem;

	private Button btCancel, btDone, btRotateBitmap;
	private RelativeLayout reConfirm;
	/**
	 * Folder path used when an item has no fullPath of its own; the item's name is then appended
	 * to it.
	 */
	private String backStackPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_bitmap);
		// init binds the service and builds the pager. If the app holds no list, it finishes and
		// opens the login screen instead.
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("Preview Bitmap Activity Destroy");
		try {
			// doBack has already unbound when the back key or back button was used, so this second
			// unbind throws IllegalArgumentException; the catch absorbs it.
			doUnbindService();
		} catch (Exception ex) {
			Log.v(ex.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// The service is unbound before super finishes the activity; onDestroy then tolerates the
		// second unbind.
		doBack();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Tapping the image toggles the action bar only while paging is on, so it does nothing in
		// rotate mode, where paging is turned off.
		if (v instanceof TouchImageView) {
			if (viewPager.isPageEnable()) {
				if(actionBar.isShowing()) {
					actionBar.hide();
				} else {
					actionBar.show();
				}
			}
		} else if (v == btBack) {
			doBack();
			finish();
		} else if (v == btDone) {
			// currentDegrees is kept in 0..270 by the modulo in the rotate branch. Four taps bring
			// it back to 0, so Done then behaves as if nothing changed.
			if (currentDegrees > 0) {
				btRotateBitmap.setVisibility(View.GONE);
				btDone.setVisibility(View.GONE);
				// store
				BaseItem item = mListItem.getItem(viewPager.getCurrentItem());
				// The file path is built the same way as in setBitmapItem: reset the manager,
				// point it at the item's folder path, then append the file name.
				FileFolderManager.getInstance(this).setDefault();
				FileFolderManager.getInstance(this).setPath(item.fullPath);
				String path = FileFolderManager.getInstance(this).getPath()
						+ "/" + item.mName;
				// isUpload is true, so the rotated file is queued for upload once it has been
				// written.
				new RotateBitmapAsyncTask(viewPager.getCurrentCell(), item,
						true).execute(path);
			} else {
				// With no net rotation, edit mode ends and the page is redrawn from the local
				// file, with no download queued.
				reConfirm.setVisibility(View.GONE);
				btRotateBitmap.setVisibility(View.GONE);
				setBitmapItemDontDownload(viewPager.getCurrentCell(),
						viewPager.getCurrentItem(), false);
				viewPager.setPageEnable(true);
			}
		} else if (v == btCancel) {
			// A visible Done button means Done has not been pressed yet: only the on-screen
			// rotation exists, and refreshZoom resets it. Once Done has been pressed and hidden,
			// Cancel instead asks the service to drop the queued upload for this item.
			if (btDone.getVisibility() == View.VISIBLE) {
				reConfirm.setVisibility(View.GONE);
				btRotateBitmap.setVisibility(View.GONE);
				viewPager.getCurrentCell().getTouchImageView().refreshZoom();

				lastDegrees = 0;
				currentDegrees = 0;
			} else {
				reConfirm.setVisibility(View.GONE);
				btDone.setVisibility(View.VISIBLE);
				btRotateBitmap.setVisibility(View.GONE);
				currentDegrees = 0;
				BaseItem item = mListItem.getItem(viewPager.getCurrentItem());
				sendHandler(PreviewDownloadSyncService.SERVICE_REMOVE_UPLOAD_WITH_EXIST_FILEKEY, item);
			}

			viewPager.setPageEnable(true);
		} else if (v == btRotateBitmap) {
			// Example: at 270, one more tap gives 360, and the modulo turns that into 0.
			currentDegrees += DEFAULT_ROTATE_DEGREES;
			currentDegrees %= 360;
			// Only the displayed bitmap turns here; the file on storage is rewritten when Done is
			// pressed.
			viewPager.getCurrentCell().getTouchImageView()
					.postRotateBitmap(DEFAULT_ROTATE_DEGREES);

		}

	}

	@Override
	public void onCommongDialogResponse(int action, String name, Object data) {
		switch (action) {
		case GlobalVar.ACTION_BAR_RENAME:
			if (data != null) {
				BaseItem item = (BaseItem) data;
				// A rename is sent only when the name actually changed. mNewName holds the new
				// name until the rename reply applies it to the item and the local file.
				if (!item.mName.equals(name)) {
					item.mNewName = name;
					apiRename(item.mKey, name);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onSingleTapConfirm(MotionEvent e) {
	}

	/**
	 * Step added for each press of the rotate button.
	 */
	private static final float DEFAULT_ROTATE_DEGREES = 90;
	/**
	 * Net rotation waiting to be applied. RotateBitmapAsyncTask reads this same field on its
	 * background thread, and the upload-failure path sets it negative to undo a rotation.
	 */
	private float currentDegrees;
	/**
	 * Rotation most recently written to the file on storage, or 0 after a reset.
	 */
	private float lastDegrees;

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		BaseItem item = mListItem.getItem(viewPager.getCurrentItem());

		switch (actionId) {
		case Constant.POPUP_SHARE:
			// Sharing needs a known path. The File is built straight from fullPath.
			if (item.fullPath != null && !item.fullPath.equals("")) {
				File f = new File(item.fullPath);
				ActivityUtils.shareFile(this, f);
			}
			break;
		case Constant.POPUP_FAVOURITE:
			Vector<String> v = new Vector<String>();
			v.add(item.mKey);
			apiFavoriteFile(v, "ADD");
			break;
		case Constant.POPUP_MEMO:
			Intent intent = new Intent(this, MemoHistoryActivity.class);
			intent.putExtra("memo_history", MemoHistoryActivity.ACTIVITY_MEMO_DATA);
			getApp().setItem(item);
			startActivity(intent);
			break;
		case Constant.POPUP_EDIT_IMAGE:
			viewPager.setPageEnable(false);
			viewPager.getCurrentCell().getTouchImageView().refreshZoom();
			btRotateBitmap.setVisibility(View.VISIBLE);
			currentDegrees = 0;
			lastDegrees = 0;
			break;
		case Constant.POPUP_RENAME:
			if (BaseItem.canRename(item)) {
				CommonDialog dlg = new CommonDialog(this);
				dlg.setData(getString(R.string.dlg_rename),
						GlobalVar.ACTION_BAR_RENAME, item);
				dlg.setListener(this);
				dlg.show();
			}
			break;
		case Constant.POPUP_DELETE_IMAGE:
			if (BaseItem.canDelete(item)) {
				doDelete(item);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void doneHTTPRequest(int requestId, String requestUrl,
			byte[] requestData, InputStream response) {
		// Requests are matched by the identity of their posted byte array, not by content. A reply
		// to any earlier request, or one arriving after onPageSelected has cleared currentRequest,
		// is dropped.
		if (requestData == currentRequest) {
			if (response == null) {
				// A null stream means the request failed, so only the error alert is shown.
				stopProcessDialogOnUIThread();
				showAlertOnUIThread(getString(R.string.http_error));
			} else {
				String strXml = HTTPUtils.stringFromInputStream(response);
				try {
					response.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Log.v(strXml);
				try {
					// A reply body that is a bare integer is a server code. XML bodies fail to
					// parse here, fall into the empty catch, and go on to the switch.
					int errorCode = Integer.parseInt(strXml);
					if (errorCode == Constant.HTTP_SESSION_EXPIRED) {
						showAlertOnUIThread(
								getString(R.string.err_session_expired),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										doBack();
										Logout();
									}
								});
						return;
					}
				} catch (Exception ex) {
				}

				switch (requestId) {
				// A further page of the folder is appended on the UI thread. loadMoreCount holds
				// this page's size, and setLoadMore compares it with DIR_LIMIT, so a short page
				// stops later requests.
				case Constant.HTTP_REQUEST_SUB_FILE_LIST:
					XMLFileListParser parser = new XMLFileListParser();
					XMLParserFactory factory = new XMLParserFactory();
					factory.parserXML(strXml, parser);
					final ListFileFolderModel fileList = parser.getList();
					runOnUiThread(new Runnable() {
						public void run() {
							mListItem.add(fileList.getGraphicsListObject());
							loadMoreCount = fileList.getCount();
							mOffset += loadMoreCount;
							adapter.notifyDataSetChanged();
							stopProcessDialog();
						}
					});
					break;
				// The local copy was already removed in doDelete before this reply, so a
				// successful delete just closes the viewer.
				case Constant.HTTP_REQUEST_DELETE_FILE_LIST:
					final XMLCommonParser commonParser = new XMLCommonParser();
					XMLParserFactory factoryCommon = new XMLParserFactory();
					factoryCommon.parserXML(strXml, commonParser);
					if (commonParser.isOKAll()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopProcessDialog();
								doBack();
								finish();
							}
						});
					} else {
						stopProcessDialogOnUIThread();
					}
					break;
				case Constant.HTTP_REQUEST_FAVORITE_FILE_LIST:
					final XMLCommonParserExt commonParserExt = new XMLCommonParserExt();
					XMLParserFactory factoryCommonExt = new XMLParserFactory();
					factoryCommonExt.parserXML(strXml, commonParserExt);
					if (commonParserExt.isOKAll()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopProcessDialog();
							}
						});
					} else {
						stopProcessDialogOnUIThread();
						showAlertOnUIThread(commonParserExt.getMessageErr());
					}
					break;
				case Constant.HTTP_REQUEST_RENAME:
					final XMLRenameParser renameParser = new XMLRenameParser();
					XMLParserFactory factoryRename = new XMLParserFactory();
					factoryRename.parserXML(strXml, renameParser);
					if (renameParser.status == Constant.HTTP_OK) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopProcessDialog();
								// The rename is applied to whichever page is current when the
								// reply arrives. mNewName on that item supplies the new title and
								// the local file name.
								BaseItem item = mListItem.getItem(viewPager
										.getCurrentItem());
								tvName.setText(item.mNewName);
								renameFileLocal(item);
							}
						});
					} else {
						stopProcessDialogOnUIThread();
						showAlertOnUIThread(renameParser.msgErr);
					}
					break;
				case Constant.HTTP_REQUEST_FILE_INFO:
					XMLFileInfoParser parserFileInfo = new XMLFileInfoParser();
					XMLParserFactory factoryFileInfo = new XMLParserFactory();
					factoryFileInfo.parserXML(strXml, parserFileInfo);

					// The position is taken when the reply is parsed, on the callback's thread.
					// The item at that page receives the server path and is then loaded again
					// through setBitmapItem.
					final int position = viewPager.getCurrentItem();
					final BaseItem itemTemp = mListItem.getItem(position);
					itemTemp.fullPath = parserFileInfo.getFile().fullPath;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setBitmapItem(viewPager.getCellAtPosition(position),
									position, false);
						}
					});
					break;
				}
			}
		}

	}

	/**
	 * Requests count files of dirKey starting at offset. The progress dialog shown here is closed
	 * by the file-list reply.
	 */
	private void loadSubFileList(String dirKey, int offset, int maxFile) {
		showProcessDialog();
		String postString = RequestBuilder.createPostFileList(
				getCloudiskApp().getCurrentLanguage(), dirKey,
				"ALL", offset, maxFile, "", "ASC", "");
		byte[] postData = postString.getBytes();
		currentRequest = postData;
		HTTPController.getInstance().request(
				Constant.HTTP_REQUEST_SUB_FILE_LIST,
				RequestBuilder.getURL(Prefs.getPreferren(
						getApplicationContext(), "cloudisk_domain")),
				postData, this);
	}

	Intent intentService;
	/**
	 * Stays null until the service connects and again after a disconnect; while it is null,
	 * sendHandler drops messages.
	 */
	private Messenger mService = null;
	/**
	 * Given to the service as replyTo at registration, so that service messages reach
	 * IncomingHandler.
	 */
	final Messenger mRecvHandler = new Messenger(new IncomingHandler());

	/**
	 * Sends a list of items to the service; a RemoteException is swallowed, so a failed send goes
	 * unreported.
	 */
	public void sendHandler(int nType, ListFileFolderModel list) {
		Message msg = Message.obtain(null, nType);
		msg.obj = list;
		try {
			if (mService != null) {
				mService.send(msg);
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * Single-item form, used for the remove requests.
	 */
	public void sendHandler(int nType, BaseItem item) {
		Message msg = Message.obtain(null, nType);
		msg.obj = item;
		try {
			if (mService != null) {
				mService.send(msg);
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * Binding goes through the application context, so doUnbindService must unbind through that
	 * same context, as it does.
	 */
	private void doBindService() {
		intentService = new Intent(this, PreviewDownloadSyncService.class);
		getApplicationContext().bindService(intentService, mConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		// Detach our existing connection.
		getApplicationContext().unbindService(mConnection);
	}

	/**
	 * Set by setLoadMore when the shown page is the last loaded one and the last page was full.
	 * BitmapAsyncTask clears it after requesting the next page.
	 */
	boolean isRun = false;

	private ServiceConnection mConnection = new ServiceConnection() {
		// On connection, the activity registers as the preview client. arg1 identifies the client
		// kind and replyTo carries the return channel.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			try {
				// register this activity as a preview client of the service
				Message msg = Message
						.obtain(null, PreviewDownloadSyncService.SERVICE_REGISTER_ACTIVITY);
				msg.replyTo = mRecvHandler;
				msg.arg1 = PreviewDownloadSyncService.PREVIEW_ACTIVITY;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Logs the method name and line number of this frame.
			Log.v(new Exception().getStackTrace()[0].getMethodName() + " "
					+ new Exception().getStackTrace()[0].getLineNumber());
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
		}
	};

	/**
	 * Latest posted byte array, compared by reference in doneHTTPRequest.
	 */
	Object currentRequest;

	/**
	 * Created while the activity is constructed, through the no-argument Handler constructor, so
	 * it runs on the main thread's looper. The runOnUiThread calls inside it therefore run at
	 * once.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PreviewDownloadSyncService.MSG_REGISTERED_OK:
				Log.v("Register OK");
				break;
			case PreviewDownloadSyncService.MSG_PROGRESS_CHANGE:
				final BaseItem currentItem = (BaseItem) msg.obj;
				final int currentProgress = msg.getData().getInt("progress");
				// The service's item is mapped back to a page by key. The cell can be null when
				// that page is not currently instantiated, so each use is checked.
				final int position = mListItem.findPositionByKey(currentItem.mKey);
				
				Log.e("Position   "+position+ "   mKey " +currentItem.mKey);
				runOnUiThread(new Runnable() {
					public void run() {
						if (viewPager.getCellAtPosition(position) != null) {
							viewPager.getCellAtPosition(position).getPgHor().setProgress(currentProgress);
						}
					}
				});

				break;
			case PreviewDownloadSyncService.MSG_FINISHED_ITEM:
				BaseItem item = (BaseItem) msg.obj;
				int type = msg.getData().getInt("type");

				final int index = mListItem.findPositionByKey(item.mKey);
				Log.v("Finished item " + item.mName);

				// After a finished download the flags are cleared and the page is drawn from the
				// now local file, with no further download queued.
				if (type == FileUploadDownloadManager.DOWNLOAD_TYPE) {
					item.mDownloadToSDCard = false;
					item.mWaitingDownloadToSDCard = false;
					runOnUiThread(new Runnable() {
						public void run() {
							setBitmapItemDontDownload(viewPager.getCellAtPosition(index),
									index, false);
						}
					});
				} else if (type == FileUploadDownloadManager.UPLOAD_TYPE) {
					
					// After a finished upload, the cached thumbnail for this key is removed,
					// because the file now has a new orientation. Edit mode is then closed and the
					// page redrawn.
					final BaseItem fileRoteComplete = item;
					item.mUploadToSDCard = false;
					item.mWaitingUploadToSDCard = false;
					
					runOnUiThread(new Runnable() {
						public void run() {
							
							//delete ThumbNail
							FileThumbManager.getInstance(PreviewBitmapActivity.this).removeFileThumb(fileRoteComplete.mKey);
							
							if (viewPager.getCellAtPosition(index) != null) {
								viewPager.getCellAtPosition(index).getPgHor().setProgress(0);
								viewPager.getCellAtPosition(index).getPgHor().setVisibility(View.GONE);
								viewPager.setPageEnable(true);
								currentDegrees = 0;
								lastDegrees = 0;
								if (reConfirm.isShown()) {
									reConfirm.setVisibility(View.GONE);
								}
								if(!actionBar.isShowing()) {
									actionBar.show();
								}

								btRotateBitmap.setVisibility(View.GONE);
								setBitmapItemDontDownload(viewPager.getCellAtPosition(index),
										index, false);
							}
						}
					});
				}

				break;
			case PreviewDownloadSyncService.MSG_FAIL_ITEM:
				item = (BaseItem) msg.obj;
				type = msg.getData().getInt("type");
				final int status = msg.getData().getInt("status");
				final int indexTmp = mListItem.findPositionByKey(item.mKey);
				Log.v("Fail item " + item.mName + ": status:" + status);

				// A failed download shows the service's error text, clears the flags and leaves
				// rotate mode. The page keeps whatever it was showing.
				if (type == FileUploadDownloadManager.DOWNLOAD_TYPE) {
					showToast(item.mName
							+ FileUploadDownloadManager.getMessageErrorDownload(
									PreviewBitmapActivity.this, status));

					item.mDownloadToSDCard = false;
					item.mWaitingDownloadToSDCard = false;
					runOnUiThread(new Runnable() {
						public void run() {
							if (viewPager.getCellAtPosition(indexTmp) != null) {
								viewPager.getCellAtPosition(indexTmp).getPgHor().setProgress(0);
								viewPager.getCellAtPosition(indexTmp).getPgHor().setVisibility(View.GONE);
								viewPager.setPageEnable(true);
								if (reConfirm.isShown()) {
									reConfirm.setVisibility(View.GONE);
								}

								if (!actionBar.isShowing()) {
									actionBar.show();
								}
								btRotateBitmap.setVisibility(View.GONE);
								currentDegrees = 0;
							}
						}
					});

				} else if (type == FileUploadDownloadManager.UPLOAD_TYPE) {
					// A failed upload shows the error and then rotates the file back by
					// -lastDegrees. The undo task is built with isUpload false, so the restored
					// file is not uploaded again.
					showToast(item.mName
							+ FileUploadDownloadManager.getMessageErrorUpload(
									PreviewBitmapActivity.this, status));
					item.mUploadToSDCard = false;
					item.mWaitingUploadToSDCard = false;
					// rotate the stored file back to its previous orientation
					currentDegrees = -lastDegrees;
					FileFolderManager.getInstance(PreviewBitmapActivity.this).setDefault();
					FileFolderManager.getInstance(PreviewBitmapActivity.this).setPath(item.fullPath);
					String path = FileFolderManager.getInstance(PreviewBitmapActivity.this).getPath()
							+ "/" + item.mName;
					new RotateBitmapAsyncTask(viewPager.getCellAtPosition(indexTmp),
							item, false).execute(path);
					runOnUiThread(new Runnable() {
						public void run() {
							if (viewPager.getCellAtPosition(indexTmp) != null) {
								viewPager.getCellAtPosition(indexTmp).getPgHor().setProgress(0);
								viewPager.getCellAtPosition(indexTmp).getPgHor().setVisibility(View.GONE);
								viewPager.setPageEnable(true);
								if (reConfirm.isShown()) {
									reConfirm.setVisibility(View.GONE);
								}

								if (!actionBar.isShowing()) {
									actionBar.show();
								}

								btRotateBitmap.setVisibility(View.GONE);
							}
						}
					});
				}

				break;

			case PreviewDownloadSyncService.MSG_INTERUPT:
				Log.v("Interupt download/upload");
				type = msg.getData().getInt("type");
				break;

			case PreviewDownloadSyncService.MSG_COMPLETED_ALL:
				Log.v("Completed all download/upload");
				type = msg.getData().getInt("type");
				break;

			case PreviewDownloadSyncService.MSG_START_DOWNLOAD_UPLOAD:
				type = msg.getData().getInt("type");
				item = (BaseItem) msg.obj;
				// This message marks a transfer as started. Any type other than DOWNLOAD_TYPE is
				// treated as an upload.
				if (type == FileUploadDownloadManager.DOWNLOAD_TYPE) {
					item.mDownloadToSDCard = true;
					item.mWaitingDownloadToSDCard = false;
				} else {
					item.mUploadToSDCard = true;
					item.mWaitingUploadToSDCard = false;
				}
				break;

			// These acknowledgements need no change in this screen.
			case PreviewDownloadSyncService.MSG_COMPLETED_REMOVE:
			case PreviewDownloadSyncService.MSG_RE_DOWNLOAD_UPLOAD_ITEM:
			case PreviewDownloadSyncService.MSG_COMPLETED_REMOVE_WITH_EXIST_FILE_KEY:
				break;

			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Assumes the application object is a CloudiskApp; any other type would fail the cast.
	 */
	private CloudiskApp getCloudiskApp() {
		return (CloudiskApp) getApplicationContext();
	}

	/**
	 * Example: with 2×DIR_LIMIT items loaded and the last page full, showing index 2×DIR_LIMIT−1
	 * sets isRun. The next page is then requested after that image has been decoded.
	 */
	private void setLoadMore(int position) {
		if (mListItem != null && isShowLoadmore
				&& position == mListItem.getCount() - 1 && loadMoreCount == Constant.DIR_LIMIT) {
			isRun = true;
		}
	}

	/**
	 * Decodes the local file off the UI thread and puts the result into the given cell.
	 */
	class BitmapAsyncTask extends AsyncTask<String, Void, Bitmap> {
		private ViewPagerCell cell;

		public BitmapAsyncTask(ViewPagerCell cell) {
			this.cell = cell;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String path = params[0];
			Bitmap bmp = null;
			try {
				// Scaling to the screen size keeps memory low. An OutOfMemoryError is caught,
				// leaving bmp null, so the cell gets no image but the spinner still hides.
				bmp = GraphicsUtil.getThumbnail(new File(path), getScreenWidth(),
						getScreenHeight());
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			cell.getLoading().setVisibility(View.GONE);
			cell.getTouchImageView().setImageBitmap(result);

			// The page size passed here must match the loadMoreCount test in setLoadMore.
			// Otherwise paging stops after the first short page.
			if (isRun) {
				loadSubFileList(mChildKey, mOffset, Constant.DIR_LIMIT);
				isRun = false;
			}
		}

	}

	/**
	 * Callers run setDefault on the manager first, as every use here does.
	 */
	private boolean isExistDownloaded(BaseItem item) {
		return FileFolderManager.getInstance(this).isExist(item.fullPath);
	}

	/**
	 * Shows the image at position. A local copy is decoded; a missing copy is queued for download;
	 * an item with no path at all is first sent to the server for file info, whose reply calls
	 * back here. With isRemoveDownload set, the download of the previously shown item is withdrawn
	 * if that file is still not on storage.
	 */
	private void setBitmapItem(ViewPagerCell cell, int position,
			boolean isRemoveDownload) {
		if (cell != null) {
			BaseItem itemTmp;
			// The previous item is checked only when lastPosition is above 0, so index 0 is
			// skipped.
			if (isRemoveDownload && lastPosition > 0) {
				itemTmp = mListItem.getItem(lastPosition);
				FileFolderManager.getInstance(this).setDefault();
				if (!isExistDownloaded(itemTmp)) {
					Log.v("remove last download");
					sendHandler(PreviewDownloadSyncService.SERVICE_REMOVE_DOWNLOAD,
							itemTmp);
				}

			}
			BaseItem item = mListItem.getItem(position);
			boolean isVaiable = false;
			// Example: with fullPath "" and backStackPath "/A", an item named "b.jpg" becomes
			// "/A/b.jpg" at the append step below.
			if (item.fullPath == null || item.fullPath.equals("")) {
				if (backStackPath != null && !backStackPath.equals("")) {
					item.fullPath = backStackPath;
					isVaiable = true;
				}
			}
			if (item.fullPath != null && !item.fullPath.equals("")) {
				if (isVaiable) {
					item.fullPath += "/" + item.mName;
				}

				FileFolderManager.getInstance(this).setDefault();
				// setLoadMore runs before the decode starts, so the flag it sets is seen when the
				// decode finishes. On the download branch the flag waits for a later decode.
				setLoadMore(position);
				if (isExistDownloaded(item)) {
					cell.getLoading().setVisibility(View.VISIBLE);
					cell.getPgHor().setVisibility(View.GONE);
					FileFolderManager.getInstance(this).setPath(item.fullPath);
					BitmapAsyncTask asyn = new BitmapAsyncTask(cell);
					asyn.execute(FileFolderManager.getInstance(this).getPath()
							+ "/" + item.mName);
				} else {
					Log.v("Download");
					cell.getLoading().setVisibility(View.GONE);
					cell.getPgHor().setVisibility(View.VISIBLE);

					ListFileFolderModel list = new ListFileFolderModel();
					// The path is cleared before queuing. When the download finishes, MSG_FINISHED_ITEM
					// redisplays the item through setBitmapItemDontDownload.
					item.fullPath = "";
					item.mWaitingDownloadToSDCard = true;
					list.addItem(item);
					sendHandler(PreviewDownloadSyncService.SERVICE_DOWNLOAD, list);
				}
				// Saved so that the next page change can withdraw this item's download.
				lastPosition = position;
			} else {
				// With no path known, the spinner stays until the file-info reply calls
				// setBitmapItem again.
				cell.getLoading().setVisibility(View.VISIBLE);
				apiFileInfo(item.mKey);
			}

		}
	}

	/**
	 * Same path resolution as setBitmapItem, but it only draws a file that is already local. A
	 * missing file just hides both indicators, no download is queued, and setLoadMore is not
	 * called. Used after a transfer ends or when leaving edit mode.
	 */
	private void setBitmapItemDontDownload(ViewPagerCell cell, int position,
			boolean isRemoveDownload) {
		if (cell != null) {
			BaseItem itemTmp;
			if (isRemoveDownload && lastPosition > 0) {
				itemTmp = mListItem.getItem(lastPosition);
				FileFolderManager.getInstance(this).setDefault();
				if (!isExistDownloaded(itemTmp)) {
					Log.v("remove last download");
					sendHandler(PreviewDownloadSyncService.SERVICE_REMOVE_DOWNLOAD,
							itemTmp);
				}

			}
			BaseItem item = mListItem.getItem(position);
			boolean isVaiable = false;
			if (item.fullPath == null || item.fullPath.equals("")) {
				if (backStackPath != null && !backStackPath.equals("")) {
					item.fullPath = backStackPath;
					isVaiable = true;
				}
			}
			if (item.fullPath != null && !item.fullPath.equals("")) {
				if (isVaiable) {
					item.fullPath += "/" + item.mName;
				}

				FileFolderManager.getInstance(this).setDefault();

				if (isExistDownloaded(item)) {
					cell.getLoading().setVisibility(View.VISIBLE);
					cell.getPgHor().setVisibility(View.GONE);
					FileFolderManager.getInstance(this).setPath(item.fullPath);
					BitmapAsyncTask asyn = new BitmapAsyncTask(cell);
					asyn.execute(FileFolderManager.getInstance(this).getPath()
							+ "/" + item.mName);
				} else {
					Log.v("Cannot Download");
					cell.getLoading().setVisibility(View.GONE);
					cell.getPgHor().setVisibility(View.GONE);
				}
				lastPosition = position;
			} else {
				cell.getLoading().setVisibility(View.VISIBLE);
				apiFileInfo(item.mKey);
			}

		}
	}

	/**
	 * Creates one ViewPagerCell per page. Only the page that is current at creation time loads its
	 * image here; later pages load through onPageSelected.
	 */
	class ImageAdapter extends PagerAdapter {

		private Context mContext;
		/**
		 * The adapter's own primary-page index, separate from the activity's lastPosition. It
		 * resets the zoom of the page being left.
		 */
		int lastPosition = -1;

		public ImageAdapter(Context context) {
			mContext = context;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			((TouchViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return mListItem == null ? 0 : mListItem.getCount();
		}

		@Override
		public Object instantiateItem(View view, int position) {
			ViewPagerCell cell = new ViewPagerCell(mContext);
			cell.setTag("" + position);
			cell.getTouchImageView().setOnClickListener(PreviewBitmapActivity.this);
			if (position == viewPager.getCurrentItem()) {
				setBitmapItem(cell, position, false);
			}

			((TouchViewPager) view).addView(cell, 0);

			return cell;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			// When the primary page changes, the zoom of the page left behind is reset, so it
			// reopens unzoomed.
			if (lastPosition != position) {
				ViewPagerCell cell = viewPager.getCellAtPosition(lastPosition);
				if (cell != null) {
					cell.getTouchImageView().refreshZoom();
				}
				lastPosition = position;
			}

		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	/**
	 * Page last passed to setBitmapItem or setBitmapItemDontDownload, used to withdraw its
	 * download when leaving it.
	 */
	int lastPosition;

	@Override
	public void onPageSelected(int position) {
		// Clearing the request makes doneHTTPRequest ignore any reply still pending for the
		// previous page.
		currentRequest = null;
		Log.v("onPageSelected position:" + position);
		BaseItem item = mListItem.getItem(position);
		tvName.setText(item.mName);
		// isRemoveDownload is true here, so an unfinished download for the page being left is
		// withdrawn.
		setBitmapItem(viewPager.getCurrentCell(), position, true);

	}

	private void init() {
		lastPosition = 0;
		
		// Binding finishes asynchronously; until onServiceConnected runs, mService is null and
		// download requests are dropped.
		doBindService();

		actionBar = getSupportActionBar();

		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout left_action_bar = (LinearLayout) li.inflate(
				R.layout.left_action_bar_history_memo, null);
		btBack = (Button) left_action_bar.findViewById(R.id.btn_memo_back);
		btBack.setOnClickListener(this);
		tvName = (TextView) left_action_bar.findViewById(R.id.tv_memo_name);

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(left_action_bar);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		reConfirm = (RelativeLayout) findViewById(R.id.reConfirm);
		btCancel = (Button) findViewById(R.id.btCancel);
		btDone = (Button) findViewById(R.id.btDone);
		
		btCancel.setOnClickListener(this);
		btDone.setOnClickListener(this);

		btRotateBitmap = (Button) findViewById(R.id.btRotateBitmap);
		btRotateBitmap.setOnClickListener(this);

		// The confirm bar consumes every touch, so touches do not reach the pager beneath it.
		reConfirm.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		backStackPath = getApp().getCurrentBackStack();

		// The item list is shared through the app object by the screen that opened this one.
		mListItem = (ListFileFolderModel) getApp().getData();
		if (mListItem == null) {
			finish();
			startActivity(new Intent(getApplicationContext(),
					LoginActivity.class));
		} else {
			viewPager = (TouchViewPager) findViewById(R.id.viewPaper);
			viewPager.setOnPageChangeListener(this);
			viewPager.setOnTouchViewPagerListener(this);
			// Keeps two pages on each side alive, so service replies can usually find a
			// neighbour's cell.
			viewPager.setOffscreenPageLimit(2);
			adapter = new ImageAdapter(this);

			selectedIndexFromMainActivity = 0;
			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				selectedIndexFromMainActivity = getIntent().getIntExtra(
						"preview_bitmap", 0);
				mChildKey = getIntent().getStringExtra(
						"preview_bitmap_key");
				// Offset at which the next further page request starts.
				mOffset = getIntent().getIntExtra("position__", 0);
				isShowLoadmore = getIntent().getBooleanExtra(
						"show_load_more", false);
			}
			BaseItem item = mListItem.getItem(selectedIndexFromMainActivity);
			tvName.setText(item.mName);

			viewPager.setAdapter(adapter);
			// With the adapter already set, moving to the chosen index lets instantiateItem load
			// that page's image.
			viewPager.setCurrentItem(selectedIndexFromMainActivity);

			viewPager.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch on the pager brings back a hidden action bar; returning false lets
					// the pager still handle the touch.
					if (actionBar != null && !actionBar.isShowing())
						actionBar.show();

					return false;
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater getMenuInflater = getSupportMenuInflater();
		// The favorites tab gets the unfavorite menu; every other tab gets the regular preview
		// menu.
		if (getApp().getCurrentTab() != CloudiskApp.FavoriteTab) {
			getMenuInflater.inflate(R.menu.action_bar_preview, menu);
		}
		else if(getApp().getCurrentTab() == CloudiskApp.FavoriteTab){
			getMenuInflater.inflate(R.menu.action_bar_preview_unfavorite, menu);
		}

		else {
			getMenuInflater.inflate(R.menu.action_bar_preview_softbank, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Every action applies to the item on the current page.
		BaseItem item = mListItem.getItem(viewPager.getCurrentItem());
		switch (menuItem.getItemId()) {
		case R.id.preview_sub_action_favorite:
			Vector<String> v = new Vector<String>();
			v.add(item.mKey);
			apiFavoriteFile(v, "ADD");
			break;
		case R.id.preview_sub_action_unfavorite:
			v = new Vector<String>();
			v.add(item.mKey);
			apiFavoriteFile(v, "DEL");
			break;
		case R.id.preview_sub_action_share:
			if (item.fullPath != null && !item.fullPath.equals("")) {
				File f = new File(item.fullPath);
				ActivityUtils.shareFile(this, f);
			}
			break;
		case R.id.preview_sub_action_memo:
			Intent intent = new Intent(this, MemoHistoryActivity.class);
			intent.putExtra("memo_history", MemoHistoryActivity.ACTIVITY_MEMO_DATA);
			getApp().setItem(item);
			startActivity(intent);
			break;
		case R.id.preview_sub_action_edit:
			BaseItem tmp = mListItem.getItem(viewPager.getCurrentItem());
			// Editing is refused while the item is marked as downloading to storage, or its file
			// is not on storage (a queued or failed download).
			FileFolderManager.getInstance(this).setDefault();
			if(!tmp.mDownloadToSDCard && isExistDownloaded(tmp)) {
			// Rotate mode: paging off, zoom reset, action bar hidden, confirm bar shown, and both
			// angles cleared.
			viewPager.setPageEnable(false);
			viewPager.getCurrentCell().getTouchImageView().refreshZoom();
			
			actionBar.hide();
			
			btDone.setVisibility(View.VISIBLE);
			reConfirm.setVisibility(View.VISIBLE);
			btRotateBitmap.setVisibility(View.VISIBLE);
			currentDegrees = 0;
			lastDegrees = 0;
			}
			break;
		case R.id.preview_sub_action_rename:
			if (BaseItem.canRename(item)) {
				CommonDialog dlg = new CommonDialog(this);
				dlg.setData(getString(R.string.dlg_rename),
						GlobalVar.ACTION_BAR_RENAME, item);
				dlg.setListener(this);
				dlg.show();
			}
			break;
		case R.id.preview_sub_action_delete:
			if (BaseItem.canDelete(item)) {
				doDelete(item);
			}
			break;
		}
		// Calls the base handler for every item, including those handled above.
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Shows no dialog; the cell's spinner stands in while the path is fetched.
	 */
	private void apiFileInfo(String key) {
		String postString = RequestBuilder.createPostFileInfo(key, getApp()
				.getCurrentLanguage());
		byte[] postData = postString.getBytes();
		currentRequest = postData;
		HTTPController.getInstance().request(
				Constant.HTTP_REQUEST_FILE_INFO,
				RequestBuilder.getURL(Prefs.getPreferren(this,
						"cloudisk_domain")), postData, this);
	}

	/**
	 * method is "ADD" or "DEL", as sent by the menu actions.
	 */
	private void apiFavoriteFile(Vector<String> currentSelectItem, String method) {
		showProcessDialog();
		String postString = RequestBuilder.createPostFavorite(
				currentSelectItem, method);
		byte[] postData = postString.getBytes();
		currentRequest = postData;
		HTTPController.getInstance().request(
				Constant.HTTP_REQUEST_FAVORITE_FILE_LIST,
				RequestBuilder.getURL(Prefs.getPreferren(this,
						"cloudisk_domain")), postData, this);
	}

	private void apiDeleteFile(Vector<String> currentSelectItem,
			String permanent) {
		showProcessDialog();
		String postString = RequestBuilder.createPostDelete(currentSelectItem,
				permanent);
		byte[] postData = postString.getBytes();
		currentRequest = postData;
		HTTPController.getInstance().request(
				Constant.HTTP_REQUEST_DELETE_FILE_LIST,
				RequestBuilder.getURL(Prefs.getPreferren(this,
						"cloudisk_domain")), postData, this);
	}

	private void apiRename(String key, String newName) {
		showProcessDialog();
		String postString = RequestBuilder.createPostRename(newName, key);
		byte[] postData = postString.getBytes();
		currentRequest = postData;
		HTTPController.getInstance().request(
				Constant.HTTP_REQUEST_RENAME,
				RequestBuilder.getURL(Prefs.getPreferren(this,
						"cloudisk_domain")), postData, this);
	}

	/**
	 * Items already in the trash are deleted permanently ("Y"). The local copy is removed right
	 * away, without waiting for the server reply.
	 */
	private void doDelete(BaseItem item) {
		Vector<String> v = new Vector<String>();
		v.add(item.mKey);
		if ("Y".equalsIgnoreCase(item.mInTrash)) {
			apiDeleteFile(v, "Y");
		} else {
			apiDeleteFile(v, "N");
		}

		doDeleteLocal(item);
	}

	/**
	 * Resolves the path as setBitmapItem does, then removes the file at the manager's path plus
	 * "/" plus the name.
	 */
	private void doDeleteLocal(BaseItem item) {
		boolean isAvai = false;
		if (item.fullPath == null || item.fullPath.equals("")) {
			if (backStackPath != null && !backStackPath.equals("")) {
				item.fullPath = backStackPath;
				isAvai = true;
			}
		}
		if (item.fullPath != null && !item.fullPath.equals("")) {
			if (isAvai) {
				item.fullPath += "/" + item.mName;
			}

			FileFolderManager.getInstance(this).setPathNoCreateFolder(
					item.fullPath);
			FileFolderManager.getInstance(this)
					.removeFile(
							FileFolderManager.getInstance(this).getPath()
									+ "/" + item.mName);

		}

	}

	/**
	 * Renames the local file, then moves mNewName into mName and replaces fullPath's last segment.
	 * Example: "/A/b.jpg" with new name "c.jpg" becomes "/A/c.jpg".
	 */
	private void renameFileLocal(BaseItem item) {
		FileFolderManager fm = FileFolderManager.getInstance(this);
		boolean isVaiable = false;
		if (item.fullPath == null || item.fullPath.equals("")) {
			if (backStackPath != null && !backStackPath.equals("")) {
				item.fullPath = backStackPath;
				isVaiable = true;
			}
		}
		if (item.fullPath != null && !item.fullPath.equals("")) {
			if (isVaiable) {
				item.fullPath += "/" + item.mName;
			}
			fm.setDefault();
			fm.setPath(item.fullPath);
			fm.renameFile(fm.getPath() + "/" + item.mName, fm.getPath() + "/"
					+ item.mNewName);
			item.mName = item.mNewName;
			String tmp = item.fullPath.substring(0,
					item.fullPath.lastIndexOf("/"));
			item.fullPath = tmp + "/" + item.mNewName;
		}

	}

	/**
	 * Starts at DIR_LIMIT so the list handed in is treated as a full page, which allows the first
	 * further request.
	 */
	private int loadMoreCount = Constant.DIR_LIMIT;

	/**
	 * Unbinds before leaving; onDestroy's later unbind is caught.
	 */
	private void doBack() {
		doUnbindService();
	}

	/**
	 * Rotates the local file by currentDegrees and writes it back in place, then records
	 * lastDegrees. With isUpload set, it queues the rewritten file for upload.
	 */
	class RotateBitmapAsyncTask extends AsyncTask<String, Void, Bitmap> {
		private ViewPagerCell cell;
		private BaseItem item;
		private boolean isUpload;

		public RotateBitmapAsyncTask(ViewPagerCell cell, BaseItem item,
				boolean isUpload) {
			this.cell = cell;
			this.item = item;
			this.isUpload = isUpload;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String path = params[0];
			Bitmap bmp = null;
			try {
				// The file itself, at its full size: the rotation is written over it.
				bmp = BitmapFactory.decodeFile(path);

				Matrix matrix = new Matrix();
				// Rotation is about the centre. At 90 or 270 degrees, createBitmap returns a
				// bitmap with width and height swapped.
				matrix.setRotate(currentDegrees, bmp.getWidth() / 2,
						bmp.getHeight() / 2);

				Bitmap targetBitmap = Bitmap.createBitmap(bmp, 0, 0,
						bmp.getWidth(), bmp.getHeight(), matrix, true);

				// store to SDCard
				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					targetBitmap.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
							: Bitmap.CompressFormat.JPEG, 100, os);
					// The rotated JPEG (PNG for a .png) overwrites the same file it was read from. The
					// size below is then taken from the rewritten file so the upload reports the new
					// length. A failed write returns null, so nothing is recorded or uploaded.
					if (!FileFolderManager.getInstance(PreviewBitmapActivity.this)
							.storeFileWithFullPath(
									path,
									new ByteArrayInputStream(os.toByteArray())))
						return null;
					os.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
				File f = new File(path);
				// The size is taken from the rewritten file on storage.
				item.mSize = f.length() + "";
				// This records the rotation actually written to disk. A failed upload (MSG_FAIL_ITEM,
				// UPLOAD_TYPE) sets currentDegrees to its negative to undo it; for example, a stored
				// 270 is undone by rotating -270.
				lastDegrees = currentDegrees;
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}

			// Returns the unrotated source, or null on failure. Only null-ness matters, because
			// onPostExecute redraws from the file on storage.
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The page is found by key in case the list moved since the task was created. It is
			// redrawn from storage whether or not the write succeeded.
			int position = mListItem.findPositionByKey(item.mKey);
			setBitmapItemDontDownload(cell, position, false);

			// Only the Done path uploads, and only a rotation that was written. The rollback after
			// a failed upload passes false so the restored file is not sent again.
			if (isUpload && result != null) {
				cell.getLoading().setVisibility(View.GONE);

				cell.getPgHor().setVisibility(View.VISIBLE);
				// upload
				ListFileFolderModel list = new ListFileFolderModel();
				list.addItem(item);
				sendHandler(PreviewDownloadSyncService.SERVICE_UPLOAD, list);
			}
		}

	}

	/**
	 * Starts the contextual action mode only when none is active, so repeated calls do not stack
	 * modes.
	 */
	public void ShowActionMode() {
		if (actionMode != null) {
			Log.v("!= null");
		} else {

			actionMode = startActionMode(mActionModeCallback);
			customizeActionModeCloseButton();
		}
	}

	public void closeActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	ActionMode actionMode;
	/**
	 * The cancel item ends the mode. onPrepareActionMode returns false because the menu never
	 * needs updating after creation.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			Log.e("onActionItemClicked");
			switch (item.getItemId()) {
			case R.id.action_bar_cancel:
				actionMode.finish();
				actionMode = null;
				break;
			default:
				break;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			Log.e("onCreateActionMode");
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.contextual_actions, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

	};

}
