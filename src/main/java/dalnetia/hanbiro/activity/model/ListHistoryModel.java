package dalnetia.hanbiro.activity.model;

import java.util.Vector;

/**
 * History items plus a total count, which stays 0 until set.
 */
public class ListHistoryModel {
	private Vector<HistoryItemModel> mListHistory;
	private int mCurrentTotal;
    /**
     * Create instance Vector
     */
    public ListHistoryModel()
    {
    	mListHistory = new Vector<HistoryItemModel>();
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
    public Vector<HistoryItemModel> getList()
    {
    	// Returns the live vector, so changes to it change this model.
    	return mListHistory;
    }
    
    /**
     * Get an item by position
     * @param position Get position of List object
     * @return an item
     */
    public HistoryItemModel getItem(int position)
    {
    	return mListHistory.get(position);
    }
    
    public void addItem(HistoryItemModel newItem)
    {
    	mListHistory.add(newItem);
    }
    
    /**
     * Throws when position is negative or greater than the current count.
     */
    public void addItem(HistoryItemModel newItem, int position)
    {
    	mListHistory.insertElementAt(newItem, position);
    }
    
    /**
     * Remove all elements
     */
    public void clear() {
    	mListHistory.clear();
    }
    
    /**
     * Remove all elements
     */
    public void removeAllElements()
    {
    	mListHistory.removeAllElements();
    }
    
    /**
     * Remove an item
     * @param position position of an item to remove
     * @return The item removed
     */
    public HistoryItemModel remove(int position)
    {
    	return mListHistory.remove(position);
    }
    
    /**
     * Get size of List
     * @return size of List
     */
    public int getCount()
    {
    	return mListHistory.size();
    }
    
    /**
     * Add another List to current List
     * @param newList New list contain items
     */
    public void add(ListHistoryModel newList) {
    	this.mCurrentTotal = newList.getCurrentTotal();
    	for(int i=0;i<newList.getCount();i++)
	    	this.addItem(newList.getItem(i));
    }
}
