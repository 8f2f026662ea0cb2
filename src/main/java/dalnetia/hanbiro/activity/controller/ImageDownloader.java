/*
 * Fills an IImageCell's ImageView with a bitmap loaded on an AsyncTask, with at most one live task
 * per view. A transparent DownloadedDrawable placed in the view holds a weak reference to its
 * task. A later request can then find and cancel it, and a finishing task writes only if the view
 * still holds its own placeholder. The bitmap comes from the cell's getBitmapData; the url only
 * tells requests apart.
 */
package dalnetia.hanbiro.activity.controller;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

public class ImageDownloader {

	public void download(String url, IImageCell cell) {
		forceDownload(url, cell);
	}

	private void forceDownload(String url, IImageCell cell) {
		// Removing the placeholder also stops any older task from writing later, since it no
		// longer finds its drawable.
		if (url == null) {
			cell.getImageView().setImageDrawable(null);
			return;
		}

		if (cancelPotentialDownload(url, cell)) {

			BitmapDownloaderTask task = new BitmapDownloaderTask(cell);
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
			cell.getImageView().setImageDrawable(downloadedDrawable);
			cell.getImageView().setMinimumHeight(156);
			// The placeholder is set before execute, so the view is linked to the task before it
			// can finish.
			task.execute(url);
		}
	}

	private static boolean cancelPotentialDownload(String url, IImageCell cell) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(cell);

		if (bitmapDownloaderTask != null) {
			// A task's url is set only in doInBackground, so a task not yet started has a null url
			// and is cancelled even when it was for the same url.
			String bitmapUrl = bitmapDownloaderTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				return false;
			}
		}
		// true means a new task should start: no task was linked, or the old one was cancelled.
		return true;
	}

	private static BitmapDownloaderTask getBitmapDownloaderTask(IImageCell imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getImageView().getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private String url;
		private final WeakReference<IImageCell> imageViewReference;
		private IImageCell cell;

		public BitmapDownloaderTask(IImageCell imageView) {
			cell = imageView;
			imageViewReference = new WeakReference<IImageCell>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			return downloadBitmap(cell);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null) {
				IImageCell imageView = imageViewReference.get();
				// Results are dropped unless the view still holds this task's placeholder. A
				// collected cell gives null here, which never equals this, so nothing is written.
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				// Change bitmap only if this process is still associated with it
				if (this == bitmapDownloaderTask) {
					// Replacing the placeholder unlinks this task, so a later request for the same
					// url starts a fresh load.
					imageView.getImageView().setImageBitmap(bitmap);
					imageView.getLoadingView().setVisibility(ProgressBar.GONE);
					imageView.getImageView().invalidate();
				}
			}
		}
	}

	static class DownloadedDrawable extends ColorDrawable {
		/**
		 * Weak, so the drawable does not keep a task alive; once the task is collected, the view
		 * counts as having no task.
		 */
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			super(Color.TRANSPARENT);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	private Bitmap downloadBitmap(IImageCell cell) {
		// Runs on the background thread from doInBackground, so getBitmapData may block without
		// stalling the UI.
		return cell.getBitmapData();
	}
}
