package dalnetia.hanbiro.activity.infrastructure;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides easy access to mime types from a file name.
 */

public class MimeTypes {
	private Map<String, String> mMimeTypes = new HashMap<String, String>();
	
	/**
	 * Adds an entry to the mime-type table
	 */
	public void put(String mimetype, String extension) {
		// The map is keyed by the lowercased extension with its dot (".txt"), as getMimeType looks it up.
		mMimeTypes.put(extension.toLowerCase(), mimetype);
	}
	
	/**
	 * @return mime type by filename extension.
	 */
	public String getMimeType(String filename) {
		String extension = FileUtils.getExtension(filename);
		
		if(extension.length() > 0) {
			// The extension is taken to start with a dot, which substring(1) strips before the
			// platform lookup.
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
			if (mimetype != null)
				return mimetype;
		}
		
		extension = extension.toLowerCase();
		
		String type = mMimeTypes.get(extension);
		return (type == null)? "*/*" : type;
	}

	/**
	 * @param uri
	 * @return mime type for a uri.
	 */
	public String getMimeType(Uri uri) {
		return getMimeType(FileUtils.getFile(uri).getName());
	}

}
