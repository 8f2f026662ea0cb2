/*
 * Reads and writes typed values in one private SharedPreferences file; each setter opens an
 * editor, writes one key and commits synchronously.
 */
package dalnetia.hanbiro.activity.infrastructure;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the app's shared preferences, stored in "CLOUDISK_1.1"
 */
public final class Prefs {

	public static SharedPreferences get(Context context) {
		return context.getSharedPreferences("CLOUDISK_1.1", Context.MODE_PRIVATE);
	}
	
	public static void setPreferren(Context context, String key, String value) {
		SharedPreferences prefs = get(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit blocks until the value is written; its boolean result is ignored.
		editor.commit();
	}

	/**
	 * Unboxing a null value here throws NullPointerException.
	 */
	public static void setPreferren(Context context, String key, Boolean value) {
		SharedPreferences prefs = get(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * An int argument widens to this overload and is stored as a long, so 5 becomes 5L.
	 */
	public static void setPreferren(Context context, String key, long number) {
		SharedPreferences prefs = get(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, number);
		editor.commit();
	}
	
	/**
	 * Returns null when the key is absent; a key stored with another type throws
	 * ClassCastException, as in the other getters.
	 */
	public static String getPreferren(Context context, String key) {
		SharedPreferences prefs = get(context);
		return prefs.getString(key, null);
	}

	public static boolean getPreferren(Context context, String key, boolean defaultValue) {
		SharedPreferences prefs = get(context);
		return prefs.getBoolean(key, defaultValue);
	}
	
	
	public static String getPreferren(Context context, String key, String defaultValue) {
		SharedPreferences prefs = get(context);
		return prefs.getString(key, defaultValue);
	}
	
	public static long getPreferren(Context context, String key, long defaultNumber) {
		SharedPreferences prefs = get(context);
		return prefs.getLong(key, defaultNumber);
	}
	
}
