/*
 * Tests login, session expiry and push handling against the Phone base class's test server through
 * real activities. They check the login form's field and server errors, the preferences kept after
 * login, the auto-login switch across logouts and restarts, the way back to login after the server
 * ends every session, and push messages turned into notifications. Saved state is read with
 * Prefs.getPreferren, which shows what the app keeps between starts.
 */
package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;

import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends Phone {
    /**
     * The push action the intents below carry, so the receiver service treats them as incoming
     * messages.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Test
    public void loginChecksEachFieldAndTheServerThenKeepsTheSession() throws Exception {
        Phone.setUp();
        LoginActivity login = Phone.start();
        // Each row blanks one of domain, id and password, or gives a wrong password. alerts holds
        // the message expected at the same index.
        String[][] tries = { { "", "alice", "secret1" }, { server.domain(), "", "secret1" },
                { server.domain(), "alice", "" }, { server.domain(), "alice", "secret2" } };
        int[] alerts = { R.string.login_error_domain, R.string.login_error_id, R.string.login_error_pass, R.string.login_error };
        for (int i = 0; i < tries.length; i++) {
            Phone.login(login, tries[i][0], tries[i][1], tries[i][2]);
            assertEquals(login.getString(alerts[i]), Phone.alert());
        }
        // None of the four failed tries may mark the user as logged in.
        assertFalse(Prefs.getPreferren(login, "logined", false));

        Phone.login(login, server.domain(), "bob", "secret2");
        assertEquals("bob", Prefs.getPreferren(login, "cloudisk_id"));
        assertEquals(server.domain(), Prefs.getPreferren(login, "cloudisk_domain"));
        assertTrue(Prefs.getPreferren(login, "logined", false));
        assertNull("no password kept without auto-login", Prefs.getPreferren(login, "cloudisk_pass"));
        assertEquals("Projects", Phone.host(Phone.home(login)).mListFolderChild.getItem(0).mName);
    }

    @Test
    public void autoLoginAndResumingFollowTheSwitchAcrossLogouts() throws Exception {
        Phone.setUp();
        LoginActivity login = Phone.start();
        // Auto-login is switched on before logging in, which lets the later starts log in without
        // the form.
        login.findViewById(R.id.bttn_auto_login).performClick();
        Phone.login(login, server.domain(), "alice", "secret1");
        HomeActivity home = Phone.home(login);

        // Still logged in: a new start goes straight to the main screen.
        LoginActivity resumed = Phone.start();
        assertTrue(resumed.isFinishing());
        home = Phone.home(resumed);

        // Log out: No keeps the session, OK ends it and the app.
        Phone.menu(home, R.id.home_logout);
        assertEquals(home.getString(R.string.exit_confirm_title), Phone.alert());
        // The negative button closes the dialog and leaves the main screen running.
        Phone.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        Phone.menu(home, R.id.home_logout);
        Phone.exit();
        assertTrue(home.isFinishing());
        assertFalse(Prefs.getPreferren(home, "logined", false));

        // The next start fills the form and logs in by itself.
        LoginActivity auto = Phone.start();
        assertEquals("alice", Phone.field(auto, R.id.edittext_ID));
        // The automatic login goes through the services the start launched, so they are run before
        // waiting for the form to finish.
        Phone.runStartedServices();
        Phone.waitFor(auto::isFinishing);
        home = Phone.home(auto);

        // With the switch off, the next start keeps only the domain.
        SettingActivity settings = Phone.settings(home);
        // Switching auto-login off and pressing Done removes the stored password at once, before
        // any logout.
        settings.findViewById(R.id.btAutoLogin).performClick();
        settings.findViewById(R.id.btDone_).performClick();
        assertNull(Prefs.getPreferren(home, "cloudisk_pass"));
        Phone.menu(home, R.id.home_logout);
        Phone.exit();
        LoginActivity manual = Phone.start();
        assertEquals(server.domain(), Phone.field(manual, R.id.edittext_Domain));
        assertEquals("", Phone.field(manual, R.id.edittext_ID));
        assertEquals("", Phone.field(manual, R.id.editext_Password));
        assertFalse(manual.isFinishing());
    }

    @Test
    public void anExpiredSessionLeadsBackToLoginWhereLoggingInWorksAgain() throws Exception {
        // From the main screen (reLogin).
        final HomeActivity home = Phone.home(server, "alice", "secret1");
        // Ends every server session, so the phone's next request is refused as expired.
        server.endSessions();
        shadowOf(Phone.host(home).child_listview).performItemClick(1);
        Phone.waitFor(() -> Phone.alert().equals(home.getString(R.string.err_session_expired)));
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        LoginActivity login = Phone.next(home, LoginActivity.class);
        assertFalse(login.isFinishing());
        // The login screen reached this way shows auto-login off.
        assertEquals(R.drawable.login_checkbox_off, shadowOf(login.findViewById(R.id.bttn_auto_login).getBackground()).getCreatedFromResId());
        Phone.login(login, server.domain(), "alice", "secret1");
        final HomeActivity again = Phone.home(login);

        // From the destination dialog of Copy (doExitAndShowLogin).
        server.endSessions();
        // The second path: the session ends before a destination is chosen in Copy's folder
        // dialog.
        Phone.quick(again, "Documents", Constant.POPUP_COPY);
        Phone.select(Phone.dialog(), "Company", true);
        Phone.waitFor(() -> Phone.alert().equals(again.getString(R.string.err_session_expired)));
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        login = Phone.next(again, LoginActivity.class);
        assertFalse(login.isFinishing());
        Phone.login(login, server.domain(), "alice", "secret1");
        Phone.home(login);
    }

    @Test
    public void pushMessagesShowNotificationsThatOpenTheMainScreen() throws Exception {
        HomeActivity home = Phone.home(server, "alice", "secret1");
        // Logging in registers for push, and the stored registration ID must equal the server's
        // token for alice.
        assertEquals(Prefs.getPreferren(home, "PushRegistrationID"), server.tokenOf("alice"));
        // The push service hands each message to the receiver service; one without extras is dropped.
        C2DMReceiver receiver = Robolectric.buildIntentService(C2DMReceiver.class).create().get();
        // The null entry becomes an intent with no extras. Start ids run 1 to 3.
        String[] messages = { "a.jpg was shared", null, "b.jpg was changed" };
        for (int i = 0; i < messages.length; i++)
            receiver.onStartCommand(messages[i] == null ? new Intent(RECEIVE)
                    : new Intent(RECEIVE).putExtra("msg", messages[i]), 0, i + 1);
        // All three are handled (and the service has stopped itself) before the test goes on.
        shadowOf((Looper) ReflectionHelpers.getField(receiver, "mServiceLooper")).idle();
        // Three messages give two notifications, because the middle one is dropped. Index 1 holds
        // the last, titled with the app name.
        assertEquals(2, shadowOf(Phone.notifications()).getAllNotifications().size());
        assertEquals(home.getString(R.string.app_name) + ":b.jpg was changed", Phone.texts(shadowOf(Phone.notifications()).getNotification(1)));
        // Firing the first notification's content intent starts HomeActivity.
        shadowOf(Phone.notifications()).getNotification(0).contentIntent.send();
        assertEquals(HomeActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
