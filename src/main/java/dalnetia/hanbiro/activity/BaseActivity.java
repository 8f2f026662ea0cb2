/*
 * Shared base for the app's screens. onCreate installs a custom action bar holding home, favorite
 * and search views, and subclasses reuse the dialog, toast, keyboard and navigation helpers
 * defined here. Helpers ending in OnUIThread post the same work through runOnUiThread, so
 * callbacks on worker threads can call them. Frezee and UnFrezee toggle a freeze flag kept in
 * CloudiskApp and enable or disable the action bar buttons and the host fragment's list; while the
 * flag is set, onBackPressed ignores the back key. The exit, re-login and login-redirect paths
 * each drop pending HTTP requests, destroy the HTTPController and empty both caches before
 * leaving.
 */
package dalnetia.hanbiro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import dalnetia.hanbiro.activity.c2dm.MyC2DMRegister;
import dalnetia.hanbiro.activity.fragment.HostFragment;
import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.infrastructure.ActivityUtils;
import dalnetia.hanbiro.activity.infrastructure.Cache;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.listview.RefreshableListView;
import dalnetia.hanbiro.activity.sharefolder.model.BaseContact;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint({ "NewApi", "ResourceAsColor" })
public class BaseActivity extends SherlockFragmentActivity implements
		View.OnClickListener {
	public static final String KEY_NEED_LOGGED_OUT = "logout";
	// Labels for the more-options popup. They are rebuilt from string resources in each onCreate,
	// so they follow the current locale. Because the field is static, every instance shares the
	// most recently built set.
	public static String POPUP_MORE_DATA[];
	private ProgressDialog processDlg;
	public EditText searchBox;
	public SearchView searchView;
	public MenuItem itemSearch;
	public Button btnHome, btnFarvorite;
	private LinearLayout rightActionbar;
	private ActionBar actionBar;
	public String token = "";
	// Never assigned in this class; exitApplication unregisters its receiver only when it is
	// non-null.
	protected MyC2DMRegister c2dm;
	// Holds the last two-button dialog built by showAlert(String, listener); the one-button
	// showAlert uses a local variable of the same name instead.
	private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the content view is built, so a language change found here starts
		// LoginActivity before this screen finishes its setup.
		checkLanguage();
		POPUP_MORE_DATA = new String[] { getString(R.string.popup_rename),
				getString(R.string.popup_move),
				getString(R.string.popup_history_memo) };
		// init actionbar
		setContentView(R.layout.main_screen);
		actionBar = getSupportActionBar();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent so it can be handed to the action bar as its custom view. The
		// buttons and search box are looked up inside this layout, not in main_screen.
		rightActionbar = (LinearLayout) inflater.inflate(
				R.layout.left_action_bar_home, null);
		btnHome = (Button) rightActionbar.findViewById(R.id.btn_home);
		btnHome.setOnClickListener(this);
		btnFarvorite = (Button) rightActionbar.findViewById(R.id.btn_favorite);
		btnFarvorite.setOnClickListener(this);
		searchBox = (EditText) rightActionbar.findViewById(R.id.edt_search_);
		// getSupportActionBar can return null, for example under a theme without an action bar.
		// The buttons still exist and keep their listeners but are not shown.
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(rightActionbar);
			// setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone, so the
			// home icon and title stay hidden.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}

	}

	public String getSearchKey() {
		// Trimmed, so a query made only of spaces becomes an empty string.
		return searchBox.getText().toString().trim();
	}

	// Compares the device language with the one saved under cloudisk_current_language. On a
	// mismatch it opens LoginActivity and saves the current language, so the next check passes.
	public void checkLanguage() {
		String currentLanguage = Locale.getDefault().getLanguage();
		if (!currentLanguage.equals(Prefs.getPreferren(this,
				"cloudisk_current_language"))) {
			Intent intent = new Intent(getApplicationContext(),
					LoginActivity.class);
			startActivity(intent);
			getApp().setCurrentLanguage();
		}
	}

	// Both action bar buttons report here. This version ignores the click, so a subclass must
	// override it for the buttons to do anything.
	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onResume() {
		// disable the transition animation
		overridePendingTransition(0, 0);
		super.onResume();
	}

	// Asks for confirmation first; the exit listener below quits only when the positive button is
	// chosen.
	public void Logout() {
		showAlert(getString(R.string.exit_confirm_title), exit);
	}

	public void cancelRequest() {
		// Drops every pending request in the shared HTTPController. The controller itself stays
		// alive, unlike in the exit paths.
		HTTPController.getInstance().removeAllRequests();
	}

	// selected is the index checked when the dialog opens; -1 checks none. The listener receives
	// the tapped index. No buttons are added, so the listener must dismiss the dialog itself.
	public void showSingleChoiceList(CharSequence[] items,
			DialogInterface.OnClickListener dlg, int selected) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setSingleChoiceItems(items, selected, dlg);
		AlertDialog alert = builder.create();

		alert.show();
	}

	// Shows a single OK button whose listener does nothing. The dialog still closes, because
	// AlertDialog buttons dismiss it after their listener runs.
	public void showAlert(String message) {

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.alert_title));
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.alert_button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alertDialog.show();
	}

	// Posts to the main thread so request callbacks on worker threads can show dialogs. When
	// called on the main thread, runOnUiThread runs the work at once.
	public void showAlertOnUIThread(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAlert(message);
			}
		});
	}

	public void showAlertOnUIThread(final String message,
			final DialogInterface.OnClickListener dlg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAlert(message, dlg);
			}
		});
	}

	// Both buttons share one listener, which tells them apart by its which argument
	// (BUTTON_POSITIVE or BUTTON_NEGATIVE), as the exit listener does.
	public void showAlert(String message, DialogInterface.OnClickListener dlg) {
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.alert_button_ok), dlg);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.alert_no), dlg);
		alertDialog.show();
	}

	// Creates the loading dialog once and reshows the same instance afterwards. A call while the
	// dialog is already showing does nothing, so dialogs never stack.
	public void showProcessDialog() {

		if (processDlg == null) {
			processDlg = ProgressDialog.show(this, "", getResources()
					.getString(R.string.loading));
		} else if (!processDlg.isShowing()) {
			processDlg.show();
		}
	}

	// Does nothing if the dialog was never created or is already hidden.
	public void stopProcessDialog() {
		if (processDlg != null && processDlg.isShowing()) {
			processDlg.dismiss();
		}
	}

	public void stopProcessDialogOnUIThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopProcessDialog();
			}
		});
	}

	// A request that ends without a list still ends on screen: the list takes touches again and the
	// refresh, load-more and loading dialog stop.
	public void stopLoadingOnUIThread(final RefreshableListView listView) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listView.onLoadMoreCompleted();
				listView.completeRefreshing();
				listView.setEnabled(true);
				stopProcessDialog();
			}
		});
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showToastOnUIThread(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(text);
			}
		});
	}

	// The cast holds only if the manifest names CloudiskApp as the application class.
	public CloudiskApp getApp() {
		return (CloudiskApp) getApplication();
	}

	// Requires the HostFragment tagged HomeActivity.FRAGMENT_TAGS to be attached, since its list
	// is disabled directly. The flag lives in CloudiskApp, so every activity sees the same state.
	public void Frezee() {
		HostFragment hostFragment = (HostFragment) getSupportFragmentManager()
				.findFragmentByTag(HomeActivity.FRAGMENT_TAGS);
		getApp().setFreeze(true);	
		btnFarvorite.setEnabled(false);
		btnHome.setEnabled(false);
		hostFragment.parent_listview.setEnabled(false);		
		// Rebuilds the options menu so that menu code reads the new freeze state.
		supportInvalidateOptionsMenu();
	}

	public void UnFrezee() {
		HostFragment hostFragment = (HostFragment) getSupportFragmentManager()
				.findFragmentByTag(HomeActivity.FRAGMENT_TAGS);
		getApp().setFreeze(false);
		btnFarvorite.setEnabled(true);
		btnHome.setEnabled(true);
		// Refreshes the sub-list adapter before the list takes touches again.
		hostFragment.subAdapter.notifyDataSetChanged();
		hostFragment.parent_listview.setEnabled(true);
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// While the app is frozen the back key is swallowed, so this screen cannot be left until
		// UnFrezee runs.
		if (!getApp().isFreeze()) {
			super.onBackPressed();
		}
	}

	// Needs a focused view for its window token; if nothing has focus, the keyboard is left as it
	// is.
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (activity.getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(activity
					.getCurrentFocus().getWindowToken(), 0);
	}

	public static void showSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (activity.getCurrentFocus() != null)
			inputMethodManager.showSoftInput(activity.getCurrentFocus(), 0);
	}

	// Unlike showSoftKeyboard, this toggles with SHOW_FORCED and needs no focused view. A second
	// call hides the keyboard again.
	public static void showKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@SuppressWarnings("deprecation")
	public int getScreenWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	@SuppressWarnings("deprecation")
	public int getScreenHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		return display.getHeight();
	}

	// The negative button falls through and does nothing, because only BUTTON_POSITIVE is acted
	// on.
	DialogInterface.OnClickListener exit = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				finish();
				exitApplication();
			}
		}
	};

	// Runs in this order: unregister push, mark the user logged out, stop and destroy HTTP, clear
	// both caches, finish, and then System.exit ends the process, so no activity or singleton
	// outlives it.
	public void exitApplication() {
		Log.e("exit application");
		if (c2dm != null)
			c2dm.unregisterReceiver(getBaseContext());
		Prefs.setPreferren(getApplicationContext(), "logined", false);
		HTTPController.getInstance().removeAllRequests();
		HTTPController.getInstance().destroy();
		ActivityUtils.clearAllCache(this);
		Cache.getInstance().evictAll();
		finish();
		System.exit(0);
	}

	// This activity keeps running. The chosen file paths travel to LoginForUploadActivity under
	// the paths extra.
	public void doExitAndShowLoginForUpload(ArrayList<String> paths) {
		Intent intent = new Intent(this, LoginForUploadActivity.class);
		intent.putExtra("key_need_logged_out", true);
		intent.putStringArrayListExtra("paths", paths);
		startActivity(intent);
	}

	// Sets re_logined before finishing. CLEAR_TASK together with NEW_TASK starts LoginActivity in
	// a fresh task, with every other activity removed.
	public void reLogin() {
		Log.e("exit application");
		HTTPController.getInstance().removeAllRequests();
		HTTPController.getInstance().destroy();
		ActivityUtils.clearAllCache(this);
		Cache.getInstance().evictAll();
		
		Prefs.setPreferren(getApplicationContext(), "re_logined", true);
		finish();
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		
	}

	// Unlike reLogin, this activity is not finished here. CLEAR_TOP brings back an existing
	// LoginActivity from the stack, SINGLE_TOP reuses that instance, and NO_HISTORY drops it from
	// the back stack once the user leaves it.
	public void doExitAndShowLogin() {
		HTTPController.getInstance().removeAllRequests();
		HTTPController.getInstance().destroy();
		ActivityUtils.clearAllCache(this);
		Cache.getInstance().evictAll();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("key_need_logged_out", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e(newConfig.locale.getLanguage());

	}

	// Packs the contact list and share state into extras for ShareFolderContactActivity. The
	// current extra is added only when non-null, so the receiving screen must handle its absence.
	public void initActivity(ArrayList<BaseContact> list, String name,
			String folderId, int isShare,
			ArrayList<BaseContact> currentShareContacts) {
		Bundle b = new Bundle();
		b.putString("name", name);
		b.putInt("isShare", isShare);
		b.putString("folderId", folderId);
		b.putParcelableArrayList("data", list);
		if (currentShareContacts != null)
			b.putParcelableArrayList("current", currentShareContacts);
		Intent intent = new Intent(this, ShareFolderContactActivity.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	// Clears the label of the action mode's close button, the platform's or ActionBarSherlock's.
	protected void customizeActionModeCloseButton() {

		// getIdentifier returns 0 when the system has no such id. In that case, or when the view
		// is not found, ActionBarSherlock's own close button is tried instead.
		int actionBarCloseButtonId = Resources.getSystem().getIdentifier(
				"action_mode_close_button", "id", "android");

		View closeButton = findViewById(actionBarCloseButtonId);// gets the button
		if (closeButton == null || actionBarCloseButtonId == 0) {

			actionBarCloseButtonId = R.id.abs__action_mode_close_button;
			closeButton = findViewById(actionBarCloseButtonId);
		}
		if (closeButton != null) {
			LinearLayout ll = (LinearLayout) closeButton;
			// The label is the second child. The count check leaves alone any layout that holds
			// only the icon.
			if (ll.getChildCount() > 1 && ll.getChildAt(1) != null) {
				TextView tv = (TextView) ll.getChildAt(1);
				tv.setText("");
				tv.setTextSize(18);
			}
		}
	}
}
