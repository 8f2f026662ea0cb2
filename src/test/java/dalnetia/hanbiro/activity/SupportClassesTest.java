/*
 * Robolectric checks of helper classes on their own, with no server: local file and thumbnail
 * storage, the soft-keyboard helper, MIME lookup by extension and the pull-to-refresh list. Each
 * test builds its own context or bare Activity, drives the class through its public calls and then
 * checks the result on disk, in the input method shadow or in the recorded listener calls. The
 * drag helper sends down, move and up touch events and then idles the main looper, so animations
 * and posted callbacks finish before the assertions.
 */
package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import dalnetia.hanbiro.activity.controller.FileFolderManager;
import dalnetia.hanbiro.activity.controller.FileThumbManager;
import dalnetia.hanbiro.activity.infrastructure.MimeTypes;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.listview.LoadMoreListView;
import dalnetia.hanbiro.activity.listview.RefreshableListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class SupportClassesTest {

    @Test
    public void downloadsAndThumbnailsRoundTripUnderTheUserFolder() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Domain and user id must be stored before the manager is built; they choose the user
        // folder, dalnetia/disk.example/alice/files, checked below.
        Prefs.setPreferren(ctx, "cloudisk_domain", "disk.example");
        Prefs.setPreferren(ctx, "cloudisk_id", "alice");
        FileFolderManager fm = new FileFolderManager(ctx);
        // The local path is the manager's current path plus the file name, while the checks after
        // setDefault use server-style paths such as /My/a.txt.
        fm.setPath("/My/a.txt");
        String local = fm.getPath() + "/a.txt";
        fm.storeFileWithFullPath(local, new ByteArrayInputStream("hello".getBytes()));
        // Resetting the path makes getFileNames list the user folder's top level, which is just
        // My.
        fm.setDefault();
        assertTrue(fm.isExist("/My/a.txt"));
        // 5 is the byte count of "hello".
        assertEquals(5, fm.getSizeFile("/My/a.txt"));
        assertArrayEquals(new String[] {"My"}, fm.getFileNames());
        // LoginActivity.trimCache ages the files under this folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "dalnetia/disk.example/alice/files/My/a.txt").isFile());
        // Removal takes the local path, while isExist is asked with the server-style path.
        fm.removeFile(local);
        assertFalse(fm.isExist("/My/a.txt"));

        FileThumbManager thumbs = new FileThumbManager(ctx);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG is stored so that readFile has an image it can decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Thumbnails are stored under a file key, not under a path.
        thumbs.storeFile("KEY7", new ByteArrayInputStream(png.toByteArray()));
        assertTrue(thumbs.isExist("KEY7"));
        assertNotNull(thumbs.readFile("KEY7"));
        thumbs.removeFileThumb("KEY7");
        assertFalse(thumbs.isExist("KEY7"));
    }

    @Test
    public void theKeyboardShowsForTheFocusedFieldAndNotWithNone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        BaseActivity.showSoftKeyboard(activity);
        // With no focused view the helper has nothing to open the keyboard for, so it stays
        // hidden.
        assertFalse(keyboard.isSoftInputVisible());
        shadowOf(activity).setCurrentFocus(field);
        BaseActivity.showSoftKeyboard(activity);
        assertTrue(keyboard.isSoftInputVisible());
    }

    @Test
    public void anAddedMimeTypeIsFoundByItsExtension() {
        MimeTypes types = new MimeTypes();
        // The extension is registered with its leading dot; the lookup of "notes.Memo" expects the
        // match to ignore case.
        types.put("text/x-memo", ".memo");
        assertEquals("text/x-memo", types.getMimeType("notes.Memo"));
    }

    @Test
    public void pullRefreshesWithTheListAndTapsKeepAdapterPositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RefreshableListView list = new RefreshableListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        activity.setContentView(list);
        // Lets layout and the list's startup work run before any touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final List<Object> refreshed = new ArrayList<Object>();
        final List<Integer> clicked = new ArrayList<Integer>();
        list.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
            @Override
            public void onRefresh(LoadMoreListView listView) {
                refreshed.add(listView);
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));

        // Pulling from y=5 to y=300 drags well past the top and starts one refresh.
        drag(list, 5, 300);
        drag(list, 5, 300); // ignored while refreshing
        // Exactly one refresh, with the list itself passed to the listener.
        assertEquals(Arrays.<Object>asList(list), refreshed);
        list.completeRefreshing();
        // Idling after completeRefreshing lets the header settle, so row tops are final before the
        // tap.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView && "b".equals(((TextView) row).getText().toString())) {
                // Equal from and to positions make a plain tap: down and up with no move.
                drag(list, row.getTop() + 5, row.getTop() + 5);
            }
        }
        // The tap on "b" reports position 1, so the refresh header does not shift adapter
        // positions.
        assertEquals(Arrays.asList(1), clicked);
    }

    private static void drag(RefreshableListView list, float fromY, float toY) {
        // All events share one down time t and are spaced 10 ms apart; a drag moves through the
        // midpoint before reaching toY.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        if (toY != fromY) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, (fromY + toY) / 2, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, toY, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, toY, 0));
        // A full second of idle time lets any refresh animation and any posted click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
