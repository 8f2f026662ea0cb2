/*
 * Models one file or folder entry: its name, keys, size, time, privilege letters and transfer
 * state, plus UI and network references. The constructors set every string to "" so that later
 * equals checks do not meet null. Parceling carries only name, full path, parent key, key and
 * size; every other field is reset when the item is rebuilt. The static can* methods turn the
 * privilege string into permission answers.
 */
package dalnetia.hanbiro.activity.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import org.apache.http.client.methods.HttpPost;

public class BaseItem implements Parcelable {
	private static final long serialVersionUID = 1L;
	public static final String ITEM_YES = "Y";
	public static final String ITEM_NO = "N";
	
	public final static String PRIV_U = "U";
	public final static String PRIV_D = "D";
	public final static String PRIV_M = "M";
	public final static String PRIV_X = "X";
	public final static String PRIV_S = "S";

	public String mName;
	public String mTime;
	public String mSize;
	public String mKey;
	public String mPKey;
	/**
	 * Holds privilege letters from PRIV_U, PRIV_D, PRIV_M, PRIV_X and PRIV_S in any order. Each
	 * check uses contains, so the order of the letters does not matter.
	 */
	public String mPriv;
	public String mInTrash;
	public String mStart;
	public String mMemo;
	public String searchKey;
	public String mNotification;
	public String fullPath;

	public boolean mIsDownloading;

	public boolean isRootFav;
	public boolean isChecked;

	public boolean isRootSearch;

	public View mCell;
	
	public boolean mDownloadToSDCard;
	public boolean mWaitingDownloadToSDCard;
	
	public boolean mUploadToSDCard;
	public boolean mWaitingUploadToSDCard;
	
	public HttpPost httpPost;

	public String mNewName;
	
	/**
	 * Copies each field by reference, so the view and the HttpPost objects become shared between
	 * both items.
	 */
	public void copyData(BaseItem xNewItem) {
		this.mName = xNewItem.mName;
		this.mTime = xNewItem.mTime;
		this.mSize = xNewItem.mSize;
		this.mKey = xNewItem.mKey;
		this.mPKey = xNewItem.mPKey;
		this.mPriv = xNewItem.mPriv;
		this.mInTrash = xNewItem.mInTrash;
		this.mStart = xNewItem.mStart;
		this.mMemo = xNewItem.mMemo;
		this.mIsDownloading = xNewItem.mIsDownloading;
		this.isRootFav = xNewItem.isRootFav;
		this.isChecked = xNewItem.isChecked;
		this.isRootSearch = xNewItem.isRootSearch;
		this.searchKey = xNewItem.searchKey;
		this.fullPath = xNewItem.fullPath;
		this.mDownloadToSDCard = xNewItem.mDownloadToSDCard;
		this.mCell = xNewItem.mCell;
		this.mWaitingDownloadToSDCard = xNewItem.mWaitingDownloadToSDCard;
		this.mUploadToSDCard = xNewItem.mUploadToSDCard;
		this.mWaitingUploadToSDCard = xNewItem.mWaitingUploadToSDCard;
		this.httpPost = xNewItem.httpPost;
		this.mNewName = xNewItem.mNewName;
		this.mNotification = xNewItem.mNotification;
	}

	public BaseItem() {
		mName = "";
		mTime = "";
		mSize = "";
		mKey = "";
		mPKey = "";
		mPriv = "";
		mInTrash = "";
		mStart = "";
		mMemo = "";
		searchKey = "";
		mNotification = "";
		fullPath = "";

		mIsDownloading = false;

		isRootFav = false;
		isChecked = false;

		isRootSearch = false;

		mCell = null;

		mDownloadToSDCard = false;
		mWaitingDownloadToSDCard = false;
		
		mUploadToSDCard = false;
		mWaitingUploadToSDCard = false;
		
		httpPost = null;
		
		mNewName = "";
	}

	/**
	 * Restores name, full path, parent key, key and size from a parcel.
	 * 
	 * @param in
	 */
	public BaseItem(Parcel in) {
		// The read order must match writeToParcel: name, fullPath, pKey, key, size.
		String data[] = new String[5];
		in.readStringArray(data);

		mName = data[0];
		fullPath = data[1];
		mPKey = data[2];
		mKey = data[3];
		mSize = data[4];

		// init
		mTime = "";
		mPriv = "";
		mInTrash = "";
		mStart = "";
		mMemo = "";
		searchKey = "";
		mNotification = "";

		mIsDownloading = false;

		isRootFav = false;
		isChecked = false;

		isRootSearch = false;

		mCell = null;

		mDownloadToSDCard = false;
		mWaitingDownloadToSDCard = false;
		
		mUploadToSDCard = false;
		mWaitingUploadToSDCard = false;
		
		httpPost = null;
		
		mNewName = "";
	}
	
	/**
	 * Aborts an in-flight request once and drops the reference. An already aborted request is left
	 * in place.
	 */
	public void cancelDownloadUpload() {
	    if (httpPost != null && !httpPost.isAborted()) {
		httpPost.abort();
		httpPost = null;
	    }
	}

	public static final Parcelable.Creator<BaseItem> CREATOR = new Parcelable.Creator<BaseItem>() {
		@Override
		public BaseItem createFromParcel(Parcel in) {
			return new BaseItem(in);
		}

		@Override
		public BaseItem[] newArray(int size) {
			return new BaseItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] { this.mName, this.fullPath, this.mPKey, this.mKey, this.mSize });
	}
	
	/**
	 * Produces "UDMXS", which makes every can* check return true.
	 */
	public void makeFullPriv() {
	    this.mPriv = PRIV_U + PRIV_D + PRIV_M + PRIV_X + PRIV_S;
	}
	
	/**
	 * Each can* method returns false for a null or empty privilege string. Move needs both D and
	 * X. Copy and download need D. The Ext variants, new folder, upload and restore need U. Delete
	 * needs X, rename needs M and share needs S.
	 */
	public static boolean canMoveExt(BaseItem xItem) {
		if (xItem.mPriv == null || xItem.mPriv.equals("")) {
			return false;
		}
		
		if (xItem.mPriv.contains(BaseItem.PRIV_U)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean canMove(BaseItem xItem) {
		if (xItem.mPriv == null || xItem.mPriv.equals("")) {
			return false;
		}
		
		if (xItem.mPriv.contains(BaseItem.PRIV_D) && xItem.mPriv.contains(BaseItem.PRIV_X)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean canCopy(BaseItem xItem) {
		if (xItem.mPriv == null || xItem.mPriv.equals("")) {
			return false;
		}
		
		if (xItem.mPriv.contains(BaseItem.PRIV_D)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean canCopyExt(BaseItem xItem) {
		if (xItem.mPriv == null || xItem.mPriv.equals("")) {
			return false;
		}
		
		if (xItem.mPriv.contains(BaseItem.PRIV_U)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean canCreateNewFolder(BaseItem xItem) {
		if (xItem.mPriv == null || xItem.mPriv.equals("")) {
			return false;
		}
		
		if (xItem.mPriv.contains(BaseItem.PRIV_U)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean canDelete(BaseItem xItem) {
		if (xItem.mPriv == null || xItem.mPriv.equals("")) {
			return false;
		}
		
		if (xItem.mPriv.contains(BaseItem.PRIV_X)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean canDownload(BaseItem xItem) {
		if (xItem.mPriv == null || xItem.mPriv.equals("")) {
			return false;
		}
		
		if (xItem.mPriv.contains(BaseItem.PRIV_D)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean canUpload(BaseItem xItem) {
		if (xItem.mPriv == null || xItem.mPriv.equals("")) {
			return false;
		}
		
		if (xItem.mPriv.contains(BaseItem.PRIV_U)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean canRename(BaseItem xItem) {
		if (xItem.mPriv == null || xItem.mPriv.equals("")) {
			return false;
		}
		
		if (xItem.mPriv.contains(BaseItem.PRIV_M)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean canShare(BaseItem xItem) {
		if (xItem.mPriv == null || xItem.mPriv.equals("")) {
			return false;
		}
		
		if (xItem.mPriv.contains(BaseItem.PRIV_S)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean canRestore(BaseItem xItem) {
		if (xItem.mPriv == null || xItem.mPriv.equals("")) {
			return false;
		}
		
		if (xItem.mPriv.contains(BaseItem.PRIV_U)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Non-numeric memo text throws NumberFormatException; null or empty gives 0.
	 */
	public int getMemoCount() {
		if (mMemo != null && !mMemo.equals("")) {
			return Integer.parseInt(mMemo);
		}
		
		return 0;
	}
	
	/**
	 * The constant is the receiver, so a null mNotification gives false without throwing; only an
	 * exact "Y" counts.
	 */
	public boolean isNotification() {
		if (ITEM_YES.equals(mNotification)) {
			return true;
		}
		
		return false;
	}
}
