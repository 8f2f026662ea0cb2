package dalnetia.hanbiro.activity.infrastructure;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device id sent with LOGIN: ANDROID_ID, or else a UUID made once and kept in Prefs.
 */
public class UniqueId {
	public static String GetUniqueId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0)
			return id;
		id = Prefs.getPreferren(context, "device_uuid");
		if (id == null) {
			id = UUID.randomUUID().toString();
			Prefs.setPreferren(context, "device_uuid", id);
		}
		return id;
	}
}
