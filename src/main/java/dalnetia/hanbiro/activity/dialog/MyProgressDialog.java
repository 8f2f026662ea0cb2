/*
 * A progress overlay built as a view rather than a window: it inflates a progress bar and a
 * message into itself, and it shows or hides by changing its own visibility. While it is visible,
 * it consumes every touch.
 */
package dalnetia.hanbiro.activity.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dalnetia.hanbiro.activity.R;

public class MyProgressDialog extends LinearLayout {
	
	private ProgressBar progressBar;
	private TextView tvMessage;

	public MyProgressDialog(Context context) {
		super(context);
		init();
	}

	public MyProgressDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Inflating with attachToRoot true makes the layout's views children of this LinearLayout, so
	 * the findViewById calls below find them.
	 */
	private void init() {
		((LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_progress_bar, this, true);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		tvMessage =  (TextView) findViewById(R.id.tvMessage);
		
		/* Consume all touches so views underneath do not receive them */
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

	}
	
	public void setMessage(String message) {
		tvMessage.setText(message);
	}

	public boolean isShowing() {
		return this.getVisibility() == View.VISIBLE;
	}
	
	public void show()
	{
		this.setVisibility(View.VISIBLE);
	}
	
	public void dismiss()
	{
		// INVISIBLE keeps the view's space in the layout, unlike GONE. isShowing then returns
		// false.
		this.setVisibility(View.INVISIBLE);
	}
}
