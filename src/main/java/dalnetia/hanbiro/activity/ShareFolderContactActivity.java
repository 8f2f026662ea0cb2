/*
 * Shows the contacts and groups of one shared folder, and lets the user drill into groups, pick
 * contacts to grant access, or remove existing shares. Each level is a new instance of this
 * activity, started with its list in intent extras. Every instance registers itself in the static
 * list on ShareFolderSettingSetActivity, so that screen can close the whole stack after a
 * successful submit. Requests go through HTTPController with this activity as listener, and
 * doneHTTPRequest acts only on the reply to the latest request. An isShare of 0 means
 * browse-and-add mode; otherwise a tap opens settings for a contact or, in multi-select mode,
 * toggles the row for removal.
 */
package dalnetia.hanbiro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.http.HTTPListener;
import dalnetia.hanbiro.activity.http.RequestBuilder;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.HTTPUtils;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.sharefolder.adapter.ContactAdapter;
import dalnetia.hanbiro.activity.sharefolder.model.BaseContact;
import dalnetia.hanbiro.activity.sharefolder.model.Group;
import dalnetia.hanbiro.activity.sharefolder.model.SetCheckBoxCheckListner;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;
import dalnetia.hanbiro.activity.xmlparser.XMLShareFolderContact;
import dalnetia.hanbiro.activity.xmlparser.XMLShareFolderSettingSubmitResult;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.InputStream;
import java.util.ArrayList;

public class ShareFolderContactActivity extends BaseActivity implements HTTPListener, AdapterView.OnItemClickListener{
	/**
	 * Group last tapped in add mode; the three-argument initActivity appends its name to the child
	 * screen's title, so it must be set before that request's reply arrives.
	 */
	private Group currentGroup;
	private ListView listView;
	private ArrayList<BaseContact> baseContacts;
	private ContactAdapter adapter;
	private String folderId;
	/**
	 * Body of the latest request; replies are matched by reference identity, so a late reply to an
	 * earlier request, which carries a different array, is ignored.
	 */
	private byte[] currentRequest;
	private String name;
	/**
	 * Read with getInt, so it is 0 (add mode) when the extra or saved value is absent.
	 */
	private int isShare;
	private TextView title;
	private boolean isMultiSelect = false;
	private ActionBar actionBar;
	/**
	 * Contacts already sharing the folder; passed on to each child screen as "current" and to the
	 * settings screen as "another".
	 */
	private ArrayList<BaseContact> currentShareContacts;
	/**
	 * Id and name of the last single-entry level seen during the root descent; the name becomes
	 * the title of the screen finally opened.
	 */
	private String hanbiroRoot;
	private String hanbiroName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is static and outlives each instance, which lets the settings screen finish
		// every contact screen after a submit.
		ShareFolderSettingSetActivity.contactActivities.add(this);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setTitle(R.string.share_contact_txt);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.share_contact_txt);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		
		// Saved state takes priority over intent extras.
		if(savedInstanceState != null){
			// Saved-state keys carry a trailing underscore, so they are distinct from the intent
			// extra keys read below.
			baseContacts = savedInstanceState.getParcelableArrayList("data_");
			name = savedInstanceState.getString("name_");
			folderId = savedInstanceState.getString("folderId_");
			isShare = savedInstanceState.getInt("isShare_");
			currentShareContacts = savedInstanceState.getParcelableArrayList("current_");
		} else if(getIntent().getExtras() != null){
			baseContacts = getIntent().getExtras().getParcelableArrayList("data");
			name = getIntent().getExtras().getString("name");
			folderId = getIntent().getExtras().getString("folderId");
			isShare = getIntent().getExtras().getInt("isShare");
			currentShareContacts = getIntent().getExtras().getParcelableArrayList("current");
		}
		
		setContentView(R.layout.share_foler_layout);
		listView = (ListView) findViewById(R.id.share_folder_list_view);
		title = (TextView) findViewById(R.id.tvTitle);
		if(name == null) title.setVisibility(View.GONE);
		title.setText(name);
		adapter = new ContactAdapter(baseContacts, ShareFolderContactActivity.this);
		adapter.setShare(isShare);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("data_", baseContacts);
		outState.putString("name_", name);
		outState.putString("folderId_", folderId);
		outState.putInt("isShare_", isShare);
		outState.putParcelableArrayList("current_", currentShareContacts);
	}

	@Override
	public void onItemClick(AdapterView<?> obj, View view, int pos, long id) {
		BaseContact baseContact = (BaseContact) obj.getItemAtPosition(pos);
		CheckBox checkBox;
		SetCheckBoxCheckListner checkListner;
		// In add mode, tapping a group fetches its members and opens a child screen; tapping a
		// contact flips its checkbox through the row view, which must implement
		// SetCheckBoxCheckListner.
		if(isShare == 0){
			if(baseContact instanceof Group){
				currentGroup = ((Group) baseContact);
				sendGetContactRequest(baseContact.id, Constant.HTTP_SHARE_CONTACT);
			} else {
				checkBox = (CheckBox) view.findViewById(R.id.chkbox);
				checkListner = (SetCheckBoxCheckListner) view;
				checkListner.onCheck(!checkBox.isChecked());
			}
		} else if(!isMultiSelect){
			ArrayList<BaseContact> contacts = new ArrayList<BaseContact>();
			contacts.add(baseContact);
			initSettingActivity(contacts, ((ContactAdapter) obj.getAdapter()).getSelectContacWithRemoveSelect(pos));
		} else if(isMultiSelect){
			checkBox = (CheckBox) view.findViewById(R.id.chkbox);
			checkListner = (SetCheckBoxCheckListner) view;
			checkListner.onCheck(!checkBox.isChecked());
		}
	}
	public void doneHTTPRequest(final int requestId, String requestUrl,	byte[] request, InputStream response) {
		// Uses ==, not content equality: only the array stored by the latest send matches. A
		// matching request with a null response falls through to the error branch below.
		if(request == currentRequest && response != null){
			final String strXml = HTTPUtils.stringFromInputStream(response);
			try {
				response.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.v(strXml);
			Log.v(requestId + "");
			switch (requestId) {
				// Group members arrived; the child screen's title becomes the current title plus
				// the group name.
				case Constant.HTTP_SHARE_CONTACT:
					final XMLShareFolderContact xmlShareFolderContact = new XMLShareFolderContact();
					XMLParserFactory xmlParserFactory = new XMLParserFactory();
					xmlParserFactory.parserXML(strXml, xmlShareFolderContact);
					
					final ArrayList<BaseContact> rootBaseContacts = xmlShareFolderContact.getSharedFolderContacts();
					
					//init new activity
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initActivity(rootBaseContacts, name, currentShareContacts);
							stopProcessDialog();
						}
					});
					break;
				case Constant.HTTP_SHARE_CONTACT_ROOT:
					final XMLShareFolderContact xmlShareFolderContactRoot = new XMLShareFolderContact();
					XMLParserFactory xmlParserFactoryRoot = new XMLParserFactory();
					xmlParserFactoryRoot.parserXML(strXml, xmlShareFolderContactRoot);
					
					final ArrayList<BaseContact> levelBaseContacts = xmlShareFolderContactRoot.getSharedFolderContacts();
					
					// While the listing holds exactly one entry, its id is requested again under
					// HTTP_SHARE_CONTACT_ROOT. This descends single-child levels until a level has zero or several
					// entries, which is then opened.
					if (levelBaseContacts.size() == 1) {
						hanbiroRoot = xmlShareFolderContactRoot.getSharedFolderContacts().get(0).id;
						hanbiroName = xmlShareFolderContactRoot.getSharedFolderContacts().get(0).name;
						sendGetContactRequest(hanbiroRoot, Constant.HTTP_SHARE_CONTACT_ROOT);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// If the first listing already had several entries, hanbiroName is
								// still null and the new screen hides its title. No "isShare"
								// extra is added, so the new screen opens in add mode, and this
								// screen's list is passed as its "current" contacts.
								initActivity(levelBaseContacts, hanbiroName, folderId, 0, baseContacts);
								stopProcessDialog();
							}
						});
					}
					break;
				case Constant.HTTP_SHARE_FOLDER_SUBMIT_SETTING:
					final XMLShareFolderSettingSubmitResult settingSubmitResult = new XMLShareFolderSettingSubmitResult();
					XMLParserFactory parserFactory = new XMLParserFactory();
					parserFactory.parserXML(strXml, settingSubmitResult);
					stopProcessDialogOnUIThread();
					// Success needs both an OK status and the echoed folder id equal to this
					// folder; only then is the toast shown and this screen closed.
					if(settingSubmitResult.status == Constant.HTTP_OK && settingSubmitResult.sharedFolderId.equals(folderId)){
						showToastOnUIThread("Successfull");
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								finish();
							}
						});
					}else{
						showToastOnUIThread("Unsuccessfull");
					}

					break;
			}	
		}
		else if(request == currentRequest){
			stopProcessDialogOnUIThread();
			showAlertOnUIThread(getString(R.string.http_error));
		}
	}
	
	/**
	 * Builds a path-style title; for example name "Sales" and group "Team A" give "Sales\Team A",
	 * since the Java literal is a single backslash.
	 */
	public void initActivity(ArrayList<BaseContact> baseContacts, String name, ArrayList<BaseContact> anothers){
		Bundle bundle = new Bundle();
		bundle.putString("name", (name + "\\" + currentGroup.name));
		bundle.putString("folderId", folderId);
		bundle.putParcelableArrayList("data", baseContacts);
		if(anothers != null){
			bundle.putParcelableArrayList("current", anothers);
		}
		
		//inital activity
		Intent intent = new Intent(this, ShareFolderContactActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Opens a new screen of this activity with an explicit title and folder id; it is used once
	 * the root descent stops.
	 */
	public void initActivity(ArrayList<BaseContact> baseContacts, String name, String folderId, int isShare, ArrayList<BaseContact> anothers){
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putString("folderId", folderId);
		bundle.putParcelableArrayList("data", baseContacts);
		if(anothers != null){
			bundle.putParcelableArrayList("current", anothers);
		}
		
		//inital activity
		Intent intent = new Intent(this, ShareFolderContactActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * The settings screen reads the first entry of "data", so the list passed here must not be
	 * empty.
	 */
	public void initSettingActivity(ArrayList<BaseContact> currentBaseContact, ArrayList<BaseContact> anotherBase){
		Bundle bundle = new Bundle();
		bundle.putString("folderId", folderId);
		bundle.putParcelableArrayList("data", currentBaseContact);
		bundle.putParcelableArrayList("another", anotherBase);
		
		Intent intent = new Intent(this, ShareFolderSettingSetActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * The progress dialog is shown and currentRequest is stored before the request is sent, so the
	 * reply can be matched to it; the host comes from the "cloudisk_domain" preference.
	 */
	private void sendGetContactRequest(String contactGroupId, int requestId){
		showProcessDialog();
		
		final byte[] postData = RequestBuilder.createPostToGetContact(contactGroupId).getBytes();
		currentRequest = postData;
		HTTPController.getInstance().request(
				requestId, 
				RequestBuilder.getURL(Prefs.getPreferren(this, "cloudisk_domain")), 
				postData, 
				this);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add mode and delete mode both use menu_share; isShare 1 outside delete mode uses
		// menu_share_account; any other value inflates nothing.
		if(isShare == 0 || isMultiSelect){
			getSupportMenuInflater().inflate(R.menu.menu_share, menu);
			
			if(isShare == 0){
				actionBar.setTitle(R.string.opt_add);
			}
		} else if(isShare == 1){
			getSupportMenuInflater().inflate(R.menu.menu_share_account, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		// Enters delete mode; invalidateOptionsMenu reruns onCreateOptionsMenu, which then shows
		// menu_share.
		case R.id.sub_action_delete:
			if(!isMultiSelect){
				actionBar.setTitle(R.string.opt_delete);
				isMultiSelect = true;
				adapter.setMultiSelect(isMultiSelect);
				adapter.notifyDataSetChanged();
				invalidateOptionsMenu();
			}
			break;
		// The same item means two things: in normal mode it opens settings for the checked
		// contacts, and in delete mode it removes them. An empty selection does nothing.
		case R.id.menu_share:
			if(getCheckList().size() > 0 && !isMultiSelect){
				initSettingActivity(getCheckList(), currentShareContacts);
			} else if(isMultiSelect){
				if(getCheckList().size() > 0)
				removeShareContact(getCheckList());
			}
			
			break;
		// Starts the root descent handled under HTTP_SHARE_CONTACT_ROOT in doneHTTPRequest.
		case R.id.sub_action_add:
			actionBar.setTitle(R.string.opt_add);
			sendGetContactRequest("ID", Constant.HTTP_SHARE_CONTACT_ROOT);
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds a new list on each call from the adapter's selection, keeping only entries with
	 * isCheck set.
	 */
	public ArrayList<BaseContact> getCheckList(){
		ArrayList<BaseContact> checkArrayList = new ArrayList<BaseContact>();
		for (BaseContact contact : adapter.getSelectContact()) {
			if(contact.isCheck) checkArrayList.add(contact);
		}
		return checkArrayList;
	}
	
	private void removeShareContact(ArrayList<BaseContact> arrayList){
		// Removal must happen before the post is built, because the body lists the remaining
		// contacts as the new share set. Each remaining contact is sent with its own privilege
		// string. The caller only calls this with a non-empty list.
		baseContacts.removeAll(arrayList);
		showProcessDialog();
		
		// An empty first list and a null privilege string are sent; the shrunken baseContacts goes
		// in the last argument.
		final byte[] postData = RequestBuilder.createPostToSubmitPermission(new ArrayList<BaseContact>(), null, folderId, baseContacts).getBytes();
		currentRequest = postData;
		HTTPController.getInstance().request(
				Constant.HTTP_SHARE_FOLDER_SUBMIT_SETTING, 
				RequestBuilder.getURL(Prefs.getPreferren(this, "cloudisk_domain")), 
				postData, 
				this);
	}
	@Override
	public void onBackPressed() {
		// The first back press only leaves delete mode, restoring the adapter, menu and title; a
		// second press closes the screen.
		if(isMultiSelect){
			isMultiSelect = false;
			adapter.setMultiSelect(isMultiSelect);
			adapter.notifyDataSetChanged();
			invalidateOptionsMenu();
			actionBar.setTitle(R.string.share_contact_txt);
		} else {
			super.onBackPressed();
		}
	}
}
