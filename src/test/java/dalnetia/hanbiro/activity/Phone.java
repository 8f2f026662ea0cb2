package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import dalnetia.hanbiro.activity.controller.CameraUploadService;
import dalnetia.hanbiro.activity.controller.DownloadUploadService;
import dalnetia.hanbiro.activity.controller.FileFolderManager;
import dalnetia.hanbiro.activity.controller.PreviewDownloadSyncService;
import dalnetia.hanbiro.activity.dialog.ChooseDestFolderDialog;
import dalnetia.hanbiro.activity.fragment.HostFragment;
import dalnetia.hanbiro.activity.infrastructure.Cache;
import dalnetia.hanbiro.activity.model.HistoryItemModel;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;
import dalnetia.hanbiro.activity.model.MemoItemModel;
import dalnetia.hanbiro.activity.sharefolder.model.BaseContact;
import dalnetia.hanbiro.activity.sharefolder.model.PermissionItem;
import dalnetia.hanbiro.activity.view.FolderItemCell;
import dalnetia.hanbiro.activity.view.SubFolderFileCell;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.CloudDiskServer;

/**
 * The phone's part that Robolectric leaves to the caller, shared by the start and the tests; as the
 * tests' base it gives each test a fresh server stand-in.
 */
public class Phone {
    protected CloudDiskServer server;
    /** The bound services setUp handed out last, for tests that hold or unbind them. */
    static DownloadUploadService downloads;
    static PreviewDownloadSyncService previews;

    @Before
    public void startServer() throws Exception {
        // A new process: the memory cache of an earlier test's server is gone.
        Cache.getInstance().evictAll();
        server = CloudDiskServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A Google account on the device, and each of the app's bound services handed to the bind of its own intent. */
    public static void setUp() {
        shadowOf(AccountManager.get(app())).addAccount(new Account("owner@gmail.com", "com.google"));
        for (Class<? extends Service> c : Arrays.asList(DownloadUploadService.class, PreviewDownloadSyncService.class)) {
            Service s = Robolectric.setupService(c);
            if (s instanceof DownloadUploadService)
                downloads = (DownloadUploadService) s;
            else
                previews = (PreviewDownloadSyncService) s;
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), c),
                    new ComponentName(app(), c), s.onBind(null));
        }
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

    /** Runs the posted UI work, lets the worker answer, and runs what it posted. */
    static void settle() throws Exception {
        waitFor(() -> true);
        Thread.sleep(200);
        waitFor(() -> true);
    }

    /** Runs the services the app started, as the phone would; the push registration among them. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(C2DMReceiver.class.getName()))
                Robolectric.buildIntentService(C2DMReceiver.class, intent).create().handleIntent();
        }
    }

    /** The login screen, started as the launcher does. */
    static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Fills the login form and taps Login, then waits until a screen is started or an alert shows. */
    public static void login(final Activity login, String domain, String id, String password) throws Exception {
        ((EditText) login.findViewById(R.id.edittext_Domain)).setText(domain);
        ((EditText) login.findViewById(R.id.edittext_ID)).setText(id);
        ((EditText) login.findViewById(R.id.editext_Password)).setText(password);
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.bttn_Login).performClick();
        runStartedServices();
        waitFor(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    /** Waits until the screen starts an activity the test accepts (others before it are passed over). */
    static Intent started(Activity from, Predicate<Intent> test) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                found[0] = test.test(i) ? i : null;
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits until the screen starts an activity of the class, and starts it. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        Intent intent = started(from, i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The main screen the given screen started, once its root is listed. */
    public static HomeActivity home(Activity from) throws Exception {
        final HomeActivity home = next(from, HomeActivity.class);
        waitFor(() -> host(home).mListFolderChild.getCount() > 0);
        return home;
    }

    /** Logs in through the login screen and opens the main screen with its root listed. */
    public static HomeActivity home(CloudDiskServer server, String id, String password) throws Exception {
        setUp();
        LoginActivity login = start();
        login(login, server.domain(), id, password);
        return home(login);
    }

    /** Logs in as alice; downloads of earlier tests are dropped (the file manager keeps its folder for the whole run). */
    static HomeActivity home(CloudDiskServer server) throws Exception {
        HomeActivity home = home(server, "alice", "secret1");
        wipe(local(""));
        return home;
    }

    private static void wipe(File f) {
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++)
            wipe(kids[i]);
        f.delete();
    }

    /** The downloaded copy of the server path. */
    static File local(String path) {
        FileFolderManager fm = FileFolderManager.getInstance(app());
        fm.setDefault();
        return new File(fm.getPath() + path);
    }

    public static HostFragment host(HomeActivity home) {
        return (HostFragment) home.getSupportFragmentManager().findFragmentByTag(HomeActivity.FRAGMENT_TAGS);
    }

    /** The phone reports the main screen as the top activity, so a finished download opens. */
    static void onTop(HomeActivity home) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(home, HomeActivity.class);
        shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    static String names(ListFileFolderModel list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            sb.append(i > 0 ? "," : "").append(list.getItem(i).mName);
        return sb.toString();
    }

    /** Waits until the level on screen lists these children and the requests that follow are out; returns its fragment. */
    static HostFragment shows(HomeActivity home, String children) throws Exception {
        try {
            waitFor(() -> names(host(home).mListFolderChild).equals(children));
        } catch (AssertionError e) {
            throw new AssertionError("expected " + children + " but " + names(host(home).mListFolderChild));
        }
        settle();
        return host(home);
    }

    /** The rows of a list as text: a memo or history row "user:text", a contact "name", a permission "title=checked". */
    static List<String> rows(ListView list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            Object o = list.getItemAtPosition(i);
            l.add(o instanceof MemoItemModel ? ((MemoItemModel) o).mUserName + ":" + ((MemoItemModel) o).mMemoText
                    : o instanceof HistoryItemModel ? ((HistoryItemModel) o).mUser + ":" + ((HistoryItemModel) o).mMessage
                    : o instanceof BaseContact ? ((BaseContact) o).name : ((PermissionItem) o).title + "=" + ((PermissionItem) o).isCheck);
        }
        return l;
    }

    /** The first row drawn in the list that is a T and passes the test; null if none. */
    static <T extends View> T row(ViewGroup list, Class<T> type, Predicate<T> test) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (type.isInstance(list.getChildAt(i)) && test.test(type.cast(list.getChildAt(i))))
                return type.cast(list.getChildAt(i));
        return null;
    }

    /** The row on screen showing the named item. */
    static SubFolderFileCell row(HostFragment f, String name) {
        SubFolderFileCell cell = row(f.child_listview, SubFolderFileCell.class, c -> c.tvTitle.getText().toString().equals(name));
        if (cell == null)
            throw new AssertionError(name + " not on screen");
        return cell;
    }

    /** The action ids the row's arrow offers, in order; the popup stays open. */
    static String offers(HomeActivity home, String name) {
        row(host(home), name).imvArrow.performClick();
        ViewGroup buttons = (ViewGroup) home.quickActionPopup.getContentView();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buttons.getChildCount(); i++)
            sb.append(i > 0 ? "," : "").append(buttons.getChildAt(i).getTag());
        return sb.toString();
    }

    /** Taps the row's arrow, then the quick action's button. */
    static void quick(HomeActivity home, String name, int action) {
        offers(home, name);
        home.quickActionPopup.getContentView().findViewWithTag(action).performClick();
    }

    /** The screen's options menu. */
    static Menu menu(Activity screen) {
        Menu m = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        return m;
    }

    /** Picks an item of the screen's options menu. */
    static void menu(Activity screen, int id) {
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(screen).findItem(id));
    }

    /** Picks a multi-select action from the menu, checks the rows and confirms with the close button. */
    static void checked(HomeActivity home, int action, int... rows) throws Exception {
        menu(home, action);
        settle();
        for (int row : rows) {
            shadowOf(host(home).child_listview).performItemClick(row);
            settle();
        }
        home.findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android")).performClick();
    }

    /** Scrolls to the top and pulls the list down. */
    static void pull(ListView list) {
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    /** The message of the latest alert; "" before any. */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
            answer(AlertDialog.BUTTON_POSITIVE);
            throw new AssertionError("the app did not end");
        } catch (SecurityException e) {
            // System.exit(0)
        } finally {
            System.setSecurityManager(before);
        }
    }

    static String field(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /** Types into the name dialog and taps OK. */
    static void name(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        EditText ed = d.findViewById(R.id.edName);
        ed.setText(text);
        ed.requestFocus();
        d.findViewById(R.id.btOK).performClick();
    }

    /** The destination folder dialog on screen. */
    static ChooseDestFolderDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        ChooseDestFolderDialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ChooseDestFolderDialog)
                dialog = (ChooseDestFolderDialog) d;
        return dialog;
    }

    /** Taps the folder's row, or its arrow to go into it, once the list shows it. */
    static void select(ChooseDestFolderDialog dialog, final String name, boolean open) throws Exception {
        final ListView list = (ListView) dialog.findViewById(R.id.listView);
        Predicate<FolderItemCell> named = c -> c.tvTitle.getText().toString().equals(name);
        waitFor(() -> row(list, FolderItemCell.class, named) != null);
        FolderItemCell row = row(list, FolderItemCell.class, named);
        if (open)
            row.btGoNext.performClick();
        else
            list.performItemClick(row, list.getPositionForView(row), 0);
    }

    static SettingActivity settings(HomeActivity home) throws Exception {
        // The phone's spinner: a selection is reported after layout, with its row view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        menu(home, R.id.home_setting);
        return next(home, SettingActivity.class);
    }

    static boolean camera(Intent service) {
        return service != null && service.getComponent().getClassName().equals(CameraUploadService.class.getName());
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** "title:text" of the notification; "" for none. */
    static String texts(Notification n) {
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ":" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The transfer manager of a service: holding it keeps its worker at the start of a file. */
    static Object manager(Service service) throws Exception {
        Field f = service.getClass().getDeclaredField("manager");
        f.setAccessible(true);
        return f.get(service);
    }

    /** Another client of the server: logs in as id and sends op, whose %s is the session; returns the reply. */
    static String serverSays(CloudDiskServer server, String id, String pass, String op) throws Exception {
        return post(server, "", "<XML>" + String.format(op, session(server, id, pass)) + "</XML>");
    }

    static String session(CloudDiskServer server, String id, String pass) throws Exception {
        Matcher m = Pattern.compile("SESSION=\"(\\w+)\"").matcher(post(server, "", "<XML><LOGIN ID=\"" + id + "\" PASSWORD=\"" + pass + "\"/></XML>"));
        assertTrue(m.find());
        return m.group(1);
    }

    static String post(CloudDiskServer server, String query, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.domain() + "/cgi-bin/cloudXml.cgi" + query).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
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
