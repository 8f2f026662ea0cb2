/*
 * Forwards media file paths to UploadFromGalleryActivity, and asks the user to log in first unless
 * the stored "logined" flag is set. The paths come from a share intent (one or several streams),
 * or else from a "paths" extra. Login is a chain of calls: the button first starts push
 * registration, its success callback runs doLogin, and doneHTTPRequest handles the server reply.
 * On a good reply it saves the domain, ID, session and logged-in flag, then hands the paths on.
 * The session is shared through RequestBuilder's static token. The HTTP callback reaches the
 * dialogs and alerts only through runOnUiThread.
 */
package dalnetia.hanbiro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import dalnetia.hanbiro.activity.c2dm.MyC2DMRegister;
import dalnetia.hanbiro.activity.custom.CustomSwitcher;
import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.http.HTTPListener;
import dalnetia.hanbiro.activity.http.RequestBuilder;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.HTTPUtils;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.infrastructure.MyFileUtils;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.infrastructure.UniqueId;
import dalnetia.hanbiro.activity.xmlparser.XMLLoginParser;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;

import com.actionbarsherlock.app.ActionBar;

import java.io.InputStream;
import java.util.ArrayList;

@SuppressWarnings({ "unused", "deprecation" })
public class LoginForUploadActivity extends BaseActivity implements
		View.OnClickListener, CustomSwitcher.CustomSwitcherListener, HTTPListener,
		MyC2DMRegister.IMyC2DMListener {

	// PrivateVariables
	private EditText edDomain;
	private EditText edID;
	private EditText edPassword;
	private CustomSwitcher switchAutoLogin;
	private Button btLogin;
	private ProgressDialog processDlg;

	// Filled by checkMediaFromGallery, or replaced outright by checkBundle's list; it is the list
	// later passed to the upload activity.
	private ArrayList<String> paths = new ArrayList<String>();
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the saved session before any request is built, so requests already carry the
		// token.
		RequestBuilder.setToken(Prefs.getPreferren(getApplicationContext(),
				"cloudisk_session"));

		// Login is not sent directly: it waits for this registration, whose result arrives in
		// completedRegisterC2DM.
		c2dm = new MyC2DMRegister(this);
		c2dm.setListener(this);

		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// A share received while already logged in skips the login screen entirely; the return
		// comes before setContentView, so no layout or controls are ever created.
		if (checkMediaFromGallery()) {
			if (Prefs.getPreferren(getApplicationContext(), "logined", false)) {
				startUploadMedia(paths);
				return;
			}
		}

		// Falls back to the "paths" extra only when no shared stream was found.
		if (paths.size() == 0) {
			checkBundle();
		}

		setContentView(R.layout.login_screen);
		getControls();
		setEvents();
		checkAutoLogin();
	}

	private boolean checkBundle() {

		paths.clear();
		// Swaps in the extra's list rather than copying into the cleared one; onCreate ignores the
		// boolean result.
		paths = getIntent().getExtras().getStringArrayList("paths");
		return paths != null && paths.size() > 0;

	}

	@SuppressWarnings("unchecked")
	private boolean checkMediaFromGallery() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		boolean isUpload = false;

		String action = intent.getAction();
		String type = intent.getType();

		// Cleared so each call starts from an empty list.
		paths.clear();

		if (Intent.ACTION_SEND.equals(action)) {
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

			// A missing stream extra or null URI returns false with paths empty, so onCreate then
			// tries the bundle.
			if (!bundle.containsKey(Intent.EXTRA_STREAM) || uri == null) {
				return false;
			}

			// The resolver is chosen by MIME prefix, e.g. "image/jpeg" goes through
			// getImageRealPath.
			if (type.startsWith("image/")) {

				paths.add(MyFileUtils.getImageRealPath(uri,
						getApplicationContext()));
				isUpload = true;

			} else if (type.startsWith("video/")) {

				paths.add(MyFileUtils.getVideoRealPath(uri,
						getApplicationContext()));
				isUpload = true;

			} else {

				paths.add(MyFileUtils.getVideoRealPath(uri,
						getApplicationContext()));
				isUpload = true;
			}

		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {

			ArrayList<Uri> list = intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

			if (!bundle.containsKey(Intent.EXTRA_STREAM) || list == null) {
				return false;
			}

			// Here the resolver is chosen from the URI text rather than the MIME type: a URI
			// containing "images/" or any unmatched URI uses the image resolver, and one
			// containing "video/" uses the video resolver. An empty list leaves isUpload false.
			for (Uri uri : list) {

				if (uri.toString().contains("images/")) {
					paths.add(MyFileUtils.getImageRealPath(uri,
							getApplicationContext()));
					isUpload = true;
				} else if (uri.toString().contains("video/")) {
					paths.add(MyFileUtils.getVideoRealPath(uri,
							getApplicationContext()));
					isUpload = true;
				} else {
					paths.add(MyFileUtils.getImageRealPath(uri,
							getApplicationContext()));
					isUpload = true;
				}

			}

		}

		return isUpload;

	}

	// Override Methods
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View v) {

		// The login button only starts push registration; the actual request happens in doLogin
		// once registration succeeds.
		if (v == btLogin) {

			c2dm.registerC2DM();
		}

	}

	public void onSwitcherChange(View v) {

		// Stored as the strings "true"/"false", which checkAutoLogin and the password-saving step
		// compare against.
		if (switchAutoLogin.isSwitchOn()) {

			Prefs.setPreferren(this, "cloudisk_auto_login", "true");

		} else {
			Prefs.setPreferren(this, "cloudisk_auto_login", "false");

		}

	}

	public void doneHTTPRequest(int reqId, String requestUrl,
			byte[] requestData, InputStream resIS) {

		// A null stream is treated as a network failure; the dialog and alert go through the UI
		// thread because this callback may not run on it.
		if (resIS == null) {

			stopProcessDialogOnUIThread();
			showAlertOnUIThread(getString(R.string.http_error));
			return;

		}

		// The whole body is read before the stream is closed; a failure to close is only printed.
		String xmlString = HTTPUtils.stringFromInputStream(resIS);

		try {
			resIS.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v(xmlString);

		switch (reqId) {

		case Constant.HTTP_REQUEST_LOGIN:

			XMLLoginParser loginParser = new XMLLoginParser();
			XMLParserFactory loginFactory = new XMLParserFactory();
			loginFactory.parserXML(xmlString, loginParser);

			// On failure nothing is stored, and the user stays on the login screen.
			if (loginParser.status == Constant.HTTP_FAIL) {
				stopProcessDialogOnUIThread();
				showAlertOnUIThread(getString(R.string.login_error));
				break;

			}

			// Values are re-read from the fields when the reply arrives, normalized the same way
			// doLogin did: domain trimmed, all spaces removed from the ID.
			Prefs.setPreferren(this, "cloudisk_domain", edDomain.getText()
					.toString().trim());
			Prefs.setPreferren(this, "cloudisk_id", edID.getText().toString()
					.replace(" ", ""));
			// Kept only for auto-login; with auto-login off none is kept.
			Prefs.setPreferren(this, "cloudisk_pass", "true".equals(Prefs.getPreferren(this, "cloudisk_auto_login")) ? edPassword.getText()
					.toString() : null);

			// This flag lets the next share skip the login screen in onCreate.
			Prefs.setPreferren(this, "logined", Boolean.valueOf(true));
			Prefs.setPreferren(this, "cloudisk_session", loginParser.result);

			// Later requests built by RequestBuilder now use the new session.
			RequestBuilder.setToken(loginParser.result);

			stopProcessDialogOnUIThread();
			startUploadMedia(paths);

			break;

		// Any other request ID only closes the progress dialog.
		default:
			stopProcessDialogOnUIThread();
			break;

		}
	}

	// Private Methods
	private void getControls() {

		edDomain = (EditText) findViewById(R.id.edittext_Domain);
		edID = (EditText) findViewById(R.id.edittext_ID);
		edPassword = (EditText) findViewById(R.id.editext_Password);
		switchAutoLogin = (CustomSwitcher) findViewById(R.id.bttn_auto_login);
		btLogin = (Button) findViewById(R.id.bttn_Login);

		// The domain is blanked here, and checkAutoLogin refills it from preferences right after.
		edDomain.setVisibility(View.VISIBLE);
		edDomain.setText("");

	}

	private void setEvents() {

		// Link events
		switchAutoLogin.setListener(this);
		btLogin.setOnClickListener(this);

	}

	private void startUploadMedia(ArrayList<String> paths) {
		// Finishing first removes the login screen from the back stack, so Back from the upload
		// screen does not return here.
		finish();
		Intent intent = new Intent(this, UploadFromGalleryActivity.class);
		intent.putStringArrayListExtra("paths", paths);
		startActivity(intent);

	}

	private void doLogin() {

		// The push registration ID is required: with an empty value nothing is sent and no alert
		// is shown.
		token = Prefs.getPreferren(getApplicationContext(),
				"PushRegistrationID");

		// checkConstraint alerts on the first empty field it finds, in the order domain, ID,
		// password.
		if (checkConstraint(edDomain.getText().toString(), edID.getText()
				.toString(), edPassword.getText().toString())
				&& !token.equals("")) {

			String domain = edDomain.getText().toString().trim();
			String id = edID.getText().toString().replace(" ", "");

			this.showProcessDialog();
			// The body combines the ID, password, device ID and push ID; the reply comes back to
			// doneHTTPRequest under HTTP_REQUEST_LOGIN.
			byte[] postData = RequestBuilder.createPostLogin(id, edPassword
					.getText().toString(), UniqueId
					.GetUniqueId(getApplicationContext()), token).getBytes();
			HTTPController.getInstance().request(
					Constant.HTTP_REQUEST_LOGIN,
					RequestBuilder.getURL(domain), postData, this);

		}

	}

	private boolean checkConstraint(String domain, String id, String pass) {

		boolean isPassed = false;

		if (domain == null || domain.equals("")) {
			showAlert(getString(R.string.login_error_domain));
		} else if (id == null || id.equals("")) {
			showAlert(getString(R.string.login_error_id));
		} else if (pass == null || pass.equals("")) {
			showAlert(getString(R.string.login_error_pass));
		} else {
			isPassed = true;
		}
		return isPassed;
	}

	// Prefills the fields from preferences. When auto-login is unset, empty or "false", it
	// normalizes the setting to "false" and clears the ID and password but keeps the domain. It
	// never submits the login itself.
	private void checkAutoLogin() {

		edDomain.setText(Prefs.getPreferren(this, "cloudisk_domain"));
		edID.setText(Prefs.getPreferren(this, "cloudisk_id"));
		edPassword.setText(Prefs.getPreferren(this, "cloudisk_pass"));

		String autoLogin = Prefs.getPreferren(this, "cloudisk_auto_login");
		if (autoLogin == null || autoLogin.equals("") || autoLogin.equals("false")) {

			Prefs.setPreferren(this, "cloudisk_auto_login", "false");
			edID.setText("");
			edPassword.setText("");
			switchAutoLogin.setOff();

		} else {
			switchAutoLogin.setOn();
		}
	}

	public void showAlert(String msg) {

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.alert_title));
		alertDialog.setMessage(msg);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.alert_button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();

	}

	public void showProcessDialog() {
		// A single dialog is reused: it is created on first use and re-shown if it was dismissed.
		if (processDlg == null) {
			processDlg = ProgressDialog.show(this, "", getResources()
					.getString(R.string.loading));
		} else if (!processDlg.isShowing()) {
			processDlg.show();
		}
	}

	public void stopProcessDialog() {
		if (processDlg != null) {
			if (processDlg.isShowing()) {
				processDlg.dismiss();
			}
		}
	}

	// These wrappers let the HTTP callback touch the UI.
	public void stopProcessDialogOnUIThread() {

		this.runOnUiThread(new Runnable() {

			public void run() {
				stopProcessDialog();
			}
		});
	}

	public void showAlertOnUIThread(final String alertMessage) {

		this.runOnUiThread(new Runnable() {

			public void run() {
				showAlert(alertMessage);
			}
		});
	}

	// MyC2DMRegister Callback Methods
	public void completedRegisterC2DM(int flag, String errorMsg) {

		Log.v(errorMsg);
		// On success the registration ID is read back from preferences and copied under "token"
		// before doLogin, which reads "PushRegistrationID" again.
		switch (flag) {

		case C2DM_FAIL:
			showAlert(getResources().getString(R.string.register_fail));
			break;

		case C2DM_SUCCESS:
			token = Prefs.get(this).getString(
					"PushRegistrationID", "");
			Prefs.setPreferren(this, "token", token);
			doLogin();
			break;

		case C2DM_NO_ACCOUNT:
			showAlert(getResources().getString(R.string.no_google_accs));
			break;

		default:
			break;
		}

	}

}
