/*
 * Holds one activity-history record of five strings: id, user, time, type and message. The record
 * can be copied, sent through a Parcel, and have its type code turned into a localized label. The
 * type codes are the HISTORY_TYPE_* constants. getTypeString compares them case-sensitively
 * against the incoming type, and any code it does not recognise falls back to the all_file label.
 */
package dalnetia.hanbiro.activity.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import dalnetia.hanbiro.activity.R;

public class HistoryItemModel implements Parcelable {
	public String mId;
	public String mTime;
	public String mUser;
	public String mType;
	public String mMessage;
	
	//history type
	public final static String HISTORY_TYPE_FOLDER = "FOLDER";
	public final static String HISTORY_TYPE_DOWNLOAD = "DOWNLOAD";
	public final static String HISTORY_TYPE_UPLOAD = "UPLOAD";
	public final static String HISTORY_TYPE_RENAME = "RENAME";
	public final static String HISTORY_TYPE_EDIT = "EDIT";
	public final static String HISTORY_TYPE_LINK = "LINK";
	public final static String HISTORY_TYPE_IMAGE = "IMAGE";
	public final static String HISTORY_TYPE_LOCK = "LOCK";
	public final static String HISTORY_TYPE_SHARE = "SHARE";
	public final static String HISTORY_TYPE_MOVE = "MOVE";
	public final static String HISTORY_TYPE_COPY = "COPY";
	public final static String HISTORY_TYPE_DELETE = "DELETE";
	public final static String HISTORY_TYPE_RECOVER = "RECOVER";
	public final static String HISTORY_TYPE_COMMENT = "COMMENT";
	public final static String HISTORY_TYPE_ENCRYPT = "ENCRYPT";
	public final static String HISTORY_TYPE_DECRYPT = "DECRYPT";
	public final static String HISTORY_TYPE_GUEST = "GUEST";
	public final static String HISTORY_TYPE_PREVIEW = "PREVIEW";
	public final static String HISTORY_TYPE_NOTIFICATION = "NOTIFICATION";
	
	/**
	 * Starts every field as "", so copies and parcels never carry null from a fresh instance.
	 */
	public HistoryItemModel() {
		mId = "";
		mUser = "";
		mTime = "";
		mType = "";
		mMessage = "";
	}
	
	/**
	 * Reads the five strings positionally in the order id, user, time, type, message. This order
	 * differs from the field declaration order but must match writeToParcel exactly, or the values
	 * swap.
	 */
	public HistoryItemModel(Parcel in) {
		String data[] = new String[5];
		in.readStringArray(data);

		mId = data[0];
		mUser = data[1];
		mTime = data[2];
		mType = data[3];
		mMessage = data[4];
	}
	
	/**
	 * Copies the five string references; since strings are immutable, the two records stay
	 * independent.
	 */
	public void copyData(HistoryItemModel xNewItem) {
		this.mId = xNewItem.mId;
		this.mUser = xNewItem.mUser;
		this.mTime = xNewItem.mTime;
		this.mType = xNewItem.mType;
		this.mMessage = xNewItem.mMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the fields as one five-element array, in the same order the Parcel constructor
		// reads them.
		dest.writeStringArray(new String[] { this.mId, this.mUser, this.mTime, this.mType, this.mMessage });
	}
	
	/**
	 * Lets the platform rebuild records from a Parcel through the Parcel constructor. It also
	 * allocates typed arrays for record lists.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public HistoryItemModel createFromParcel(Parcel in) {
			return new HistoryItemModel(in);
		}

		@Override
		public HistoryItemModel[] newArray(int size) {
			return new HistoryItemModel[size];
		}
	};

	
	/**
	 * Compares the type against each constant in turn and returns the matching string resource,
	 * e.g. "UPLOAD" gives history_type_file_upload and "FOLDER" gives history_type_new_folder.
	 * Null, empty, lowercase or unlisted codes get the all_file string. NOTIFICATION has no branch
	 * of its own, so it gets all_file as well.
	 */
	public static String getTypeString(Context xContext, String xType) {
		if (xType != null && !xType.equals("")) {
			if (xType.equals(HISTORY_TYPE_FOLDER)) {
				return xContext.getString(R.string.history_type_new_folder);
			} else if (xType.equals(HISTORY_TYPE_DOWNLOAD)) {
				return xContext.getString(R.string.history_type_download);
			} else if (xType.equals(HISTORY_TYPE_UPLOAD)) {
				return xContext.getString(R.string.history_type_file_upload);
			} else if (xType.equals(HISTORY_TYPE_RENAME)) {
				return xContext.getString(R.string.history_type_rename);
			} else if (xType.equals(HISTORY_TYPE_EDIT)) {
				return xContext.getString(R.string.history_type_edit);
			} else if (xType.equals(HISTORY_TYPE_LINK)) {
				return xContext.getString(R.string.history_type_weblink);
			} else if (xType.equals(HISTORY_TYPE_IMAGE)) {
				return xContext.getString(R.string.history_type_edit_image);
			} else if (xType.equals(HISTORY_TYPE_LOCK)) {
				return xContext.getString(R.string.history_type_file_lock);
			} else if (xType.equals(HISTORY_TYPE_SHARE)) {
				return xContext.getString(R.string.history_type_share);
			} else if (xType.equals(HISTORY_TYPE_MOVE)) {
				return xContext.getString(R.string.history_type_move);
			} else if (xType.equals(HISTORY_TYPE_COPY)) {
				return xContext.getString(R.string.history_type_copy);
			} else if (xType.equals(HISTORY_TYPE_DELETE)) {
				return xContext.getString(R.string.history_type_delete);
			} else if (xType.equals(HISTORY_TYPE_RECOVER)) {
				return xContext.getString(R.string.history_type_restore);
			} else if (xType.equals(HISTORY_TYPE_COMMENT)) {
				return xContext.getString(R.string.history_type_memo);
			} else if (xType.equals(HISTORY_TYPE_ENCRYPT)) {
				return xContext.getString(R.string.history_type_encrypt);
			} else if (xType.equals(HISTORY_TYPE_DECRYPT)) {
				return xContext.getString(R.string.history_type_decrypt);
			} else if (xType.equals(HISTORY_TYPE_GUEST)) {
				return xContext.getString(R.string.history_type_guest);
			} else if (xType.equals(HISTORY_TYPE_PREVIEW)) {
				return xContext.getString(R.string.history_type_preview);
			}  else {
				return xContext.getString(R.string.all_file);
			}
		} else {
			return xContext.getString(R.string.all_file);
		}
	}
}
