package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.view.SubFolderFileCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.util.function.Predicate;

import stubs.server.CloudDiskServer;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private CloudDiskServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudDiskServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String field(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static HomeActivity home(Activity from) throws Exception {
        final HomeActivity home = Phone.next(from, HomeActivity.class);
        Phone.waitFor(() -> Phone.host(home).mListFolderChild.getCount() > 0);
        return home;
    }

    /** The first row of the list that is a T and passes the test. */
    static <T extends View> T row(ViewGroup list, Class<T> type, Predicate<T> test) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (type.isInstance(list.getChildAt(i)) && test.test(type.cast(list.getChildAt(i))))
                return type.cast(list.getChildAt(i));
        return null;
    }

    /** Picks an item of the screen's options menu. */
    static void menu(Activity screen, int id) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    /** Logout's OK ends the process; the phone's System.exit is turned into an exception here. */
    static void exit() {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            answer(DialogInterface.BUTTON_POSITIVE);
            throw new AssertionError("the app did not end");
        } catch (SecurityException e) {
            // System.exit(0)
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void loginChecksEachFieldAndTheServerThenKeepsTheSession() throws Exception {
        Phone.setUp();
        LoginActivity login = start();
        String[][] tries = { { "", "alice", "secret1" }, { server.domain(), "", "secret1" },
                { server.domain(), "alice", "" }, { server.domain(), "alice", "secret2" } };
        int[] alerts = { R.string.login_error_domain, R.string.login_error_id, R.string.login_error_pass, R.string.login_error };
        for (int i = 0; i < tries.length; i++) {
            Phone.login(login, tries[i][0], tries[i][1], tries[i][2]);
            assertEquals(login.getString(alerts[i]), alert());
        }
        assertFalse(Prefs.getPreferren(login, "logined", false));

        Phone.login(login, server.domain(), "bob", "secret2");
        assertEquals("bob", Prefs.getPreferren(login, "cloudisk_id"));
        assertEquals(server.domain(), Prefs.getPreferren(login, "cloudisk_domain"));
        assertTrue(Prefs.getPreferren(login, "logined", false));
        assertEquals("Projects", Phone.host(home(login)).mListFolderChild.getItem(0).mName);
    }

    @Test
    public void autoLoginAndResumingFollowTheSwitchAcrossLogouts() throws Exception {
        Phone.setUp();
        LoginActivity login = start();
        login.findViewById(R.id.bttn_auto_login).performClick();
        Phone.login(login, server.domain(), "alice", "secret1");
        HomeActivity home = home(login);

        // Still logged in: a new start goes straight to the main screen.
        LoginActivity resumed = start();
        assertTrue(resumed.isFinishing());
        home = home(resumed);

        // Log out: No keeps the session, OK ends it and the app.
        menu(home, R.id.home_logout);
        assertEquals(home.getString(R.string.exit_confirm_title), alert());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        menu(home, R.id.home_logout);
        exit();
        assertTrue(home.isFinishing());
        assertFalse(Prefs.getPreferren(home, "logined", false));

        // The next start fills the form and logs in by itself.
        LoginActivity auto = start();
        assertEquals("alice", field(auto, R.id.edittext_ID));
        Phone.runStartedServices();
        Phone.waitFor(auto::isFinishing);
        home = home(auto);

        // With the switch off, the next start keeps only the domain.
        SettingActivity settings = SettingsJobsTest.settings(home);
        settings.findViewById(R.id.btAutoLogin).performClick();
        settings.findViewById(R.id.btDone_).performClick();
        menu(home, R.id.home_logout);
        exit();
        LoginActivity manual = start();
        assertEquals(server.domain(), field(manual, R.id.edittext_Domain));
        assertEquals("", field(manual, R.id.edittext_ID));
        assertEquals("", field(manual, R.id.editext_Password));
        assertFalse(manual.isFinishing());
    }

    @Test
    public void anExpiredSessionLeadsBackToLoginWhereLoggingInWorksAgain() throws Exception {
        // From the main screen (reLogin).
        final HomeActivity home = Phone.home(server, "alice", "secret1");
        server.endSessions();
        shadowOf(Phone.host(home).child_listview).performItemClick(1);
        Phone.waitFor(() -> alert().equals(home.getString(R.string.err_session_expired)));
        answer(DialogInterface.BUTTON_POSITIVE);
        LoginActivity login = Phone.next(home, LoginActivity.class);
        assertFalse(login.isFinishing());
        Phone.login(login, server.domain(), "alice", "secret1");
        final HomeActivity again = home(login);

        // From the destination dialog of Copy (doExitAndShowLogin).
        server.endSessions();
        row(Phone.host(again).child_listview, SubFolderFileCell.class, c -> true).imvArrow.performClick();
        LinearLayout actions = (LinearLayout) again.quickActionPopup.getContentView();
        row(actions, View.class, v -> v.getTag().equals(Constant.POPUP_COPY)).performClick();
        UploadJobsTest.select(UploadJobsTest.dialog(), "Company", true);
        Phone.waitFor(() -> alert().equals(again.getString(R.string.err_session_expired)));
        answer(DialogInterface.BUTTON_POSITIVE);
        login = Phone.next(again, LoginActivity.class);
        assertFalse(login.isFinishing());
        Phone.login(login, server.domain(), "alice", "secret1");
        home(login);
    }

    @Test
    public void pushMessagesShowNotificationsThatOpenTheMainScreen() throws Exception {
        HomeActivity home = Phone.home(server, "alice", "secret1");
        assertEquals(Prefs.getPreferren(home, "PushRegistrationID"), server.tokenOf("alice"));
        // The push service hands each message to the receiver service; one without extras is dropped.
        C2DMReceiver receiver = Robolectric.buildIntentService(C2DMReceiver.class).create().get();
        String[] messages = { "a.jpg was shared", null, "b.jpg was changed" };
        for (int i = 0; i < messages.length; i++)
            receiver.onStartCommand(messages[i] == null ? new Intent(RECEIVE)
                    : new Intent(RECEIVE).putExtra("msg", messages[i]), 0, i + 1);
        final NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
        assertEquals("b.jpg was changed", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        shadowOf(nm).getNotification(0).contentIntent.send();
        assertEquals(HomeActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
