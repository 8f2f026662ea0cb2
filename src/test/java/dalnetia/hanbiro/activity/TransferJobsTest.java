/*
 * Exercises the main screen's transfer work against the server: tapping or batch-checking files to
 * download, cancelling queued ones, the download service dropping its queue on unbind, uploads
 * from the photo and video pickers, folder change notifications and the tables from status code to
 * message. Tests read progress off the row views (progress bar, waiting label, arrow icons), the
 * notification manager shadow, toasts and local files. They wait with Phone.waitFor because
 * transfers finish off the main thread. Two tests take the download manager's lock around their
 * cancel or unbind steps, while rows still show running and waiting states.
 */
package dalnetia.hanbiro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import dalnetia.hanbiro.activity.controller.FileUploadDownloadManager;
import dalnetia.hanbiro.activity.fragment.HostFragment;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.view.SubFolderFileCell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs of the main screen: opening, downloads, uploads and change notifications (issue 7, items 3 and 6-8). */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest extends Phone {
    @Before
    public void touchMode() {
        // The screen in touch mode, as after the user's first touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    private static boolean rowIdle(SubFolderFileCell cell) {
        // A row is idle when the plain arrow shows and the cancel arrow is gone; this marks the
        // end of a transfer whether it worked or failed.
        return cell.imvArrow.getVisibility() == View.VISIBLE && cell.imvArrowDelete.getVisibility() == View.GONE;
    }

    private static Notification notification(int i) {
        // Notifications are indexed in the order they were posted.
        return shadowOf(Phone.notifications()).getAllNotifications().get(i);
    }

    private static int notified() {
        return shadowOf(Phone.notifications()).size();
    }

    /** The toast of the tap ("Starting download") has given way to the outcome's. */
    private static boolean told() {
        return !ShadowToast.getTextOfLatestToast().startsWith("Starting download");
    }

    @Test
    public void tappedFileIsDownloadedAndAFailureIsTold() throws Exception {
        HomeActivity home = Phone.home(server);
        final HostFragment root = Phone.host(home);
        // Item 2 of the root list is readme.txt; its key is kept for the delete request below.
        final BaseItem readme = root.mListFolderChild.getItem(2);
        shadowOf(root.child_listview).performItemClick(2);
        // Waits for both the notification and the row's return to idle, since either can come
        // first.
        Phone.waitFor(() -> notified() == 1 && rowIdle(Phone.row(root, "readme.txt")));
        // Notification texts are read as "title:text"; a successful download shows the size, here
        // 1 KB.
        assertEquals("readme.txt:1 KB", Phone.texts(notification(0)));
        assertArrayEquals(server.content(server.keyOf("alice", "/My folder/readme.txt")), Files.readAllBytes(Phone.local("/My folder/readme.txt").toPath()));

        // Gone from the server meanwhile: the failure reaches the row, a toast and a notification.
        Phone.serverSays(server, "alice", "secret1", "<DEL SESSION=\"%s\" PERMANENT=\"Y\"><KEY>" + readme.mKey + "</KEY></DEL>");
        // Without the local copy the next tap downloads again instead of opening the file.
        Phone.local("/My folder/readme.txt").delete();
        shadowOf(root.child_listview).performItemClick(2);
        Phone.waitFor(() -> notified() == 2 && rowIdle(Phone.row(root, "readme.txt")) && told());
        // The toast is the file name followed directly by the message, with no separator.
        assertEquals("readme.txt" + home.getString(R.string.download_error_no_files), ShadowToast.getTextOfLatestToast());
        assertEquals("readme.txt:" + home.getString(R.string.download_error_no_files), Phone.texts(notification(1)));

        // Without the server a failure is told as such, not as a cancel.
        server.stop();
        // With the server stopped, the failure maps to the unknown-error message rather than the
        // removed one that a cancel gives.
        shadowOf(root.child_listview).performItemClick(2);
        Phone.waitFor(() -> notified() == 3 && told());
        assertEquals("readme.txt" + home.getString(R.string.download_error_unknow), ShadowToast.getTextOfLatestToast());
    }

    /** Opens Documents and checks the first count notes for download. */
    private HostFragment checkNotes(final HomeActivity home, int count) throws Exception {
        // Item 0 is Documents; its notes are at least 20 files.
        shadowOf(Phone.host(home).child_listview).performItemClick(0);
        Phone.waitFor(() -> Phone.host(home).mListFolderChild.getCount() >= 20);
        final HostFragment docs = Phone.host(home);
        // The download action puts the rows into check mode, shown by their checkboxes.
        Phone.menu(home, R.id.sub_action_download);
        Phone.waitFor(() -> Phone.row(docs, "note01.txt").imvCheckBox.isShown());
        // Names come from %02d, so i=3 gives note03.txt.
        for (int i = 1; i <= count; i++)
            Phone.row(docs, String.format("note%02d.txt", i)).imvCheckBox.performClick();
        return docs;
    }

    @Test
    public void severalFilesAreDownloadedAndCancelledOnesAreNot() throws Exception {
        final HomeActivity home = Phone.home(server);
        final HostFragment docs = checkNotes(home, 3);
        synchronized (Phone.manager(Phone.downloads)) {
            // Finishing the action mode starts the batch download of the checked notes.
            home.actionMode.finish();
            // At this point note01 is running and note03 is still waiting in the queue.
            Phone.waitFor(() -> Phone.row(docs, "note01.txt").progressBarDownloadUpload.getVisibility() == View.VISIBLE
                    && Phone.row(docs, "note03.txt").tvWaitingDownloadUpload.getVisibility() == View.VISIBLE);
            // Cancels one queued download and then the running one.
            Phone.row(docs, "note03.txt").imvArrowDelete.performClick();
            Phone.row(docs, "note01.txt").imvArrowDelete.performClick();
            // Both cancelled rows are idle while note02 is still busy.
            Phone.waitFor(() -> rowIdle(Phone.row(docs, "note01.txt")) && rowIdle(Phone.row(docs, "note03.txt")) && !rowIdle(Phone.row(docs, "note02.txt")));
        }
        // Once the lock is released note02 finishes; the two notifications are note01's cancel and
        // note02's result.
        Phone.waitFor(() -> rowIdle(Phone.row(docs, "note02.txt")) && notified() == 2);
        // The cancelled running download is told with download_error_remove, the message for code
        // 0 in the table below.
        assertEquals("note01.txt:" + home.getString(R.string.download_error_remove), Phone.texts(notification(0)));
        assertArrayEquals("Note 2\n".getBytes(), Files.readAllBytes(Phone.local("/My folder/Documents/note02.txt").toPath()));
        // The queued note03 was cancelled before it started, so nothing was written.
        assertFalse(Phone.local("/My folder/Documents/note03.txt").exists());
    }

    @Test
    public void leavingTheMainScreenDropsEveryQueuedDownload() throws Exception {
        final HomeActivity home = Phone.home(server);
        final HostFragment docs = checkNotes(home, 4);
        synchronized (Phone.manager(Phone.downloads)) {
            home.actionMode.finish();
            // note04 waiting means the queue holds checked notes when the service is unbound.
            Phone.waitFor(() -> Phone.row(docs, "note04.txt").tvWaitingDownloadUpload.isShown());
            // The last client unbinds: the phone tells the service.
            Phone.downloads.onUnbind(null);
        }
        // Only one notification comes after the unbind.
        Phone.waitFor(() -> notified() == 1);
        // Items 1 to 3 (the end index is exclusive) have lost their waiting flag.
        for (BaseItem i : docs.mListFolderChild.getList().subList(1, 4))
            assertFalse(i.mName, i.mWaitingDownloadToSDCard);
        assertFalse(Phone.local("/My folder/Documents/note02.txt").exists());
    }

    private static Uri opened(HomeActivity home) throws Exception {
        // Takes the first started ACTION_VIEW intent and returns the file Uri it opens.
        return Phone.started(home, i -> Intent.ACTION_VIEW.equals(i.getAction())).getData();
    }

    @Test
    public void withTheMainScreenOnTopATappedFileAndTheLastOfABatchOpenOnceDownloaded() throws Exception {
        final HomeActivity home = Phone.home(server);
        // With the main screen on top, a finished download is opened straight away.
        Phone.onTop(home);
        shadowOf(Phone.host(home).child_listview).performItemClick(2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Starting download"));
        File readme = Phone.local("/My folder/readme.txt");
        assertEquals(Uri.fromFile(readme), opened(home));
        assertArrayEquals(server.content(server.keyOf("alice", "/My folder/readme.txt")), Files.readAllBytes(readme.toPath()));
        // The row keeps its bar at 100 after the download.
        assertEquals(100, Phone.row(Phone.host(home), "readme.txt").progressBarDownloadUpload.getProgress());
        // Already there with the same size: it opens at once.
        shadowOf(Phone.host(home).child_listview).performItemClick(2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Open file"));
        assertEquals(Uri.fromFile(readme), opened(home));

        checkNotes(home, 2);
        home.actionMode.finish();
        // For a batch only the last file, note02 of two, is opened.
        assertEquals(Uri.fromFile(Phone.local("/My folder/Documents/note02.txt")), opened(home));
        assertEquals(1, notified());
    }

    /** Upload menu, a source from DialogMenuFile, and the picked file handed back as the gallery would. */
    private static void upload(HomeActivity home, int source, String type, File picked) {
        // The upload menu shows the source dialog; the chosen source starts a picker for a result
        // with its MIME type.
        Phone.menu(home, R.id.home_upload);
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(type, pick.getType());
        // Feeds the picked file back as the picker's OK result.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static File onPhone(String name, String text) throws Exception {
        // The source file is written under DCIM on external storage.
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void picturesAndVideosAreUploadedIntoTheFolderShown() throws Exception {
        final HomeActivity home = Phone.home(server);
        // A folder without the upload permission offers no source.
        shadowOf(Phone.host(home).parent_listview).performItemClick(2);
        Phone.menu(home, R.id.home_upload);
        Phone.shows(home, "Projects");
        assertEquals(home.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());

        // Parent item 0 returns to My folder.
        shadowOf(Phone.host(home).parent_listview).performItemClick(0);
        Phone.shows(home, "Documents,Photos,readme.txt");
        upload(home, R.id.choosevideo, "video/*", onPhone("clip.mp4", "video"));
        // The listing refreshes with clip.mp4 in its sorted place.
        Phone.shows(home, "Documents,Photos,clip.mp4,readme.txt");
        assertArrayEquals("video".getBytes(), server.content(server.keyOf("alice", "/My folder/clip.mp4")));
        assertEquals("clip.mp4:" + home.getString(R.string.upload_success), Phone.texts(notification(0)));

        // Child item 1 is Photos.
        shadowOf(Phone.host(home).child_listview).performItemClick(1);
        Phone.shows(home, "blue.png,red.jpg");
        upload(home, R.id.choosephoto, "image/*", onPhone("red.jpg", "photo"));
        // A name already in the folder gets a numbered copy: the second red.jpg is stored as
        // red(1).jpg.
        Phone.shows(home, "blue.png,red(1).jpg,red.jpg");
        assertArrayEquals("photo".getBytes(), server.content(server.keyOf("alice", "/My folder/Photos/red(1).jpg")));
    }

    @Test
    public void aWatchedFolderTellsOfLaterChangesByOthers() throws Exception {
        final HomeActivity home = Phone.home(server);
        // Parent item 1 is Company.
        shadowOf(Phone.host(home).parent_listview).performItemClick(1);
        Phone.shows(home, "Announcements,handbook.txt");
        String folder = server.keyOf("alice", "/Company/Announcements");
        // handbook.txt is deleted on the server while it is still listed, so setting a
        // notification on it fails with "not found".
        Phone.serverSays(server, "alice", "secret1", "<DEL SESSION=\"%s\" PERMANENT=\"Y\"><KEY>" + server.keyOf("alice", "/Company/handbook.txt") + "</KEY></DEL>");
        Phone.quick(home, "handbook.txt", Constant.POPUP_NOTIFICATION);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.waitFor(() -> "not found".equals(ShadowToast.getTextOfLatestToast()));

        Phone.quick(home, "Announcements", Constant.POPUP_NOTIFICATION);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The toast confirms the setting, and the server's INFO reply then carries
        // NOTIFICATION="Y".
        Phone.waitFor(() -> home.getString(R.string.toast_set_notification_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Phone.serverSays(server, "alice", "secret1", "<INFO SESSION=\"%s\"><KEY>" + folder + "</KEY></INFO>").contains("NOTIFICATION=\"Y\""));

        // bob, another user, adds a Plans folder inside the watched folder.
        Phone.serverSays(server, "bob", "secret2", "<PUT SESSION=\"%s\"><DIR NAME=\"Plans\" PKEY=\"" + folder + "\"/></PUT>");
        // A refresh of the child list makes the app look for changes and post notification 1.
        Phone.host(home).onRefresh(Phone.host(home).child_listview);
        Phone.waitFor(() -> shadowOf(Phone.notifications()).getNotification(1) != null);
        Notification n = shadowOf(Phone.notifications()).getNotification(1);
        assertEquals("Notification:Notification 1 new updates", Phone.texts(n));
        // Its tap opens the notification list (MemoHistoryJobsTest follows it there).
        assertEquals(HistoryActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Inside it, its row in the parent pane keeps a title beside the bell.
        Phone.waitFor(() -> Phone.host(home).mListFolderChild.getItem(0).isNotification());
        shadowOf(Phone.host(home).child_listview).performItemClick(0);
        HostFragment inside = Phone.shows(home, "Plans,welcome.txt");
        // The watched row in the parent pane, found by its visible bell, still gives its title
        // some width.
        assertTrue(Phone.row(inside.parent_listview, SubFolderFileCell.class, c -> c.imvNotification.isShown()).tvTitle.getWidth() > 0);
    }

    @Test
    public void transferStatusCodesGiveTheirMessages() {
        // Codes 3 and 4 share a message. The negative codes split: -2 is unknown for downloads but
        // no space for uploads, and -3 is unknown for downloads but no permission for uploads.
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
