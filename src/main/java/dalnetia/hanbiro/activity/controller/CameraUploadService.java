package dalnetia.hanbiro.activity.controller;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;

/**
 * Keeps a CameraUploadObserver on the external images while SettingActivity has camera upload on.
 * The observer runs on its own thread because it queries MediaStore.
 */
public class CameraUploadService extends Service {
	private HandlerThread thread;
	private CameraUploadObserver observer;

	@Override
	public void onCreate() {
		super.onCreate();
		thread = new HandlerThread("CameraUpload");
		thread.start();
		observer = new CameraUploadObserver(new Handler(thread.getLooper()), getApplicationContext());
		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		thread.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
