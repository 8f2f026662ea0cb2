/*
 * Drives file and folder actions on the main screen against the CloudDiskServer that Phone starts
 * for each test: new folder, rename, delete to trash and for good, copy, move, restore, empty
 * trash, and the actions a permission allows. logIn opens alice's main screen before each test.
 * The helpers tap the quick-action popup, the name dialog, the destination folder dialog and
 * multi-select rows. Phone.shows and settle wait until listings are answered before the next step,
 * so each step sees the previous one's result.
 */
package dalnetia.hanbiro.activity;

import static dalnetia.hanbiro.activity.infrastructure.Constant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import dalnetia.hanbiro.activity.fragment.HostFragment;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.view.SubFolderFileCell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileActionsJobsTest extends Phone {
    /**
     * Set by logIn. Phone.home returns only once the root's children are listed.
     */
    private HomeActivity home;

    @Before
    public void logIn() throws Exception {
        home = Phone.home(server, "alice", "secret1");
    }

    /** More, then Rename, then the new name. */
    private void rename(String item, String to) {
        // Item 0 of the More dialog is taken as Rename.
        Phone.quick(home, item, POPUP_MORE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.name(to);
    }

    /** The folders the destination dialog lists. */
    private static String dest() throws Exception {
        // Settles first so the dialog's listing request has been answered before its adapter is
        // read.
        Phone.settle();
        // The cast needs the ListView to have header or footer views, which makes it wrap its
        // adapter. getWrappedAdapter then yields only the folder items.
        ListAdapter a = ((HeaderViewListAdapter) ((ListView) Phone.dialog().findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++)
            sb.append(i > 0 ? "," : "").append(((BaseItem) a.getItem(i)).mName);
        return sb.toString();
    }

    /** Taps the destination folder's row, or its arrow to go into it. */
    private static void select(String folder, boolean open) throws Exception {
        Phone.select(Phone.dialog(), folder, open);
        // Going into a folder loads its listing, so only the open case settles. A plain pick
        // changes nothing remote.
        if (open)
            Phone.settle();
    }

    private static void press(int button) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Phone.settle();
    }

    private void parent(int row) throws Exception {
        // Parent rows follow the root order "My folder,Company,Shared with me,Trash": 0 is My
        // folder and 3 is Trash.
        shadowOf(Phone.host(home).parent_listview).performItemClick(row);
    }

    private void toast(int text) throws Exception {
        Phone.waitFor(() -> home.getString(text).equals(ShadowToast.getTextOfLatestToast()));
        // Resetting means a later call with the same text waits for a new toast instead of
        // matching this one.
        ShadowToast.reset();
    }

    private static boolean noRows(HostFragment f) {
        // True when the fragment's child list draws no item cell, that is, the level is empty.
        return Phone.row(f.child_listview, SubFolderFileCell.class, c -> true) == null;
    }

    @Test
    public void newFolderRenameAndDeleteToTrashThenForGood() throws Exception {
        Phone.menu(home, R.id.home_new_folder);
        // An empty name is refused, and the dialog stays open for the next try.
        Phone.name("");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Phone.name("Music");
        Phone.shows(home, "Documents,Music,Photos,readme.txt");

        rename("Music", "Photos");
        // Renaming onto an existing sibling makes the server's message show as an alert.
        Phone.waitFor(() -> "same name exists".equals(Phone.alert()));
        rename("Music", "");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Phone.name("Songs");
        Phone.shows(home, "Documents,Photos,Songs,readme.txt");

        Phone.quick(home, "Songs", POPUP_DELETE);
        Phone.shows(home, "Documents,Photos,readme.txt");
        // Rows 1 and 2 of "Documents,Photos,readme.txt" are Photos and readme.txt, so Documents
        // alone stays.
        Phone.checked(home, R.id.sub_action_delete, 1, 2);
        Phone.shows(home, "Documents");
        parent(3);
        Phone.shows(home, "Photos,Songs,readme.txt");
        Phone.quick(home, "readme.txt", POPUP_DELETE);
        Phone.shows(home, "Photos,Songs");
        Phone.checked(home, R.id.sub_action_delete, 0, 1);
        assertTrue(noRows(Phone.shows(home, "")));
        assertNull(server.keyOf("alice", "/Trash/Songs"));
    }

    @Test
    public void copyMoveAndRestoreTakeTheFolderTheDialogShowsAndTrashEmpties() throws Exception {
        Phone.quick(home, "readme.txt", POPUP_COPY);
        // Photos is picked inside My folder, then Up returns to the root. OK there gives
        // no_permission, so the pick was not kept.
        select("My folder", true);
        select("Photos", false);
        press(R.id.btUp);
        assertEquals("My folder,Company,Shared with me,Trash", dest());
        press(R.id.btOK);
        toast(R.string.no_permission);
        // Projects in Shared with me is download only, so copying into it is refused too.
        select("Shared with me", true);
        select("Projects", false);
        press(R.id.btOK);
        toast(R.string.no_permission);
        press(R.id.btUp);
        select("Company", false);
        press(R.id.btOK);
        toast(R.string.copy_sucess);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Rows 0 and 2 of My folder are Documents and readme.txt. Both end up inside Photos,
        // leaving "Photos".
        Phone.checked(home, R.id.sub_action_move, 0, 2);
        // A pick, then a tap on the same row inside another folder: the tapped folder is taken.
        select("Company", false);
        select("My folder", true);
        select("Photos", false);
        press(R.id.btOK);
        toast(R.string.move_sucess);
        Phone.shows(home, "Photos");
        shadowOf(Phone.host(home).child_listview).performItemClick(0);
        Phone.shows(home, "Documents,blue.png,readme.txt,red.jpg");
        // Back returns to My folder. Company then holds the copied readme.txt beside its own
        // files.
        home.onBackPressed();
        Phone.settle();
        parent(1);
        Phone.shows(home, "Announcements,handbook.txt,readme.txt");

        Phone.quick(home, "readme.txt", POPUP_DELETE);
        Phone.shows(home, "Announcements,handbook.txt");
        parent(3);
        Phone.shows(home, "readme.txt");
        Phone.quick(home, "readme.txt", POPUP_RESTORE);
        // Restore offers every root folder but Trash.
        assertEquals("My folder,Company,Shared with me", dest());
        select("My folder", false);
        press(R.id.btOK);
        toast(R.string.restore_success);
        assertTrue(noRows(Phone.shows(home, "")));
        parent(0);
        Phone.shows(home, "Photos,readme.txt");

        Phone.quick(home, "Photos", POPUP_DELETE);
        Phone.shows(home, "readme.txt");
        parent(3);
        Phone.shows(home, "Photos");
        // Emptying Trash drops Photos on the server as well.
        Phone.menu(home, R.id.home_empty_trash);
        toast(R.string.empty_success);
        assertTrue(noRows(Phone.shows(home, "")));
        assertNull(server.keyOf("alice", "/Trash/Photos"));

        // Without the server a pulled listing fails: the pull ends and the list takes taps again.
        parent(0);
        Phone.shows(home, "readme.txt");
        Phone.quick(home, "readme.txt", POPUP_COPY);
        ListView list = (ListView) Phone.dialog().findViewById(R.id.listView);
        int top = list.getPaddingTop();
        server.stop();
        // The pull asks the dialog for a new listing with the server down. Afterwards the list
        // must be enabled again and back to its padding before the pull.
        Phone.pull(list);
        Phone.waitFor(() -> home.getString(R.string.http_error).equals(Phone.alert()));
        assertTrue(list.isEnabled());
        assertEquals(top, list.getPaddingTop());
    }

    /** Opens the multi-select action and reads whether the row offers its checkbox. */
    private int box(int action, String row) throws Exception {
        Phone.menu(home, action);
        Phone.settle();
        int visibility = Phone.row(Phone.host(home), row).imvCheckBox.getVisibility();
        home.closeActionMode();
        Phone.settle();
        return visibility;
    }

    @Test
    public void actionsAreOfferedByThePermissionLetters() throws Exception {
        // alice's own file offers every action, delete and More included.
        String own = POPUP_DOWNLOAD + "," + POPUP_SHARE + "," + POPUP_HISTORY + "," + POPUP_NOTIFICATION + ","
                + POPUP_FAVOURITE + "," + POPUP_COPY + "," + POPUP_DELETE + "," + POPUP_MORE;
        assertEquals(own, Phone.offers(home, "readme.txt"));
        home.quickActionPopup.dismiss();
        assertEquals(View.VISIBLE, box(R.id.sub_action_delete, "readme.txt"));

        // Bob shares Projects for download only (D): copy yes; delete (X), move (D+X) and new folder (U) no.
        parent(2);
        Phone.shows(home, "Projects");
        // Download, share and delete are gone for the download-only share, while copy stays.
        assertEquals(POPUP_HISTORY + "," + POPUP_NOTIFICATION + "," + POPUP_FAVOURITE + "," + POPUP_COPY + ","
                + POPUP_MORE, Phone.offers(home, "Projects"));
        home.quickActionPopup.dismiss();
        assertEquals(View.GONE, box(R.id.sub_action_delete, "Projects"));
        assertEquals(View.VISIBLE, box(R.id.sub_action_copy, "Projects"));
        assertEquals(View.GONE, box(R.id.sub_action_move, "Projects"));
        // New folder inside a share without U is refused with a toast.
        Phone.menu(home, R.id.home_new_folder);
        toast(R.string.no_permission);
    }
}
