/*
 * Signs a user in with a domain, id and password. Pressing the button or a saved auto-login
 * setting first starts push registration, and completedRegisterC2DM then calls doLogin. doLogin
 * checks the fields and the stored push id before posting the login. A successful reply saves the
 * domain, id, session and login flags to preferences, sets the request token and opens
 * HomeActivity, and a background thread then deletes cached files older than a configured age.
 * onResume skips the screen if a session is already saved, and onCreate clears the cache and
 * restarts the HTTP controller each time the screen is created.
 */
package dalnetia.hanbiro.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import dalnetia.hanbiro.activity.c2dm.MyC2DMRegister;
import dalnetia.hanbiro.activity.custom.CustomSwitcher;
import dalnetia.hanbiro.activity.http.HTTPController;
import dalnetia.hanbiro.activity.http.HTTPListener;
import dalnetia.hanbiro.activity.http.RequestBuilder;
import dalnetia.hanbiro.activity.infrastructure.Cache;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.infrastructure.UniqueId;
import dalnetia.hanbiro.activity.infrastructure.Utilities;
import dalnetia.hanbiro.activity.xmlparser.XMLLoginParser;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class  LoginActivity extends BaseActivity implements HTTPListener, CustomSwitcher.CustomSwitcherListener, View.OnClickListener, MyC2DMRegister.IMyC2DMListener
{
    private CustomSwitcher switchAutoLogin;  
    private EditText edID;
    private EditText edPassword;
    private EditText edDomain;
    private Button btLogin;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		getApp().setCurrentLanguage();
		setContentView(R.layout.login_screen);
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.hide();
		c2dm = new MyC2DMRegister(LoginActivity.this);
        c2dm.setListener(this);
		initView();
    	initListener();
    	Cache.getInstance().evictAll();
    	HTTPController.getInstance().init();
    	// Saved fields are restored only when no session is marked as logged in; if one is,
    	// onResume goes on to the home screen.
    	if(!Prefs.getPreferren(this.getApplicationContext(), "logined", false))
    	checkAutoLogin();
    	
    }
   
    private void checkAutoLogin() {
    	edDomain.setText(Prefs.getPreferren(this, "cloudisk_domain"));
        edID.setText(Prefs.getPreferren(this, "cloudisk_id")); 
        edPassword.setText(Prefs.getPreferren(this, "cloudisk_pass")); 
        String autoLogin = Prefs.getPreferren(this, "cloudisk_auto_login");
        // Any stored value other than null, "" or "false" counts as on, and it starts
        // registration, which leads to an automatic login.
        if (autoLogin != null && !autoLogin.equals("") && !autoLogin.equals(Boolean.FALSE.toString()))
        {
			switchAutoLogin.setOn();
			Log.v("Need auto login");
			c2dm.registerC2DM();
		}
		else
		{
			// With auto-login off, the stored value is normalised to "false" and the id and
			// password are cleared, while the domain is kept.
			Prefs.setPreferren(this, "cloudisk_auto_login", Boolean.toString(false));
			edID.setText("");
			edPassword.setText("");
			switchAutoLogin.setOff();
		}
	}
    
	private void initListener() {
		btLogin.setOnClickListener(btn_Login_click);
		switchAutoLogin.setListener(this);
	}
	private void initView() {
		edDomain = (EditText) findViewById(R.id.edittext_Domain);
    	edID = (EditText) findViewById(R.id.edittext_ID);
    	edPassword = (EditText) findViewById(R.id.editext_Password);
    	switchAutoLogin = (CustomSwitcher) findViewById(R.id.bttn_auto_login);
    	btLogin = (Button) findViewById(R.id.bttn_Login);
    	edDomain.setVisibility(View.VISIBLE);
    	edDomain.setText("");
	}
	
	@Override
	public void doneHTTPRequest(int requestId, String url, byte[] request,
			InputStream input) {
		// A null stream means the request failed; the dialog is closed and a generic HTTP error is
		// shown.
		if (input == null)
		{
			stopProcessDialogOnUIThread();
			showAlertOnUIThread(getString(R.string.http_error));
			return;
		}
		
		final String data = Utilities.stringFromInputStream(input);
		try
		{
		    input.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		switch (requestId)
		{
			case Constant.HTTP_REQUEST_LOGIN:
				XMLLoginParser handler = new XMLLoginParser();
				XMLParserFactory factory = new XMLParserFactory();
				factory.parserXML(data, handler);
				if(handler.status==Constant.HTTP_FAIL){
					stopProcessDialogOnUIThread();
					showAlertOnUIThread(getString(R.string.login_error));
				}else{
					Prefs.setPreferren(this, "cloudisk_domain", getDomain());
					Prefs.setPreferren(this, "cloudisk_id", getId());
					// Kept, as it was sent, only for auto-login; with auto-login off none is kept.
					Prefs.setPreferren(this, "cloudisk_pass", "true".equals(Prefs.getPreferren(this, "cloudisk_auto_login")) ? edPassword.getText().toString() : null);
					// These flags let onResume skip the login screen next time, and clearing
					// re_logined stops it from holding the user here.
					Prefs.setPreferren(this, "logined", Boolean.valueOf(true));
					Prefs.setPreferren(this.getApplicationContext(), "re_logined", Boolean.valueOf(false));
					Prefs.setPreferren(this, "cloudisk_session", handler.result);
					// The session from the reply becomes the token used by later requests.
					RequestBuilder.setToken(handler.result); 
					stopProcessDialogOnUIThread();
					startMainActivity();
					// Cache trimming runs on a separate thread so the file scan does not block
					// this callback.
					Thread trimThread = new TrimThread();
					trimThread.start();
				}
				break;
			default:
				stopProcessDialogOnUIThread();
				break;
		}
	}
	
	View.OnClickListener btn_Login_click = new View.OnClickListener() {
       @Override
       public void onClick(View v) {
    	   c2dm.registerC2DM();
       }
    };
    
    @Override
	protected void onResume() {
		// Redirects only when logged in, not flagged for re-login, and not opened with the
		// key_need_logged_out extra; the token is restored from the saved session first.
		if(Prefs.getPreferren(this.getApplicationContext(), "logined", false) && !Prefs.getPreferren(this.getApplicationContext(), "re_logined", false) && !getIntent().getBooleanExtra("key_need_logged_out", false)){
			RequestBuilder.setToken(Prefs.getPreferren(this.getApplicationContext(), "cloudisk_session")); 
			startMainActivity();
		}
		super.onResume();
	}
    private void startMainActivity()
    {
    	Log.e("LOGIN SCUESSS");
    	Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
    	// CLEAR_TOP plus finish keeps the login screen off the back stack.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    	finish();
    }
    
    /**
     * Checks domain, then id, then password, and shows one alert for the first empty field only.
     */
    private boolean checkConstraint(String domain, String id, String password)
    {
    	boolean result = false;
    	
    	if (domain == null || domain.equals(""))
    	{
    		showAlert(getString(R.string.login_error_domain));
    	}
    	else if (id == null || id.equals(""))
    	{
    		showAlert(getString(R.string.login_error_id));
    	}
    	else if (password == null || password.equals(""))
    	{
    		showAlert(getString(R.string.login_error_pass));
    	}
    	else
    	{
    		result = true;
    	}

    	return result;
    }
    
    private String getDomain()
    {
    	return edDomain.getText().toString().trim();
    }

    private String getId()
    {
    	return edID.getText().toString().trim();
    }
    
    private String getPassword()
    {
    	return edPassword.getText().toString().trim();
    }
    
    private void doLogin()
    {
    	token =  Prefs.getPreferren(this.getApplicationContext(), "PushRegistrationID");
    	// Without a stored push registration id nothing is sent and no alert is shown. The
    	// emptiness check uses the trimmed password but the request sends it as typed, so a
    	// password of only spaces fails the check.
    	if (checkConstraint(getDomain(), getId(), getPassword()) && token != null)
    	{
    		showProcessDialog();
    		byte[] postData = RequestBuilder.createPostLogin(getId(), edPassword.getText().toString(), UniqueId.GetUniqueId(getApplicationContext()), token).getBytes();
    		HTTPController.getInstance().request(Constant.HTTP_REQUEST_LOGIN, RequestBuilder.getURL(getDomain()), postData, this);
    	}
    }
    
    @Override
	public void onSwitcherChange(View v) {
		if(switchAutoLogin.isSwitchOn()){
			// Stored as the strings "true" or "false"; the success path compares against "true"
			// when deciding whether to keep the password.
			Prefs.setPreferren(this,"cloudisk_auto_login", Boolean.toString(true));
		}else{
			Prefs.setPreferren(this,"cloudisk_auto_login", Boolean.toString(false));
		}
	}
    
    @SuppressLint("SimpleDateFormat")
    private void trimCache()
    {
        // Maximum age of a cached file in milliseconds; -1 turns trimming off.
        final long intervalTime = Prefs.getPreferren(this.getApplicationContext(), "delete_time_milisecond", -1l);
        
        if (intervalTime != -1l)
        {
        	// Cached files live under external storage in dalnetia/<domain>/<id>/, so only the
        	// current account's files are scanned.
        	String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalnetia/" + Prefs.getPreferren(this, "cloudisk_domain") + "/" + Prefs.getPreferren(this, "cloudisk_id") + "/";
            File dir = new File(dirPath);
            List<File> files = (List<File>)FileUtils.listFiles(dir, null, true);
            Log.v(" Files count "+ files.size());
            for(Iterator<File>iterator = files.iterator();iterator.hasNext();){
            	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            	File item = iterator.next();
            	if(item.isDirectory()){
                	Log.v("Folder  "+item.getName());
            	}
            	// A file is deleted when its age exceeds the interval; with an interval of
            	// 86,400,000 (one day), a file last modified 25 hours ago is removed.
            	if(System.currentTimeMillis() - item.lastModified() > intervalTime){
            		Log.v(" Delete  "+item.getName()+"    "+ sdf.format(item.lastModified()));
            		item.delete();
            	}
            }
        }
    }
    
    @Override
	public void completedRegisterC2DM(int status, String message) {
		Log.v(message);
		switch (status) {
		case C2DM_SUCCESS:
			// The registration id is copied under "token" too; doLogin then reads it again under
			// PushRegistrationID.
			token = Prefs.get(this).getString("PushRegistrationID", "");
			Prefs.setPreferren(this,"token", token);
			doLogin();
			break;
		case C2DM_FAIL:
			showAlert(getResources().getString(R.string.register_fail));
			break;
		case C2DM_NO_ACCOUNT:
			showAlert(getResources().getString(R.string.no_google_accs));
		default:
			break;
		}
	}
    
    class TrimThread extends Thread
    {
    	@Override
    	public void run()
    	{
    		trimCache();
    	}
    }
}
