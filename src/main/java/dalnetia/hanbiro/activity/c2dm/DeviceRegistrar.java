/*
 * Stores or clears the push registration id in shared preferences and announces the result as a
 * broadcast. Each method returns immediately and does its work on a new thread. Receivers read the
 * int "Status" extra as one of the status constants below.
 */
package dalnetia.hanbiro.activity.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.pref.Prefs;

public class DeviceRegistrar {

	public static final String SENDER_ID = "YOUR_SENDER_ID";
	/**
	 * Key of the status extra that receivers read; both broadcasts below write the same literal
	 * "Status".
	 */
	public static final String STATUS_EXTRA = "Status";
	public static final int REGISTERED_STATUS = 1;
	public static final int AUTH_ERROR_STATUS = 2;
	public static final int UNREGISTERED_STATUS = 3;
	public static final int ERROR_STATUS = 4;
	public static final int AUTH_ERROR_3_STATUS = 4;
	
    /**
     * Stores the C2DM registration id and broadcasts the registered status.
     */
    public static void registerWithServer(final Context context, final Intent intent) {
        Log.v("DeviceRegistrar.registerWithServer()");
        Log.v(intent.getStringExtra("registration_id"));
        
        new Thread(new Runnable() {
            public void run() {
                final Intent updateUIIntent = new Intent("com.Hanbiro.GroupwareTalk.UPDATE_UI");
                SharedPreferences settings = Prefs.get(context);
                SharedPreferences.Editor editor = settings.edit();
                
                // commit() writes synchronously, so the id is already stored when the broadcast
                // below goes out.
                editor.putString("PushRegistrationID", intent.getStringExtra("registration_id"));
                editor.commit();

                // REGISTERED_STATUS is the only value that MyC2DMRegister's receiver treats as
                // success.
                updateUIIntent.putExtra("Status", REGISTERED_STATUS);
                context.sendBroadcast(updateUIIntent);                
            }
        }).start();
    }
    
    /**
     * Removes the stored C2DM registration id and broadcasts the unregistered status.
     */
    public static void unregisterWithServer(final Context context) {
    	
    	Log.v("DeviceRegistrar.unregisterWithServer()");
    	
        new Thread(new Runnable() {
            public void run() {
                final Intent accountResetIntent = new Intent("com.Hanbiro.GroupwareTalk.ACCOUNT_RESET");
                SharedPreferences settings = Prefs.get(context);
                SharedPreferences.Editor editor = settings.edit();

                // Removes only the registration id; other preferences are left as they are.
                editor.remove("PushRegistrationID");
                editor.commit();

                accountResetIntent.putExtra("Status", UNREGISTERED_STATUS);
                context.sendBroadcast(accountResetIntent);
            }
        }).start();
    }
    

}
