/*
 * Holds an ordered list of file and folder items, plus a favorite folder and a privilege string,
 * and builds sub-lists from it. Items are stored by reference, so lists built by add, copy or the
 * filter methods share item objects with this one. A change to a shared item's flags therefore
 * shows in both lists. Most checked-list builders reset selection as they read it: they clear
 * isChecked, and two of them also blank fullPath and mark items as waiting for download to the SD
 * card.
 */
package dalnetia.hanbiro.activity.model;

import dalnetia.hanbiro.activity.controller.ExtMapping;

import java.util.Vector;

public class ListFileFolderModel {
	private static final long serialVersionUID = 1L;
	private Vector<BaseItem> mListFolderFile;
	/**
	 * Owned by this list; setFavorite copies fields into it instead of replacing the reference.
	 */
	private FolderItemModel mFavorite;
	private String mPriv;
	
	public Vector<BaseItem> getList()
	{
		return mListFolderFile;
	}
	
    /**
     * Create instance Vector
     */
    public ListFileFolderModel()
    {
    	mListFolderFile = new Vector<BaseItem>();
    	mFavorite = new FolderItemModel();
    	mPriv = "";
    }
   
    /////////////////////////////////////////////////////////////
    public void setFavorite(FolderItemModel newItem)
    {
    	mFavorite.copyData(newItem);
    }
    
    public FolderItemModel getFavorite()
    {
    	return mFavorite;
    }

    /////////////////////////////////////////////////////////////
    public void setPriv(String priv)
    {
    	this.mPriv = priv;
    }
    
    public String getPriv()
    {
    	return this.mPriv;
    }
    
    /////////////////////////////////////////////////////////////
    /**
     * Get an item by position
     * @param position Get position of List object
     * @return an item
     */
    public BaseItem getItem(int position)
    {
    	return mListFolderFile.get(position);
    }
    
    public void addItem(BaseItem newItem)
    {
    	mListFolderFile.add(newItem);
    }
    
    public void addItem(BaseItem newItem, int position)
    {
    	mListFolderFile.insertElementAt(newItem, position);
    }
    
    /**
     * Remove all elements
     */
    public void clear() {
    	mListFolderFile.clear();
    }
    
    /**
     * Remove all elements
     */
    public void removeAllElements()
    {
    	mListFolderFile.removeAllElements();
    }
    
    /**
     * Remove an item
     * @param position position of an item to remove
     * @return The item removed
     */
    public BaseItem remove(int position)
    {
    	return mListFolderFile.remove(position);
    }
    
    /**
     * Remove an object
     * @param object Object to remove
     * @return true if removed
     */
    public boolean removeObject(BaseItem object)
    {
    	return mListFolderFile.remove(object);
    }
    
    /**
     * Get size of List folder file
     * @return size of List
     */
    public int getCount()
    {
    	return mListFolderFile.size();
    }
    
    /**
     * Add another List to current List
     * @param newList New list contain items
     */
    public void add(ListFileFolderModel newList) {
    	// The favorite is taken only when the other list has a non-empty key, the privilege string
    	// is always overwritten, and items are appended after the existing ones.
    	if(newList.mFavorite.mKey!=null && !newList.mFavorite.mKey.equals(""))
    		this.setFavorite(newList.getFavorite());
		
		this.setPriv(newList.getPriv());
    	
		for(int i=0;i<newList.getCount();i++)
	    	this.addItem(newList.getItem(i));
	}

	public void clearCheckList() {
		for (int index = 0; index < this.getCount(); index++) {
			BaseItem tmp = this.getItem(index);
			tmp.isChecked = false;
		}
	}
	
	/**
	 * Make a copy instance
	 * @return separate instance from old
	 */
	public ListFileFolderModel copy() {
		// The new list holds the same item objects rather than duplicates; only the favorite is
		// filled through copyData.
		ListFileFolderModel tmp = new ListFileFolderModel();
		tmp.add(this);
		return tmp;
	}
	
	/**
	 * Returns the checked items in list order and, for each one, clears its check, empties
	 * fullPath and sets mWaitingDownloadToSDCard.
	 */
	public ListFileFolderModel getCheckedListObject(BackStackList aBackStack) {
		ListFileFolderModel checkedList = new ListFileFolderModel();
		for (int index = 0; index < this.getCount(); index++) {
			BaseItem tmp = this.getItem(index);
			if (tmp.isChecked) {
				checkedList.addItem(tmp);

				tmp.fullPath = "";
				tmp.isChecked = false;
				tmp.mWaitingDownloadToSDCard = true;
			}
		}

		return checkedList;
	}
	
	/**
	 * Same result and side effects as the overload above that takes a back stack.
	 */
	public ListFileFolderModel getCheckedListObjectDownload() {
		ListFileFolderModel checkedList = new ListFileFolderModel();
		for (int index = 0; index < this.getCount(); index++) {
			BaseItem tmp = this.getItem(index);
			if (tmp.isChecked) {
				checkedList.addItem(tmp);

				tmp.fullPath = "";
				tmp.isChecked = false;
				tmp.mWaitingDownloadToSDCard = true;
			}
		}

		return checkedList;
	}

	/**
	 * Collects the keys of checked items in list order and unchecks each one, so an immediate
	 * second call returns an empty vector.
	 */
	public Vector<String> getCheckedListString() {
		Vector<String> checkedList = new Vector<String>();
		for (int index = 0; index < this.getCount(); index++) {
			BaseItem tmp = this.getItem(index);
			if (tmp.isChecked) {
				checkedList.add(tmp.mKey);
				tmp.isChecked = false;
			}
		}

		return checkedList;
	}
	
	/**
	 * Also true for an empty list.
	 */
	public boolean isEmptySelection() {
		for (int index = 0; index < this.getCount(); index++) {
			BaseItem tmp = this.getItem(index);
			if (tmp.isChecked)
				return false;
		}
		return true;
	}
	
	/**
	 * Unlike the other checked-list builders, this one leaves every item's state unchanged.
	 */
	public ListFileFolderModel getCheckedListObject() {
		ListFileFolderModel checkedList = new ListFileFolderModel();
		for (int index = 0; index < this.getCount(); index++) {
			BaseItem tmp = this.getItem(index);
			if (tmp.isChecked)
				checkedList.addItem(tmp);
		}

		return checkedList;
	}
	
	public ListFileFolderModel getGraphicsListObject() {
		ListFileFolderModel list = new ListFileFolderModel();
		for(int i=0;i<getCount();i++)
		{
			// Keeps items whose name maps to a graphics type and that BaseItem.canDownload
			// accepts.
			if(ExtMapping.isGraphics(getItem(i).mName) && BaseItem.canDownload(getItem(i)))
				list.addItem(getItem(i));
		}
		return list;
	}

	/**
	 * Returns the first position whose key equals key, or -1 when no item's key does.
	 */
	public int findPositionByKey(String key) {
		for (int pos = 0; pos < this.getCount(); pos++) {
			if (this.getItem(pos).mKey.equals(key)) {
				return pos;
			}
		}
		return -1;
	}

	/**
	 * Keeps only FolderItemModel items and drops files; the result's favorite and privilege stay
	 * at their defaults.
	 */
	public ListFileFolderModel trimFileItem() {
		ListFileFolderModel listFolder = new ListFileFolderModel();
		for (int i = 0; i < this.getCount(); i++) {
			BaseItem tmp = this.getItem(i);
			if (tmp instanceof FolderItemModel)
				listFolder.addItem(tmp);
		}
		return listFolder;
	}
}
