/*
 * Holds one memo's id, author name, time, privilege string and text, and carries it across Android
 * parcels as a single array of five strings.
 */
package dalnetia.hanbiro.activity.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MemoItemModel implements Parcelable {
	public static final String PRIV_D = "D";
	public String mId;
	public String mUserName;
	public String mTime;
	public String mPriv;
	public String mMemoText;
	
	public void copyData(MemoItemModel item)
	{
		this.mId = item.mId;
		this.mUserName = item.mUserName;
		this.mTime = item.mTime;
		this.mPriv = item.mPriv;
		this.mMemoText = item.mMemoText;
	}
	
	public MemoItemModel()
	{
		this.mId = "";
		this.mUserName = "";
		this.mTime = "";
		this.mPriv = "";
		this.mMemoText = "";		
	}
	
	/**
	 * Reads the fields in the same order writeToParcel writes them; the array is sized to match
	 * the five strings written.
	 */
	public MemoItemModel(Parcel in) {
		String[] data = new String[5];
		in.readStringArray(data);
		this.mId = data[0];
		this.mUserName = data[1];
		this.mTime = data[2];
		this.mPriv = data[3];
		this.mMemoText = data[4];
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] {
				this.mId, 
				this.mUserName,
				this.mTime, 
				this.mPriv,
				this.mMemoText
			});
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public MemoItemModel createFromParcel(Parcel in) {
			return new MemoItemModel(in);
		}

		public MemoItemModel[] newArray(int size) {
			return new MemoItemModel[size];
		}
	};
	
    /**
     * True when mPriv contains D, e.g. RD gives true; null or empty gives false.
     */
    public static boolean canDelete(MemoItemModel target)
	{
		if(target.mPriv!=null && !target.mPriv.equals("") && target.mPriv.contains(PRIV_D))
			return true;
		return false;
	}
}
