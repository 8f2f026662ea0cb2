/*
 * Shows a folder's icon and name in a row, with a go-next button that sends the bound item to a
 * FolderItemCellListener given through setListener. setFileItemData tags the button with the item
 * and chooses the icon from the folder type. Unknown types fall back to the personal-folder icon,
 * so every FolderItemModel gets its title set.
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

public class FolderItemCell extends RelativeLayout implements View.OnClickListener {

	public ImageView imvIcon;
	public ImageView btGoNext;
	public TextView tvTitle;
	/**
	 * Package-private and null until setListener is called; taps are ignored while it is null.
	 */
	FolderItemCellListener listener;

	public void setListener(FolderItemCellListener listener) {
		this.listener = listener;
	}

	public FolderItemCell(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.folder_item_cell, this, true);

		imvIcon = (ImageView) findViewById(R.id.imv_icon);
		btGoNext = (ImageView) findViewById(R.id.btGoTo);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		btGoNext.setOnClickListener(this);
	}

	public void setFileItemData(BaseItem item) {
		// The tag carries the item to onClick, so binding again changes what the next tap reports.
		btGoNext.setTag(item);

		if (item instanceof FolderItemModel) {
			FolderItemModel folderModel = (FolderItemModel) item;
			String type = folderModel.checkFolderType();

			if (type.equals("CLOUD")) {
				imvIcon.setImageResource(R.drawable.main_folder_cloud);
				tvTitle.setText(folderModel.mName);
			} else if (type.equals("MY")) {
				imvIcon.setImageResource(R.drawable.main_folder_my);
				tvTitle.setText(folderModel.mName);
			} else if (type.equals("COMPANY")) {
				imvIcon.setImageResource(R.drawable.main_folder_company);
				tvTitle.setText(folderModel.mName);
			} else if (type.equals("PUBLIC")) {
				imvIcon.setImageResource(R.drawable.main_folder_shared);
				tvTitle.setText(folderModel.mName);
			} else if (type.equals("TRASH")) {
				imvIcon.setImageResource(R.drawable.main_folder_trash);
				tvTitle.setText(folderModel.mName);
			}
			else
			{
				// Any type string not matched above falls back to the main_folder_my icon.
				imvIcon.setImageResource(R.drawable.main_folder_my);
				tvTitle.setText(folderModel.mName);
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			if (v == btGoNext) {
				listener.onGoNext((BaseItem) v.getTag());
			}
		}
	}

	/**
	 * Receives the item bound to the cell when its go-next button is tapped.
	 */
	public interface FolderItemCellListener {
		public void onGoNext(BaseItem item);
	}

}
