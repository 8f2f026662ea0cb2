/*
 * Owns a "thumb/" folder under root_path, created on construction, and deletes thumbnails in it by
 * key. getInstance lazily creates one shared instance.
 */
package dalnetia.hanbiro.activity.controller;

import android.content.Context;

import java.io.File;

public class FileThumbManager extends BaseFileManager {
	private static FileThumbManager instance;

	public FileThumbManager(Context context) {
		super(context);
		path = root_path + "thumb/";
		File fTmp = new File(path);
		if (!fTmp.exists()) {
			fTmp.mkdirs();
		}
	}

	public static FileThumbManager getInstance(Context context) {
		if (instance == null)
			instance = new FileThumbManager(context);
		return instance;
	}

	public void removeFileThumb(String fileKey) {
		// The key is appended as is, so it names a file directly inside thumb/.
		removeFile(path + fileKey);
	}

	public String getPath() {
		return this.path;
	}
}
