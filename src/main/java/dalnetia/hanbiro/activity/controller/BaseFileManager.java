/*
 * Reads, writes, copies and deletes files on external storage under a folder derived from the
 * saved domain and user id. Relative names are joined to path by plain string concatenation, with
 * no separator added. Writes go through storeFileWithFullPath, which creates missing parent
 * folders and always closes the given stream.
 */
package dalnetia.hanbiro.activity.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import dalnetia.hanbiro.activity.infrastructure.GlobalVar;
import dalnetia.hanbiro.activity.infrastructure.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local files of the logged-in user, kept under root_path (the folder LoginActivity.trimCache
 * ages). Names given to isExist, getSizeFile, readFile and storeFile are relative to path; the
 * other methods take absolute paths.
 */
public class BaseFileManager {
	/**
	 * Example: domain "d" and id "u" give <external storage><rootDir>d/u/.
	 */
	protected String root_path;
	/**
	 * Prefix for the relative names; nothing in this class assigns it.
	 */
	protected String path;

	public BaseFileManager(Context context) {
		root_path = Environment.getExternalStorageDirectory().getAbsolutePath() + GlobalVar.rootDir
				+ Prefs.getPreferren(context, "cloudisk_domain") + "/"
				+ Prefs.getPreferren(context, "cloudisk_id") + "/";
	}

	public boolean isExist(String name) {
		// Null or empty names, and directories, give false.
		return name != null && name.length() > 0 && new File(path + name).isFile();
	}

	public long getSizeFile(String name) {
		// File.length gives 0 when the file does not exist.
		return new File(path + name).length();
	}

	public Bitmap readFile(String name) {
		// BitmapFactory gives null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(path + name);
	}

	public boolean storeFile(String name, InputStream in) {
		return storeFileWithFullPath(path + name, in);
	}

	public boolean storeFileWithFullPath(String fullPath, InputStream in) {
		File f = new File(fullPath);
		// Creates any missing parent folders before writing.
		f.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// Copies in 8 KB chunks until read returns -1; true is returned only after the whole
			// stream is written.
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				// The input is closed here in every case, so callers, including copyfile, hand
				// over ownership of the stream.
				in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean removeFile(String fullPath) {
		return new File(fullPath).delete();
	}

	public boolean renameFile(String oldPath, String newPath) {
		return new File(oldPath).renameTo(new File(newPath));
	}

	public boolean copyfile(String srcPath, String dstPath) {
		try {
			// A missing source throws FileNotFoundException, an IOException, so the result is
			// false.
			return storeFileWithFullPath(dstPath, new FileInputStream(srcPath));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Names of the top-level entries of the download folder root_path + "files/".
	 */
	public String[] getFileNames() {
		// File.list returns null when that folder does not exist.
		return new File(root_path + "files/").list();
	}
}
