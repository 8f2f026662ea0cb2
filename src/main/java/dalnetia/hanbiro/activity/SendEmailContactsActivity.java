/*
 * Shows a checkable list of contacts built from a semicolon-separated "contacts" string passed to
 * this screen, and sends the checked ones on to SendEmailActivity. onCreate reads the string and
 * hands it to iniData, which fills the users list. Both the ContactAdapter and getCheckEmails read
 * that list. Row taps flip each contact's check state through its row view, and the share menu
 * item gathers the checked names and moves on.
 */
package dalnetia.hanbiro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import dalnetia.hanbiro.activity.sharefolder.adapter.ContactAdapter;
import dalnetia.hanbiro.activity.sharefolder.model.BaseContact;
import dalnetia.hanbiro.activity.sharefolder.model.SetCheckBoxCheckListner;
import dalnetia.hanbiro.activity.sharefolder.model.User;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class SendEmailContactsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView listView;
	private ContactAdapter adapter;
	private ArrayList<BaseContact> users;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_foler_layout);
		listView = (ListView) findViewById(R.id.share_folder_list_view);
		findViewById(R.id.tvTitle).setVisibility(View.GONE);
		// The saved state bundle is used only when the intent carries no extras.
		Bundle b = getIntent().getExtras();
		if (b == null)
			b = savedInstanceState;
		String str = b.getString("contacts");
		listView.setOnItemClickListener(this);
		iniData(str);

		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.recent_contact);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
	}

	private void iniData(String str) {
		users = new ArrayList<BaseContact>();

		// Each segment becomes a User built with the same string twice, so "a;b" gives two
		// contacts. An empty segment between two semicolons still yields a contact, while trailing
		// semicolons add nothing.
		for (String string : str.split(";")) {
			users.add((new User(string, string)));
		}
		adapter = new ContactAdapter(users, getApplicationContext());
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final CheckBox cb = (CheckBox) view.findViewById(R.id.chkbox);
		// The row view itself must implement SetCheckBoxCheckListner. It is passed the opposite of
		// the box's current state, so each tap flips it.
		SetCheckBoxCheckListner v = (SetCheckBoxCheckListner) view;
		v.onCheck(!cb.isChecked());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_share, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_share:
			// Nothing happens unless at least one contact is checked, since getCheckEmails returns
			// an empty string otherwise.
			if (!getCheckEmails().equals("")) {
				Bundle b = new Bundle();
				b.putString("selection", getCheckEmails());
				Intent intent = new Intent(getApplicationContext(),
						SendEmailActivity.class);
				intent.putExtras(b);
				startActivity(intent);
				finish();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Joins the names of checked contacts in list order, each followed by a semicolon. For
	 * example, checked "a" and "b" give "a;b;", the same separator iniData splits on.
	 */
	private String getCheckEmails() {
		StringBuilder sb = new StringBuilder();
		for (BaseContact baseContact : users) {
			if (baseContact.isCheck) {
				sb.append(baseContact.name);
				sb.append(";");
			}
		}
		return sb.toString();
	}
}
