/*
 * Callbacks a cell raises for its BaseItem: a check box change with its new state, a detail tap
 * along with the tapped view, and a remove request.
 */
package dalnetia.hanbiro.activity.view;

import android.view.View;

import dalnetia.hanbiro.activity.model.BaseItem;

public interface ICellListener {
	public void onCheckBoxClickListener(BaseItem item,boolean isCheck);
	public void onDetailFileFolderClick(View v, BaseItem item);
	public void onRemoveDownloadUpload(BaseItem item);
}
