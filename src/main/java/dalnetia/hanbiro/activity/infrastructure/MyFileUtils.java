/*
 * Resolves content or file URIs to filesystem path strings by reading the MediaStore DATA column.
 * The three static methods fall back to the URI text when the query fails; the two instance
 * methods run the query through a CursorLoader and have no fallback.
 */
package dalnetia.hanbiro.activity.infrastructure;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

/**
 * MyFileUtils 
 * Caution : There can be issue of Exception
 */
public class MyFileUtils {

	/**
	 * Any exception, including a null cursor, a missing column or an empty result, sends control
	 * to the fallback.
	 */
	public static String getRealPath(Uri uriPath, Context context) {
		Cursor cursor = null;
		try {
			String path;
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uriPath, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
			cursor.close();
			return Uri.decode(path);
			
		} catch (Exception e) {
			// The cursor may still be open if the failure came after the query.
			if (cursor != null)
				cursor.close();
			String path = uriPath.toString();
			// Only a URI whose text starts with "file:" loses that prefix: file:/sdcard/a%20b.jpg
			// becomes /sdcard/a%20b.jpg, and decoding then yields /sdcard/a b.jpg. Text shorter
			// than five characters throws from here.
			if (path.substring(0, 5).contains("file:")) {
				path = uriPath.toString().substring(5);
			}
			return Uri.decode(path);
		}
	}
	
	/**
	 * Same flow as getRealPath, reading the image DATA column.
	 */
	public static String getImageRealPath(Uri uriPath, Context context) {
		Cursor cursor = null;
		try {
			String path;
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uriPath, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
			cursor.close();
			return Uri.decode(path);
			
		} catch (Exception e) {
			if (cursor != null)
				cursor.close();
			String path = uriPath.toString();
			if (path.substring(0, 5).contains("file:")) {
				path = uriPath.toString().substring(5);
			}
			return Uri.decode(path);
		}
	}
	
	/**
	 * Same flow, but projects the video DATA column.
	 */
	public static String getVideoRealPath(Uri uriPath, Context context) {
		Cursor cursor = null;
		try {
			String path;
			String[] proj = { MediaStore.Video.Media.DATA };
			cursor = context.getContentResolver().query(uriPath, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
			cursor.close();
			return Uri.decode(path);
			
		} catch (Exception e) {
			if (cursor != null)
				cursor.close();
			String path = uriPath.toString();
			if (path.substring(0, 5).contains("file:")) {
				path = uriPath.toString().substring(5);
			}
			return Uri.decode(path);
		}
	}
	
	public String getImagePath(Context context, Uri uri) {
		 
	    String[] projection = { MediaStore.Images.Media.DATA };
	    CursorLoader cursorLoader = new CursorLoader(context, uri, projection, null, null, null);
	    // loadInBackground runs the query synchronously on the calling thread; a null cursor or an
	    // empty result throws to the caller.
	    Cursor cursor = cursorLoader.loadInBackground(); 
	 
	    cursor.moveToFirst();
	 
	    // Get the Image from data 
	    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
	    cursor.close();
	    return path;
	}
	
	public String getVideoPath(Context context, Uri uri) {
	 
	    String[] projection = { MediaStore.Video.Media.DATA };
	    CursorLoader cursorLoader = new CursorLoader(context, uri, projection, null, null, null);
	    // Video counterpart of getImagePath; unlike the static methods, it returns the path
	    // undecoded.
	    Cursor cursor = cursorLoader.loadInBackground(); 
	 
	    cursor.moveToFirst();
	 
	    // Get the Video from data 
	    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
	    cursor.close();
	    return path;
	}
}
