/*
 * Keeps a saved map from each item key to the names that key has carried, and uses it to rename
 * local folders when names change. One shared instance loads the map from a local file when it is
 * created. setNewLanguageData moves each item's current name to the end of its key's list and
 * saves the map. It then renames any local folder whose name appears in a list to that list's last
 * entry, but only when both paths resolve inside the manager's base folder.
 */
package dalnetia.hanbiro.activity.model;

import android.content.Context;

import dalnetia.hanbiro.activity.controller.FileFolderManager;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.pref.LocalPersistence;
import dalnetia.hanbiro.activity.pref.SerializeModel;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LanguageSerializeModel extends SerializeModel {
	private static final long serialVersionUID = 1L;
	private final static String FILE_NAME = "lang.dalnetia";
	private static LanguageSerializeModel instance;
	/**
	 * Creates the instance lazily on the first call; later calls return it and ignore their
	 * context, so the first context is the one kept.
	 */
	public static LanguageSerializeModel getInstance(Context context)
	{
		if(instance==null)
			instance = new LanguageSerializeModel(context);
		return instance;
	}
	
	private Context context;
	/**
	 * For each key, names in order of last use: the last element is the current name and earlier
	 * ones are older names.
	 */
	private Hashtable<String, Vector<String>> mLanguages;
	private boolean isFirst;
	
	@SuppressWarnings("unchecked")
	private LanguageSerializeModel(Context context) {
		this.context = context;
		Object obj = LocalPersistence.readObjectFromFile(context,FILE_NAME);
		// If the read yields null an empty table is used instead; an object that is not a
		// Hashtable would fail this cast with ClassCastException.
		mLanguages = (Hashtable<String, Vector<String>>) obj;
		if(mLanguages==null)
			mLanguages = new Hashtable<String, Vector<String>>();
		this.isFirst = false;
	}
	
	public void printLog() {
		Enumeration<Vector<String>> leng = mLanguages.elements();
		while (leng.hasMoreElements()) {
			Vector<String> v = leng.nextElement();
			for (int i = 0; i < v.size(); i++)
			{
				Log.v(v.get(i));
			}
		}
		
	}
	
	private static boolean isInsideBase(String base, File target) {
		try {
			String basePath = new File(base).getCanonicalPath();
			// The trailing separator stops a sibling from matching, e.g. base /x/lang would
			// otherwise accept /x/language; canonical paths also resolve "..", so a name like
			// ../other falls outside.
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Removes only the first equal entry; the caller re-appends the name so it ends up last.
	 */
	private void removeExistLangName(Vector<String> v, String name) {
		for(int i=0;i< v.size();i++)
		{
			String lang = v.get(i);
			if(lang.equals(name))
			{
				v.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Store the new names of each key and rename local folders to the latest name
	 * @param list items carrying the current names
	 */
	public void setNewLanguageData(ListFileFolderModel list) {
		if(!this.isFirst)
		{
			Log.v("Set language again");
			for (int i = 0; i < list.getCount(); i++) {
				BaseItem item = list.getItem(i);
				if (mLanguages.containsKey(item.mKey)) {
					Vector<String> v = mLanguages.get(item.mKey);
					
					// Example: list [A, B] with item name A becomes [B, A], so A is now the
					// current name.
					removeExistLangName(v, item.mName);
					v.add(item.mName);
				} else {
					Vector<String> v = new Vector<String>();
					v.add(item.mName);
					mLanguages.put(item.mKey, v);
				}
			}
			LocalPersistence.witeObjectToFile(context, mLanguages, FILE_NAME);
			
			String[] files = FileFolderManager.getInstance(context).getFileNames();
			if (files != null && files.length > 0) {
				FileFolderManager.getInstance(context).setDefault();
				for (int i = 0; i < files.length; i++) {
					String currentName = files[i];
					Enumeration<String> leng = mLanguages.keys();
					while (leng.hasMoreElements()) {
						String key = leng.nextElement();
						Vector<String> v = mLanguages.get(key);
						for (int j = 0; j < v.size(); j++) {
							if(currentName.equals(v.get(j)))
							{
								// The last entry is the newest name for this key, so a folder
								// under any older name is moved to it.
								String newName = v.get(v.size()-1);
								if (!newName.equals(currentName)) {
									File f = new File(
											FileFolderManager.getInstance(context)
													.getPath() + currentName);
									File fRename = new File(
											FileFolderManager.getInstance(context)
													.getPath() + newName);
									String basePath = FileFolderManager.getInstance(context).getPath();
									if (isInsideBase(basePath, f) && isInsideBase(basePath, fRename)) {
										// renameTo returns false on failure, and the result is
										// only logged.
										boolean result = f.renameTo(fRename);
										Log.v("Rename folder : " + result);
									}
								}
								// Stops at the first match in this key's list; the remaining keys
								// are still scanned for the same folder name.
								break;
							}
						}
					}
				}
			}
			return;
		}
		this.isFirst = true;

	}
}
