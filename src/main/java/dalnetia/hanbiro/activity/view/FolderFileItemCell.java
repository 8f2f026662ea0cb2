/*
 * Shows a top-level folder's icon and name in a row, with an arrow that reports the row's item to
 * an ICellListener. setFileItemData binds the item to the arrow through the arrow's tag, then
 * picks the icon and the arrow's visibility from the folder type string. onClick reads the tag
 * back, so the item reported is always the one bound last. Items that are not FolderItemModel are
 * only tagged, and their listener is stored.
 */
package dalnetia.hanbiro.activity.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.FolderItemModel;

public class FolderFileItemCell extends RelativeLayout implements View.OnClickListener
{
	public ImageView imvIcon;
	public ImageView imvArrow;
	public TextView tvTitle;
	private ICellListener listener;
	
	public FolderFileItemCell(Context context)
	{
		super(context);
		init();
	}
	
	
	
	private void init() 
	{
		LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.folder_file_item_cell, this, true);
		
		imvIcon = (ImageView) findViewById(R.id.imv_icon);
		imvArrow = (ImageView) findViewById(R.id.imv_arrow);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		
		// Only the arrow gets a click listener; this class never sets one on the row itself.
		imvArrow.setOnClickListener(this);
		
	}
	
	public void setFileItemData(BaseItem item,ICellListener listener)
	{
		this.listener=listener;
		// The tag is set before the type check, so a click reports any bound item, even one that
		// is not a folder.
		imvArrow.setTag(item);
		
		if(item instanceof FolderItemModel)
		{
			FolderItemModel folderModel=(FolderItemModel) item;
			String type=folderModel.checkFolderType();
			
			// TRASH hides the arrow and the other four types show it; a type not listed here
			// leaves the icon, title and arrow unchanged.
			if(type.equals("CLOUD"))
			{
				imvArrow.setVisibility(View.VISIBLE);
				imvIcon.setImageResource(R.drawable.main_folder_cloud);
				tvTitle.setText(folderModel.mName);
			}else if(type.equals("MY"))
			{
				imvArrow.setVisibility(View.VISIBLE);
				imvIcon.setImageResource(R.drawable.main_folder_my);
				tvTitle.setText(folderModel.mName);
			}else if(type.equals("COMPANY"))
			{
				imvArrow.setVisibility(View.VISIBLE);
				imvIcon.setImageResource(R.drawable.main_folder_company);
				tvTitle.setText(folderModel.mName);
			}else if(type.equals("PUBLIC"))
			{
				imvArrow.setVisibility(View.VISIBLE);
				imvIcon.setImageResource(R.drawable.main_folder_shared);
				tvTitle.setText(folderModel.mName);
			}else if(type.equals("TRASH"))
			{
				imvArrow.setVisibility(View.GONE);
				imvIcon.setImageResource(R.drawable.main_folder_trash);
				tvTitle.setText(folderModel.mName);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		
		if(v==imvArrow)
		{
			// The listener stays null until setFileItemData runs, so an early tap is ignored.
			if(listener!=null)
			{
				listener.onDetailFileFolderClick(imvArrow,(BaseItem)imvArrow.getTag());
			}
		}
	}

}
