/*
 * Binds PermissionItem objects to PermissionFolderItemCell rows, reusing a recycled cell when the
 * ListView passes one and making a new one otherwise.
 */
package dalnetia.hanbiro.activity.sharefolder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dalnetia.hanbiro.activity.sharefolder.model.PermissionItem;
import dalnetia.hanbiro.activity.sharefolder.view.PermissionFolderItemCell;

import java.util.ArrayList;

/**
 * One PermissionFolderItemCell per permission; the cells write the checked state into the items.
 */
public class PermissionAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, so changes made to this list are what the rows show.
	 */
	private ArrayList<PermissionItem> items;

	public PermissionAdapter(Context context, ArrayList<PermissionItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because every view returned here is a PermissionFolderItemCell and there
		// is one view type.
		PermissionFolderItemCell cell = (PermissionFolderItemCell) convertView;
		if (cell == null) {
			cell = new PermissionFolderItemCell(context);
		}
		cell.setData(items.get(position));
		return cell;
	}
}
