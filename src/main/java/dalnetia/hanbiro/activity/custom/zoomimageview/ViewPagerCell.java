/*
 * One pager page: it inflates its layout into itself and keeps the zoomable image and two progress
 * bars. Both bars start hidden, and setData shows a drawable resource.
 */
package dalnetia.hanbiro.activity.custom.zoomimageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import dalnetia.hanbiro.activity.R;

public class ViewPagerCell extends LinearLayout {

	public TouchImageView getTouchImageView() {
		return touchImageView;
	}

	private TouchImageView touchImageView;
	private ProgressBar pgHor;

	public ProgressBar getLoading() {
		return loading;
	}

	private ProgressBar loading;

	public ProgressBar getPgHor() {
		return pgHor;
	}

	public ViewPagerCell(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater mInflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the inflated views to this cell, so the findViewById calls below
		// can find them.
		mInflater.inflate(R.layout.view_pager_cell, this, true);

		touchImageView = (TouchImageView) findViewById(R.id.touchImage);
		pgHor = (ProgressBar) findViewById(R.id.progressHR);
		loading = (ProgressBar) findViewById(R.id.loading);
		pgHor.setVisibility(GONE);
		loading.setVisibility(GONE);
	}

	public void setData(int resId) {
		touchImageView.setImageResource(resId);
	}
}
