package dalnetia.hanbiro.activity;

import static dalnetia.hanbiro.activity.BrowseJobsTest.checked;
import static dalnetia.hanbiro.activity.BrowseJobsTest.item;
import static dalnetia.hanbiro.activity.BrowseJobsTest.offers;
import static dalnetia.hanbiro.activity.BrowseJobsTest.quick;
import static dalnetia.hanbiro.activity.BrowseJobsTest.rows;
import static dalnetia.hanbiro.activity.BrowseJobsTest.settle;
import static dalnetia.hanbiro.activity.BrowseJobsTest.shows;
import static dalnetia.hanbiro.activity.infrastructure.Constant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import dalnetia.hanbiro.activity.infrastructure.Cache;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.view.SubFolderFileCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.CloudDiskServer;

@RunWith(RobolectricTestRunner.class)
public class FileActionsJobsTest {
    private CloudDiskServer server;
    private HomeActivity home;

    @Before
    public void startServer() throws Exception {
        Cache.getInstance().evictAll();
        server = CloudDiskServer.start();
        home = Phone.home(server, "alice", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Types into the name dialog and taps OK. */
    private static void name(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        EditText ed = d.findViewById(R.id.edName);
        ed.setText(text);
        ed.requestFocus();
        d.findViewById(R.id.btOK).performClick();
    }

    /** More, then Rename, then the new name. */
    private void rename(String item, String to) {
        quick(home, item, POPUP_MORE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        name(to);
    }

    private static ListView folders() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.listView);
    }

    /** The folders the destination dialog lists. */
    private static String dest() throws Exception {
        settle();
        ListAdapter a = ((HeaderViewListAdapter) folders().getAdapter()).getWrappedAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++)
            sb.append(i > 0 ? "," : "").append(((BaseItem) a.getItem(i)).mName);
        return sb.toString();
    }

    private static void into(int row) throws Exception {
        Phone.waitFor(() -> folders().getChildCount() > row);
        folders().getChildAt(row).findViewById(R.id.btGoTo).performClick();
        settle();
    }

    private static void tap(int row) throws Exception {
        Phone.waitFor(() -> folders().getChildCount() > row);
        shadowOf(folders()).performItemClick(row);
    }

    private static void press(int button) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        settle();
    }

    private void parent(int row) throws Exception {
        shadowOf(Phone.host(home).parent_listview).performItemClick(row);
    }

    private void toast(int text) throws Exception {
        Phone.waitFor(() -> home.getString(text).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void newFolderRenameAndDeleteToTrashThenForGood() throws Exception {
        TransferJobsTest.menu(home, R.id.home_new_folder);
        name("");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        name("Music");
        shows(home, "Documents,Music,Photos,readme.txt");

        rename("Music", "Photos");
        Phone.waitFor(() -> "same name exists".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        rename("Music", "");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        name("Songs");
        shows(home, "Documents,Photos,Songs,readme.txt");

        quick(home, "Songs", POPUP_DELETE);
        shows(home, "Documents,Photos,readme.txt");
        checked(home, R.id.sub_action_delete, 1, 2);
        shows(home, "Documents");
        parent(3);
        shows(home, "Photos,Songs,readme.txt");
        quick(home, "readme.txt", POPUP_DELETE);
        shows(home, "Photos,Songs");
        checked(home, R.id.sub_action_delete, 0, 1);
        assertEquals(0, rows(shows(home, "")));
        assertNull(server.keyOf("alice", "/Trash/Songs"));
    }

    @Test
    public void copyMoveAndRestoreTakeTheFolderTheDialogShowsAndTrashEmpties() throws Exception {
        quick(home, "readme.txt", POPUP_COPY);
        into(0);
        tap(1);
        press(R.id.btUp);
        assertEquals("My folder,Company,Shared with me,Trash", dest());
        press(R.id.btOK);
        toast(R.string.no_permission);
        into(2);
        tap(0);
        press(R.id.btOK);
        toast(R.string.no_permission);
        press(R.id.btUp);
        tap(1);
        press(R.id.btOK);
        toast(R.string.copy_sucess);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        checked(home, R.id.sub_action_move, 0, 2);
        into(0);
        into(1);
        press(R.id.btOK);
        toast(R.string.move_sucess);
        shows(home, "Photos");
        shadowOf(Phone.host(home).child_listview).performItemClick(0);
        shows(home, "Documents,blue.png,readme.txt,red.jpg");
        home.onBackPressed();
        settle();
        parent(1);
        shows(home, "Announcements,handbook.txt,readme.txt");

        quick(home, "readme.txt", POPUP_DELETE);
        shows(home, "Announcements,handbook.txt");
        parent(3);
        shows(home, "readme.txt");
        quick(home, "readme.txt", POPUP_RESTORE);
        assertEquals("My folder,Company,Shared with me", dest());
        tap(0);
        press(R.id.btOK);
        toast(R.string.restore_success);
        assertEquals(0, rows(shows(home, "")));
        parent(0);
        shows(home, "Photos,readme.txt");

        quick(home, "Photos", POPUP_DELETE);
        shows(home, "readme.txt");
        parent(3);
        shows(home, "Photos");
        TransferJobsTest.menu(home, R.id.home_empty_trash);
        toast(R.string.empty_success);
        assertEquals(0, rows(shows(home, "")));
        assertNull(server.keyOf("alice", "/Trash/Photos"));
    }

    /** Opens the multi-select action and reads whether the row offers its checkbox. */
    private int box(int action, String row) throws Exception {
        TransferJobsTest.menu(home, action);
        settle();
        int visibility = ((SubFolderFileCell) item(home, row).mCell).imvCheckBox.getVisibility();
        home.closeActionMode();
        settle();
        return visibility;
    }

    @Test
    public void actionsAreOfferedByThePermissionLetters() throws Exception {
        String own = POPUP_DOWNLOAD + "," + POPUP_SHARE + "," + POPUP_HISTORY + "," + POPUP_NOTIFICATION + ","
                + POPUP_FAVOURITE + "," + POPUP_COPY + "," + POPUP_DELETE + "," + POPUP_MORE;
        assertEquals(own, offers(home, "readme.txt"));
        home.quickActionPopup.dismiss();
        assertEquals(View.VISIBLE, box(R.id.sub_action_delete, "readme.txt"));

        // Bob shares Projects for download only (D): copy yes; delete (X), move (D+X) and new folder (U) no.
        parent(2);
        shows(home, "Projects");
        assertEquals(POPUP_HISTORY + "," + POPUP_NOTIFICATION + "," + POPUP_FAVOURITE + "," + POPUP_COPY + ","
                + POPUP_MORE, offers(home, "Projects"));
        home.quickActionPopup.dismiss();
        assertEquals(View.GONE, box(R.id.sub_action_delete, "Projects"));
        assertEquals(View.VISIBLE, box(R.id.sub_action_copy, "Projects"));
        assertEquals(View.GONE, box(R.id.sub_action_move, "Projects"));
        TransferJobsTest.menu(home, R.id.home_new_folder);
        toast(R.string.no_permission);
    }
}
