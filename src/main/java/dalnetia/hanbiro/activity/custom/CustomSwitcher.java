/*
 * A button that flips between on and off on each click, showing the login_checkbox_on or
 * login_checkbox_off background, then notifies an optional listener. It starts off. setOn and
 * setOff change the state and background without notifying the listener.
 */
package dalnetia.hanbiro.activity.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import dalnetia.hanbiro.activity.R;

/**
 * This is a custom switcher button with 2 modes ON/OFF
 */
public class CustomSwitcher extends Button implements View.OnClickListener {
	private boolean isOn;

	/** User action when click to this control */
	public interface CustomSwitcherListener {
		public void onSwitcherChange(View view);
	}

	private CustomSwitcherListener listener;

	public void setListener(CustomSwitcherListener listener) {
		this.listener = listener;
	}

	public CustomSwitcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CustomSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomSwitcher(Context context) {
		super(context);
		init();
	}

	private void init() {
		isOn = false;
		setBackgroundResource(R.drawable.login_checkbox_off);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The state is toggled before the listener runs, so isSwitchOn already returns the new
		// state inside the callback.
		if (isOn) {
			setOff();
		} else {
			setOn();
		}
		if (listener != null)
			listener.onSwitcherChange(v);
	}

	public void setOn() {
		isOn = true;
		setBackgroundResource(R.drawable.login_checkbox_on);
	}

	public void setOff() {
		isOn = false;
		setBackgroundResource(R.drawable.login_checkbox_off);
	}

	public boolean isSwitchOn() {
		return isOn;
	}

}
