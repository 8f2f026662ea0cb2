/*
 * Application-wide state shared by every activity: the tab, freeze, search, trash and share flags,
 * the current folder and item, and a data object handed between screens. onCreate starts the
 * shared HTTPController and logs the language data before any activity runs. setCurrentLanguage
 * writes the saved-language preference that BaseActivity.checkLanguage compares against.
 * persitData serializes the data object to a file named NAME in the thumbnail directory, and
 * getObjectData reads it back.
 */
package dalnetia.hanbiro.activity;

import android.app.Application;
import android.os.Environment;

import dalnetia.hanbiro.activity.controller.FileThumbManager;
import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.LanguageSerializeModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Locale;

public class CloudiskApp extends Application {

	private String currentLanguage;
	public static final String NAME="File";
	private String currentBackStack;
	/**
	 * Tab ids are 100, 101 and 102; currentTab starts at HomeTab.
	 */
	public static  int HomeTab=100;
	public static int FavoriteTab=101;
	public static int SearchTab=102;
	private  ArrayList<String> child_tabs=new ArrayList<String>();
	private int currentTab=HomeTab;
	/**
	 * Public, and also reached through accessors. BaseActivity uses setFreeze and isFreeze to
	 * block the back key and the action bar buttons.
	 */
	public boolean isFreeze=false;
	public boolean isSearch=false;
	public boolean isTrash=false;
	public boolean isShare=false;
	public boolean showFullDropdown=false;
	private Object data;
	private String mCurrentFolder;
	private BaseItem Item;
	
	public String getCurrentBackStack() {
		return currentBackStack;
	}
	public void setData(Object data){
		  this.data=data;
	}
	
	public Object getData(){
		  return data;
	}
	
	public void setCurrentBackStack(String currentBackStack) {
		this.currentBackStack = currentBackStack;
	}
	public boolean isShowFullDropdown() {
		return showFullDropdown;
	}
	public void setShowFullDropdown(boolean showFullDropdown) {
		this.showFullDropdown = showFullDropdown;
	}
	public boolean isShare() {
		return isShare;
	}
	public void setShare(boolean isShare) {
		this.isShare = isShare;
	}
	public boolean isTrash() {
		return isTrash;
	}
	public void setTrash(boolean isTrash) {
		this.isTrash = isTrash;
	}
	public boolean isSearch() {
		return isSearch;
	}
	public void setSearch(boolean isSearch) {
		this.isSearch = isSearch;
	}
	
	public boolean isFreeze() {
		return isFreeze;
	}
	public void setFreeze(boolean isFreeze) {
		this.isFreeze = isFreeze;
	}
	public String getCurrentLanguage() {
		// Reads the live device locale, not the saved preference or the currentLanguage field.
		return Locale.getDefault().getLanguage();
	}

	public int getCurrentTab() {
		return currentTab;
	}
	public void setCurrentTab(int currentTab) {
		this.currentTab = currentTab;
	}
	public BaseItem getItem() {
		return Item;
	}
	public void setItem(BaseItem item) {
		Item = item;
	}
	
	public String getmCurrentFolder() {
		return mCurrentFolder;
	}
	public void setmCurrentFolder(String mCurrentFolder) {
		this.mCurrentFolder = mCurrentFolder;
	}
	public CloudiskApp() {
	
	}
	
	public ArrayList<String> getChild_tabs() {
		return child_tabs;
	}
	public void setChild_tabs(ArrayList<String> child_tabs) {
		this.child_tabs = child_tabs;
	}
	@Override
	public void onCreate() {
		super.onCreate();	
		Log.v("Start Application");		
		// Set up before any activity runs. BaseActivity's exit and re-login paths destroy it, and
		// LoginActivity starts it again.
		HTTPController.getInstance();
		HTTPController.getInstance().init();		
		checkExternalMedia();
		LanguageSerializeModel.getInstance(this).printLog();
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Only logs whether the device language differs from the saved one. Unlike
	 * BaseActivity.checkLanguage, it neither saves the language nor navigates.
	 */
	public void checkLanguage(){		
		currentLanguage=Locale.getDefault().getLanguage();
		if(!currentLanguage.equals(Prefs.getPreferren(this, "cloudisk_current_language")))
		{
			Log.e("Current Language    "+currentLanguage+" Save language  "+Prefs.getPreferren(this, "cloudisk_current_language"));
		}else{
			Log.e("NOT CHANGE Current Language    "+currentLanguage+" Save language  "+Prefs.getPreferren(this, "cloudisk_current_language"));
		}
	}
	
	public void setCurrentLanguage(){
		Prefs.setPreferren(this, "cloudisk_current_language", Locale.getDefault().getLanguage());
	}

	/**
	 * MEDIA_MOUNTED means readable and writable, MEDIA_MOUNTED_READ_ONLY means readable only, and
	 * any other state means neither. The method returns true only for MEDIA_MOUNTED.
	 */
	private boolean checkExternalMedia() {
		boolean mExternalStorageWriteable = false;
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}
	
	  @Override
	  protected void finalize() throws Throwable {
	    	// Writes the shared data object to disk before the superclass finalizer runs.
	    	persitData(data);
	        super.finalize();
	    }
	    /**
	     * data, and everything it references, must be Serializable, or writeObject throws
	     * NotSerializableException. Closing in finally also flushes the buffered stream to the
	     * file.
	     */
	    public void persitData(Object data) throws FileNotFoundException,IOException {
			ObjectOutputStream out=new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new FileThumbManager(this).getPath()+"/"+NAME)));
			try {
				out.writeObject(data);
			} finally {
				out.close();
			}
	    }
	    /**
	     * Reads back the file written by persitData. It throws ClassNotFoundException if a class
	     * in the stored object graph cannot be loaded.
	     */
	    private Object getObjectData() throws StreamCorruptedException, FileNotFoundException, IOException,ClassNotFoundException{
	    		ObjectInputStream objectIn=new ObjectInputStream(new BufferedInputStream(new FileInputStream(new FileThumbManager(this).getPath()+"/"+NAME)));
	    		Object data = objectIn.readObject();		
	    		objectIn.close();
	    		return data;
	    }
	
}
