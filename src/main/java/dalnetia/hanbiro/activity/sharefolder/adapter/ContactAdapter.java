/*
 * Feeds a list view with contacts, showing all of them, only users, or only groups. The full list
 * stays in baseContacts, and selectContact holds the current filtered view. getCount, getItem and
 * getView all read selectContact, and each filter method rebuilds it and then calls
 * notifyDataSetChanged. Check state is stored on the contact objects themselves, which are shared
 * between the lists.
 */
package dalnetia.hanbiro.activity.sharefolder.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dalnetia.hanbiro.activity.sharefolder.model.BaseContact;
import dalnetia.hanbiro.activity.sharefolder.model.Group;
import dalnetia.hanbiro.activity.sharefolder.model.User;
import dalnetia.hanbiro.activity.sharefolder.view.SharedFolderItemCell;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<BaseContact> baseContacts;
	/**
	 * Holds the list currently displayed; its items are the same objects as in baseContacts.
	 */
	private ArrayList<BaseContact> selectContact = new ArrayList<>();
	private boolean isMultiSelect = false;
	/**
	 * isShare reports true only when this value is exactly 1.
	 */
	private int isShare;
	
	public ContactAdapter(ArrayList<BaseContact> baseContacts, Context context) {
		super();
		this.baseContacts = baseContacts;
		this.context = context;
		// Starts with every contact shown.
		AllContact();
	}
	
	@Override
	public int getCount() {
		return selectContact.size();
	}
	
	@Override
	public Object getItem(int position) {
		return selectContact.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; the cast assumes every row passed back is a
		// SharedFolderItemCell.
		SharedFolderItemCell itemCell = (SharedFolderItemCell) convertView;
		if (itemCell == null) {
			itemCell = new SharedFolderItemCell(this, context);
		}
		itemCell.setDate((BaseContact)getItem(position));
		return itemCell;
	}
	
	public void AllContact() {
		// ArrayList.clone is shallow, so the view shares contact objects with baseContacts, and a
		// checkmark set in one filter stays visible in another.
		selectContact = (ArrayList<BaseContact>) baseContacts.clone();
		notifyDataSetChanged();
	}
	
	public void UserOnly() {
		selectContact = new ArrayList<>();
		for (BaseContact contact : baseContacts) {
			// Keeps the order of baseContacts; subclasses of User also pass this test.
			if (contact instanceof User) {
				selectContact.add(contact);
			}
		}
		notifyDataSetChanged();
	}
	
	
	public void GroupOnly() {
		selectContact = new ArrayList<>();
		for (BaseContact contact : baseContacts) {
			if (contact instanceof Group) {
				selectContact.add(contact);
			}
		}
		notifyDataSetChanged();
	}
	
	public ArrayList<BaseContact> getSelectContact() {
		return selectContact;
	}
	
	/**
	 * pos must be within 0 to getCount()-1, or remove throws IndexOutOfBoundsException. With three
	 * shown contacts and pos 1, the result holds items 0 and 2, and the displayed list is
	 * untouched.
	 */
	public ArrayList<BaseContact> getSelectContacWithRemoveSelect( int pos) {
		ArrayList<BaseContact> selectContactNonSelf = (ArrayList<BaseContact>) selectContact.clone();
		selectContactNonSelf.remove(pos);
		return selectContactNonSelf;
	}
	
	public void setMultiSelect(boolean isMultiSelect) {
		this.isMultiSelect = isMultiSelect;
	}
	
	public boolean isMultiSelect() {
		return isMultiSelect;
	}
	
	public boolean isShare() {
		return isShare == 1;
	}
	public void setShare(int isShare) {
		this.isShare = isShare;
	}
	
	/**
	 * This only sets checks and never clears them. Only contacts in the current filtered view are
	 * compared, one pair at a time against every entry of currentContact.
	 */
	public void addCurrentShareUser(ArrayList<BaseContact> currentContact) {
		if (currentContact != null) {
			for (BaseContact c : selectContact) {
				for (BaseContact currentC : currentContact) {
					// Each displayed contact needs a non-null id, or equals throws
					// NullPointerException.
					if (c.id.equals(currentC.id)) {
						c.isCheck = true;
					}
				}
			}
			notifyDataSetChanged();
		}
	}
}
