/*
 * Base for single-list fragments. It inflates the list layout, creates an ImageDownloader once the
 * activity exists, and offers alert and adapter helpers. AsyncLoadData shows the list's progress
 * bar, reads a ListFileFolderModel from the shared Cache on a background thread, and passes it to
 * OnLoadFromCacheComplete for subclasses to override. Unlike the host fragment, it hands over the
 * cached object itself, not a copy.
 */
package dalnetia.hanbiro.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import dalnetia.hanbiro.activity.HomeActivity;
import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.controller.ImageDownloader;
import dalnetia.hanbiro.activity.infrastructure.Cache;
import dalnetia.hanbiro.activity.listview.LoadMoreAdapter;
import dalnetia.hanbiro.activity.listview.RefreshableListView;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;

public class BaseListViewFragment extends Fragment {
	public TextView tab_name;
	public RefreshableListView listView;
	public ImageDownloader downloader;
	public ProgressBar list_loading_progressbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listview, container, false);
		tab_name = (TextView) view.findViewById(R.id.txt_tab_name);
		listView = (RefreshableListView) view.findViewById(R.id.pull_to_refesh);
		// The list's bar uses the same id that the host fragment's AsyncLoadData treats as the
		// parent list's bar.
		list_loading_progressbar = (ProgressBar)view.findViewById(R.id.parent_loading_progress_bar);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Init();
	}

	private void Init() {
		downloader = new ImageDownloader();
	}

	public RefreshableListView getListView() {
		return listView;
	}

	public HomeActivity getHostActivity() {
		return (HomeActivity) getActivity();
	}

	/**
	 * Lets code off the UI thread, such as HTTP listener callbacks, show an alert. The dialog is
	 * built and shown inside the posted Runnable on the UI thread.
	 */
	public void showAlertOnUIThread(final String message) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showAlert(message);
			}
		});
	}

	public void showAlert(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(getString(R.string.alert_title));
		alertDialog.setMessage(message);
		// The OK listener does nothing extra; clicking an AlertDialog button dismisses the dialog
		// by itself.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}

	/**
	 * Same cast as getHostActivity; both need the fragment to be attached to a HomeActivity.
	 */
	public HomeActivity getHomeActivity() {
		return (HomeActivity) getActivity();
	}

	public void setAdapters(RefreshableListView listview, LoadMoreAdapter adapter) {
		LoadMoreAdapter tmp = listview.getCurrentLoadMoreAdapter();
		if (tmp != null && tmp.equals(adapter)) {
			adapter.notifyDataSetChanged();
		} else {
			listview.setLoadMoreAdapter(adapter);
		}
	}
	class AsyncLoadData extends AsyncTask<String, Void, ListFileFolderModel> {

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before the background read, so the bar is visible while the
			// cache is read.
			if (!list_loading_progressbar.isShown()) {
				list_loading_progressbar.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected ListFileFolderModel doInBackground(String... params) {

			// params[0] is the cache key. The result is cast, so the entry stored under that key
			// must be a ListFileFolderModel.
			return (ListFileFolderModel) Cache.getInstance().get(params[0]);
		}

		@Override
		protected void onPostExecute(ListFileFolderModel result) {

			// The subclass callback runs before the bar is hidden, so it sees the bar still
			// visible.
			OnLoadFromCacheComplete(result);
			if (list_loading_progressbar.isShown()) {
				list_loading_progressbar.setVisibility(View.GONE);
			}

			super.onPostExecute(result);
		}

	}

	public void OnLoadFromCacheComplete(ListFileFolderModel result) {

	}

}
