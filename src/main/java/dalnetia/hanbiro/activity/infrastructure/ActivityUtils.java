/*
 * Deletes the app's cached files and hands a local file to other apps through ACTION_VIEW or
 * ACTION_SEND intents, with the MIME type taken from the file name by MimeTypes.
 */
package dalnetia.hanbiro.activity.infrastructure;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.controller.FileFolderManager;

import java.io.File;

/**
 * Temporary-file cleanup, and handing local files to other apps.
 */
public class ActivityUtils {
	/**
	 * Empties the app's cache folders; the downloaded files under FileFolderManager stay.
	 */
	public static void clearAllCache(Context context) {
		clearCache(context);
		deleteContents(context.getExternalCacheDir());
	}

	public static void clearCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	/**
	 * Works depth-first, so each entry's contents go before the entry itself, because File.delete
	 * removes a directory only when it is empty. The folder passed in is kept. A null folder, such
	 * as a missing external cache, or one that cannot be listed returns at once.
	 */
	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			deleteContents(f);
			f.delete();
		}
	}

	public static void startExecuteFile(Context context, String filePath) {
		File f = new File(filePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(f), new MimeTypes().getMimeType(f.getName()));
		// A context that is not an Activity, such as the application, needs NEW_TASK to start an
		// activity.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.showToast(context, context.getString(R.string.no_app_to_open));
		}
	}

	/**
	 * file may be an item's server path; it is then looked up in the download folder.
	 */
	public static void shareFile(Context context, File file) {
		// The server path is appended as it stands to the manager's path after setDefault, so
		// "/docs/a.txt" becomes getPath() + "/docs/a.txt".
		if (!file.exists()) {
			FileFolderManager fm = FileFolderManager.getInstance(context);
			fm.setDefault();
			file = new File(fm.getPath() + file.getPath());
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(new MimeTypes().getMimeType(file.getName()));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		context.startActivity(Intent.createChooser(intent, null));
	}
}
