/*
 * Represents a group share target: a BaseContact with an icon resource and a sub value, parcelled
 * with its own CREATOR. It writes the four base fields and then sub, in the order its Parcel
 * constructor reads them.
 */
package dalnetia.hanbiro.activity.sharefolder.model;

import android.os.Parcel;
import android.os.Parcelable;

import dalnetia.hanbiro.activity.R;

public class Group extends BaseContact implements Parcelable {
	/**
	 * This drawable resource id is not parcelled; the field initializer sets it again each time a
	 * Group is built.
	 */
	public int ic_group = R.drawable.ic_share_group_account;

	public String sub = "0";

	public Group() {

	}

	public Group(String name, String id) {
		super(name, id);
	}
	
	public Group(String folderMKey, String name, String id, String mPriv, String sub) {
		super(folderMKey, name, id, mPriv);
		this.sub = sub;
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
		
		dest.writeString(sub);
	}

	/**
	 * Runs BaseContact's no-argument constructor first, then reads the five strings in
	 * writeToParcel order.
	 */
	public Group(Parcel pc) {
		folderMKey = pc.readString();
		name = pc.readString();
		id = pc.readString();
		mPriv = pc.readString();
		
		sub = pc.readString();
	}

	/**
	 * Only this CREATOR yields a Group with sub restored; reading a parcelled Group through
	 * BaseContact.CREATOR would leave sub unread.
	 */
	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
		@Override
		public Group createFromParcel(Parcel pc) {
			return new Group(pc);
		}

		@Override
		public Group[] newArray(int size) {
			return new Group[size];
		}
	};
}
