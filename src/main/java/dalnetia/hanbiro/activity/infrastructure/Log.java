/*
 * Sends messages to android.util.Log under one app tag; the two-argument verbose form appends the
 * caller's tag after a space.
 */
package dalnetia.hanbiro.activity.infrastructure;

public class Log {

	public static final boolean DEBUG = true;
	public static final String LOGTAG = "CLOUDISKTABLETS";

	public static void v(String msg) {
		android.util.Log.v(LOGTAG, msg);
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(LOGTAG + " " + tag, msg);
	}

	public static void e(String msg) {
		android.util.Log.e(LOGTAG, msg);
	}
}
