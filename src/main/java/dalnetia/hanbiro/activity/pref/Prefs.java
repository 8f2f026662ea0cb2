/*
 * Stores strings and reads strings or booleans, all in one app-private SharedPreferences file
 * named "CLOUDISK_1.1". Every method reopens that file through get, so all keys share it.
 */
package dalnetia.hanbiro.activity.pref;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
	
	public static SharedPreferences get(Context context){
		return context.getSharedPreferences("CLOUDISK_1.1", Context.MODE_PRIVATE);
	}
	
	public static void setPreferren( Context context, String key, String value ){
		SharedPreferences pref = get(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		// commit writes synchronously and blocks until the value is saved.
		editor.commit();
	}
	
	public static String getPreferren( Context context, String key){
		SharedPreferences pref = get(context);
		// Returns null for a key that was never set.
		return pref.getString(key, null);
	}
	
	/**
	 * The key must hold a boolean. setPreferren only stores strings, and reading a string key here
	 * throws ClassCastException.
	 */
	public static boolean getPreferren( Context context, String key, boolean defalt ){
		SharedPreferences pref = get(context);
		return pref.getBoolean(key, defalt);
	}
}
