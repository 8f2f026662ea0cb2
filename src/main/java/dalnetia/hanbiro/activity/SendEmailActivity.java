/*
 * Shares a file by email. On creation it fetches the user's contact addresses from the server and
 * enables a button that opens SendEmailContactsActivity with them. Addresses arriving later as a
 * ';'-separated "selection" extra in onNewIntent are appended without duplicates. The Send menu
 * item checks every field and posts a send request carrying the file id, recipients, download
 * limit and expiry date. Both requests go through HTTPController with this activity as listener.
 * currentRequest holds the body of the latest request so the callback can tell whether a reply
 * belongs to it. The expiry date is picked in a date dialog and written as yyyyMMdd.
 */
package dalnetia.hanbiro.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.http.HTTPListener;
import dalnetia.hanbiro.activity.http.RequestBuilder;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.HTTPUtils;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.pref.Prefs;
import dalnetia.hanbiro.activity.xmlparser.XMLEmailSentResult;
import dalnetia.hanbiro.activity.xmlparser.XMLGetEmailParser;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.InputStream;
import java.util.Calendar;

public class SendEmailActivity extends BaseActivity implements HTTPListener,
		View.OnClickListener {
	/**
	 * Compared by reference, not content: only the exact array last passed to request matches. A
	 * reply to an earlier request that arrives after a newer one has started is handled as an
	 * error, and the screen closes.
	 */
	private byte[] currentRequest;
	private String email;
	private String fileId;
	private String title;
	private String content;
	/**
	 * Initial values only; both are overwritten from their fields when Send is pressed.
	 */
	private String limit = "50";
	private String expire = "20131019";
	private EditText edtEmails;
	private EditText edtTitle;
	private EditText edtContent;
	private EditText edtDownloadLimit;
	private EditText edtExpireDate;

	private ImageButton addContact;
	private ActionBar actionBar;
	/**
	 * The server's contact list string, set only when the contacts reply arrives, and passed
	 * unparsed as the "contacts" extra.
	 */
	private String emails;
	/**
	 * Dialog id shared by showDialog in onClick and onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 999;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		email = intent.getExtras().getString("selection");
		appendToTextView(email);

	}

	// Appends each ';'-separated address that is not already in the field
	private void appendToTextView(String str) {
		String current = edtEmails.getText().toString().trim();
		String[] addresses = str.split(";");
		for (String address : addresses) {
			// Wrapping both sides in ';' matches whole entries only. For example, with "ba@x;" in
			// the field, ";ba@x;;" does not contain ";a@x;", so "a@x" is still appended.
			if (!(";" + current + ";").contains(";" + address + ";")) {
				edtEmails.append(address);
				edtEmails.append(";");
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_email);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.share_by_email);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

		edtEmails = (EditText) findViewById(R.id.edt_to);
		edtTitle = (EditText) findViewById(R.id.edt_subject);
		edtContent = (EditText) findViewById(R.id.edt_content);
		addContact = (ImageButton) findViewById(R.id.btn_add_contact);
		edtDownloadLimit = (EditText) findViewById(R.id.edt_downloadlimit);
		edtExpireDate = (EditText) findViewById(R.id.edt_expiredate);

		edtExpireDate.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		// Saved state is used only when the intent has no extras; fileId is then read from
		// whichever bundle was chosen.
		if (bundle == null && savedInstanceState != null) {
			bundle = savedInstanceState;
			email = savedInstanceState.getString("account");
			title = savedInstanceState.getString("title");
			content = savedInstanceState.getString("content");
		}

		fileId = bundle.getString("fileId");
		// Contacts are fetched again on every creation, including after a restore.
		getEmailsContact();
		addContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty contact list shows a toast instead of opening the picker.
				if (emails.equals(""))
					Toast.makeText(getApplicationContext(),
							R.string.no_recent_contactt, Toast.LENGTH_SHORT)
							.show();
				else {
					Intent intent = new Intent(getApplicationContext(),
							SendEmailContactsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("contacts", emails);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the values the restore path above reads back.
		outState.putString("fileId", fileId);
		outState.putString("account", email);
		outState.putString("title", title);
		outState.putString("content", content);
		outState.putString("emails", emails);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.send:
			// Fields are checked in this order, and only the first empty one is reported;
			// sendEmail runs only when all five are non-empty.
			email = edtEmails.getText().toString().trim();
			title = edtTitle.getText().toString().trim();
			content = edtContent.getText().toString().trim();
			limit = edtDownloadLimit.getText().toString().trim();
			expire = edtExpireDate.getText().toString().trim();
			if (email.equals(""))
				Toast.makeText(getApplicationContext(), R.string.no_accounts,
						Toast.LENGTH_SHORT).show();
			else if (title.equals(""))
				Toast.makeText(getApplicationContext(), R.string.no_title,
						Toast.LENGTH_SHORT).show();
			else if (content.equals(""))
				Toast.makeText(getApplicationContext(), R.string.no_content,
						Toast.LENGTH_SHORT).show();
			else if (limit.equals(""))
				Toast.makeText(getApplicationContext(), R.string.no_limit,
						Toast.LENGTH_SHORT).show();
			else if (expire.equals(""))
				Toast.makeText(getApplicationContext(),
						R.string.no_expire_date, Toast.LENGTH_SHORT).show();
			else {
				sendEmail(title, fileId, email, limit, expire, content);
			}
			break;

		default:
			break;
		}
		// The superclass result is returned whether or not the send branch ran.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void doneHTTPRequest(int reqId, String requestUrl,
			byte[] requestData, InputStream resIS) {
		String xmlString;
		// A reply whose body array is not the current one is handled like a network failure, and
		// the screen closes.
		if (requestData != currentRequest) {
			stopProcessDialogOnUIThread();
			showAlertOnUIThread(getString(R.string.http_error));
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			});
			return;
		} else {
			// A null stream also alerts and closes the screen.
			if (resIS == null) {
				stopProcessDialogOnUIThread();
				showAlertOnUIThread(getString(R.string.http_error));
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				});
				return;
			}
			xmlString = HTTPUtils.stringFromInputStream(resIS);
			try {
				resIS.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.v(xmlString);
			Log.v(reqId + "");

		}

		// The reply is parsed according to which request it answers.
		switch (reqId) {
		case Constant.HTTP_SHARE_FILE_GET_EMAILS:
			XMLGetEmailParser emailsParser = new XMLGetEmailParser();
			XMLParserFactory emailsFactory = new XMLParserFactory();
			emailsFactory.parserXML(xmlString, emailsParser);
			emails = emailsParser.getEmails();
			stopProcessDialogOnUIThread();
			break;
		case Constant.HTTP_SHARE_FILE_SEND_EMAIL:
			XMLEmailSentResult sentParser = new XMLEmailSentResult();
			XMLParserFactory factory = new XMLParserFactory();
			factory.parserXML(xmlString, sentParser);
			// Success closes the screen; on failure it stays open so the user can retry.
			if (sentParser.result == Constant.HTTP_OK) {
				showToastOnUIThread("Sccessfull");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				});

			} else {
				showToastOnUIThread("Failed");
			}

			stopProcessDialogOnUIThread();
			break;
		}
	}

	private void getEmailsContact() {
		showProcessDialog();
		byte[] postData = RequestBuilder.createPostGetEmailContacts()
				.getBytes();
		// Set before dispatch, so even a fast reply finds its requestData equal to currentRequest.
		currentRequest = postData;
		HTTPController
				.getInstance()
				.request(Constant.HTTP_SHARE_FILE_GET_EMAILS,
						RequestBuilder.getURL(Prefs.getPreferren(this,
								"cloudisk_domain")), postData, this);
	}

	private void sendEmail(String title, String fileKey, String emailtos,
			String count, String expire, String content) {
		showProcessDialog();
		byte[] postData = RequestBuilder.createPostSendEmail(title, fileKey,
				emailtos, count, expire, content).getBytes();
		currentRequest = postData;
		// The URL comes from the domain saved at login under "cloudisk_domain".
		HTTPController
				.getInstance()
				.request(Constant.HTTP_SHARE_FILE_SEND_EMAIL,
						RequestBuilder.getURL(Prefs.getPreferren(this,
								"cloudisk_domain")), postData, this);
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			String month, day;
			StringBuilder date = new StringBuilder();
			// The picker's month is zero-based, hence the +1.
			month = String.valueOf(selectedMonth + 1);
			day = String.valueOf(selectedDay);
			// The test is on the zero-based index, and contains("0") avoids a second zero: index 2
			// gives "3", padded to "03", while index 9 gives "10", which is left as is.
			if (selectedMonth < 10) {
				if (!month.contains("0")) {
					month = "0" + month;
				}
			}
			// Days 1 to 9 never contain "0", so they are always padded, e.g. 5 becomes "05".
			if (selectedDay < 10) {
				if (!day.contains("0")) {
					day = "0" + day;
				}
			}

			// Gives year, month and day joined with no separators, the same form as the expire
			// field.
			date.append(selectedYear).append(month).append(day);
			edtExpireDate.setText(date);
		}
	};

	/**
	 * The picker opens on today's date; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Calendar calendar;
		switch (id) {
		case DATE_DIALOG_ID:
			// open datepicker dialog.
			// set date picker for current date
			// add pickerListener listner to date picker
			calendar = Calendar.getInstance();
			return new DatePickerDialog(this, datePickerListener,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// Tapping the expiry field opens the date picker instead of free typing.
		if (v == edtExpireDate)
			showDialog(DATE_DIALOG_ID);
	}
}
