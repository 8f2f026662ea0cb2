/*
 * Lets the pager take a swipe only when it is enabled and the current page's image is missing, at
 * its limit or not zoomed past scale 1, and the tap detector does not consume the event. Otherwise
 * the touch stays with the image. Pages are found by a tag holding their position as a string, and
 * confirmed single taps go to an optional listener.
 */
package dalnetia.hanbiro.activity.custom.zoomimageview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TouchViewPager extends ViewPager {

	private GestureDetector tapGestureDetector;

	/* The 'enable' property is just a convenience: it can be useful
	 * sometimes to disable the pager entirely.
	 */
	private boolean enable;

	OnTouchViewPagerListener listener;

	public void setOnTouchViewPagerListener(OnTouchViewPagerListener l) {
		listener = l;
	}

	public TouchViewPager(Context context) {
		super(context);
		init();
	}

	public TouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (enable && getCurrentCell() != null) {
			TouchImageView v = getCurrentCell().getTouchImageView();

			// Order matters here: the tap detector sees the event only when the image check passes
			// first. For an image at scale 2 that is not at its limit, false is returned and the
			// touch stays with the child.
			if ((v == null || v.isAtLimit() || !(v.getCurrentScale() > 1f)) && !tapGestureDetector.onTouchEvent(ev)) {
				return super.onInterceptTouchEvent(ev);
			}
		}
		return false;
	}

	private void init() {
		tapGestureDetector = new GestureDetector(super.getContext(), new TapGestureListener());
		enable = true;
	}

	public ViewPagerCell getCurrentCell() {
		// Each page must carry the tag String.valueOf(position); if no view has that tag this
		// returns null and interception is skipped.
		return (ViewPagerCell) findViewWithTag(String.valueOf(getCurrentItem()));
	}

	public ViewPagerCell getCellAtPosition(int position) {
		return (ViewPagerCell) findViewWithTag(String.valueOf(position));
	}

	public void setPageEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isPageEnable() {
		return enable;
	}

	class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			if (listener != null)
				listener.onSingleTapConfirm(e);

			return true;
		}
	}

	public interface OnTouchViewPagerListener {
		public void onSingleTapConfirm(MotionEvent e);
	}
}
