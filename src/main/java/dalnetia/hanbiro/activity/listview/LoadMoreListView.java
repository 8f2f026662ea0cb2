/*
 * Adds a footer to a list view that signals when more rows should be fetched. A caller enables the
 * footer with setShowLoadMore and registers an OnLoadMoreListener. The caller then calls
 * onLoadMore, which sets a busy flag and shows the loading part. The listener must call
 * onLoadMoreCompleted to hide it again and to allow the next request.
 */
package dalnetia.hanbiro.activity.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import dalnetia.hanbiro.activity.R;

public class LoadMoreListView extends ListView {
	private OnLoadMoreListener mOnLoadMoreListener;
	private boolean showLoadMore = false;
	private RelativeLayout mFooterView;
	private LayoutInflater mInflater;
	private LoadMoreAdapter currentLoadMoreAdapter;
	/**
	 * Guards against overlapping requests; it is cleared only by onLoadMoreCompleted.
	 */
	private boolean isLoading = false;
	private View loadMorePart;

	public LoadMoreListView(Context context) {
		super(context);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Does nothing while a load is running or the footer is disabled. isLoading is set before the
	 * listener runs, so any repeated trigger is ignored. If the footer layout has no loadMorePart
	 * view, isLoading still becomes true but no listener is called.
	 */
	public void onLoadMore() {
		if (!isLoading && showLoadMore) {
			isLoading = true;
			if (loadMorePart != null) {
				loadMorePart.setVisibility(View.VISIBLE);
				if (mOnLoadMoreListener != null)
					mOnLoadMoreListener.onLoadMore(this);
			}
		}
	}

	public void onLoadMoreCompleted() {
		isLoading = false;
		if (loadMorePart != null)
			loadMorePart.setVisibility(View.GONE);
	}

	public void setFooterBackgound(int xResourceImg) {
		mFooterView.setBackgroundResource(xResourceImg);
	}

	/**
	 * Inflates the footer with this list as parent but attachToRoot false, so the footer gets list
	 * layout params without being attached directly. Clearing its listeners and calling
	 * addFooterView in the constructor adds the footer before any adapter can be set.
	 */
	private void init(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFooterView = (RelativeLayout) mInflater
				.inflate(R.layout.load_more_footer, this, false);
		mFooterView.setOnClickListener(null);
		mFooterView.setOnFocusChangeListener(null);
		mFooterView.setOnLongClickListener(null);
		loadMorePart = mFooterView.findViewById(R.id.loadMorePart);

		addFooterView(mFooterView);
	}

	public LoadMoreAdapter getCurrentLoadMoreAdapter() {
		return currentLoadMoreAdapter;
	}

	/**
	 * Links the adapter back to this view before handing it to ListView; a null adapter throws
	 * NullPointerException.
	 */
	public void setLoadMoreAdapter(LoadMoreAdapter xAdapter) {
		this.currentLoadMoreAdapter = xAdapter;
		this.currentLoadMoreAdapter.setListView(this);
		super.setAdapter(xAdapter);
	}

	/**
	 * A plain adapter set this way leaves currentLoadMoreAdapter unchanged.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.mOnLoadMoreListener = onLoadMoreListener;
	}

	public boolean isShowLoadMore() {
		return showLoadMore;
	}

	public void setShowLoadMore(boolean xShowLoadMore) {
		this.showLoadMore = xShowLoadMore;
	}

	/**
	 * Interface definition for a callback to be invoked when the list should
	 * load more items
	 */
	public interface OnLoadMoreListener {
		/**
		 * Called when more items should be loaded. A call to
		 * {@link LoadMoreListView#onLoadMoreCompleted()} is expected to
		 * indicate that the loading has completed.
		 */
		public void onLoadMore(LoadMoreListView xLoadMoreListView);
	}
}
