package dalnetia.hanbiro.activity.infrastructure;

import android.net.Uri;

import java.io.File;

/**
 * File name helpers for MimeTypes.
 */
public class FileUtils {
	/**
	 * @return the extension with its leading dot (".jpg"), or "" when there is none.
	 */
	public static String getExtension(String name) {
		if (name == null)
			return "";
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	public static File getFile(Uri uri) {
		return uri == null ? null : new File(uri.getPath());
	}
}
