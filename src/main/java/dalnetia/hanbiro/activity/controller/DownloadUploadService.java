/*
 * Runs as a bound service that takes download and upload requests from client activities through a
 * Messenger, passes them to a FileUploadDownloadManager, and turns the manager's callbacks back
 * into messages. A client registers under a key in arg1 with a replyTo Messenger, and that key is
 * stored in mClients for later replies. Progress and result messages go only to the client
 * registered as MAIN_ACTIVITY. They carry type, status and progress in a Bundle and the item in
 * obj. When an item finishes or fails and HomeActivity is not on top, a notification is posted as
 * well. Unbinding stops both directions.
 */
package dalnetia.hanbiro.activity.controller;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import dalnetia.hanbiro.activity.HomeActivity;
import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.infrastructure.ActivityUtils;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.infrastructure.TextUtils;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;

import java.util.List;

public class DownloadUploadService extends Service implements
		FileUploadDownloadManager.OnFileUploadDownloadListener {

	/**
	 * Keys for the Bundle built by the five-argument sendHandler. SERVICE_BASEITEM is instead the
	 * intent extra that carries the item when a notification is tapped.
	 */
	public final static String SERVICE_TYPE = "type";
	public static final String SERVICE_PROGRESS = "progress";
	public static final String SERVICE_STATUS = "status";
	public static final String SERVICE_BASEITEM = "baseitem";

	/**
	 * Request codes a client sets as Message.what; IncomingHandler acts on the first four.
	 * SERVICE_RUN_FILE is never a request: it is sent back in the progress slot of finished and
	 * failed items when HomeActivity is on top.
	 */
	public final static int SERVICE_DOWNLOAD = 100;
	public final static int SERVICE_UPLOAD = 101;
	public final static int SERVICE_REMOVE_DOWNLOAD = 102;
	public final static int SERVICE_REMOVE_UPLOAD = 103;
	public final static int SERVICE_RUN_FILE = 104;

	/**
	 * MAIN_ACTIVITY is a client key, not a message code: it is the arg1 the main activity
	 * registers with and the only key the five-argument sendHandler sends to.
	 */
	public final static int SERVICE_REGISTER_ACTIVITY = 3;
	public final static int MSG_REGISTERED_OK = 4;
	public final static int MAIN_ACTIVITY = 5;

	/**
	 * Message.what codes sent to clients. Each comes from one manager callback below, except
	 * MSG_COMPLETED_REMOVE, which answers a remove request.
	 */
	public final static int MSG_PROGRESS_CHANGE = 6;
	public final static int MSG_FINISHED_ITEM = 7;
	public final static int MSG_FAIL_ITEM = 8;
	public final static int MSG_INTERUPT = 9;
	public final static int MSG_COMPLETED_ALL = 10;
	public final static int MSG_START_DOWNLOAD_UPLOAD = 11;
	public final static int MSG_COMPLETED_REMOVE = 12;
	public final static int MSG_RE_DOWNLOAD_UPLOAD_ITEM = 13;

	/**
	 * Fallback used by showNotify when the "sound" preference is unset.
	 */
	public final static String DEFAULT_RING_STONE = Settings.System.DEFAULT_NOTIFICATION_URI
			.toString();

	/** Keeps track of all current registered clients. */
	SparseArray<Messenger> mClients = new SparseArray<Messenger>();
	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mRecvHandler = new Messenger(new IncomingHandler());

	/**
	 * Created in onCreate with this service as its listener, so transfer events come back through
	 * the callbacks below.
	 */
	FileUploadDownloadManager manager;

	/**
	 * Serves as both the notification id and the PendingIntent request code. It is incremented
	 * after each notification, so each one gets its own entry instead of replacing the last.
	 */
	int notificationId = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		manager = new FileUploadDownloadManager(getApplicationContext(), this);
		manager.setApp(getApplication());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every binding client gets the same Messenger, so all requests are handled one at a time
		// by IncomingHandler on the thread that created the service.
		return mRecvHandler.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v("Unbind service download");

		// stop download and upload
		manager.stopDownload();
		manager.stopUpload();

		return super.onUnbind(intent);
	}

	// == begin. class handler
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The reply goes only to the registering key. Registering again with the same key
			// replaces the earlier Messenger.
			if (msg.what == SERVICE_REGISTER_ACTIVITY) {
				mClients.put(msg.arg1, msg.replyTo);
				sendHandler(MSG_REGISTERED_OK, msg.arg1);
			} else if (msg.what == SERVICE_DOWNLOAD) {
				// A client must put a ListFileFolderModel in obj for download and upload requests,
				// and a BaseItem for removals; the casts throw ClassCastException otherwise.
				ListFileFolderModel list = (ListFileFolderModel) msg.obj;
				manager.startDownloadThread(list);
			} else if (msg.what == SERVICE_UPLOAD) {
				ListFileFolderModel list = (ListFileFolderModel) msg.obj;
				manager.startUploadThread(list);
			} else if (msg.what == SERVICE_REMOVE_DOWNLOAD) {
				// The removal reply always goes to the MAIN_ACTIVITY client, whichever client
				// asked.
				BaseItem mItem = (BaseItem) msg.obj;
				manager.removeDownloadItem(mItem);

				// tell the main activity the item was removed
				sendHandler(MSG_COMPLETED_REMOVE, MAIN_ACTIVITY, mItem);
			} else if (msg.what == SERVICE_REMOVE_UPLOAD) {
				BaseItem mItem = (BaseItem) msg.obj;
				manager.removeUploadItem(mItem);

				// tell the main activity the item was removed
				sendHandler(MSG_COMPLETED_REMOVE, MAIN_ACTIVITY, mItem);
			} else {
				// Other codes, SERVICE_RUN_FILE included, reach the default Handler, which does
				// nothing with them.
				super.handleMessage(msg);
			}
		}
	}

	// == end. class handler

	/*
	 * type is handler type
	 */
	public void sendHandler(int nType, int nAt) {
		// An unregistered key sends nothing. A send that throws RemoteException drops that key, so
		// later sends to it are skipped until it registers again.
		Message msg = Message.obtain(null, nType);
		try {
			Messenger client = mClients.get(nAt);
			if (client != null) {
				client.send(msg);
			}
		} catch (RemoteException e) {
			mClients.remove(nAt);
		}
	}

	/**
	 * Same as the two-argument form, but carries mItem in obj.
	 */
	public void sendHandler(int nType, int nAt, BaseItem mItem) {
		Message msg = Message.obtain(null, nType);
		msg.obj = mItem;
		try {
			Messenger client = mClients.get(nAt);
			if (client != null) {
				client.send(msg);
			}
		} catch (RemoteException e) {
			mClients.remove(nAt);
		}
	}

	/*
	 * what is the message type; type is download or upload; status is success
	 * or fail; mItem is info; progress if is progress change. Always sent to
	 * the main activity.
	 */
	public void sendHandler(int what, int type, int status, BaseItem mItem,
			int progress) {
		// Example: onProgressChanged(DOWNLOAD_TYPE, item, 40) becomes what=MSG_PROGRESS_CHANGE,
		// with a Bundle of type=DOWNLOAD_TYPE, status=0, progress=40, and obj=item.
		Message msg = Message.obtain(null, what);
		Bundle data = new Bundle();

		data.putInt(SERVICE_TYPE, type);
		data.putInt(SERVICE_STATUS, status);
		data.putInt(SERVICE_PROGRESS, progress);
		msg.obj = mItem;

		msg.setData(data);
		try {
			Messenger client = mClients.get(MAIN_ACTIVITY);
			if (client != null) {
				client.send(msg);
			}
		} catch (RemoteException e) {
			mClients.remove(MAIN_ACTIVITY);
		}
	}

	/*
	 * method send notifycation
	 */
	@SuppressWarnings("deprecation")
	public void showNotify(BaseItem mItem, String title, String message) {

		// Look up the notification manager service
		NotificationManager mng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Instantiate the Notification:
		int icon = R.drawable.ic_launcher;
		// The message is used as both the ticker and the body text. The constructor and
		// setLatestEventInfo are deprecated APIs, which the annotation silences.
		CharSequence tickerText = message;
		long when = java.lang.System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// The notification is removed once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// init intent when notification click
		Intent notificationIntent = new Intent(this, HomeActivity.class);
		// A tap brings up HomeActivity, reusing an instance already on top and clearing activities
		// above it. NEW_TASK is needed because a service has no task of its own to start from.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// Failure callbacks pass null, so only finished items attach the item extra.
		if (mItem != null)
			notificationIntent.putExtra(SERVICE_BASEITEM, mItem);

		// Define the notification's message and PendingIntent:
		CharSequence contentTitle = title;
		CharSequence contentText = message;

		// notification sound
		SharedPreferences config_prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The user's sound is read from the default preferences under "sound".
		Uri alarmSoundURI = Uri.parse(config_prefs.getString("sound",
				DEFAULT_RING_STONE));

		// check phone call
		// when call disable sound
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// sound_condition is true while a call is ringing or in progress; then neither a sound nor
		// vibration is set.
		boolean sound_condition = !(tm.getCallState() == TelephonyManager.CALL_STATE_IDLE);
		// check system notification mode
		AudioManager am = (AudioManager) (this)
				.getSystemService(Context.AUDIO_SERVICE);
		// Set Sound
		if (!sound_condition) {
			// With no call in progress, the sound URI is attached in every ringer mode, and
			// vibrate mode also adds the vibration default.
			if (AudioManager.RINGER_MODE_VIBRATE == am.getRingerMode()) {
				notification.defaults = Notification.DEFAULT_VIBRATE;
			}
			notification.sound = alarmSoundURI;
		}

		// A distinct request code per notification keeps each PendingIntent separate. With flags
		// 0, a matching earlier one would be reused along with its old item extra.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				notificationId, notificationIntent, 0);
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);
		// Pass the notification to the NotificationManager:
		mng.notify(notificationId++, notification);
	}

	/*
	 * == begin. Listener from manager
	 */
	@Override
	public void onStartDownloadUpload(int type, BaseItem mItem, int status) {
		// The start callback is forwarded to the MAIN_ACTIVITY client with progress 0.
		sendHandler(MSG_START_DOWNLOAD_UPLOAD, type, status, mItem, 0);
	}

	@Override
	public void onProgressChanged(int type, BaseItem mItem, int progress) {
		// Status is fixed at 0; the percentage travels under the progress key.
		sendHandler(MSG_PROGRESS_CHANGE, type, 0, mItem, progress);
	}

	@Override
	public void onFinishedItem(int type, BaseItem mItem, int status) {
		// nResult goes into the progress slot of MSG_FINISHED_ITEM. Example: HomeActivity on top
		// with a download count of 3 gives a notification showing name and size in KB, and 0. With
		// a count of 1 or less it gives 104 (SERVICE_RUN_FILE) and no notification.
		int nResult = 0;

		if (type == FileUploadDownloadManager.DOWNLOAD_TYPE) {
			// when the activity is shown and this is the last item, let it open
			// the file; otherwise send notification
			if (isTheDownloadActivityRunning(this)
					&& manager.getDownloadItemCount() <= 1) {
				nResult = SERVICE_RUN_FILE;
			} else

				showNotify(mItem, mItem.mName,
						TextUtils.getKBFromByte(mItem.mSize));
		} else if (type == FileUploadDownloadManager.UPLOAD_TYPE) {
			// send notification
			boolean run = isTheDownloadActivityRunning(this);
			// Uploads skip the count check: HomeActivity on top always yields SERVICE_RUN_FILE and
			// no notification.
			if (!run)
				showNotify(mItem, mItem.mName,
						FileUploadDownloadManager.getMessageSuccessUpload(this));
			else
				nResult = SERVICE_RUN_FILE;
		}
		sendHandler(MSG_FINISHED_ITEM, type, status, mItem, nResult);
	}

	@Override
	public void onFailItem(int type, BaseItem mItem, int status) {
		// Same rule as uploads in onFinishedItem, for both types. The notification carries no
		// item, and its text comes from the status code through the manager's error message
		// helpers.
		int nResult = 0;
		// anything other than a download is an upload
		if (type == FileUploadDownloadManager.DOWNLOAD_TYPE) {
			// send notification
			if (!isTheDownloadActivityRunning(this))
				showNotify(
						null,
						mItem.mName,
						FileUploadDownloadManager.getMessageErrorDownload(this,
								status));
			else
				nResult = SERVICE_RUN_FILE;
		} else {
			// send notification
			if (!isTheDownloadActivityRunning(this))
				showNotify(null, mItem.mName,
						FileUploadDownloadManager.getMessageErrorUpload(this,
								status));
			else
				nResult = SERVICE_RUN_FILE;
		}
		sendHandler(MSG_FAIL_ITEM, type, status, mItem, nResult);
	}

	@Override
	public void onInterupt(int type, int status) {
		// No item is attached; the client gets only type and status.
		sendHandler(MSG_INTERUPT, type, status, null, 0);
	}

	@Override
	public void onCompletedAll(int type) {
		// remove temp file
		ActivityUtils.clearCache(this);

		// Sent only after ActivityUtils.clearCache returns, with status and progress 0.
		sendHandler(MSG_COMPLETED_ALL, type, 0, null, 0);
	}

	/*
	 * == end. Listener from manager
	 */
	// check whether HomeActivity is the top activity.
	private static boolean isTheDownloadActivityRunning(Context context) {
		// Looks only at the most recent task and compares its top activity's class name with
		// HomeActivity. HomeActivity lower in the stack counts as not running.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);

		for (ActivityManager.RunningTaskInfo runningTaskInfo : task) {
			// A null entry is skipped rather than dereferenced.
			if (runningTaskInfo == null) {
				continue;
			}

			if ((HomeActivity.class.getName())
					.equals(runningTaskInfo.topActivity.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/*
	 * == begin. Listener from manager
	 */
	@Override
	public void onReDownloadUploadItem(int type, BaseItem mItem) {
		// Forwards a retry of one item, with status and progress 0.
		sendHandler(MSG_RE_DOWNLOAD_UPLOAD_ITEM, type, 0, mItem, 0);
	}
	/*
	 * == end. Listener from manager
	 */
}
