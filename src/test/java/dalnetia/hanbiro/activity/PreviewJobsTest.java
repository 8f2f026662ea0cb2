/*
 * Drives the image preview end to end against the test server from the Phone base class. Each test
 * logs in, opens a folder on the main screen and taps an image, then checks what the preview
 * shows, the local copy and what reaches the server. The helpers build that path: gallery seeds
 * extra images through the server protocol, folder logs in and opens a row, and redPreview opens
 * the Photos entry and waits for its picture. The tests cover paging and downloads, rotate with
 * save, upload and cancel, and the favourite, memo, share, rename, unfavourite and delete menu
 * actions.
 */
package dalnetia.hanbiro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import dalnetia.hanbiro.activity.custom.zoomimageview.TouchImageView;
import dalnetia.hanbiro.activity.custom.zoomimageview.TouchViewPager;
import dalnetia.hanbiro.activity.fragment.HostFragment;
import dalnetia.hanbiro.activity.infrastructure.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs of the image preview (issue 7, items 9 and 10). */
@RunWith(RobolectricTestRunner.class)
public class PreviewJobsTest extends Phone {
    @Before
    public void touchMode() {
        // The screen in touch mode, as after the user's first touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** Logs in with the main screen on top (so a finished download opens) and opens the folder at row. */
    private HomeActivity folder(int row, String names) throws Exception {
        HomeActivity home = Phone.home(server);
        Phone.onTop(home);
        HostFragment root = Phone.host(home);
        // Tapping a folder row replaces the host fragment, so the wait polls until host() returns
        // a different fragment instead of sleeping.
        shadowOf(root.child_listview).performItemClick(row);
        Phone.waitFor(() -> Phone.host(home) != root);
        // names is passed to Phone.shows as written, for example "blue.png,red.jpg"; null skips
        // that check.
        if (names != null)
            Phone.shows(home, names);
        return home;
    }

    /** alice's My folder gets a Gallery of count copies of blue.png, uploaded by another client. */
    private void gallery(int count) throws Exception {
        // A session of its own, apart from the one the phone logs in with, so these uploads come
        // from outside the app.
        String s = Phone.session(server, "alice", "secret1");
        // Every copy reuses the bytes of the existing blue.png, so the size declared in each PUT
        // is png.length.
        byte[] png = server.content(server.keyOf("alice", "/My folder/Photos/blue.png"));
        // Creates Gallery under the parent key "my" and keeps the new directory's key from the
        // reply as the parent for the file PUTs.
        String dir = key(Phone.post(server, "", "<XML><PUT SESSION=\"" + s + "\"><DIR NAME=\"Gallery\" PKEY=\"my\"/></PUT></XML>"));
        for (int i = 1; i <= count; i++) {
            // The index is zero-padded to two digits: i = 5 gives img05.png and i = 12 gives
            // img12.png.
            String put = "<XML><PUT SESSION=\"" + s + "\"><FILE NAME=\"img" + (i < 10 ? "0" : "") + i + ".png\" SIZE=\"" + png.length + "\" PKEY=\"" + dir + "\"/></PUT></XML>";
            // Two requests per file: the PUT reply carries the new file's key, then the whole PNG
            // is posted to the upload URL at offset 0.
            Phone.post(server, "?do=upload&session=" + s + "&key=" + key(Phone.post(server, "", put)) + "&offset=0", png);
        }
    }

    /**
     * Returns the first KEY value of a reply, for example ab12 from ' KEY="ab12"'. The leading
     * space keeps PKEY= from matching. A reply without a KEY fails the test and prints the reply.
     */
    private static String key(String reply) {
        Matcher m = Pattern.compile(" KEY=\"(\\w+)\"").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    @Test
    public void previewOpensOnTheTappedImageSwipesDownloadsAndLoadsTheNextPage() throws Exception {
        // 45 images make the folder list only 20 at first, with a load-more row, so the preview
        // must fetch two more pages itself.
        gallery(45);
        final HomeActivity home = folder(1, null);
        final HostFragment folder = Phone.host(home);
        // The pager starts from this first page of 20, so the later growth of its adapter shows
        // the preview's own paging.
        Phone.waitFor(() -> folder.mListFolderChild.getCount() == 20 && folder.child_listview.isShowLoadMore());
        shadowOf(folder.child_listview).performItemClick(0);
        final PreviewBitmapActivity preview = Phone.next(home, PreviewBitmapActivity.class);
        final TouchViewPager pager = (TouchViewPager) preview.findViewById(R.id.viewPaper);
        assertEquals("img01.png", title(preview));
        // The first image must be decoded before the swipe, so the next checks concern only item
        // 1.
        Phone.waitFor(() -> pager.getCurrentCell().getTouchImageView().getDrawable() != null);

        // Swiping to an image that is not yet local starts its download: the horizontal bar
        // becomes visible, then the picture appears with the bar at 100.
        pager.setCurrentItem(1);
        Phone.waitFor(() -> pager.getCurrentCell().getPgHor().getVisibility() == View.VISIBLE);
        Phone.waitFor(() -> pager.getCurrentCell().getTouchImageView().getDrawable() != null);
        assertEquals(100, pager.getCurrentCell().getPgHor().getProgress());
        // The downloaded file must match the server's bytes exactly.
        byte[] png = server.content(server.keyOf("alice", "/My folder/Gallery/img02.png"));
        assertArrayEquals(png, Files.readAllBytes(Phone.local("/My folder/Gallery/img02.png").toPath()));

        // Reaching the last loaded item loads the next page: index 19 grows the adapter from 20 to
        // 40, index 39 grows it to 45, and index 44 is img45.png.
        pager.setCurrentItem(19);
        Phone.waitFor(() -> pager.getAdapter().getCount() == 40);
        pager.setCurrentItem(39);
        Phone.waitFor(() -> pager.getAdapter().getCount() == 45);
        pager.setCurrentItem(44);
        assertEquals("img45.png", title(preview));
    }

    /** The preview of red.jpg in Photos, opened from the main screen. */
    private PreviewBitmapActivity redPreview(HomeActivity home) throws Exception {
        // Row 1 is red.jpg, given the Photos listing blue.png then red.jpg that the callers check
        // first.
        shadowOf(Phone.host(home).child_listview).performItemClick(1);
        final PreviewBitmapActivity preview = Phone.next(home, PreviewBitmapActivity.class);
        Phone.waitFor(() -> pager(preview).getCurrentCell().getTouchImageView().getDrawable() != null);
        return preview;
    }

    private static TouchViewPager pager(PreviewBitmapActivity preview) {
        return (TouchViewPager) preview.findViewById(R.id.viewPaper);
    }

    /** Width x height: red.jpg is 64x48, turned once 48x64. */
    private static String size(File image) {
        // Decodes the whole file, so the result reflects what was written to disk, not what the
        // view shows.
        Bitmap b = BitmapFactory.decodeFile(image.getPath());
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void rotatedImageIsSavedAndUploadedOverItsKeyAndCancelUndoesIt() throws Exception {
        final HomeActivity home = folder(1, "blue.png,red.jpg");
        final PreviewBitmapActivity preview = redPreview(home);
        final String key = server.keyOf("alice", "/My folder/Photos/red.jpg");
        final byte[] original = server.content(key);
        final File red = Phone.local("/My folder/Photos/red.jpg");
        // First round, rotate then Cancel: nothing is written and the local file stays 64x48.
        Phone.menu(preview, R.id.preview_sub_action_edit);
        preview.findViewById(R.id.btRotateBitmap).performClick();
        preview.findViewById(R.id.btCancel).performClick();
        assertEquals("64x48", size(red));

        // Done and then Cancel are both pressed inside this block, so Cancel acts while item 1 is
        // still marked as uploading.
        synchronized (Phone.manager(Phone.previews)) {
            Phone.menu(preview, R.id.preview_sub_action_edit);
            preview.findViewById(R.id.btRotateBitmap).performClick();
            preview.findViewById(R.id.btDone).performClick();
            // mUploadToSDCard on item 1 turns true once Done has saved the rotated file and
            // started its upload.
            Phone.waitFor(() -> Phone.host(home).mListFolderChild.getItem(1).mUploadToSDCard);
            assertEquals("48x64", size(red));
            preview.findViewById(R.id.btCancel).performClick();
            // Cancel clears the flag again.
            Phone.waitFor(() -> !Phone.host(home).mListFolderChild.getItem(1).mUploadToSDCard);
        }
        // Cancelling the upload also turns the local file back to 64x48. The toast is the file
        // name followed by the upload_error_remove text, and the server copy keeps its original
        // bytes.
        Phone.waitFor(() -> size(red).equals("64x48"));
        assertEquals("red.jpg" + preview.getString(R.string.upload_error_remove), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(original, server.content(key));
        // The user looks first: the cancelled upload's worker winds down (JOBS.md 2.7).
        Thread.sleep(300);

        Phone.menu(preview, R.id.preview_sub_action_edit);
        // Edit mode hides the action bar, and it comes back once the upload has finished.
        assertFalse(preview.getSupportActionBar().isShowing());
        preview.findViewById(R.id.btRotateBitmap).performClick();
        preview.findViewById(R.id.btDone).performClick();
        // The upload counts as done when the server's bytes equal the rotated local file.
        Phone.waitFor(() -> Arrays.equals(server.content(key), Files.readAllBytes(red.toPath())));
        Phone.waitFor(() -> preview.getSupportActionBar().isShowing());
        assertEquals("48x64", size(red));
        // The saved image is shown as it is, not turned once more.
        final TouchImageView view = pager(preview).getCurrentCell().getTouchImageView();
        Phone.waitFor(() -> view.getDrawable().getIntrinsicHeight() > view.getDrawable().getIntrinsicWidth());
        // Maps the drawable's bounds through the image matrix, so the check covers the displayed
        // shape: one more turn would show it wider than tall.
        RectF shown = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
        view.getImageMatrix().mapRect(shown);
        assertTrue(shown.height() > shown.width());
        // The upload replaced the content in place, so the path still resolves to the same key.
        assertEquals(key, server.keyOf("alice", "/My folder/Photos/red.jpg"));

        // An image whose download failed is not there to edit: no Done is offered.
        Phone.serverSays(server, "alice", "secret1", "<DEL SESSION=\"%s\" PERMANENT=\"Y\"><KEY>" + server.keyOf("alice", "/My folder/Photos/blue.png") + "</KEY></DEL>");
        pager(preview).setCurrentItem(0);
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("blue.png"));
        Phone.menu(preview, R.id.preview_sub_action_edit);
        assertEquals(View.GONE, preview.findViewById(R.id.reConfirm).getVisibility());
    }

    /**
     * Fetches the server's INFO reply for key through its own alice session; the %s placeholder
     * takes that session.
     */
    private String info(String key) throws Exception {
        return Phone.serverSays(server, "alice", "secret1", "<INFO SESSION=\"%s\"><KEY>" + key + "</KEY></INFO>");
    }

    private static void rename(PreviewBitmapActivity preview, String name) {
        Phone.menu(preview, R.id.preview_sub_action_rename);
        Phone.name(name);
    }

    /**
     * Reads the name in the action bar's custom view, which follows the pager and changes after a
     * rename.
     */
    private static String title(PreviewBitmapActivity preview) {
        return ((TextView) preview.getSupportActionBar().getCustomView().findViewById(R.id.tv_memo_name)).getText().toString();
    }

    @Test
    public void previewActionsReachTheServerAndThePhone() throws Exception {
        final HomeActivity home = folder(1, "blue.png,red.jpg");
        final PreviewBitmapActivity preview = redPreview(home);
        final String key = server.keyOf("alice", "/My folder/Photos/red.jpg");
        // Favourite is checked on the server, where INFO must report STAR="Y".
        Phone.menu(preview, R.id.preview_sub_action_favorite);
        Phone.waitFor(() -> info(key).contains("STAR=\"Y\""));

        Phone.menu(preview, R.id.preview_sub_action_memo);
        Intent memo = shadowOf(preview).getNextStartedActivity();
        // Memo starts MemoHistoryActivity with the memo-history extra set to 1 and leaves the
        // previewed item, the same key, on the app object.
        assertEquals(MemoHistoryActivity.class.getName() + ":1", memo.getComponent().getClassName() + ":" + memo.getIntExtra(Constant.ACTIVITY_MEMO_HISOTRY, 0));
        assertEquals(key, preview.getApp().getItem().mKey);

        Phone.menu(preview, R.id.preview_sub_action_share);
        // Share starts a chooser. The wrapped ACTION_SEND intent carries a file Uri of the local
        // copy.
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(Phone.local("/My folder/Photos/red.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Renaming to a name already in Photos must raise the "same name exists" alert. The second
        // rename keeps the key and moves the local file too.
        rename(preview, "blue.png");
        Phone.waitFor(() -> "same name exists".equals(Phone.alert()) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        rename(preview, "sunset.jpg");
        Phone.waitFor(() -> title(preview).equals("sunset.jpg"));
        assertEquals(key, server.keyOf("alice", "/My folder/Photos/sunset.jpg"));
        assertTrue(Phone.local("/My folder/Photos/sunset.jpg").isFile());
        preview.findViewById(R.id.btn_memo_back).performClick();
        assertTrue(preview.isFinishing());

        // On the Favorites tab the preview offers unfavourite instead.
        home.getSupportActionBar().getCustomView().findViewById(R.id.btn_favorite).performClick();
        Phone.shows(home, "sunset.jpg");
        // sunset.jpg is the only entry shown on the Favorites tab, so it is row 0.
        shadowOf(Phone.host(home).child_listview).performItemClick(0);
        final PreviewBitmapActivity fav = Phone.next(home, PreviewBitmapActivity.class);
        Phone.menu(fav, R.id.preview_sub_action_unfavorite);
        Phone.waitFor(() -> info(key).contains("STAR=\"N\""));
        // Delete moves the file to Trash on the server under the same key, removes the local copy
        // and closes the preview.
        Phone.menu(fav, R.id.preview_sub_action_delete);
        Phone.waitFor(() -> fav.isFinishing());
        assertEquals(key, server.keyOf("alice", "/Trash/sunset.jpg"));
        assertFalse(Phone.local("/My folder/Photos/sunset.jpg").exists());
    }
}
