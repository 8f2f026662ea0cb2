/*
 * Edits the stored account settings (domain, ID, password, auto-login), the camera-upload switch
 * with its Wi-Fi choice, and a delete-time spinner index. onCreate loads each control from Prefs,
 * and these values are written back only when the confirm button runs doConfirmAndExit. The upload
 * switch acts at once: each toggle starts or stops CameraUploadService. For that reason onCreate
 * records its starting state in uploadOnAtStart, and cancel can restore it. The spinner listener
 * keeps the chosen index in position, and confirm stores it both as an index and as a millisecond
 * value.
 */
package dalnetia.hanbiro.activity;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dalnetia.hanbiro.activity.controller.CameraUploadService;
import dalnetia.hanbiro.activity.custom.CustomSwitcher;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.Prefs;

import com.actionbarsherlock.app.SherlockActivity;

public class SettingActivity extends SherlockActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	private EditText edDomain, edID, edPassword;
	private CustomSwitcher customSwitcher, cameraUploadSwithcher;
	private Button confirmBtn, cancelBtn;
	private RadioButton wifiBtn, wifiDataPlanBtn;
	private Spinner deleteTimeSpinner;
	/**
	 * One intent serves both startService and stopService, so both calls target
	 * CameraUploadService.
	 */
	private Intent cameraUploadService;
	/**
	 * Index of the delete-time spinner last reported by its listener; it is 0 until a selection
	 * arrives.
	 */
	private int position = 0;
	/**
	 * Records whether the upload switch was on when the screen opened, so cancel can undo service
	 * changes made here.
	 */
	private boolean uploadOnAtStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getSupportActionBar().hide();
		cameraUploadService = new Intent(this.getApplicationContext(),
				CameraUploadService.class);

		edDomain = (EditText) findViewById(R.id.edDomain);
		edID = (EditText) findViewById(R.id.edId);
		edPassword = (EditText) findViewById(R.id.edPassword);

		customSwitcher = (CustomSwitcher) findViewById(R.id.btAutoLogin);

		confirmBtn = (Button) findViewById(R.id.btDone_);
		cancelBtn = (Button) findViewById(R.id.btCancel_);

		confirmBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		cameraUploadSwithcher = (CustomSwitcher) findViewById(R.id.btAutoUpLoad);
		cameraUploadSwithcher.setOnClickListener(this);

		wifiBtn = (RadioButton) findViewById(R.id.radio_wifi);
		wifiDataPlanBtn = (RadioButton) findViewById(R.id.radio_wifi_plan);

		wifiBtn.setOnClickListener(this);
		wifiDataPlanBtn.setOnClickListener(this);

		edDomain.setText(Prefs.getPreferren(this, "cloudisk_domain"));
		edID.setText(Prefs.getPreferren(this, "cloudisk_id"));
		edPassword.setText(Prefs.getPreferren(this, "cloudisk_pass"));

		// initiate delete time spinner

		deleteTimeSpinner = (Spinner) findViewById(R.id.spinner_delete_time);
		// The stored delete_time index is read back as a long with default 0 and cast to int for
		// setSelection.
		deleteTimeSpinner.setOnItemSelectedListener(this);

		// get back delete time save in pref
		deleteTimeSpinner.setSelection((int) Prefs.getPreferren(
				getApplicationContext(), "delete_time", 0L));

		String auto_login_string = Prefs.getPreferren(this,
				"cloudisk_auto_login");
		// Any stored value other than null, empty or "false" counts as on.
		if (auto_login_string == null || auto_login_string.equals("")
				|| auto_login_string.equals("false")) {
			customSwitcher.setOff();
		} else {
			customSwitcher.setOn();
		}

		String auto_upload_to_server = Prefs.getPreferren(this,
				"cloudisk_auto_upload");
		if (auto_upload_to_server == null || auto_upload_to_server.equals("")
				|| auto_upload_to_server.equals("false")) {
			cameraUploadSwithcher.setOff();
			disableRadioButton();
		} else {
			// A stored "true" shows the switch on only if the service is running right now, so the
			// switch follows the live service rather than the saved flag alone.
			if (isUploadServiceRunning()) {
				cameraUploadSwithcher.setOn();
				enableRadioButton();
			} else {
				cameraUploadSwithcher.setOff();
				disableRadioButton();
			}
		}
		uploadOnAtStart = cameraUploadSwithcher.isSwitchOn();

		String upload_wifi = Prefs.getPreferren(this,
				"cloudisk_upload_wifi");
		// Wi-Fi only is selected just when the stored flag is set; otherwise the Wi-Fi plus data
		// plan option is checked.
		if (upload_wifi == null || upload_wifi.equals("")
				|| upload_wifi.equals("false")) {
			wifiDataPlanBtn.setChecked(true);
		} else {
			wifiBtn.setChecked(true);
		}

	}

	@Override
	public void onClick(View v) {
		// Views are told apart by identity. Only the two buttons, the upload switch and the two
		// radio buttons register this listener, so the final branch gets one of the radio buttons.
		if (v == confirmBtn) {
			doConfirmAndExit();
		} else if (v == cancelBtn) {
			// the switch starts or stops the service at once, so cancel puts it back as it was
			if (cameraUploadSwithcher.isSwitchOn() != uploadOnAtStart)
				onClick(cameraUploadSwithcher);
			finish();
		} else if (v == cameraUploadSwithcher) {
			// The switch is flipped by hand here, and the radio buttons stay enabled only while
			// uploads are on.
			if (cameraUploadSwithcher.isSwitchOn()) {
				cameraUploadSwithcher.setOff();
				disableRadioButton();

				// stop upload service
				stopService(cameraUploadService);

			} else {
				// start upload service
				startService(cameraUploadService);

				cameraUploadSwithcher.setOn();
				enableRadioButton();
			}
		} else {
			clickRadioButton((RadioButton) v);
		}
	}

	private void doConfirmAndExit() {

		Prefs.setPreferren(this, "cloudisk_domain", edDomain
				.getText().toString());
		Prefs.setPreferren(this, "cloudisk_id", edID.getText()
				.toString());
		// The password is kept only while auto-login is on; otherwise null is stored in its place.
		Prefs.setPreferren(this, "cloudisk_pass", customSwitcher.isSwitchOn() ? edPassword
				.getText().toString() : null);

		if (customSwitcher.isSwitchOn()) {
			Prefs.setPreferren(this, "cloudisk_auto_login", "true");
		} else {
			Prefs.setPreferren(this, "cloudisk_auto_login", "false");
		}

		if (cameraUploadSwithcher.isSwitchOn()) {
			Prefs.setPreferren(this, "cloudisk_auto_upload", "true");
		} else {
			Prefs.setPreferren(this, "cloudisk_auto_upload", "false");
		}

		if (wifiBtn.isChecked()) {
			Prefs.setPreferren(this, "cloudisk_upload_wifi", "true");
		} else {
			Prefs.setPreferren(this, "cloudisk_upload_wifi", "false");
		}

		// The spinner index is saved as is. A separate millisecond duration is derived from the
		// same index by Constant.getDeleteTimeInMilisecond.
		Prefs.setPreferren(getApplicationContext(), "delete_time",
				position);
		
		Prefs.setPreferren(getApplicationContext(),"delete_time_milisecond", Constant.getDeleteTimeInMilisecond(getApplicationContext(),
						position));

		finish();
	}

	/**
	 * Sets both buttons explicitly so exactly one of them stays checked.
	 */
	private void clickRadioButton(RadioButton btn) {
		if (btn == wifiBtn) {
			wifiBtn.setChecked(true);
			wifiDataPlanBtn.setChecked(false);
		} else if (btn == wifiDataPlanBtn) {
			wifiBtn.setChecked(false);
			wifiDataPlanBtn.setChecked(true);
		}
	}

	private void disableRadioButton() {
		wifiBtn.setEnabled(false);
		wifiDataPlanBtn.setEnabled(false);
	}

	private void enableRadioButton() {
		wifiBtn.setEnabled(true);
		wifiDataPlanBtn.setEnabled(true);
	}

	/**
	 * Scans the running services, with Integer.MAX_VALUE as the limit, and matches on the fully
	 * qualified class name of CameraUploadService.
	 */
	private boolean isUploadServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (CameraUploadService.class.getName()
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		Toast.makeText(getApplicationContext(),
				((TextView) view).getText().toString(), Toast.LENGTH_SHORT)
				.show();
		// Only the index is kept here; it reaches Prefs when confirm is pressed.
		position = pos;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Toast.makeText(getApplicationContext(),
				parent.getSelectedItem().toString(), Toast.LENGTH_SHORT)
				.show();
		// default as pos = 0
		position = 0;
	}
}
