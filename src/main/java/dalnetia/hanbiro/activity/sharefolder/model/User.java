/*
 * A BaseContact for one user account that is parcelable through CREATOR, which rebuilds it with
 * the Parcel constructor. ic_account names its icon drawable.
 */
package dalnetia.hanbiro.activity.sharefolder.model;

import android.os.Parcel;
import android.os.Parcelable;

import dalnetia.hanbiro.activity.R;

public class User extends BaseContact implements Parcelable {
	public int ic_account = R.drawable.ic_share_account;

	public User(String name, String id) {
		super(name, id);
	}

	public User(String folderMKey, String name, String id, String mPriv) {
		super(folderMKey, name, id, mPriv);
	}

	public User(Parcel pc) {
		super(pc);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel pc) {
			return new User(pc);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
