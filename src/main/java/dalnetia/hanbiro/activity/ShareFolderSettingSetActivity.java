/*
 * Lets the user choose the permission set for one or more contacts on a shared folder, and submits
 * it. initPermission builds seven checkable PermissionItem rows from the first contact's privilege
 * string, and taps toggle them. The share menu item joins the checked letters into a string and
 * sends it with the contacts, the folder id and the contacts already sharing. A reply whose
 * request array is identical to currentRequest and that reports success finishes this screen and
 * every screen held in the static contactActivities list.
 */
package dalnetia.hanbiro.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.http.HTTPListener;
import dalnetia.hanbiro.activity.http.RequestBuilder;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.HTTPUtils;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.sharefolder.adapter.PermissionAdapter;
import dalnetia.hanbiro.activity.sharefolder.model.BaseContact;
import dalnetia.hanbiro.activity.sharefolder.model.Group;
import dalnetia.hanbiro.activity.sharefolder.model.PermissionItem;
import dalnetia.hanbiro.activity.sharefolder.model.SetCheckBoxCheckListner;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;
import dalnetia.hanbiro.activity.xmlparser.XMLShareFolderSettingSubmitResult;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.InputStream;
import java.util.ArrayList;

public class ShareFolderSettingSetActivity extends BaseActivity implements HTTPListener, AdapterView.OnItemClickListener{
		private ListView listView;
		/**
		 * The row order is fixed: sub, U, D, M, X, A, S. The first row's letter is empty, so it
		 * adds nothing to the privilege string.
		 */
		private ArrayList<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
		private PermissionAdapter permissionAdapter;
		private ArrayList<BaseContact> baseContacts;
		private String folderId;
		/**
		 * Body of the latest submit; compared by reference in doneHTTPRequest.
		 */
		byte[] currentRequest;
		/**
		 * Each ShareFolderContactActivity adds itself here in onCreate; the list is walked to
		 * finish those screens after a success or on the dialog's positive button.
		 */
		public static ArrayList<ShareFolderContactActivity> contactActivities 
										= new ArrayList<ShareFolderContactActivity>();
		private ActionBar actionBar;
		private ArrayList<BaseContact> anotherBaseContacts;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.share_foler_layout);
			actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(false);
			actionBar.setTitle(R.string.permission_setting);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
			
			if(savedInstanceState != null){
				baseContacts = savedInstanceState.getParcelableArrayList("data_");
				folderId = savedInstanceState.getString("folderId_");
			} else if(getIntent().getExtras() != null){
				baseContacts = getIntent().getExtras().getParcelableArrayList("data");
				folderId = getIntent().getExtras().getString("folderId");
			}
			// Read from the intent even when saved state exists, because onSaveInstanceState does
			// not store it.
			if(getIntent().getExtras() != null && getIntent().getExtras().getParcelableArrayList("another") != null) {
				anotherBaseContacts = getIntent().getExtras().getParcelableArrayList("another");
			}
			listView = (ListView) findViewById(R.id.share_folder_list_view);
			listView.setOnItemClickListener(this);
			findViewById(R.id.tvTitle).setVisibility(View.GONE);
			initPermission();
			permissionAdapter = new PermissionAdapter(this, permissionItems);
			listView.setAdapter(permissionAdapter);
		}
		
		/**
		 * With a null list the screen finishes and no rows are added. If the first contact has no
		 * privilege string, every box is checked, and sub only for a Group. With exactly one
		 * contact whose string is set, each letter present checks its row; for example "UD" checks
		 * upload and download only. Several contacts whose first has a string leave every box
		 * unchecked.
		 */
		private void initPermission(){
			boolean pri_sub = false;
			boolean pri_upload = false;
			boolean pri_download = false;
			boolean pri_edit = false;
			boolean pri_delete = false;
			boolean pri_read = false;
			boolean pri_share = false;
			
			//init permission
			if(baseContacts == null){
				finish();
			}else{
				String PRIV = baseContacts.get(0).mPriv;
				if(PRIV == null){
					if(baseContacts.get(0) instanceof Group) pri_sub = true;
					pri_upload = true;
					pri_download = true;
					pri_edit = true;
					pri_delete = true;
					pri_read = true;
					pri_share = true;
				}else if(baseContacts.size() == 1 && PRIV != null){
					// Sub is checked only when the single contact is a Group whose sub field
					// equals "1".
					if(baseContacts.get(0) instanceof Group && ((Group) baseContacts.get(0)).sub.equals("1")) pri_sub = true;
					else pri_sub = false;
					if(PRIV.contains("U")) pri_upload = true;
					else pri_upload = false;
					if(PRIV.contains("D")) pri_download = true;
					else pri_download = false;
					if(PRIV.contains("M")) pri_edit = true;
					else pri_edit = false;
					if(PRIV.contains("X")) pri_delete = true;
					else pri_delete = false;
					if(PRIV.contains("A")) pri_read = true;
					else pri_read = false;
					if(PRIV.contains("S")) pri_share = true;
					else pri_share = false;
				}
				
				// Clearing first keeps a repeated call from adding a second set of rows.
				permissionItems.clear();
				permissionItems.add(new PermissionItem("", getString(R.string.per_sub), pri_sub));
				permissionItems.add(new PermissionItem("U", getString(R.string.per_upload), pri_upload));
				permissionItems.add(new PermissionItem("D", getString(R.string.per_download), pri_download));
				permissionItems.add(new PermissionItem("M", getString(R.string.per_edit), pri_edit));
				permissionItems.add(new PermissionItem("X", getString(R.string.per_delete), pri_delete));
				permissionItems.add(new PermissionItem("A", getString(R.string.per_read), pri_read));
				permissionItems.add(new PermissionItem("S", getString(R.string.per_share), pri_share));
			}
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getSupportMenuInflater().inflate(R.menu.menu_share_setting, menu);
			
			return true;
		}
		
		public void doneHTTPRequest(final int requestId, String requestUrl,	byte[] request, InputStream response) {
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
					case Constant.HTTP_SHARE_FOLDER_SUBMIT_SETTING:
						final XMLShareFolderSettingSubmitResult settingSubmitResult = new XMLShareFolderSettingSubmitResult();
						XMLParserFactory parserFactory = new XMLParserFactory();
						parserFactory.parserXML(strXml, settingSubmitResult);
						stopProcessDialogOnUIThread();
						// The toast and the finish calls must run on the UI thread; finishing each
						// registered contact screen returns the user past the whole browse stack.
						if(settingSubmitResult.status == Constant.HTTP_OK && settingSubmitResult.sharedFolderId.equals(folderId)){
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "Successfull", Toast.LENGTH_SHORT).show();
									finish();
									for (ShareFolderContactActivity activity : contactActivities) {
										activity.finish();
									}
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
		 * On the positive button it closes this screen and every registered contact screen; other
		 * buttons do nothing.
		 */
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case DialogInterface.BUTTON_POSITIVE:
					finish();
					for (ShareFolderContactActivity activity : contactActivities) {
						activity.finish();
					}
					break;
				}
			}
		};
		
		/**
		 * Concatenates the letters of checked rows in row order; for example upload and delete
		 * checked give "UX". As a side effect it sets sub to "1" or "0" on every Group in
		 * baseContacts, according to the sub row, which is found by comparing its title with the
		 * per_sub string.
		 */
		private String getPermissionCheck(){
			StringBuilder PRV = new StringBuilder();
			for (PermissionItem permissionItem : permissionItems) {
				if(permissionItem.isCheck) {
					PRV.append(permissionItem.permission);
					if(permissionItem.title.equals(getString(R.string.per_sub))){
						for (BaseContact findBaseContacts : baseContacts) {
							if(findBaseContacts instanceof Group){
								((Group) findBaseContacts).sub = "1";
							}
						}
					}
				} else {
					if(permissionItem.title.equals(getString(R.string.per_sub))){
						for (BaseContact findBaseContacts : baseContacts) {
							if(findBaseContacts instanceof Group){
								((Group) findBaseContacts).sub = "0";
							}
						}
					}
				}
			}
			return PRV.toString();
		}
		
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_share:
				sendSubmitSettingRequest();
				break;
			default:
				break;
			}
			
			return super.onOptionsItemSelected(item);
		}
		
		private void sendSubmitSettingRequest(){
			showProcessDialog();
			
			// Arguments are evaluated left to right, but getPermissionCheck changes the Group
			// objects themselves, so their sub values are updated before the request text is
			// built.
			final byte[] postData = RequestBuilder.createPostToSubmitPermission(baseContacts, getPermissionCheck(), folderId, anotherBaseContacts).getBytes();
			currentRequest = postData;
			HTTPController.getInstance().request(
					Constant.HTTP_SHARE_FOLDER_SUBMIT_SETTING, 
					RequestBuilder.getURL(Prefs.getPreferren(this, "cloudisk_domain")), 
					postData, 
					this);
		}
		
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// The privilege choices in permissionItems are not saved; onCreate rebuilds them from
			// the contacts' stored strings.
			outState.putString("folderId_", folderId);
			outState.putParcelableArrayList("data_", baseContacts);
		}
		
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
			// The row view must implement SetCheckBoxCheckListner; it is told the opposite of
			// checkBox1's current state, which flips the row.
			SetCheckBoxCheckListner checkListner = ((SetCheckBoxCheckListner) view);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
			checkListner.onCheck(!checkBox.isChecked());
		}
}
