/*
 * Keeps the folder navigation trail as a stack of items. Index 0 always holds a placeholder root
 * named "...", which the constructor and clear() recreate. Callers push entries as they descend
 * and pop entries to go back. getFullPath and isCanGetPath read the trail from index 1 onward, so
 * the placeholder is never part of a path.
 */
package dalnetia.hanbiro.activity.model;

import java.util.Vector;

public class BackStackList {
    Vector<BaseItem> backStack;
    
    public BaseItem createBaseItem(String xName) {
	BaseItem base = new BaseItem();
	base.mName = xName;
	return base;
    }
    
    public BackStackList() {
        backStack = new Vector<BaseItem>();
        BaseItem base = createBaseItem("...");
        backStack.add(base);
    }
    
    public void clear() {
	backStack.clear();
	BaseItem base = createBaseItem("...");
        backStack.add(base);
    }
    
    public void pushBackStack(BaseItem xItem) {
        backStack.add(xItem);
    }
    
    /**
     * If the top entry is a search root, the new item replaces it, so repeated searches do not
     * stack.
     */
    public void pushBackStackNotDupplicate(BaseItem xItem) {
        BaseItem temp = topBackStack();
        
        if (temp.isRootSearch) { //dontduplicate
	    backStack.remove(backStack.size()-1);
	}
        
        backStack.add(xItem);
    }
    
    public BaseItem getItem(int xPos) {
	return backStack.get(xPos);
    }
    
    /**
     * Removes the top entry and returns the new top, i.e. the entry below it. This needs at least
     * two entries, or get(size-2) throws.
     */
    public BaseItem popBackStack() {
        BaseItem item = backStack.get(backStack.size()-2);
        backStack.remove(backStack.size()-1);
        return item;
    }
    
    public int getSize() {
        return backStack.size();
    }
    
    public BaseItem topBackStack() {
        return backStack.get(getSize()-1);
    }
    
    /**
     * Joins names from index 1 with "/", e.g. [..., A, B, C] gives "A/B/C". It returns "" when
     * only the root placeholder is present.
     */
    public String getFullPath() {
        StringBuffer buff = new StringBuffer();
        if (backStack.size() > 1) {
            BaseItem item = backStack.get(1);
            buff.append(item.mName);
            
            for (int idx = 2; idx < backStack.size(); idx++) {
                BaseItem subItem = backStack.get(idx);
                buff.append("/"+subItem.mName);
            }
            
            return buff.toString();
        }
        
        return "";
    }
    
    /**
     * Returns false when only the placeholder exists, or when the first real entry is a favourites
     * or search root.
     */
    public boolean isCanGetPath() {
	if (backStack.size() <= 1) {
	    return false;
	}
	
	if (backStack.get(1).isRootFav || backStack.get(1).isRootSearch) {	    
	    return false;
	}
	
	return true;
    }
}
