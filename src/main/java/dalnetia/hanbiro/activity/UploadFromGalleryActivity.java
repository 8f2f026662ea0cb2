/*
 * Takes the file paths passed in the "paths" extra, asks the user for a destination folder, then
 * turns each path into a file item and hands the batch to the upload manager. The manager calls
 * back into this activity, which keeps a single notification with id 0 up to date. On API levels
 * above 10 the notification is built with NotificationCompat; on older levels it uses a custom
 * RemoteViews layout. The static total adds up the files queued across launches, count drives the
 * "Uploaded X of Y" text, and both go back to zero once all uploads complete. The activity
 * finishes when the user confirms the upload, and also on resume when the "logined" preference is
 * false.
 */
package dalnetia.hanbiro.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import dalnetia.hanbiro.activity.controller.FileUploadDownloadManager;
import dalnetia.hanbiro.activity.dialog.ChooseDestFolderDialog;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.FileItemModel;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;
import dalnetia.hanbiro.activity.pref.Prefs;

import java.io.File;
import java.util.ArrayList;

public class UploadFromGalleryActivity extends BaseActivity implements  ChooseDestFolderDialog.ChooseDestFolderDialogListener, FileUploadDownloadManager.OnFileUploadDownloadListener {
	
	public static String IMAGE="image";
	public static String VIDEO="video";
	private ArrayList<String> selectedPaths;
	private FileUploadDownloadManager uploadDownloadManager;
	/**
	 * Static, so files queued from separate launches add to the same "of N" figure; set back to 0
	 * in onCompletedAll and when the last progress report reaches 100.
	 */
	private static int total=0;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager notificationManager;
	Notification notification;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Intent it=getIntent();
		Bundle bundle=it.getExtras();
		
		// The same list is passed to the dialog and kept here for startUpload once the destination
		// is chosen.
		selectedPaths=bundle.getStringArrayList("paths");
		ChooseDestFolderDialog dlg=new ChooseDestFolderDialog(this, ChooseDestFolderDialog.UPLOAD_GALLERY, this,selectedPaths);
		dlg.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing preference reads as false, so the activity also closes when no login state has
		// ever been stored.
		if (!Prefs.getPreferren(getApplicationContext(), "logined", false))
		{
			finish();
		}		
	}
	
	@Override
	public void onWillCopy(BaseItem destItem) {
		
	}

	@Override
	public void onWillMove(BaseItem destItem) {
		
	}

	@Override
	public void onWillRestore(BaseItem destItem) {
		
	}

	@Override
	public void onWillUpload(BaseItem destItem) {
		
		// finish() only schedules destruction, so the rest of this method still runs; startUpload
		// gives the manager the application context and application rather than this activity.
		finish();
		
		if (selectedPaths!=null)
		{
			startUpload(selectedPaths, destItem);
		}
	}

	private void startUpload(ArrayList<String> list,BaseItem destItem) {
		if (list!=null)
		{
			
			uploadDownloadManager=FileUploadDownloadManager.getInstances(getApplicationContext(), this);
			ListFileFolderModel listFileFolderModel=new ListFileFolderModel();
			
			// Example: three files queued, then two more before completion, gives total 5.
			total=total+list.size();
			for (String data : list) {
				
				File f=new File(data);
				FileItemModel item=new FileItemModel();
				item.makeFullPriv();
				// File.length() returns 0 for a path that does not exist, so such an item is
				// queued with size "0".
				long size=f.length();
				item.mSize=size+"";
				item.mName=f.getName();
				// Each item's parent key is the chosen destination's mKey.
				item.mPKey=destItem.mKey;
				item.fullPath=f.getAbsolutePath();
				item.mWaitingUploadToSDCard=true;
				item.mUploadToSDCard=true;
				listFileFolderModel.addItem(item);
				
			}
			
			Log.v(" Upload  size  "+listFileFolderModel.getCount());
			
			uploadDownloadManager.startUploadThread(listFileFolderModel);
			
			uploadDownloadManager.setApp(getApplication());
			
			// The notification is built only once per activity instance; later batches reuse the
			// existing builder or Notification.
			if (android.os.Build.VERSION.SDK_INT>10) {
				if (mBuilder==null) {
					showNotifyWithProcessBar();
				}
			} else {
				if (notification==null) {
					showNotifyWithProcessBarWithAPILevel10();
				}
			}
						
		}
	}
	
	/**
	 * Raised by the postfix ++ inside the notification text, so each text shows the value before
	 * the increment.
	 */
	int count=0;
	
	@Override
	public void onStartDownloadUpload(int type, BaseItem item, int totalFiles) {
		
		if (mBuilder!=null && android.os.Build.VERSION.SDK_INT>10) {
			// Shows an indeterminate bar while a file is starting, before any percentage arrives.
			mBuilder.setProgress(0, 0, true);
			mBuilder.setContentText("Uploaded "+count++ +" of "+total);
			notificationManager.notify(0, mBuilder.build());
			
		} else if (notification!=null) {
			
			notification.contentView.setTextViewText(R.id.nofication_count_upload, "Uploaded "+count++ +" of "+total);
			notification.contentView.setProgressBar(R.id.nofication_progressBar, 100,100, true);
			
			notificationManager.notify(0, notification);
			
		}
		
	}

	@Override
	public void onProgressChanged(int type, BaseItem item, int progress) {
		Log.v("Upload process  "+progress+"    %");
		
		
		
		
		if (mBuilder!=null && android.os.Build.VERSION.SDK_INT>10) {
			
			// The progress value is a percentage, drawn against a maximum of 100.
			mBuilder.setProgress(100, progress, false);
			
			notificationManager.notify(0, mBuilder.build());
			
		} else if (notification!=null) {
			notification.contentView.setProgressBar(R.id.nofication_progressBar, 100,progress, false);
			notificationManager.notify(0, notification);
		}
		
		
		// On the builder path, count goes up once when the notification is built and once for each
		// started file. With total 3, building sets it to 1 and three starts bring it to 4, so the
		// last file reaching 100 resets both counters.
		if (progress==100 && count==total+1) {
			total=0;
			count=0;
		}
		
	}

	@Override
	public void onFinishedItem(int type, BaseItem item, int totalFiles) {
		
	}

	@Override
	public void onFailItem(int type, BaseItem item, int totalFiles) {
		
	}

	@Override
	public void onReDownloadUploadItem(int type, BaseItem item) {
		
	}

	@Override
	public void onInterupt(int type, int totalFiles) {
		
	}

	@Override
	public void onCompletedAll(int type) {
		total=0;
		count=0;
		if (mBuilder!=null && android.os.Build.VERSION.SDK_INT>10) {
			// setProgress(0, 0, false) removes the bar and leaves only the completion text.
			mBuilder.setContentText(getResources().getString(R.string.cloud_disk_upload_complete)).setProgress(0, 0, false);
			notificationManager.notify(0, mBuilder.build());
		} else if (notification!=null) {
			
			
			notification.contentView.setTextViewText(R.id.nofication_count_upload, getResources().getString(R.string.cloud_disk_upload_complete));
			notification.contentView.setProgressBar(R.id.nofication_progressBar, 100,100, true);
			notificationManager.notify(0, notification);
			
			
		}
		
	}
	
	/**
	 * Only prepares the builder; nothing is posted until onStartDownloadUpload calls notify.
	 * Tapping the notification opens HomeActivity and dismisses it.
	 */
	public void showNotifyWithProcessBar() {
		Intent notifyIntent = new Intent(this, HomeActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, 0);
		mBuilder=new NotificationCompat.Builder(getApplicationContext());
		mBuilder.setContentTitle(getResources().getString(R.string.cloud_disk_upload)).setContentText("Uploaded "+count++ +" of "+total)
		
		.setSmallIcon(R.drawable.ic_nofication)
		.setAutoCancel(true).setContentIntent(pIntent);
	}
	
	public void showNotifyWithProcessBarWithAPILevel10() {
		Intent notifyIntent = new Intent(this, HomeActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, 0);
		
		// Uses the legacy constructor (icon, ticker text, timestamp), and the layout ids set below
		// replace the standard content.
		notification=new Notification(R.drawable.ic_nofication,getResources().getString(R.string.cloud_disk_upload) , System.currentTimeMillis());
		notification.flags|= Notification.FLAG_AUTO_CANCEL;
		notification.contentIntent=pIntent;
		notification.contentView=new RemoteViews(getApplicationContext().getPackageName(), R.layout.nofication_view);
		notification.contentView.setImageViewResource(R.id.nofication_icon, R.drawable.ic_nofication);
		notification.contentView.setTextViewText(R.id.nofication_text, getResources().getString(R.string.cloud_disk_upload));
		notification.contentView.setProgressBar(R.id.nofication_progressBar, 100,0, false);
		notification.contentView.setTextViewText(R.id.nofication_count_upload, "prepare for upload");
	}

}
