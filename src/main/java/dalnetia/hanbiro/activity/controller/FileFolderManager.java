/*
 * Keeps a current folder under root_path + "files/". It can reset to that base or switch to a
 * subfolder taken from a file's relative path, creating it on disk unless told not to. getInstance
 * lazily hands out one shared instance.
 */
package dalnetia.hanbiro.activity.controller;

import android.content.Context;

import java.io.File;

public class FileFolderManager extends BaseFileManager {
	private static FileFolderManager instance;
	private String oldPath;

	public FileFolderManager(Context context) {
		super(context);
		setDefault();
	}

	public void setDefault() {
		path = root_path + "files/";
		oldPath = path;
		File fTmp = new File(path);
		if (!fTmp.exists()) {
			fTmp.mkdirs();
		}
	}

	public void setPath(String folderPath) {
		// Keeps the text before the last slash: "docs/a/b.txt" gives the base + "docs/a". A path
		// with no slash makes substring throw.
		String folder = folderPath.substring(0, folderPath.lastIndexOf("/"));
		path = oldPath + folder;
		File fTmp = new File(path);
		if (!fTmp.exists()) {
			fTmp.mkdirs();
		}
	}

	public void setPathNoCreateFolder(String folderPath) {
		String folder = folderPath.substring(0, folderPath.lastIndexOf("/"));
		path = oldPath + folder;
	}

	public String getPath() {
		return this.path;
	}

	public static FileFolderManager getInstance(Context context) {
		if (instance == null)
			instance = new FileFolderManager(context);
		return instance;
	}
}
