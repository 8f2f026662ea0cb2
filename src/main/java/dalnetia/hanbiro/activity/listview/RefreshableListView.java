/*
 * Adds pull-to-refresh to a LoadMoreListView. dispatchTouchEvent follows a drag that starts at the
 * top, raises the top padding by half the finger's travel, and dispatchDraw paints the inflated
 * header into that gap. A drag moves the view through the pull and release states. Lifting while
 * in release switches to refreshing and calls the listener, and completeRefreshing returns the
 * view to none. mBaseTop keeps the view's starting padding, so the top padding minus mBaseTop
 * gives the current pull.
 */
package dalnetia.hanbiro.activity.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import dalnetia.hanbiro.activity.R;

/**
 * A LoadMoreListView that calls its listener when pulled down from the top. The header is drawn
 * in a top padding, not added as a list row, so item positions stay those of the adapter.
 */
public class RefreshableListView extends LoadMoreListView {
	private static final int STATE_NONE = 0, STATE_PULL = 1, STATE_RELEASE = 2, STATE_REFRESHING = 3;

	private OnRefreshListener mOnRefreshListener;
	private View mHeader;
	private TextView mHeaderText;
	private View mHeaderProgress;
	/**
	 * The drag distance, after halving, at which release is reached, and the gap held open while
	 * refreshing.
	 */
	private int mHeaderHeight;
	private int mBaseTop;
	private int mTouchSlop;
	/**
	 * -1 means no pull is being followed for the current gesture.
	 */
	private float mDownY = -1;
	private int mState = STATE_NONE;

	public RefreshableListView(Context context) {
		super(context);
		init(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.refresh_text);
		mHeaderProgress = mHeader.findViewById(R.id.refresh_progress);
		// Measured unspecified because the list has no width yet, which gives the header its
		// natural height.
		mHeader.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		mHeaderHeight = mHeader.getMeasuredHeight();
		mBaseTop = getPaddingTop();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mOnRefreshListener = l;
	}

	/**
	 * Hides the header. Also called after loads that no pull started, when it changes nothing.
	 */
	public void completeRefreshing() {
		setState(STATE_NONE, 0);
	}

	/**
	 * True when the first row is not scrolled up past the padding. An empty list counts as being
	 * at the top.
	 */
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull can start only when the view is enabled, idle and at the top. Otherwise -1
			// lets every move pass straight to the list.
			mDownY = isEnabled() && mState == STATE_NONE && isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY < 0)
				break;
			float dy = ev.getY() - mDownY;
			if (mState == STATE_NONE) {
				// Upward moves and moves within the touch slop still go to the list.
				if (dy <= mTouchSlop)
					break;
				// The list gets a cancel so the gesture neither scrolls nor clicks a row.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			// The cast binds before the division. For example, dy 300 gives a pull of 150, which
			// with a 120-pixel header selects release. Upward travel clamps to 0.
			int pull = Math.max(0, (int) dy / 2);
			setState(pull >= mHeaderHeight ? STATE_RELEASE : STATE_PULL, pull);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			if (mState == STATE_RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
				setState(STATE_REFRESHING, mHeaderHeight);
				if (mOnRefreshListener != null)
					mOnRefreshListener.onRefresh(this);
				return true;
			}
			// While refreshing, the up event reaches the list and the header stays open.
			if (mState == STATE_PULL || mState == STATE_RELEASE) {
				setState(STATE_NONE, 0);
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void setState(int state, int pull) {
		mState = state;
		mHeaderText.setText(state == STATE_RELEASE ? R.string.refresh_release
				: state == STATE_REFRESHING ? R.string.refresh_loading : R.string.refresh_pull);
		mHeaderProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		// The header is not a child, so the list never lays it out. It is measured and laid out
		// here at the list's width after each text change.
		mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mHeaderHeight, MeasureSpec.EXACTLY));
		mHeader.layout(0, 0, getWidth(), mHeaderHeight);
		setPadding(getPaddingLeft(), mBaseTop + pull, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the rows so it lies on top. The translate lines the header's bottom up with
		// the padding: with base 0, pull 50 and height 120, the offset is -70 and only the bottom
		// 50 pixels show.
		int pull = getPaddingTop() - mBaseTop;
		if (pull > 0) {
			canvas.save();
			canvas.translate(0, mBaseTop + pull - mHeaderHeight);
			mHeader.draw(canvas);
			canvas.restore();
		}
	}

	public interface OnRefreshListener {
		public void onRefresh(LoadMoreListView listView);
	}
}
