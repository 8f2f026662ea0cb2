/*
 * Looks up the contacts of a shared folder on the server and passes them to the next screen.
 * onCreate reads the folder ID and share flag from the intent and posts a share-contact request.
 * doneHTTPRequest parses the XML reply and, depending on how many contacts came back, either sends
 * a follow-up request or hands the list to initActivity and finishes. Each request stores its post
 * body in currentRequest, and a reply is parsed only when its postData is that same array.
 */
package dalnetia.hanbiro.activity;

import android.os.Bundle;
import android.view.View;

import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.http.HTTPListener;
import dalnetia.hanbiro.activity.http.RequestBuilder;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.HTTPUtils;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.pref.Prefs;
import dalnetia.hanbiro.activity.sharefolder.model.BaseContact;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;
import dalnetia.hanbiro.activity.xmlparser.XMLShareFolderContact;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.InputStream;
import java.util.ArrayList;

public class ShareFolderActicity extends BaseActivity implements View.OnClickListener, HTTPListener {

	private ActionBar actionBar;
	public int isShare;
	public String folder_id;
	public static final String FOLDER_ID = "folder_id";
	public static final String FOLDER_IS_SHARE = "is_share";

	private String hanbiroRoot;
	private String hanbiroName;
	/**
	 * Post body of the most recent request, which doneHTTPRequest compares by reference to match
	 * replies.
	 */
	byte[] currentRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_folder);
		folder_id = getIntent().getExtras().getString(FOLDER_ID);

		isShare = getIntent().getExtras().getInt(FOLDER_IS_SHARE);
		sendContactRequest(folder_id);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	public void doneHTTPRequest(final int requestId, String urlRequestString, byte[] postData, InputStream inputStream) {
		// The comparison is by reference, not content: only the array from the latest request
		// passes. Any other reply, or a null stream, stops the dialog and shows the HTTP error
		// alert.
		if (postData == currentRequest && inputStream != null) {
			String strXML = HTTPUtils.stringFromInputStream(inputStream);
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.v(strXML);
			Log.v(requestId + "");

			// Follow-up requests use the same request ID, so their replies come back through this
			// case and are parsed again.
			switch (requestId) {
				case Constant.HTTP_SHARE_CONTACT: {
					XMLShareFolderContact contact = new XMLShareFolderContact();
					XMLParserFactory parser = new XMLParserFactory();
					parser.parserXML(strXML, contact);
					// No contacts sends another request with the literal "ID". Exactly one contact
					// while isShare is 0 stores its id and name and requests that id. Any other
					// result hands the list on.
					if (contact.getSharedFolderContacts().size() == 0) {
						sendGetContactRequest("ID");
					} else if (contact.getSharedFolderContacts().size() == 1 && isShare == 0) {
						Log.v(contact.getSharedFolderContacts().get(0).id);
						hanbiroRoot = contact.getSharedFolderContacts().get(0).id;
						hanbiroName = contact.getSharedFolderContacts().get(0).name;
						sendGetContactRequest(hanbiroRoot);
					} else {
						final ArrayList<BaseContact> baseContacts = contact.getSharedFolderContacts();
						// initActivity, the dialog and finish run on the UI thread. hanbiroName
						// holds what the single-contact branch stored earlier, or null if that
						// branch never ran.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								initActivity(baseContacts, hanbiroName, folder_id, isShare, null);
								stopProcessDialog();
								finish();
							}
						});
					}
				}
					break;
			}

		} else {
			stopProcessDialogOnUIThread();
			showAlertOnUIThread(getString(R.string.http_error));
		}

	}

	/**
	 * Shows the progress dialog and records the body before sending, so the reply can be matched.
	 * The URL comes from the stored cloudisk_domain.
	 */
	private void sendContactRequest(String folderId) {
		showProcessDialog();
		byte[] postData = RequestBuilder.createPostShareFolderContact(folderId).getBytes();
		currentRequest = postData;
		HTTPController.getInstance().request(Constant.HTTP_SHARE_CONTACT, RequestBuilder.getURL(Prefs.getPreferren(this, "cloudisk_domain")), postData,
				this);

	}

	/**
	 * Works like sendContactRequest, but builds the post body with createPostToGetContact.
	 */
	private void sendGetContactRequest(String idHanbiro) {
		showProcessDialog();
		byte[] postData = RequestBuilder.createPostToGetContact(idHanbiro).getBytes();
		currentRequest = postData;
		HTTPController.getInstance().request(Constant.HTTP_SHARE_CONTACT, RequestBuilder.getURL(Prefs.getPreferren(this, "cloudisk_domain")), postData,
				this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_share, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

		}
		return super.onOptionsItemSelected(item);
	}
}
