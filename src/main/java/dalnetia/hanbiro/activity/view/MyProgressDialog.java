/*
 * Progress panel built into the layout: a LinearLayout holding a spinner and a message, shown and
 * hidden by switching its own visibility rather than opening a window. isShowing returns true only
 * while visibility is VISIBLE, so INVISIBLE and GONE both count as hidden.
 */
package dalnetia.hanbiro.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dalnetia.hanbiro.activity.R;

public class MyProgressDialog extends LinearLayout{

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
	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_progress_bar,this,true);
		
		
		// The platform's dark alert frame is set as this panel's own background, behind the
		// inflated content.
		setBackgroundResource(android.R.drawable.alert_dark_frame);
		
		progressBar=(ProgressBar)findViewById(R.id.progressBar);
		tvMessage=(TextView)findViewById(R.id.tvMessage);
		
	}
		

	public void setMessage(String mes)
	{
		tvMessage.setText(mes);
	}
	public void hideProgressBar()
	{
		// Hides the spinner but keeps the message; nothing in this class makes the spinner visible
		// again.
		progressBar.setVisibility(View.GONE);
	}
	public boolean isShowing()
	{
		// INVISIBLE and GONE both return false; dismiss uses GONE.
		if(getVisibility()==View.VISIBLE)
			return true;
		return false;
	}
	
	public void show()
	{
		setVisibility(View.VISIBLE);
	}
	public void dismiss()
	{
		setVisibility(View.GONE);
	}
}
