package dalnetia.hanbiro.activity.model;

import java.util.Vector;

/**
 * Memo items plus a total count, which stays 0 until set.
 */
public class ListMemoModel {
	private Vector<MemoItemModel> mListMemo;
	private int mCurrentTotal;
    /**
     * Create instance Vector
     */
    public  ListMemoModel()
    {
    	mListMemo = new Vector<MemoItemModel>();
    }
   
    /////////////////////////////////////////////////////////////
    public int getCurrentTotal()
    {
    	return mCurrentTotal;
    }
    
    public void setCurrentTotal(int currentTotal)
    {
    	this.mCurrentTotal = currentTotal;
    }
    /////////////////////////////////////////////////////////////
    public Vector<MemoItemModel> getList()
    {
    	// Returns the live vector, so changes to it change this model.
    	return mListMemo;
    }
    
    /**
     * Get an item by position
     * @param position Get position of List object
     * @return an item
     */
    public MemoItemModel getItem(int position)
    {
    	return mListMemo.get(position);
    }
    
    public void addItem(MemoItemModel newItem)
    {
    	mListMemo.add(newItem);
    }
    
    /**
     * Throws when position is negative or greater than the current count.
     */
    public void addItem(MemoItemModel newItem, int position)
    {
    	mListMemo.insertElementAt(newItem, position);
    }
    
    /**
     * Remove all elements
     */
    public void clear() {
    	mListMemo.clear();
    }
    
    /**
     * Remove all elements
     */
    public void removeAllElements()
    {
    	mListMemo.removeAllElements();
    }
    
    /**
     * Remove an item
     * @param position position of an item to remove
     * @return The item removed
     */
    public MemoItemModel remove(int position)
    {
    	return mListMemo.remove(position);
    }
    
    /**
     * Get size of List
     * @return size of List
     */
    public int getCount()
    {
    	return mListMemo.size();
    }
    
    /**
     * Add another List to current List
     * @param newList New list contain items
     */
    public void add(ListMemoModel newList) {
    	this.mCurrentTotal = newList.getCurrentTotal();
    	for(int i=0;i<newList.getCount();i++)
	    	this.addItem(newList.getItem(i));
    }
}
