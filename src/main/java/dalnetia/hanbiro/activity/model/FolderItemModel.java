/*
 * Describes a folder entry with a kind label, a sync flag and a share flag. These decide the
 * folder's type through checkFolderType. New folders start with sync off and marked as shared.
 */
package dalnetia.hanbiro.activity.model;

public class FolderItemModel extends BaseItem {
	public final static String KIND_COMPANY = "COMPANY";
	public final static String KIND_MY = "MY";
	public final static String KIND_PUBLIC = "PUBLIC";
	public final static String KIND_CLOUD = "CLOUD";
	public final static String KIND_NOTIFICATION = "NOTIFICATION";
	public final static String KIND_FAVOURITE = "FAVORITE";
	public final static String KIND_TRASH = "TRASH";
	public final static String KIND_DEFAULT = "DEFAULT";
	public final static String KIND_GUEST = "GUEST";

	public final static int SYNC_OFF = 0;
	public final static int SYNC_ON = 1;
	public final static int UN_SHARE = 0;
	public final static int SHARED = 1;

	public String mKind;
	public int mSync;
	public int mShare;

	public FolderItemModel() {
		mKind = "";
		mSync = SYNC_OFF;
		mShare = SHARED;
	}
	
	/**
	 * A non-empty mKind always wins. Otherwise sync on gives CLOUD and anything else gives MY,
	 * e.g. mKind "" with mSync 1 gives "CLOUD".
	 */
	public String checkFolderType() {
		if (mKind != null && !mKind.equals("")) {
			return mKind;
		}
		
		if (mSync == SYNC_ON) {
			return KIND_CLOUD;
		}
		
		return KIND_MY;
	}

	/**
	 * This overload runs only when the argument's static type is FolderItemModel; otherwise only
	 * the base fields are copied.
	 */
	public void copyData(FolderItemModel xNewItem) {
		super.copyData(xNewItem);

		this.mKind = xNewItem.mKind;
		this.mSync = xNewItem.mSync;
		this.mShare = xNewItem.mShare;
	}
}
