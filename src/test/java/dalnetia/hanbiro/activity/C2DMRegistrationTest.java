/*
 * Tests the login screen's push registration. clickLogin fills the domain and id, leaves the
 * password empty, and taps Login. With a Google account on the device, the app queues a start of
 * C2DMReceiver, which the test runs by hand, and the registration id is stored as the "token"
 * preference. Without an account, no service is queued and an alert reports it.
 */
package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.EditText;

import dalnetia.hanbiro.activity.infrastructure.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class C2DMRegistrationTest {

    /**
     * No password is typed, so the login attempt ends at the login_error_pass alert that the first
     * test asserts.
     */
    private LoginActivity clickLogin() {
        LoginActivity login = Phone.start();
        ((EditText) login.findViewById(R.id.edittext_Domain)).setText("disk.example");
        ((EditText) login.findViewById(R.id.edittext_ID)).setText("alice");
        login.findViewById(R.id.bttn_Login).performClick();
        return login;
    }

    @Test
    public void registrationIdReachesLoginThroughTheReceiverService() throws Exception {
        // The account must exist before the click. Without one the app takes the no-account path,
        // as the second test shows.
        shadowOf(AccountManager.get(Phone.app())).addAccount(new Account("alice@gmail.com", "com.google"));
        LoginActivity login = clickLogin();

        // Robolectric only records started services. This call takes the queued intent, and the
        // next lines run the receiver on it.
        Intent started = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(C2DMReceiver.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(C2DMReceiver.class, started).create().handleIntent();
        // Phone.waitFor idles the main looper for up to 1000 rounds of 10 ms until the token
        // preference appears.
        Phone.waitFor(() -> Prefs.getPreferren(login, "token") != null);
        // completedRegisterC2DM(1) keeps the id as the login token; doLogin then stops at the empty
        // password, before the network.
        assertEquals(started.getStringExtra("registration_id"), Prefs.getPreferren(login, "token"));
        assertEquals(login.getString(R.string.login_error_pass), Phone.alert());
    }

    @Test
    public void withoutGoogleAccountLoginReportsNoAccount() {
        LoginActivity login = clickLogin();
        // Null means no service start was queued at all.
        assertNull(shadowOf(Phone.app()).getNextStartedService());
        assertEquals(login.getString(R.string.no_google_accs), Phone.alert());
    }
}
