/*
 * Holds one share target with a name, an id, a folder key and a privilege code, and passes it
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the same four fields in the same order. subDepartment and isCheck are not parcelled, so a copy
 * rebuilt from a parcel has subDepartment "0" and isCheck false.
 */
package dalnetia.hanbiro.activity.sharefolder.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public class BaseContact implements Parcelable {

	// 권한 타입(쓰기, 쓰기 불가....등등...각자 정의 필요함
	public static final String PRIV_SS = "";
	public static final String PRIV_U = "U";
	public static final String PRIV_M = "M";
	public static final String PRIV_A = "A";
	public static final String PRIV_D = "D";
	public static final String PRIV_S = "S";
	public static final String PRIV_X = "X";

	public String name, id, folderMKey;

	public String mPriv;

	/**
	 * Defaults to the string "0", not null.
	 */
	public String subDepartment = "0";

	public boolean isCheck;

	public BaseContact() {

	}

	public BaseContact(String name, String id) {
		super();
		this.name = name;
		this.id = id;
	}
	
	public BaseContact(String folderMKey, String name, String id, String mPriv) {
		super();
		this.folderMKey = folderMKey;
		this.name = name;
		this.id = id;
		this.mPriv = mPriv;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(folderMKey);
		dest.writeString(name);
		dest.writeString(id);
		dest.writeString(mPriv);
	}

	/**
	 * Reads fields in writeToParcel order; reordering one side without the other shifts every
	 * later field.
	 */
	public BaseContact(Parcel pc) {
		folderMKey = pc.readString();
		name = pc.readString();
		id = pc.readString();
		mPriv = pc.readString();
	}

	/**
	 * Android uses this static CREATOR to rebuild BaseContact instances from a parcel.
	 */
	public static final Parcelable.Creator<BaseContact> CREATOR = new Parcelable.Creator<BaseContact>() {
		@Override
		public BaseContact createFromParcel(Parcel pc) {
			return new BaseContact(pc);
		}

		@Override
		public BaseContact[] newArray(int size) {
			return new BaseContact[size];
		}
	};
}
