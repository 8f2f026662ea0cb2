/*
 * A compound view that inflates custom_title_path into itself, holding an up button and a path
 * label. It draws a 2-pixel strip along its bottom edge. setPathText builds the label from a
 * BackStackList, keeping the root and the top name and adding middle names only while the measured
 * text fits. A click on the up button reports CUSTOM_TITLE_PATH_UP to the listener.
 */
package dalnetia.hanbiro.activity.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.model.BackStackList;

/**
 * This is a path of selected file/folder and button go up
 */
public class CustomTitlePath extends LinearLayout implements View.OnClickListener {
	private Button btUp;
	private TextView tvPath;
	public final static int CUSTOM_TITLE_PATH_UP = 1;
	/** User action value */
	public interface CustomTitlePathListener {
		/** Action click to go up child */
		public void onCustomTitlePathAction(int state);
	}

	public void setListener(CustomTitlePathListener listener) {
		this.listener = listener;
	}

	private CustomTitlePathListener listener;

	public CustomTitlePath(Context context) {
		super(context);
		init();
	}

	public CustomTitlePath(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_title_path, this, true);
		btUp = (Button) findViewById(R.id.btUp);
		tvPath = (TextView) findViewById(R.id.tvPath);
		btUp.setOnClickListener(this);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		// onDraw sets its own colour on this paint before every draw.
		paint.setColor(0xffa0afbe);
		rect = new Rect();
	}

	private Paint paint;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(0xff9e9f9f);
		// Fills the bottom 2 pixels across the full width.
		canvas.drawRect(0, getHeight() - 2, getWidth(), getHeight(), paint);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// Only the up button reports an action.
			if (v == btUp) {
				listener.onCustomTitlePathAction(CUSTOM_TITLE_PATH_UP);
			}
		}

	}

	private BackStackList backStack;

	public void setPathText(BackStackList back) {
		backStack = back;
		// The path is measured against tvPath's current width, so the result depends on the layout
		// at the time of the call.
		tvPath.setText(fullPath());
	}

	Rect rect;

	/**
	 * Create a path from BackStackList
	 * 
	 * @return full path in selected event FileFolder
	 */
	private String fullPath() {
		String result;
		// A missing stack, or one holding only its first entry, shows the root string.
		if (backStack == null || backStack.getSize() == 1) {
			StringBuffer buffTmp = new StringBuffer();
			buffTmp.append(super.getContext().getString(R.string.root));
			result = buffTmp.toString();
		} else {
			StringBuffer buff = new StringBuffer(), buffResult = new StringBuffer();
			buff.append(backStack.topBackStack().mName);
			buffResult.append(backStack.topBackStack().mName);
			tvPath.getPaint().getTextBounds(buff.toString(), 0, buff.length(), rect);

			// If the top name alone reaches the limit, only the first entry and the top name are
			// shown.
			if (rect.width() >= tvPath.getWidth() - 66) {
			} else {
				// Walks from the entry below the top down to index 1, keeping each prefix while
				// the text stays narrower than the limit. For example, take the stack [R, A, B, C]
				// with a 300-pixel label, which gives a limit of 234. If "B/C" fits but "A/B/C"
				// does not, the result is "R/B/C".
				for (int i = backStack.getSize() - 2; i >= 1; i--) {
					buff.insert(0, backStack.getItem(i).mName + "/");
					tvPath.getPaint().getTextBounds(buff.toString(), 0, buff.length(), rect);
					if (rect.width() >= tvPath.getWidth() - 66)
						break;
					else
						buffResult.insert(0, backStack.getItem(i).mName + "/");
				}
			}
			// Entry 0 is always prepended, so any skipped middle names disappear without a marker.
			buffResult.insert(0, backStack.getItem(0).mName + "/");
			result = buffResult.toString();
		}
		return result;
	}
}
