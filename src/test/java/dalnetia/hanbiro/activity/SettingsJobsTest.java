/*
 * Exercises the settings screen and what its choices change elsewhere in the app: stored
 * preferences, the camera upload service, the cache trim after login, and the language check when
 * a screen is built. Each test opens settings from a logged-in main screen through Phone.settings.
 * It checks results through Prefs, Robolectric's record of started and stopped services, and files
 * in external storage.
 */
package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import dalnetia.hanbiro.activity.infrastructure.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends Phone {
    /**
     * Sets a settings field's text directly, without typing.
     */
    private static void type(SettingActivity s, int id, String text) {
        ((EditText) s.findViewById(id)).setText(text);
    }

    @Test
    public void doneSavesWhatTheAppUsesCancelSavesNothingAndTheCameraSwitchRunsTheService() throws Exception {
        HomeActivity home = Phone.home(server, "alice", "secret1");
        SettingActivity s = Phone.settings(home);
        assertEquals("alice", Phone.field(s, R.id.edId));
        // Changes made before Cancel: the id field and the camera switch.
        type(s, R.id.edId, "bob");
        s.findViewById(R.id.btAutoUpLoad).performClick();
        s.findViewById(R.id.btCancel_).performClick();
        assertTrue(s.isFinishing());
        assertEquals("alice", Prefs.getPreferren(home, "cloudisk_id"));
        // Cancel stores no id, but the camera switch has already acted, since its click stopped
        // the camera service.
        assertTrue(Phone.camera(shadowOf(Phone.app()).getNextStoppedService()));

        s = Phone.settings(home);
        s.findViewById(R.id.btAutoUpLoad).performClick();
        // The click alone starts the camera service, without waiting for Done.
        assertEquals(2, shadowOf(Phone.app()).getAllStartedServices().stream().filter(Phone::camera).count());
        s.findViewById(R.id.btAutoUpLoad).performClick();
        assertTrue(Phone.camera(shadowOf(Phone.app()).getNextStoppedService()));
        // Third click: the switch is left on for Done.
        s.findViewById(R.id.btAutoUpLoad).performClick();
        s.findViewById(R.id.radio_wifi).performClick();
        ((Spinner) s.findViewById(R.id.spinner_delete_time)).setSelection(2);
        // Idling the main looper delivers the spinner's selection callback before Done reads it.
        shadowOf(Looper.getMainLooper()).idle();
        type(s, R.id.edId, "bob");
        type(s, R.id.edPassword, "secret2");
        s.findViewById(R.id.btAutoLogin).performClick();
        s.findViewById(R.id.btDone_).performClick();
        assertTrue(s.isFinishing());
        assertEquals("true", Prefs.getPreferren(home, "cloudisk_auto_upload"));
        assertEquals("true", Prefs.getPreferren(home, "cloudisk_upload_wifi"));
        // Spinner position 2 must store 31 days in milliseconds: 31 × 24 × 60 × 60 × 1000 =
        // 2,678,400,000.
        assertEquals(31L * 24 * 60 * 60 * 1000, Prefs.getPreferren(home, "delete_time_milisecond", 0L));

        // The next start logs in by itself with the saved account.
        Phone.menu(home, R.id.home_logout);
        Phone.exit();
        // With the new id, password and auto-login saved, the start logs in as bob by itself, and
        // bob's first entry is Projects.
        LoginActivity login = Phone.start();
        Phone.runStartedServices();
        Phone.waitFor(login::isFinishing);
        assertEquals("Projects", Phone.host(Phone.home(login)).mListFolderChild.getItem(0).mName);
    }

    @Test
    public void trimAfterLoginDeletesCachedFilesOlderThanTheRetentionAndKeepsNewerOnes() throws Exception {
        final Throwable[] crash = { null };
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The phone ends the app on an exception no thread catches.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            HomeActivity home = Phone.home(server, "alice", "secret1");
            SettingActivity s = Phone.settings(home);
            ((Spinner) s.findViewById(R.id.spinner_delete_time)).setSelection(1);
            // Position 1 sets the retention the file ages below test: 16 days old must go and 15
            // days must stay.
            shadowOf(Looper.getMainLooper()).idle();
            s.findViewById(R.id.btDone_).performClick();
            Phone.menu(home, R.id.home_logout);
            Phone.exit();

            // Nothing cached yet: the folder does not exist.
            LoginActivity login = Phone.start();
            Phone.login(login, server.domain(), "alice", "secret1");
            home = Phone.home(login);
            assertNull(crash[0]);

            // The files sit under this domain and user in external storage, one in Photos and one
            // a level up, so the trim has to reach both depths.
            File dir = new File(Environment.getExternalStorageDirectory(), "dalnetia/" + server.domain() + "/alice/Photos");
            dir.mkdirs();
            long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
            final File old = new File(dir, "red.jpg"), older = new File(dir.getParentFile(), "readme.txt"), fresh = new File(dir, "blue.png");
            for (File f : new File[] { old, older, fresh })
                f.createNewFile();
            // 16 and 40 days old must be deleted and 15 days kept.
            old.setLastModified(now - 16 * day);
            older.setLastModified(now - 40 * day);
            fresh.setLastModified(now - 15 * day);
            Phone.menu(home, R.id.home_logout);
            Phone.exit();
            login = Phone.start();
            Phone.login(login, server.domain(), "alice", "secret1");
            // Polled because the deletions are not finished when login returns.
            Phone.waitFor(() -> !old.exists() && !older.exists());
            assertTrue(fresh.exists());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aScreenStartedAfterTheLanguageChangedOpensLoginOnce() throws Exception {
        Phone.home(server, "alice", "secret1");
        while (shadowOf(Phone.app()).getNextStartedActivity() != null) ;
        Locale before = Locale.getDefault();
        // A default locale different from the saved language makes the next screen react to the
        // change.
        Locale.setDefault(Locale.KOREAN);
        try {
            // The first screen built after the change starts LoginActivity. The second starts
            // nothing and finds "ko" saved, so the change is acted on only once.
            HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
            Intent next = shadowOf(first).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
            assertNull(shadowOf(second).getNextStartedActivity());
            assertEquals("ko", Prefs.getPreferren(second, "cloudisk_current_language"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
