package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import dalnetia.hanbiro.activity.controller.FileThumbManager;
import dalnetia.hanbiro.activity.fragment.HostFragment;
import dalnetia.hanbiro.activity.infrastructure.Cache;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;
import dalnetia.hanbiro.activity.view.SubFolderFileCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import stubs.server.CloudDiskServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
    private CloudDiskServer server;
    private HomeActivity home;

    @Before
    public void startServer() throws Exception {
        Cache.getInstance().evictAll();
        server = CloudDiskServer.start();
        TransferJobsTest.bindServices();
        home = Phone.home(server, "alice", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static String names(ListFileFolderModel list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            sb.append(i > 0 ? "," : "").append(list.getItem(i).mName);
        return sb.toString();
    }

    /** Runs the posted UI work, lets the worker answer, and runs what it posted. */
    static void settle() throws Exception {
        Phone.waitFor(() -> true);
        Thread.sleep(200);
        Phone.waitFor(() -> true);
    }

    /** Waits until the level on screen lists these children; returns its fragment. */
    static HostFragment shows(HomeActivity home, String children) throws Exception {
        try {
            Phone.waitFor(() -> names(Phone.host(home).mListFolderChild).equals(children));
        } catch (AssertionError e) {
            throw new AssertionError("expected " + children + " but " + names(Phone.host(home).mListFolderChild));
        }
        settle();
        return Phone.host(home);
    }

    static BaseItem item(HomeActivity home, String name) {
        for (BaseItem i : Phone.host(home).mListFolderChild.getList())
            if (i.mName.equals(name))
                return i;
        throw new AssertionError(name);
    }

    /** The action ids the row's arrow offers, in order; the popup stays open. */
    static String offers(HomeActivity home, String name) {
        ((SubFolderFileCell) item(home, name).mCell).imvArrow.performClick();
        ViewGroup buttons = (ViewGroup) home.quickActionPopup.getContentView();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buttons.getChildCount(); i++)
            sb.append(i > 0 ? "," : "").append(buttons.getChildAt(i).getTag());
        return sb.toString();
    }

    /** Taps the row's arrow, then the quick action's button. */
    static void quick(HomeActivity home, String name, int action) {
        offers(home, name);
        ViewGroup buttons = (ViewGroup) home.quickActionPopup.getContentView();
        buttons.findViewWithTag(action).performClick();
    }

    /** Picks a multi-select action from the menu, checks the rows and confirms with the close button. */
    static void checked(HomeActivity home, int action, int... rows) throws Exception {
        TransferJobsTest.menu(home, action);
        settle();
        for (int row : rows) {
            shadowOf(Phone.host(home).child_listview).performItemClick(row);
            settle();
        }
        home.findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android")).performClick();
    }

    /** Rows drawn in the level's child list. */
    static int rows(HostFragment f) {
        int n = 0;
        for (int i = 0; i < f.child_listview.getChildCount(); i++)
            n += f.child_listview.getChildAt(i) instanceof SubFolderFileCell ? 1 : 0;
        return n;
    }

    /** Drags the list down from its top and lets go. */
    private static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    private static String notes(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++)
            sb.append(i > from ? "," : "").append(String.format("note%02d.txt", i));
        return sb.toString();
    }

    @Test
    public void bothPanesDrillDownAndBackPageByTwentyRefreshAndShowThumbnails() throws Exception {
        final HostFragment root = Phone.host(home);
        shadowOf(root.parent_listview).performItemClick(1);
        shows(home, "Announcements,handbook.txt");
        shadowOf(root.child_listview).performItemClick(0);
        HostFragment level = shows(home, "welcome.txt");
        assertEquals("Announcements", names(level.mListFolderParent.trimFileItem()));
        home.onBackPressed();
        settle();
        assertSame(root, Phone.host(home));

        shadowOf(root.parent_listview).performItemClick(0);
        shows(home, "Documents,Photos,readme.txt");
        shadowOf(root.child_listview).performItemClick(0);
        // Drawing the last row of a full page of 20 loads the next page.
        HostFragment docs = shows(home, notes(1, 25));
        assertFalse(docs.child_listview.isShowLoadMore());

        TransferJobsTest.serverSays(server, "alice", "secret1",
                "<PUT SESSION=\"%s\"><DIR NAME=\"Old\" PKEY=\"" + docs.mChidKey + "\"/></PUT>");
        docs.child_listview.setSelection(0);
        settle();
        pull(docs.child_listview);
        shows(home, "Old," + notes(1, 19));
        assertTrue(docs.child_listview.isShowLoadMore());
        docs.child_listview.setSelection(19);
        shows(home, "Old," + notes(1, 25));
        assertFalse(docs.child_listview.isShowLoadMore());

        home.onBackPressed();
        settle();
        shadowOf(root.child_listview).performItemClick(1);
        final HostFragment photos = shows(home, "blue.png,red.jpg");
        for (final BaseItem image : photos.mListFolderChild.getList())
            Phone.waitFor(() -> FileThumbManager.getInstance(home).isExist(image.mKey)
                    && ((SubFolderFileCell) image.mCell).imvIcon.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((SubFolderFileCell) image.mCell).imvIcon.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void favouritesTabListsStarredItemsAndSearchTheMatches() throws Exception {
        quick(home, "readme.txt", Constant.POPUP_FAVOURITE);
        settle();
        checked(home, R.id.sub_action_favorite, 0, 1);
        settle();
        home.btnFarvorite.performClick();
        HostFragment fav = shows(home, "Documents,Photos,readme.txt");
        assertEquals("Favorite", names(fav.mListFolderParent));

        quick(home, "Photos", Constant.POPUP_UN_FAVOURITE);
        shows(home, "Documents,readme.txt");
        checked(home, R.id.sub_action_un_favorite, 0, 1);
        fav = shows(home, "");
        assertEquals(0, rows(fav));

        home.searchBox.setText("note2 ");
        home.searchBox.onEditorAction(0);
        HostFragment search = shows(home, notes(20, 25));
        assertEquals("Search", names(search.mListFolderParent));
    }

    private Intent opened() throws Exception {
        final Intent[] view = new Intent[1];
        Phone.waitFor(() -> {
            for (Intent i; view[0] == null && (i = shadowOf(home).getNextStartedActivity()) != null; )
                view[0] = Intent.ACTION_VIEW.equals(i.getAction()) ? i : null;
            return view[0] != null;
        });
        return view[0];
    }

    @Test
    public void fileIsDownloadedWithProgressThenOpenedAndOpensAtOnceWhenThere() throws Exception {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(home, HomeActivity.class);
        shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        BaseItem readme = item(home, "readme.txt");
        shadowOf(Phone.host(home).child_listview).performItemClick(2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Starting download"));
        File local = new File(opened().getData().getPath());
        assertTrue(local.getPath().endsWith("/My folder/readme.txt"));
        assertArrayEquals(server.content(server.keyOf("alice", "/My folder/readme.txt")), Files.readAllBytes(local.toPath()));
        assertEquals(100, ((SubFolderFileCell) readme.mCell).progressBarDownloadUpload.getProgress());

        home.btnHome.performClick();
        shows(home, "Documents,Photos,readme.txt");
        shadowOf(Phone.host(home).child_listview).performItemClick(2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Open file"));
        assertEquals(local, new File(opened().getData().getPath()));
    }
}
