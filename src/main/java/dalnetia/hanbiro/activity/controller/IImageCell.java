/*
 * Lets ImageDownloader fill a view, hide its spinner and fetch the bitmap to show.
 */
package dalnetia.hanbiro.activity.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

public interface IImageCell {

	public ImageView getImageView();

	public ProgressBar getLoadingView();

	public Bitmap getBitmapData();
}
