/*
 * Handles C2DM push events. Registration and unregistration are forwarded to DeviceRegistrar,
 * errors become a UI-update broadcast, and the msg text of each message becomes a notification
 * that opens HomeActivity. Each notification takes the next id from an instance counter, so a new
 * notification is added beside earlier ones rather than replacing them.
 */
package dalnetia.hanbiro.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import dalnetia.hanbiro.activity.c2dm.DeviceRegistrar;
import dalnetia.hanbiro.activity.infrastructure.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

public class C2DMReceiver extends C2DMBaseReceiver {
	int id = 0;

	public C2DMReceiver() {
		super("YOUR_C2DM_SENDER_ID");
	}

	@Override
	public void onRegistrered(Context context, Intent intent) {
		Log.v("C2DMReceiver.onRegistrered()");
		DeviceRegistrar.registerWithServer(context, intent);
	}

	@Override
	public void onUnregistered(Context context) {
		Log.v("C2DMReceiver.onUnregistered()");
		DeviceRegistrar.unregisterWithServer(context);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.v("C2DMReceiver.onError()");
		// Only sends a broadcast; the receiver does not touch any UI itself.
		context.sendBroadcast(new Intent("com.Hanbiro.GroupwareTalk.UPDATE_UI"));
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		Log.v("C2DMReceiver.onMessage()");
		Bundle extras = intent.getExtras();
		// Pushes that carry no extras are dropped without a notification.
		if (extras != null) {
			String message = extras.getString("msg");
			Log.v("onMessage", message);
			showNotification(getString(R.string.app_name), message);
		}
	}

	private void showNotification(String title, String message) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title).setContentText(message);
		Intent resultIntent = new Intent(this, HomeActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// addParentStack builds a back stack from HomeActivity's declared parents, so pressing
		// back from the opened screen follows that hierarchy.
		stackBuilder.addParentStack(HomeActivity.class);

		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(id++, mBuilder.build());
	}

}
