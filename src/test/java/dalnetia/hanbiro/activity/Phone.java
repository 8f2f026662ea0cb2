package dalnetia.hanbiro.activity;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import dalnetia.hanbiro.activity.controller.DownloadUploadService;
import dalnetia.hanbiro.activity.controller.PreviewDownloadSyncService;
import dalnetia.hanbiro.activity.fragment.HostFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubs.server.CloudDiskServer;

/** The phone's part that Robolectric leaves to the caller, shared by the start and the tests. */
public class Phone {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A Google account on the device, and the app's bound services handed to bindService. */
    public static void setUp() {
        shadowOf(AccountManager.get(app())).addAccount(new Account("owner@gmail.com", "com.google"));
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DownloadUploadService.class),
                Robolectric.setupService(DownloadUploadService.class).onBind(null));
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), PreviewDownloadSyncService.class),
                Robolectric.setupService(PreviewDownloadSyncService.class).onBind(null));
    }

    /** Runs what the main looper has, until the condition holds (the HTTP worker answers meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Runs the services the app started, as the phone would; the push registration among them. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(C2DMReceiver.class.getName()))
                Robolectric.buildIntentService(C2DMReceiver.class, intent).create().handleIntent();
        }
    }

    /** Fills the login form and taps Login, then waits until a screen is started or an alert shows. */
    public static void login(final LoginActivity login, String domain, String id, String password) throws Exception {
        ((EditText) login.findViewById(R.id.edittext_Domain)).setText(domain);
        ((EditText) login.findViewById(R.id.edittext_ID)).setText(id);
        ((EditText) login.findViewById(R.id.editext_Password)).setText(password);
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.bttn_Login).performClick();
        runStartedServices();
        waitFor(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    /** Starts the activity the given screen asked for last. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()))
            intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Logs in through the login screen and opens the main screen with its root listed. */
    public static HomeActivity home(CloudDiskServer server, String id, String password) throws Exception {
        setUp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(login, server.domain(), id, password);
        final HomeActivity home = next(login, HomeActivity.class);
        waitFor(() -> host(home).mListFolderChild.getCount() > 0);
        return home;
    }

    public static HostFragment host(HomeActivity home) {
        return (HostFragment) home.getSupportFragmentManager().findFragmentByTag(HomeActivity.FRAGMENT_TAGS);
    }

    /** Draws the screen into a PNG under target/. */
    public static void savePng(Activity activity, String name) throws Exception {
        View v = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
