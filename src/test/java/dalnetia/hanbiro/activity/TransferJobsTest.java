package dalnetia.hanbiro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import dalnetia.hanbiro.activity.controller.DownloadUploadService;
import dalnetia.hanbiro.activity.controller.FileFolderManager;
import dalnetia.hanbiro.activity.controller.FileUploadDownloadManager;
import dalnetia.hanbiro.activity.controller.PreviewDownloadSyncService;
import dalnetia.hanbiro.activity.fragment.HostFragment;
import dalnetia.hanbiro.activity.infrastructure.Cache;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.HistoryItemModel;
import dalnetia.hanbiro.activity.view.SubFolderFileCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.CloudDiskServer;

/** Jobs of the main screen: downloads, uploads and change notifications (issue 7, items 6-8). */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
    private CloudDiskServer server;
    static DownloadUploadService downloads;
    static PreviewDownloadSyncService previews;

    /** Each bound service by its own intent (Phone.setUp hands every bind the binder it was given last). */
    static void bindServices() {
        for (Class<? extends Service> c : Arrays.asList(DownloadUploadService.class, PreviewDownloadSyncService.class)) {
            Service s = Robolectric.setupService(c);
            if (s instanceof DownloadUploadService)
                downloads = (DownloadUploadService) s;
            else
                previews = (PreviewDownloadSyncService) s;
            shadowOf(Phone.app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(Phone.app(), c),
                    new ComponentName(Phone.app(), c), s.onBind(null));
        }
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
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = in.read()) >= 0; ) b.write(n);
            return b.toString("UTF-8");
        }
    }

    @Before
    public void startServer() throws Exception {
        Cache.getInstance().evictAll();
        server = CloudDiskServer.start();
        bindServices();
        // The screen in touch mode, as after the user's first touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static NotificationManager notifications() {
        return (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static String texts(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + ":" + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Logs in as alice; downloads of earlier tests are dropped (the file manager keeps its folder for the whole run). */
    static HomeActivity home(CloudDiskServer server) throws Exception {
        HomeActivity home = Phone.home(server, "alice", "secret1");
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
        FileFolderManager fm = FileFolderManager.getInstance(Phone.app());
        fm.setDefault();
        return new File(fm.getPath() + path);
    }

    private static boolean rowIdle(SubFolderFileCell cell) {
        return cell.imvArrow.getVisibility() == View.VISIBLE && cell.imvArrowDelete.getVisibility() == View.GONE;
    }

    @Test
    public void tappedFileIsDownloadedAndAFailureIsTold() throws Exception {
        HomeActivity home = home(server);
        final HostFragment root = Phone.host(home);
        final BaseItem readme = root.mListFolderChild.getItem(2);
        shadowOf(root.child_listview).performItemClick(2);
        Phone.waitFor(() -> shadowOf(notifications()).size() == 1 && rowIdle(row(root, "readme.txt")));
        assertEquals("readme.txt:1 KB", texts(shadowOf(notifications()).getAllNotifications().get(0)));
        assertArrayEquals(server.content(server.keyOf("alice", "/My folder/readme.txt")), Files.readAllBytes(local("/My folder/readme.txt").toPath()));

        // Gone from the server meanwhile: the failure reaches the row, a toast and a notification.
        serverSays(server, "alice", "secret1", "<DEL SESSION=\"%s\" PERMANENT=\"Y\"><KEY>" + readme.mKey + "</KEY></DEL>");
        local("/My folder/readme.txt").delete();
        shadowOf(root.child_listview).performItemClick(2);
        Phone.waitFor(() -> shadowOf(notifications()).size() == 2 && rowIdle(row(root, "readme.txt")));
        assertEquals("readme.txt" + home.getString(R.string.download_error_no_files), ShadowToast.getTextOfLatestToast());
        assertEquals("readme.txt:" + home.getString(R.string.download_error_no_files), texts(shadowOf(notifications()).getAllNotifications().get(1)));

        // Without the server a failure is told as such, not as a cancel.
        server.stop();
        shadowOf(root.child_listview).performItemClick(2);
        Phone.waitFor(() -> shadowOf(notifications()).size() == 3);
        assertEquals("readme.txt" + home.getString(R.string.download_error_unknow), ShadowToast.getTextOfLatestToast());
    }

    /** The row on screen showing the named item. */
    static SubFolderFileCell row(HostFragment f, String name) {
        for (int i = 0; i < f.child_listview.getChildCount(); i++) {
            View v = f.child_listview.getChildAt(i);
            if (v instanceof SubFolderFileCell && ((SubFolderFileCell) v).tvTitle.getText().toString().equals(name))
                return (SubFolderFileCell) v;
        }
        throw new AssertionError(name + " not on screen");
    }

    static void menu(BaseActivity activity, int id) {
        RoboMenu m = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
    }

    /** Opens Documents and checks the first count notes for download. */
    private HostFragment checkNotes(final HomeActivity home, int count) throws Exception {
        shadowOf(Phone.host(home).child_listview).performItemClick(0);
        Phone.waitFor(() -> Phone.host(home).mListFolderChild.getCount() >= 20);
        final HostFragment docs = Phone.host(home);
        menu(home, R.id.sub_action_download);
        Phone.waitFor(() -> row(docs, "note01.txt").imvCheckBox.isShown());
        for (int i = 1; i <= count; i++)
            row(docs, String.format("note%02d.txt", i)).imvCheckBox.performClick();
        return docs;
    }

    /** The transfer manager of a service: holding it keeps its worker at the start of a file. */
    static Object manager(Service service) throws Exception {
        Field f = service.getClass().getDeclaredField("manager");
        f.setAccessible(true);
        return f.get(service);
    }

    @Test
    public void severalFilesAreDownloadedAndCancelledOnesAreNot() throws Exception {
        final HomeActivity home = home(server);
        final HostFragment docs = checkNotes(home, 3);
        synchronized (manager(downloads)) {
            home.actionMode.finish();
            Phone.waitFor(() -> row(docs, "note01.txt").progressBarDownloadUpload.getVisibility() == View.VISIBLE
                    && row(docs, "note03.txt").tvWaitingDownloadUpload.getVisibility() == View.VISIBLE);
            row(docs, "note03.txt").imvArrowDelete.performClick();
            row(docs, "note01.txt").imvArrowDelete.performClick();
            Phone.waitFor(() -> rowIdle(row(docs, "note01.txt")) && rowIdle(row(docs, "note03.txt")) && !rowIdle(row(docs, "note02.txt")));
        }
        Phone.waitFor(() -> rowIdle(row(docs, "note02.txt")) && shadowOf(notifications()).size() == 2);
        assertEquals("note01.txt:" + home.getString(R.string.download_error_remove), texts(shadowOf(notifications()).getAllNotifications().get(0)));
        assertArrayEquals("Note 2\n".getBytes(), Files.readAllBytes(local("/My folder/Documents/note02.txt").toPath()));
        assertFalse(local("/My folder/Documents/note03.txt").exists());
    }

    @Test
    public void leavingTheMainScreenDropsEveryQueuedDownload() throws Exception {
        final HomeActivity home = home(server);
        final HostFragment docs = checkNotes(home, 4);
        synchronized (manager(downloads)) {
            home.actionMode.finish();
            Phone.waitFor(() -> row(docs, "note04.txt").tvWaitingDownloadUpload.isShown());
            // The last client unbinds: the phone tells the service.
            downloads.onUnbind(null);
        }
        Phone.waitFor(() -> shadowOf(notifications()).size() == 1);
        for (BaseItem i : docs.mListFolderChild.getList().subList(1, 4))
            assertFalse(i.mName, i.mWaitingDownloadToSDCard);
        assertFalse(local("/My folder/Documents/note02.txt").exists());
    }

    @Test
    public void withTheMainScreenOnTopTheLastFileOfABatchOpens() throws Exception {
        final HomeActivity home = home(server);
        onTop(home);
        checkNotes(home, 2);
        home.actionMode.finish();
        Phone.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null && Intent.ACTION_VIEW.equals(shadowOf(home).peekNextStartedActivity().getAction()));
        assertEquals(Uri.fromFile(local("/My folder/Documents/note02.txt")), shadowOf(home).getNextStartedActivity().getData());
        assertEquals(1, shadowOf(notifications()).size());
    }

    /** The phone reports the main screen as the top activity, so a finished download opens. */
    static void onTop(HomeActivity home) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(home, HomeActivity.class);
        shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
    }

    private static String names(HostFragment f) {
        StringBuilder b = new StringBuilder();
        for (BaseItem i : f.mListFolderChild.getList())
            b.append(b.length() > 0 ? "," : "").append(i.mName);
        return b.toString();
    }

    /**
     * Waits until the list shows the names and the notification request that follows each listing
     * is out (it replaces the request whose reply the screen waits for).
     */
    static void showing(HomeActivity home, String names) throws Exception {
        Phone.waitFor(() -> names(Phone.host(home)).equals(names));
        Thread.sleep(100);
        Phone.waitFor(() -> true);
    }

    /** Upload menu, a source from DialogMenuFile, and the picked file handed back as the gallery would. */
    private static void upload(HomeActivity home, int source, String type, File picked) {
        menu(home, R.id.home_upload);
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(type, pick.getType());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static File onPhone(String name, String text) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void picturesAndVideosAreUploadedIntoTheFolderShown() throws Exception {
        final HomeActivity home = home(server);
        // A folder without the upload permission offers no source.
        shadowOf(Phone.host(home).parent_listview).performItemClick(2);
        menu(home, R.id.home_upload);
        showing(home, "Projects");
        assertEquals(home.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());

        shadowOf(Phone.host(home).parent_listview).performItemClick(0);
        showing(home, "Documents,Photos,readme.txt");
        upload(home, R.id.choosevideo, "video/*", onPhone("clip.mp4", "video"));
        showing(home, "Documents,Photos,clip.mp4,readme.txt");
        assertArrayEquals("video".getBytes(), server.content(server.keyOf("alice", "/My folder/clip.mp4")));
        assertEquals("clip.mp4:" + home.getString(R.string.upload_success), texts(shadowOf(notifications()).getAllNotifications().get(0)));

        shadowOf(Phone.host(home).child_listview).performItemClick(1);
        showing(home, "blue.png,red.jpg");
        upload(home, R.id.choosephoto, "image/*", onPhone("red.jpg", "photo"));
        showing(home, "blue.png,red(1).jpg,red.jpg");
        assertArrayEquals("photo".getBytes(), server.content(server.keyOf("alice", "/My folder/Photos/red(1).jpg")));
    }

    /** Taps the row's arrow and the quick action's button. */
    static void quick(HomeActivity home, String name, int action) {
        row(Phone.host(home), name).imvArrow.performClick();
        ViewGroup buttons = (ViewGroup) home.quickActionPopup.getContentView();
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (buttons.getChildAt(i).getTag().equals(action))
                buttons.getChildAt(i).performClick();
    }

    @Test
    public void aWatchedFolderTellsOfLaterChangesByOthers() throws Exception {
        final HomeActivity home = home(server);
        shadowOf(Phone.host(home).parent_listview).performItemClick(1);
        showing(home, "Announcements,handbook.txt");
        String folder = server.keyOf("alice", "/Company/Announcements");
        serverSays(server, "alice", "secret1", "<DEL SESSION=\"%s\" PERMANENT=\"Y\"><KEY>" + server.keyOf("alice", "/Company/handbook.txt") + "</KEY></DEL>");
        quick(home, "handbook.txt", Constant.POPUP_NOTIFICATION);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.waitFor(() -> "not found".equals(ShadowToast.getTextOfLatestToast()));

        quick(home, "Announcements", Constant.POPUP_NOTIFICATION);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Phone.waitFor(() -> home.getString(R.string.toast_set_notification_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(serverSays(server, "alice", "secret1", "<INFO SESSION=\"%s\"><KEY>" + folder + "</KEY></INFO>").contains("NOTIFICATION=\"Y\""));

        serverSays(server, "bob", "secret2", "<PUT SESSION=\"%s\"><DIR NAME=\"Plans\" PKEY=\"" + folder + "\"/></PUT>");
        Phone.host(home).onRefresh(Phone.host(home).child_listview);
        Phone.waitFor(() -> shadowOf(notifications()).getNotification(1) != null);
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals("Notification:Notification 1 new updates", texts(n));
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.listView);
        Phone.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        HistoryItemModel h = (HistoryItemModel) list.getItemAtPosition(list.getHeaderViewsCount());
        assertEquals("Bob:Plans folder created in Announcements", h.mUser + ":" + h.mMessage);
    }

    @Test
    public void transferStatusCodesGiveTheirMessages() {
        int[] codes = {0, 1, 2, 3, 4, -2, -3, -4};
        int[] down = {R.string.download_error_remove, R.string.download_error_session, R.string.download_error_no_permission,
                R.string.download_error_no_files, R.string.download_error_no_files, R.string.download_error_unknow,
                R.string.download_error_unknow, R.string.download_error_unknow};
        int[] up = {R.string.upload_error_remove, R.string.upload_error_session, R.string.upload_error_no_permission,
                R.string.upload_error_no_files, R.string.upload_error_no_files, R.string.upload_error_no_space,
                R.string.upload_error_no_permission, R.string.upload_error_unknow};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(Phone.app().getString(down[i]), FileUploadDownloadManager.getMessageErrorDownload(Phone.app(), codes[i]));
            assertEquals(Phone.app().getString(up[i]), FileUploadDownloadManager.getMessageErrorUpload(Phone.app(), codes[i]));
        }
    }
}
