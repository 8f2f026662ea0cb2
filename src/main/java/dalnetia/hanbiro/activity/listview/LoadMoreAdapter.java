/*
 * Adapter base that holds a back-reference to the LoadMoreListView showing it;
 * LoadMoreListView.setLoadMoreAdapter sets this reference.
 */
package dalnetia.hanbiro.activity.listview;

import android.widget.BaseAdapter;

public abstract class LoadMoreAdapter extends BaseAdapter {
	private LoadMoreListView listView;

	public LoadMoreListView getListView() {
		return listView;
	}

	public void setListView(LoadMoreListView xListView) {
		this.listView = xListView;
	}
}
