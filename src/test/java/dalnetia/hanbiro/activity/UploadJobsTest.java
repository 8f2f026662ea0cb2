/*
 * Robolectric tests of the two ways a phone photo reaches the server: the camera upload that
 * reacts to new media-store rows, and images handed to the app by a share intent. A Media
 * provider, registered for MediaStore.AUTHORITY before each test, serves as the media store. photo
 * writes the bytes under DCIM/Camera and inserts a row, and the insert notifies observers of the
 * new item's URI. Each upload is checked by waitForFile, which waits until alice's path has a key
 * with non-empty bytes and returns them for a byte-for-byte comparison. Where an upload must not
 * happen, the test pauses briefly and asserts that the path has no key.
 */
package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.HandlerThread;
import android.provider.MediaStore;

import dalnetia.hanbiro.activity.controller.CameraUploadService;
import dalnetia.hanbiro.activity.dialog.ChooseDestFolderDialog;
import dalnetia.hanbiro.activity.infrastructure.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest extends Phone {
    /** The phone's media store: the images the camera and the gallery add. */
    public static class Media extends ContentProvider {
        /**
         * Rows follow the column order that query declares: id counting from 1, display name, file
         * path, and DATE_ADDED in seconds. Rows are only ever added, because delete and update
         * change nothing.
         */
        private final List<Object[]> rows = new ArrayList<>();
        /** Every cursor handed out, for the check that each is closed. */
        final List<Cursor> given = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // This column order must match the Object[] built in insert, because
            // MatrixCursor.addRow takes values by position.
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED });
            // A URI ending in "media", such as EXTERNAL_CONTENT_URI, returns every row. Any other
            // last segment returns only the row whose id matches it, so .../media/2 yields the
            // second photo and an unknown id yields an empty cursor.
            for (Object[] row : rows)
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(row[0].toString()))
                    c.addRow(row);
            // The cursor is recorded before it is returned, so the camera test can later wait
            // until every cursor the app opened is closed.
            given.add(c);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is taken before the add: with two rows present, the new row gets id 3.
            rows.add(new Object[] { rows.size() + 1, values.getAsString(MediaStore.Images.Media.DISPLAY_NAME),
                    values.getAsString(MediaStore.Images.Media.DATA), System.currentTimeMillis() / 1000 });
            // After the add, rows.size() equals that id, so the returned URI (for example
            // .../media/3) resolves in query to exactly this row.
            Uri item = ContentUris.withAppendedId(uri, rows.size());
            // Observers registered on media URIs learn of the new photo only through this
            // notification; without it, nothing would react to photo.
            getContext().getContentResolver().notifyChange(item, null);
            return item;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Media media;

    @Before
    public void mediaStore() {
        // A fresh Media is created for each test, so every test starts with an empty store, and
        // the app resolver's media calls land here.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** A photo saved on the phone and added to its media store. */
    private static Uri photo(String name, byte[] data) throws Exception {
        // mkdirs covers the first photo, when DCIM/Camera does not exist yet under the emulated
        // external storage.
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        // The returned item URI is what the share test puts into its intents.
        return Phone.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * The key is looked up again on each check, because it can exist before any bytes do. An empty
     * array counts as not yet arrived, so a zero-byte photo would never end this wait.
     */
    private byte[] waitForFile(final String path) throws Exception {
        Phone.waitFor(() -> server.keyOf("alice", path) != null && server.content(server.keyOf("alice", path)) != null
                && server.content(server.keyOf("alice", path)).length > 0);
        return server.content(server.keyOf("alice", path));
    }

    @Test
    public void cameraPhotosGoToTheServerWhileAutoUploadIsOnAndTheNetworkRuleAllows() throws Exception {
        HomeActivity home = Phone.home(server, "alice", "secret1");
        SettingActivity s = Phone.settings(home);
        s.findViewById(R.id.btAutoUpLoad).performClick();
        s.findViewById(R.id.btDone_).performClick();
        // The phone runs the service the switch started.
        ServiceController<CameraUploadService> service = Robolectric.buildService(CameraUploadService.class).create();
        // The shadow ActivityManager is told that CameraUploadService is running, for any code
        // that checks the running-services list.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(Phone.app(), CameraUploadService.class);
        shadowOf((ActivityManager) Phone.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // Camera uploads are expected under My folder/Camera, in a subfolder named after
        // Build.MODEL.
        String folder = "/My folder/Camera/" + Build.MODEL + "/";
        photo("IMG_1.jpg", new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, waitForFile(folder + "IMG_1.jpg"));
        photo("IMG_2.jpg", new byte[] { 4, 5 });
        assertArrayEquals(new byte[] { 4, 5 }, waitForFile(folder + "IMG_2.jpg"));
        // Each look into the media store lets go of its cursor.
        Phone.waitFor(() -> media.given.stream().allMatch(Cursor::isClosed));

        // Wi-Fi only, and the phone is on mobile data.
        s = Phone.settings(home);
        s.findViewById(R.id.radio_wifi).performClick();
        s.findViewById(R.id.btDone_).performClick();
        photo("IMG_3.jpg", new byte[] { 6 });
        // This loop finds the live thread named CameraUpload. If none exists, observer stays null
        // and the next line fails with a NullPointerException.
        HandlerThread observer = null;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("CameraUpload") && t.isAlive())
                observer = (HandlerThread) t;
        // Running whatever the observer's looper has queued lets it handle the IMG_3 change first.
        // The 300 ms pause then gives any upload it started time to arrive.
        shadowOf(observer.getLooper()).idle();
        Thread.sleep(300);
        // The expected outcome is a missing key, which gives no event to wait for; hence the fixed
        // pause.
        assertNull(server.keyOf("alice", folder + "IMG_3.jpg"));

        // Switched off: the service stops.
        s = Phone.settings(home);
        s.findViewById(R.id.btAutoUpLoad).performClick();
        s.findViewById(R.id.btDone_).performClick();
        assertTrue(Phone.camera(shadowOf(Phone.app()).getNextStoppedService()));
        // Robolectric only records a stop request, so the test destroys the instance it built. The
        // next photo then checks that nothing uploads afterwards.
        service.destroy();
        photo("IMG_4.jpg", new byte[] { 7 });
        Thread.sleep(300);
        assertNull(server.keyOf("alice", folder + "IMG_4.jpg"));
    }

    @Test
    public void sharedImagesAreUploadedToAChosenFolderWithUploadPermission() throws Exception {
        Phone.setUp();
        ArrayList<Uri> images = new ArrayList<>();
        images.add(photo("a.jpg", new byte[] { 10, 11 }));
        images.add(photo("b.jpg", new byte[] { 12 }));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);

        // Logged out: the screen logs in with its own form.
        LoginForUploadActivity login = Robolectric.buildActivity(LoginForUploadActivity.class, send).setup().get();
        Phone.login(login, server.domain(), "alice", "secret1");
        UploadFromGalleryActivity upload = Phone.next(login, UploadFromGalleryActivity.class);
        // Auto-login was not chosen, so the login above must leave no password under
        // cloudisk_pass.
        assertNull("no password kept without auto-login", Prefs.getPreferren(login, "cloudisk_pass"));

        // A folder without the upload permission is refused; then My folder > Photos is chosen.
        ChooseDestFolderDialog dialog = Phone.dialog();
        Phone.select(dialog, "Shared with me", false);
        dialog.findViewById(R.id.btOK).performClick();
        // The same dialog object is reused for the next selections after this refusal.
        assertEquals(upload.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        Phone.select(dialog, "My folder", true);
        Phone.select(dialog, "Photos", false);
        dialog.findViewById(R.id.btOK).performClick();
        assertArrayEquals(new byte[] { 10, 11 }, waitForFile("/My folder/Photos/a.jpg"));
        assertArrayEquals(new byte[] { 12 }, waitForFile("/My folder/Photos/b.jpg"));
        // The first notification's texts, joined with a colon, must read as the upload title
        // followed by the completed message. The wait covers the notification arriving after the
        // files.
        Phone.waitFor(() -> Phone.texts(shadowOf(Phone.notifications()).getNotification(0)).equals(
                upload.getString(R.string.cloud_disk_upload) + ":" + upload.getString(R.string.cloud_disk_upload_complete)));

        // Logged in: one image goes straight to the folder choice.
        Intent one = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo("c.jpg", new byte[] { 13 }));
        LoginForUploadActivity again = Robolectric.buildActivity(LoginForUploadActivity.class, one).setup().get();
        // The activity is already finishing right after setup, so it passed straight on without
        // showing its form.
        assertTrue(again.isFinishing());
        Phone.next(again, UploadFromGalleryActivity.class);
        dialog = Phone.dialog();
        Phone.select(dialog, "My folder", false);
        dialog.findViewById(R.id.btOK).performClick();
        assertArrayEquals(new byte[] { 13 }, waitForFile("/My folder/c.jpg"));
    }
}
