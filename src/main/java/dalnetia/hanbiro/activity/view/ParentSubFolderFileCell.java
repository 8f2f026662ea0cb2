/*
 * SubFolderFileCell variant that always binds with edit mode off and hides both arrow controls
 * once the parent has bound the item.
 */
package dalnetia.hanbiro.activity.view;

import android.app.Activity;
import android.view.View;

import dalnetia.hanbiro.activity.controller.ImageDownloader;
import dalnetia.hanbiro.activity.model.BaseItem;

public class ParentSubFolderFileCell extends SubFolderFileCell
{
	public ParentSubFolderFileCell(Activity context)
	{
		super(context);
	}

	@Override
	public void setFileItemData(BaseItem item,ImageDownloader imageDownloader,ICellListener listener, int actionBarButtonId, String selectedPath)
	{
		// Cleared before the super call, so bEditMode is already false while the parent binds.
		bEditMode = false;
		super.setFileItemData(item, imageDownloader, listener, actionBarButtonId, selectedPath);
		// Runs after the parent's binding, so these hides replace whatever visibility the parent
		// set for the two arrows.
		imvArrow.setVisibility(View.GONE);
		imvArrowDelete.setVisibility(View.GONE);
	}
}
