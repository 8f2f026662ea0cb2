package dalnetia.hanbiro.activity.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import dalnetia.hanbiro.activity.model.BaseItem;

/**
 * Popup list of action buttons shown under an anchor view. A tap reports the button's position
 * and action id to the listener and closes the popup.
 */
public class QuickAction extends PopupWindow implements View.OnClickListener {
	private LinearLayout items;
	private BaseItem data;
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		super(new LinearLayout(context), ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		items = (LinearLayout) getContentView();
		items.setOrientation(LinearLayout.VERTICAL);
		// A background lets a tap outside or the back key close the popup.
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void addActionItem(int actionId, String title) {
		Button button = new Button(items.getContext());
		button.setText(title);
		button.setTag(actionId);
		button.setOnClickListener(this);
		items.addView(button, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void setData(BaseItem data) {
		this.data = data;
	}

	public BaseItem getData() {
		return data;
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		listener.onItemClick(this, items.indexOfChild(v), (Integer) v.getTag());
	}

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}
}
