/*
 * On each change notification, queries the external image media store and uploads photos that were
 * added moments earlier. It first reads the auto-upload preference and returns if it is off. Under
 * the Wi-Fi-only preference, it skips the scan while mobile data is up and Wi-Fi is not. Otherwise
 * it walks every image row and queues, one upload call each, any image added less than ten seconds
 * ago that it has not queued before. The upload callbacks only log progress and completion.
 */
package dalnetia.hanbiro.activity.controller;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.FileItemModel;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class CameraUploadObserver extends ContentObserver implements FileUploadDownloadManager.OnFileUploadDownloadListener {

	
	Uri sourceUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	 /**
	  * Paths that are already queued; nothing in this class removes them, so each path is uploaded
	  * at most once per observer instance.
	  */
	 Set<String> imagePaths;
	private Context context;
	private ListFileFolderModel listFileFolderModel;
	private FileUploadDownloadManager uploadDownloadManager;
	ConnectivityManager manager;
	private boolean is3G;
	private boolean isWifi;
	private boolean allowToUpload=true;
	
	public CameraUploadObserver(Handler handler,Context context) {
		super(handler);
		this.context=context;
		imagePaths= new HashSet<String>();
		// A manager of its own, with this observer as the listener for upload callbacks.
		uploadDownloadManager=new FileUploadDownloadManager(context, this);
	}
	
	@Override
	public void onChange(boolean selfChange) {
		
		Log.d("CameraUpload", "===============New capture taken========================" + selfChange);
		// Sorted by modification date; loadInBackground below runs the query synchronously on the
		// calling thread.
		CursorLoader cursorLoader = new CursorLoader(context, sourceUri, null, null, null, MediaStore.Images.Media.DATE_MODIFIED);
		 
		
		manager=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// getNetworkInfo can return null on devices without that network type; in that case is3G
		// or isWifi keeps its value from the previous change.
		if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null)
			is3G = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		
		if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null)
			isWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		
		Log.d("CameraUpload", "===============Network status ======  3G  ====="+is3G+"  isWifi "+isWifi);
		
		//Wi-Fi only upload option on/off
		String on=Prefs.getPreferren(context, "cloudisk_upload_wifi");
		String allowToUpLoad=Prefs.getPreferren(context, "cloudisk_auto_upload");
		
		// Auto-upload counts as on for any stored string other than null, empty or "false".
		if (allowToUpLoad==null || allowToUpLoad.equals("") || allowToUpLoad.equals("false")) {
			return;
		}
		
		allowToUpload=true;
		// The Wi-Fi-only option uses the same string rule. If neither network is connected, the
		// scan still runs.
		if (is3G && !isWifi && on!=null &&  !on.equals("") && !on.equals("false")) {
			allowToUpload=false;
			Log.d("CameraUpload","===============Allow to upload ============"+allowToUpload);
		} else {
			
			Cursor cursor = cursorLoader.loadInBackground();
			 
			for (int i=0;i < cursor.getCount();i++)
			 {
			 cursor.moveToPosition(i);
			 String image_name = cursor.getString( cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
			 String time_added = cursor.getString( cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
			 String data = cursor.getString( cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			 
			 long currentTime = System.currentTimeMillis()/1000;
			 
			 // DATE_ADDED is in seconds since the epoch, so the current time is divided by 1000 to
			 // match. Example: added at 1700, now 1707, gives 7 and qualifies; now 1712 gives 12
			 // and does not.
			 long capturetime = currentTime - Long.valueOf(time_added);
			 
			 // Only images added within the last 10 seconds and not yet queued are uploaded
			 if(capturetime < 10 && !imagePaths.contains(data)){
				 imagePaths.add(data);
				 Log.d("CameraUpload","==================Upload  Name " + image_name +
						 "  time  " + time_added+"  data "+data);
				 startUpload(data);
			 }
			 }
			cursor.close();
		}
	}


	private void startUpload(String data) {
		
		// A fresh single-item model for each image, so every qualifying photo starts its own
		// upload call.
		listFileFolderModel = new ListFileFolderModel();
		File f=new File(data);
		FileItemModel item=new FileItemModel();
		item.makeFullPriv();
		long size=f.length();
		item.mSize=size+"";
		item.mName=f.getName();
		// Every camera upload goes to the fixed parent key "my" rather than to a chosen folder.
		item.mPKey="my";
		item.fullPath=f.getAbsolutePath();
		item.mWaitingUploadToSDCard=true;
		listFileFolderModel.addItem(item);
		
		uploadDownloadManager.startCameraUploadThread(listFileFolderModel);
	}


	@Override
	public void onStartDownloadUpload(int type, BaseItem item, int totalFiles) {
		
		
	}


	@Override
	public void onProgressChanged(int type, BaseItem item, int progress) {
		dalnetia.hanbiro.activity.infrastructure.Log.v("upload ...  "+progress+"   %");
		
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
		
		dalnetia.hanbiro.activity.infrastructure.Log.v("Upload completed !");
		
		
		
	}



}
