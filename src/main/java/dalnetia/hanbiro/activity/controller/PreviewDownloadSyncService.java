/*
 * Runs a bound service that takes download, upload and removal requests from clients over a
 * Messenger and hands them to a FileUploadDownloadManager, then relays the manager's callbacks
 * back to clients as messages. A client registers first by sending SERVICE_REGISTER_ACTIVITY with
 * its key in arg1 and its reply Messenger in replyTo. The service stores that Messenger in
 * mClients and answers with MSG_REGISTERED_OK. Every transfer callback is addressed to the client
 * stored under PREVIEW_ACTIVITY, with type, status and progress in a Bundle and the item in obj.
 * Unbinding stops both downloads and uploads in the manager.
 */
package dalnetia.hanbiro.activity.controller;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.SparseArray;

import dalnetia.hanbiro.activity.infrastructure.ActivityUtils;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;

import java.util.Iterator;
import java.util.List;

/**
 * When create success, bind to this and registered message
 */
public class PreviewDownloadSyncService extends Service implements
		FileUploadDownloadManager.OnFileUploadDownloadListener {
	FileUploadDownloadManager manager;

	@Override
	public void onCreate() {
		super.onCreate();
		// The service passes itself as the listener, so the manager's callbacks arrive in the on*
		// methods below. The manager must exist before IncomingHandler handles any request,
		// because every request case uses it.
		manager = new FileUploadDownloadManager(getApplicationContext(), this);
		manager.setApp(getApplication());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every binding client gets the binder of the same Messenger, so all requests go through
		// one IncomingHandler on the main thread.
		return mRecvHandler.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v("Unbind service download");
		// Android calls onUnbind once all clients have disconnected, and at that point both
		// transfer directions are stopped.
		manager.stopDownload();
		manager.stopUpload();
		return super.onUnbind(intent);
	}

	/**
	 * Message codes the service sends to clients in msg.what.
	 */
	public static final int MSG_REGISTERED_OK = 4, MSG_PROGRESS_CHANGE = 6,
			MSG_FINISHED_ITEM = 7, MSG_FAIL_ITEM = 8, MSG_INTERUPT = 9,
			MSG_COMPLETED_ALL = 10, MSG_START_DOWNLOAD_UPLOAD = 11,
			MSG_COMPLETED_REMOVE = 12, MSG_RE_DOWNLOAD_UPLOAD_ITEM = 13,
			MSG_COMPLETED_REMOVE_WITH_EXIST_FILE_KEY = 14;

	/**
	 * Client key that all transfer events and removal replies are addressed to.
	 */
	public static final int PREVIEW_ACTIVITY = 5;
	/**
	 * Request codes clients send to the service. SERVICE_RUN_FILE is not handled as a request; it
	 * is sent as a flag in the progress slot.
	 */
	public static final int SERVICE_REGISTER_ACTIVITY = 3,
			SERVICE_DOWNLOAD = 100, SERVICE_UPLOAD = 101,
			SERVICE_REMOVE_DOWNLOAD = 102, SERVICE_REMOVE_UPLOAD = 103,
			SERVICE_RUN_FILE = 104,
			SERVICE_REMOVE_UPLOAD_WITH_EXIST_FILEKEY = 105;

	/**
	 * Bundle keys read by clients from the data of transfer-event messages.
	 */
	public static final String SERVICE_TYPE = "type",
			SERVICE_STATUS = "status", SERVICE_BASEITEM = "baseitem",
			SERVICE_PROGRESS = "progress";
	/** Keeps track of all current registered clients. */
	SparseArray<Messenger> mClients = new SparseArray<Messenger>();
	public static final String DEFAULT_RING_STONE = Settings.System.DEFAULT_NOTIFICATION_URI
			.toString();

	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SERVICE_REGISTER_ACTIVITY: {
				// SparseArray.put replaces any Messenger already stored under the same key, so a
				// client that registers again gets the newer reply channel.
				mClients.put(msg.arg1, msg.replyTo);
				sendHandler(MSG_REGISTERED_OK, msg.arg1);
				break;
			}
			case SERVICE_DOWNLOAD: {
				// msg.obj must hold a ListFileFolderModel here; any other object fails the cast.
				ListFileFolderModel list = (ListFileFolderModel) msg.obj;
				manager.startDownloadThread(list);
				break;
			}
			case SERVICE_UPLOAD: {
				ListFileFolderModel list = (ListFileFolderModel) msg.obj;
				manager.startUploadThread(list);
				break;
			}
			case SERVICE_REMOVE_DOWNLOAD: {
				BaseItem item = (BaseItem) msg.obj;
				manager.removeDownloadItem(item);
				// The removal confirmation goes to PREVIEW_ACTIVITY, not to the client that sent
				// the request.
				sendHandler(MSG_COMPLETED_REMOVE, PREVIEW_ACTIVITY, item);
				break;
			}
			case SERVICE_REMOVE_UPLOAD: {
				BaseItem item = (BaseItem) msg.obj;
				manager.removeUploadItem(item);
				sendHandler(MSG_COMPLETED_REMOVE, PREVIEW_ACTIVITY, item);
				break;
			}
			case SERVICE_REMOVE_UPLOAD_WITH_EXIST_FILEKEY: {
				BaseItem item = (BaseItem) msg.obj;
				manager.removeUploadItemWithExistFileKey(item);
				sendHandler(MSG_COMPLETED_REMOVE_WITH_EXIST_FILE_KEY,
						PREVIEW_ACTIVITY, item);
				break;
			}
			default:
				// Unknown codes fall through to the default Handler behaviour.
				super.handleMessage(msg);
			}
		}
	}

	int notificationId = 0;

	/**
	 * Sends a bare code to the client under clientKey. If no client is stored there, the message
	 * is dropped. A RemoteException drops the registration, so later sends to that key are
	 * skipped.
	 */
	public void sendHandler(int what, int clientKey) {
		Message msg = Message.obtain(null, what);
		try {
			Messenger client = mClients.get(clientKey);
			if (client != null) {
				client.send(msg);
			}
		} catch (RemoteException e) {
			mClients.remove(clientKey);
		}
	}

	public void sendHandler(int what, int clientKey, BaseItem item) {
		Message msg = Message.obtain(null, what);
		msg.obj = item;
		try {
			Messenger client = mClients.get(clientKey);
			if (client != null) {
				client.send(msg);
			}
		} catch (RemoteException e) {
			mClients.remove(clientKey);
		}
	}

	/**
	 * Packs a transfer event for the PREVIEW_ACTIVITY client. For example, onProgressChanged(type,
	 * item, 40) sends what MSG_PROGRESS_CHANGE with status 0 and progress 40.
	 */
	public void sendHandler(int what, int type, int status, BaseItem item,
			int progress) {
		Message msg = Message.obtain(null, what);
		Bundle data = new Bundle();
		msg.obj = item;
		data.putInt(SERVICE_TYPE, type);
		data.putInt(SERVICE_STATUS, status);
		data.putInt(SERVICE_PROGRESS, progress);
		msg.setData(data);
		try {
			Messenger client = mClients.get(PREVIEW_ACTIVITY);
			if (client != null) {
				client.send(msg);
			}
		} catch (RemoteException e) {
			mClients.remove(PREVIEW_ACTIVITY);
		}
	}

	/** The IPC communication */
	final Messenger mRecvHandler = new Messenger(new IncomingHandler());

	@Override
	public void onStartDownloadUpload(int type, BaseItem item, int size) {
		// The item count, size, is carried in the status slot.
		sendHandler(MSG_START_DOWNLOAD_UPLOAD, type, size, item, 0);
	}

	@Override
	public void onProgressChanged(int type, BaseItem item, int progress) {
		sendHandler(MSG_PROGRESS_CHANGE, type, 0, item, progress);
	}

	@Override
	public void onFinishedItem(int type, BaseItem item, int numItems) {
		// The run-file flag travels in the progress slot of the message.
		int isPreviewRunning = 0;
		// For a download the run-file flag is set only when the preview activity is on top and at
		// most one download item is counted; for an upload whenever it is on top; any other type
		// sends 0.
		if (type == FileUploadDownloadManager.DOWNLOAD_TYPE) {
			if (isTheDownloadActivityRunning(this) && manager.getDownloadItemCount() <= 1)
				isPreviewRunning = SERVICE_RUN_FILE;
			else {
				isPreviewRunning = 0;
			}
		} else if (type == FileUploadDownloadManager.UPLOAD_TYPE) {
			if (!isTheDownloadActivityRunning(this))
				isPreviewRunning = 0;
			else {
				isPreviewRunning = SERVICE_RUN_FILE;
			}
		}
		// numItems goes in the status slot.
		sendHandler(MSG_FINISHED_ITEM, type, numItems, item, isPreviewRunning);
	}

	@Override
	public void onFailItem(int type, BaseItem item, int numItem) {
		// For either type, the flag is SERVICE_RUN_FILE exactly when the preview activity is on
		// top.
		int isPreviewRunning = 0;
		if (type == FileUploadDownloadManager.DOWNLOAD_TYPE) {
			if (!isTheDownloadActivityRunning(this))
				isPreviewRunning = 0;
			else
				isPreviewRunning = SERVICE_RUN_FILE;
		} else {
			if (!isTheDownloadActivityRunning(this))
				isPreviewRunning = 0;
			else
				isPreviewRunning = SERVICE_RUN_FILE;
		}

		sendHandler(MSG_FAIL_ITEM, type, numItem, item, isPreviewRunning);
	}

	@Override
	public void onInterupt(int type, int numItems) {
		sendHandler(MSG_INTERUPT, type, numItems, null, 0);
	}

	@Override
	public void onCompletedAll(int type) {
		// The cache is cleared before clients are told that everything is complete.
		ActivityUtils.clearCache(this);
		sendHandler(MSG_COMPLETED_ALL, type, 0, null, 0);
	}

	/**
	 * Check whether the preview activity is the top activity of the running task
	 */
	private static boolean isTheDownloadActivityRunning(Context context) {
		ActivityManager mAM = null;
		boolean mIsRunning = false;

		mAM = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		// getRunningTasks(1) returns at most the single most recent task, so only that task's top
		// activity is compared with the fixed class name.
		List<ActivityManager.RunningTaskInfo> mRunningTaskList = mAM.getRunningTasks(1);
		Iterator<ActivityManager.RunningTaskInfo> mIterator = mRunningTaskList.iterator();

		while (mIterator.hasNext()) {
			ActivityManager.RunningTaskInfo mRunningTask = mIterator.next();

			if (mRunningTask != null && "com.hanbiro.softbank.pocketstorage.mobile.PreviewBitmapActivity"
					.equals(mRunningTask.topActivity.getClassName())) {
				mIsRunning = true;
				break;
			}
		}

		return mIsRunning;
	}

	@Override
	public void onReDownloadUploadItem(int type, BaseItem item) {
		// A retried item is reported with status and progress both at 0.
		sendHandler(MSG_RE_DOWNLOAD_UPLOAD_ITEM, type, 0, item, 0);
	}
}
