/*
 * A file entry that adds an MD5 field, which copyData also carries over.
 */
package dalnetia.hanbiro.activity.model;

public class FileItemModel extends BaseItem {
	public String mMd5;

	public void copyData(FileItemModel xNewItem) {
		super.copyData(xNewItem);

		this.mMd5 = xNewItem.mMd5;
	}
}
