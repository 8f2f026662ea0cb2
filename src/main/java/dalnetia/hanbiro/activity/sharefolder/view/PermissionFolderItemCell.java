/*
 * Shows one permission entry as a row with a check box, an icon and a title, and keeps the bound
 * PermissionItem's isCheck flag in step with the box. Call setData before any check change can
 * happen: it stores the item, copies the item's flag into the box and picks an icon from the
 * item's permission code. The box's own listener and onCheck, which is called from outside, write
 * the same flag, so the model and the view agree whichever side changes first.
 */
package dalnetia.hanbiro.activity.sharefolder.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.sharefolder.model.PermissionItem;
import dalnetia.hanbiro.activity.sharefolder.model.SetCheckBoxCheckListner;

public class PermissionFolderItemCell extends LinearLayout 
implements CompoundButton.OnCheckedChangeListener ,SetCheckBoxCheckListner{
	private CheckBox checkBox;
	private ImageView icon;
	private TextView title;
	private PermissionItem permissionItem;
	public PermissionFolderItemCell(Context context) {
		super(context);
		init();		
	}
	private void init()
	{
		 LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 inflater.inflate(R.layout.share_folder_permission_item,this,true);
		 checkBox=(CheckBox)findViewById(R.id.checkBox1);
		 icon=(ImageView)findViewById(R.id.permission_icon);
		 title=(TextView)findViewById(R.id.tv_title);
		 checkBox.setOnCheckedChangeListener(this);
	}
	public void setData(PermissionItem item)
	{
		// The item is stored before setChecked because setChecked fires onCheckedChanged, which
		// writes to permissionItem and would fail if it were still null.
		this.permissionItem=item;
		checkBox.setChecked(item.isCheck);
		title.setText(item.title);
		
		// Codes are matched exactly; a code other than these six leaves the icon as it already
		// was, and an empty code gets the subdepartment icon.
		if(item.permission.equals("A"))
		{
			icon.setImageResource(R.drawable.ic_share_permission_read_small);
		}else if(item.permission.equals("D"))
		{
			icon.setImageResource(R.drawable.ic_share_permission_download_small);
		}else if(item.permission.equals("M"))
		{
			icon.setImageResource(R.drawable.ic_share_permission_edit_small);
		}else if(item.permission.equals("S"))
		{
			icon.setImageResource(R.drawable.ic_share_permission_share_small);
		}else if(item.permission.equals("U"))
		{
			icon.setImageResource(R.drawable.ic_share_permission_upload_small);
		}else if(item.permission.equals("X"))
		{
			icon.setImageResource(R.drawable.ic_share_permission_delete_small);
		}else if(item.permission.equals(""))
		{
			icon.setImageResource(R.drawable.ic_share_permission_subdepartment_small);
		}
				
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Runs on user taps and also on the setChecked calls made in setData and onCheck.
		this.permissionItem.isCheck=isChecked;
		
	}
	@Override
	public void onCheck(boolean checked) {
		// The model is set first; setChecked then triggers onCheckedChanged, which writes the same
		// value again.
		permissionItem.isCheck=checked;
		checkBox.setChecked(checked);
		
	}
	
}
