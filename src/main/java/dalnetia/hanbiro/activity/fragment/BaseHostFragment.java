/*
 * Loads list data for a fragment that hosts a parent and a child list. AsyncLoadData reads a
 * ListFileFolderModel from the shared Cache off the UI thread. Back on the UI thread it hides the
 * progress bar it was given and passes the model to the parent or child callback, chosen by that
 * bar's id. Subclasses override the two empty callbacks.
 */
package dalnetia.hanbiro.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;

import dalnetia.hanbiro.activity.CloudiskApp;
import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.controller.ImageDownloader;
import dalnetia.hanbiro.activity.dialog.MyProgressDialog;
import dalnetia.hanbiro.activity.infrastructure.Cache;
import dalnetia.hanbiro.activity.listview.LoadMoreAdapter;
import dalnetia.hanbiro.activity.listview.RefreshableListView;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;

public class BaseHostFragment extends Fragment {
	public ImageDownloader downloader;
	protected MyProgressDialog processDlg;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Init();
	}

	private void Init() {
		downloader = new ImageDownloader();
	}

	/**
	 * Re-setting the adapter that is already attached would reset the list, so that adapter is
	 * only told its data changed. Any other adapter is attached in its place.
	 */
	public void setAdapters(RefreshableListView listview, LoadMoreAdapter adapter) {
		LoadMoreAdapter tmp = listview.getCurrentLoadMoreAdapter();
		if (tmp != null && tmp.equals(adapter)) {
			adapter.notifyDataSetChanged();
		} else {
			listview.setLoadMoreAdapter(adapter);
		}
	}
	
	public CloudiskApp getCloudiskApp() {
		
		// Needs the fragment to be attached, because getActivity() is null otherwise.
		return (CloudiskApp)getActivity().getApplicationContext();
	}
	public void OnParentListViewLoadFromCacheComplete(ListFileFolderModel result) {

	}

	public void OnChildListViewLoadFromCacheComplete(ListFileFolderModel result) {

	}
	class AsyncLoadData extends AsyncTask<String, Void, ListFileFolderModel> {

		ProgressBar loading;

		public AsyncLoadData(ProgressBar loading) {
			this.loading =  loading;
		}
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected ListFileFolderModel doInBackground(String... params) {
			// The first parameter is the cache key. The callbacks receive the model's copy()
			// rather than the cached object itself.
			return ((ListFileFolderModel)Cache.getInstance().get(params[0])).copy();
		}

		@Override
		protected void onPostExecute(ListFileFolderModel result) {

			// The parent callback runs only while its bar is on screen, but the child callback
			// runs whatever the child bar's visibility. A bar with any other id is left as it is,
			// and no callback runs.
			if (loading.isShown() && loading.getId() == R.id.parent_loading_progress_bar) {
				loading.setVisibility(View.GONE);
				OnParentListViewLoadFromCacheComplete(result);
			}else if (loading.getId() == R.id.child_loading_progress_bar) {
				loading.setVisibility(View.GONE);
				OnChildListViewLoadFromCacheComplete(result);
			}
			
			super.onPostExecute(result);
		}

	}
}
