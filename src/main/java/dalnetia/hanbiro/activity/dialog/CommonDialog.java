/*
 * A name-entry dialog with a title, a text field and OK/Cancel buttons. setData stores an action
 * code that is passed back; given a BaseItem, it fills in the item's name and selects the part
 * before the extension. OK with non-empty text sends the action, the text and the data to the
 * listener and closes the dialog.
 */
package dalnetia.hanbiro.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dalnetia.hanbiro.activity.BaseActivity;
import dalnetia.hanbiro.activity.R;
import dalnetia.hanbiro.activity.model.BaseItem;

public class CommonDialog extends Dialog implements View.OnClickListener {
	private EditText edName;
	private Button btCancel, btOK;
	private CommonDialogListener listener;
	private TextView tvTitle;
	private BaseActivity baseActivity;
	/**
	 * Caller-chosen code returned unchanged in the listener callback.
	 */
	private int action;
	private Object data;

	public void setListener(CommonDialogListener listener) {
		this.listener = listener;
	}

	public void setData(String title, int action) {
		this.action = action;
		this.tvTitle.setText(title);
	}

	public CommonDialog(BaseActivity context) {
		super(context);
		baseActivity = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_common_layout);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		edName = (EditText) findViewById(R.id.edName);

		edName.setFilters(new InputFilter[] { filter });

		btCancel = (Button) findViewById(R.id.btCancel);
		btOK = (Button) findViewById(R.id.btOK);

		btOK.setOnClickListener(this);
		btCancel.setOnClickListener(this);
	}

	InputFilter filter = new InputFilter() {

		// Rejects the whole inserted text (by returning "") if any character from start to the end
		// of source is not a letter or digit, unless source has a dot anywhere. For example,
		// typing "a b" is refused, while "my file.txt" is kept because of its dot; null keeps the
		// input as typed.
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int i = start; i < source.length(); i++) {
				if (!Character.isLetterOrDigit(source.charAt(i)) && !source.toString().contains(".")) {
					return "";
				}
			}
			return null;
		}
	};

	public void setData(String title, int action, Object data) {
		this.action = action;
		this.tvTitle.setText(title);
		this.data = data;
		if (data instanceof BaseItem) {
			BaseItem item = (BaseItem) data;
			edName.setText(item.mName);
			int index = item.mName.lastIndexOf(".");
			// "report.pdf" selects "report"; ".env" (dot at 0) and names with no dot select the
			// whole name.
			if (index > 0)
				edName.setSelection(0, index);
			else
				edName.selectAll();
			showKeyboard();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btOK) {
			if (listener != null) {
				String text = edName.getText().toString();
				// Empty text leaves the dialog open; with no listener OK does nothing.
				if (text != null && !text.equals("")) {
					listener.onCommongDialogResponse(action, text, data);
					dismiss();
					hideKeyboard();
				}
			}
		} else if (v == btCancel)
			dismiss();
	}

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) super.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the keyboard open so the prefilled name can be edited at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) super.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public interface CommonDialogListener {
		public void onCommongDialogResponse(int action, String text, Object data);
	}
}
