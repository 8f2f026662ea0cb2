package dalnetia.hanbiro.activity.custom.zoomimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView fitted to its bounds that zooms with a pinch (up to MAX_SCALE) and pans while
 * zoomed. A single tap still performs a click.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_SCALE = 4f;

	private Matrix matrix;
	private float currentScale = 1f;
	private float rotation;
	private float lastX, lastY;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector tapDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(1f, Math.min(MAX_SCALE, currentScale * detector.getScaleFactor()));
				float f = scale / currentScale;
				currentScale = scale;
				matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
				clampAndApply();
				return true;
			}
		});
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}
		});
		fit();
	}

	public boolean isAtLimit() {
		RectF r = imageRect();
		return r == null || r.left >= -1 || r.right <= getWidth() + 1;
	}

	/**
	 * @return the zoom relative to the fitted image; 1f when not zoomed.
	 */
	public float getCurrentScale() {
		return currentScale;
	}

	/**
	 * Turns the shown image by degrees around its centre and fits it again.
	 */
	public void postRotateBitmap(float degrees) {
		rotation = (rotation + degrees) % 360;
		fit();
	}

	/**
	 * Back to the unrotated image fitted to the view.
	 */
	public void refreshZoom() {
		rotation = 0;
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor calls this before init has run. A new image is shown unrotated.
		if (matrix != null)
			refreshZoom();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		refreshZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		tapDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && currentScale > 1f) {
				matrix.postTranslate(ev.getX() - lastX, ev.getY() - lastY);
				clampAndApply();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger still down becomes the drag anchor.
			int i = ev.getActionIndex() == 0 ? 1 : 0;
			lastX = ev.getX(i);
			lastY = ev.getY(i);
			return true;
		}
		lastX = ev.getX();
		lastY = ev.getY();
		return true;
	}

	private RectF imageRect() {
		Drawable d = getDrawable();
		if (d == null)
			return null;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		return r;
	}

	private void fit() {
		currentScale = 1f;
		matrix.reset();
		Drawable d = getDrawable();
		if (d != null && getWidth() > 0 && getHeight() > 0) {
			matrix.setRotate(rotation, d.getIntrinsicWidth() / 2f, d.getIntrinsicHeight() / 2f);
			RectF r = imageRect();
			float s = Math.min(getWidth() / r.width(), getHeight() / r.height());
			matrix.postScale(s, s);
		}
		clampAndApply();
	}

	/**
	 * Centres the image along a side it does not fill, and otherwise keeps its edges outside the
	 * view.
	 */
	private void clampAndApply() {
		RectF r = imageRect();
		if (r != null) {
			matrix.postTranslate(limit(r.left, r.right, getWidth()), limit(r.top, r.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float limit(float start, float end, int size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
