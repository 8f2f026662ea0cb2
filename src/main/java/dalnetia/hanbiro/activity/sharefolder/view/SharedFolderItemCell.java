/*
 * Shows one contact, a group or a user, as a row with an icon, a name and a check box, and writes
 * the box state back into the contact's isCheck. The owning ContactAdapter decides whether the box
 * is visible through isShare and isMultiSelect. setDate must run before the box can change,
 * because the change callback writes to the stored contact.
 */
package dalnetia.hanbiro.activity.sharefolder.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.sharefolder.adapter.ContactAdapter;
import dalnetia.hanbiro.activity.sharefolder.model.BaseContact;
import dalnetia.hanbiro.activity.sharefolder.model.Group;
import dalnetia.hanbiro.activity.sharefolder.model.SetCheckBoxCheckListner;
import dalnetia.hanbiro.activity.sharefolder.model.User;

public class SharedFolderItemCell extends RelativeLayout implements CompoundButton.OnCheckedChangeListener, SetCheckBoxCheckListner {
	private BaseContact folderContact;
	private ImageView icon;
	private TextView title;
	private CheckBox checkBox;
	private ContactAdapter adapter;

	public SharedFolderItemCell(ContactAdapter adapter, Context context) {
		super(context);
		// init never reads adapter, so assigning it afterwards is enough; setDate is the first
		// code that uses it.
		init();
		this.adapter = adapter;
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.share_folder_item, this, true);

		checkBox = (CheckBox) findViewById(R.id.chkbox);
		icon = (ImageView) findViewById(R.id.imv_icon);
		title = (TextView) findViewById(R.id.tv_title);

		checkBox.setOnCheckedChangeListener(this);
	}

	public void setDate(BaseContact folderContact) {
		// Stored before setChecked so the change callback finds a contact to update.
		this.folderContact = folderContact;
		checkBox.setChecked(folderContact.isCheck);
		// Any contact that is not a Group is cast to User, so any other BaseContact subtype would
		// throw ClassCastException here.
		if (folderContact instanceof Group)
			icon.setImageResource(((Group) folderContact).ic_group);
		else
			icon.setImageResource(((User) folderContact).ic_account);
		title.setText(folderContact.name);
		// When not sharing, only contacts with a non-null mPriv get an invisible box, and the rest
		// keep the box's current visibility; when sharing, the box shows only in multi-select
		// mode.
		if (!adapter.isShare()) {
			if (folderContact.mPriv != null)
				checkBox.setVisibility(View.INVISIBLE);
		} else {
			if (adapter.isMultiSelect())
				checkBox.setVisibility(View.VISIBLE);
			else if (!adapter.isMultiSelect())
				checkBox.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		this.folderContact.isCheck = isChecked;
	}

	@Override
	public void onCheck(boolean checked) {
		// setChecked already fires onCheckedChanged, which writes isCheck, so the next line
		// repeats that value.
		checkBox.setChecked(checked);
		folderContact.isCheck = checked;
	}

}
