/*
 * Shows a title-less dialog of six buttons for choosing a file source (take or choose a photo or
 * video, an extra option, or cancel) and reports the choice to a registered listener as an int
 * code. The dialog is the click handler for every button. onClick matches the clicked view by
 * identity, dismisses the dialog, then passes the matching DIALOG_MENU_FILE_ constant to the
 * listener. A listener must be set before any click has an effect: with none set, every click
 * returns early, so even Cancel leaves the dialog open.
 */
package dalnetia.hanbiro.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import dalnetia.hanbiro.activity.R;

public class DialogMenuFile extends Dialog implements android.view.View.OnClickListener {

	public static final int DIALOG_MENU_FILE_TAKE_PHOTO = 1;
	public static final int DIALOG_MENU_FILE_TAKE_VIDEO = 2;
	public static final int DIALOG_MENU_FILE_CHOOSE_PHOTO = 3;
	public static final int DIALOG_MENU_FILE_CHOOSE_VIDEO = 4;
	public static final int DIALOG_MENU_FILE_ETC = 5;

	private Button btTakePhoto;
	private Button btChooseExistPhoto;
	private Button btTakeVideo;
	private Button btChooseExistVideo;
	private Button btCancel;
	private Button btEtc;

	
	private IDialogMenuFileListener listener;

	public void setListener(IDialogMenuFileListener listener)
	{
		this.listener = listener;
	}
	
	public DialogMenuFile(Context context) {
		super(context);

		// requestWindowFeature must come before setContentView, or Android throws once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_excutions);

		// The layout must contain all six ids, or a lookup returns null and setOnClickListener
		// below fails.
		btTakePhoto = (Button) findViewById(R.id.takephoto);
		btChooseExistPhoto = (Button) findViewById(R.id.choosephoto);
		btTakeVideo = (Button) findViewById(R.id.takevideo);
		btChooseExistVideo = (Button) findViewById(R.id.choosevideo);
		btCancel = (Button) findViewById(R.id.cancel);
		btEtc = (Button) findViewById(R.id.etc);

		btTakePhoto.setOnClickListener(this);
		btChooseExistPhoto.setOnClickListener(this);
		btTakeVideo.setOnClickListener(this);
		btChooseExistVideo.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		btEtc.setOnClickListener(this);

	}

	/**
	 * Receives one of the five DIALOG_MENU_FILE_ constants. Cancel produces no call.
	 */
	public interface IDialogMenuFileListener {
		void onDialogMenuFileSelected(int menuType);
	}

	@Override
	public void onClick(View v) {
		if(listener == null)
			return;
		
		if (v == btCancel)
			dismiss();
		else if (v == btTakePhoto) {
			// Dismissing first means the dialog is already closed when the listener runs.
			dismiss();
			listener.onDialogMenuFileSelected(DIALOG_MENU_FILE_TAKE_PHOTO);
		} else if (v == btTakeVideo) {
			dismiss();
			listener.onDialogMenuFileSelected(DIALOG_MENU_FILE_TAKE_VIDEO);
		} else if (v == btChooseExistPhoto) {
			dismiss();
			listener.onDialogMenuFileSelected(DIALOG_MENU_FILE_CHOOSE_PHOTO);
		} else if (v == btChooseExistVideo) {
			dismiss();
			listener.onDialogMenuFileSelected(DIALOG_MENU_FILE_CHOOSE_VIDEO);
		}
		else if(v == btEtc)
		{
			dismiss();
			listener.onDialogMenuFileSelected(DIALOG_MENU_FILE_ETC);
		}
	}

}
