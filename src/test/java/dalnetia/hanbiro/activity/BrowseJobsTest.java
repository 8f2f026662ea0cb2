/*
 * Robolectric tests that log in as alice and drive HomeActivity through browsing. They drill into
 * folders in both panes and back, page by twenty with pull-to-refresh, check image thumbnails, add
 * folder rows between pages, and use the favourite and search tabs. Phone.shows takes the expected
 * names, joined by commas, and returns a HostFragment.
 */
package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import dalnetia.hanbiro.activity.controller.FileThumbManager;
import dalnetia.hanbiro.activity.fragment.HostFragment;
import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.view.SubFolderFileCell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest extends Phone {
    private HomeActivity home;

    @Before
    public void logIn() throws Exception {
        home = Phone.home(server, "alice", "secret1");
    }

    /**
     * Names are zero-padded to two digits, so notes(1, 3) gives
     * "note01.txt,note02.txt,note03.txt".
     */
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
        Phone.shows(home, "Announcements,handbook.txt");
        shadowOf(root.child_listview).performItemClick(0);
        HostFragment level = Phone.shows(home, "welcome.txt");
        // The parent pane of the new level holds the folder just opened.
        assertEquals("Announcements", Phone.names(level.mListFolderParent.trimFileItem()));
        home.onBackPressed();
        Phone.settle();
        // Back returns the same root fragment, with the path label showing "My folder" again.
        assertSame(root, Phone.host(home));
        assertEquals("My folder", ((TextView) root.getView().findViewById(R.id.path)).getText().toString());

        shadowOf(root.parent_listview).performItemClick(0);
        Phone.shows(home, "Documents,Photos,readme.txt");
        shadowOf(root.child_listview).performItemClick(0);
        // Drawing the last row of a full page of 20 loads the next page.
        HostFragment docs = Phone.shows(home, notes(1, 25));
        // All 25 notes are loaded, so there is no further page to offer.
        assertFalse(docs.child_listview.isShowLoadMore());

        // Adds folder Old inside Documents on the server. The pull below then reloads only the
        // first page: Old plus note01 to note19, twenty rows, a full page, so load-more shows
        // again.
        Phone.serverSays(server, "alice", "secret1",
                "<PUT SESSION=\"%s\"><DIR NAME=\"Old\" PKEY=\"" + docs.mChidKey + "\"/></PUT>");
        Phone.pull(docs.child_listview);
        Phone.shows(home, "Old," + notes(1, 19));
        assertTrue(docs.child_listview.isShowLoadMore());
        docs.child_listview.setSelection(19);
        Phone.shows(home, "Old," + notes(1, 25));
        assertFalse(docs.child_listview.isShowLoadMore());

        home.onBackPressed();
        Phone.settle();
        shadowOf(root.child_listview).performItemClick(1);
        final HostFragment photos = Phone.shows(home, "blue.png,red.jpg");
        // Waits until each image's thumbnail is cached and shown in its row as a bitmap 64 pixels
        // wide.
        for (final BaseItem image : photos.mListFolderChild.getList())
            Phone.waitFor(() -> FileThumbManager.getInstance(home).isExist(image.mKey)
                    && ((SubFolderFileCell) image.mCell).imvIcon.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((SubFolderFileCell) image.mCell).imvIcon.getDrawable()).getBitmap().getWidth() == 64);

        // A row bound to blue.png while red.jpg's thumbnail loads: each thumbnail is kept for its own file.
        final FileThumbManager thumbs = FileThumbManager.getInstance(home);
        final BaseItem blue = photos.mListFolderChild.getItem(0), red = photos.mListFolderChild.getItem(1);
        // Clears the cached thumbnails and the downloading flags so that binding the cell starts
        // fresh downloads.
        for (BaseItem image : photos.mListFolderChild.getList()) {
            thumbs.removeFileThumb(image.mKey);
            image.mIsDownloading = false;
        }
        SubFolderFileCell cell = new SubFolderFileCell(home);
        // Holding the server's store lock blocks the connection thread in the middle of red.jpg's
        // fetch. The cell is then rebound to blue.png before that reply arrives.
        synchronized (ReflectionHelpers.getField(server, "store")) {
            cell.setFileItemData(red, photos.downloader, photos, 0, "");
            Phone.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("cloud-disk-connection") && t.getState() == Thread.State.BLOCKED));
            cell.setFileItemData(blue, photos.downloader, photos, 0, "");
        }
        Phone.waitFor(() -> cell.progressBar.getVisibility() == View.GONE);
        // Each file's corner pixel must keep its own colour: strongly red for red.jpg and strongly
        // blue for blue.png.
        int redCorner = thumbs.readFile(red.mKey).getPixel(0, 0), blueCorner = thumbs.readFile(blue.mKey).getPixel(0, 0);
        assertTrue(Color.red(redCorner) > 200 && Color.blue(redCorner) < 50);
        assertTrue(Color.blue(blueCorner) > 200 && Color.red(blueCorner) < 50);
    }

    @Test
    public void parentRowsOpenTheFoldersShownWhenTheListingHasFilesBeforeThem() throws Exception {
        shadowOf(Phone.host(home).child_listview).performItemClick(0);
        HostFragment docs = Phone.shows(home, notes(1, 25));
        Phone.pull(docs.child_listview);
        // The pull reloads the first page of twenty.
        Phone.shows(home, notes(1, 20));
        // Folders a to v come in before the next page, which then starts with u and v.
        for (char c = 'a'; c <= 'v'; c++)
            Phone.serverSays(server, "alice", "secret1", "<PUT SESSION=\"%s\"><DIR NAME=\"" + c + "\" PKEY=\"" + docs.mChidKey + "\"/></PUT>");
        docs.child_listview.setSelection(19);
        // Forty rows means the second page has been appended to the first.
        Phone.waitFor(() -> docs.mListFolderChild.getCount() >= 40);
        // Row 20 is the first row of the second page, folder u.
        shadowOf(docs.child_listview).performItemClick(20);
        HostFragment u = Phone.shows(home, "");
        // In the new level, row 0 of the parent pane, folder u, is marked selected.
        assertTrue(((SubFolderFileCell) u.parent_listview.getChildAt(0)).cell.isSelected());
        // Row 1 of the parent pane opens its neighbour v, which the path label confirms.
        shadowOf(u.parent_listview).performItemClick(1);
        assertEquals("My folder/Documents/v/", ((TextView) u.getView().findViewById(R.id.path)).getText().toString());
    }

    @Test
    public void favouritesTabListsStarredItemsAndSearchTheMatches() throws Exception {
        Phone.quick(home, "readme.txt", Constant.POPUP_FAVOURITE);
        Phone.settle();
        Phone.checked(home, R.id.sub_action_favorite, 0, 1);
        Phone.settle();
        home.btnFarvorite.performClick();
        HostFragment fav = Phone.shows(home, "Documents,Photos,readme.txt");
        // The favourites tab labels its parent pane "Favorite".
        assertEquals("Favorite", Phone.names(fav.mListFolderParent));

        // Unstarring Photos drops it from the tab. The selection action that follows unstars the
        // remaining rows and leaves the list empty.
        Phone.quick(home, "Photos", Constant.POPUP_UN_FAVOURITE);
        Phone.shows(home, "Documents,readme.txt");
        Phone.checked(home, R.id.sub_action_un_favorite, 0, 1);
        fav = Phone.shows(home, "");
        assertNull(Phone.row(fav.child_listview, SubFolderFileCell.class, c -> true));

        // The trailing space is kept in the query, and it matches only note20 to note25.
        home.searchBox.setText("note2 ");
        home.searchBox.onEditorAction(0);
        HostFragment search = Phone.shows(home, notes(20, 25));
        assertEquals("Search", Phone.names(search.mListFolderParent));
        // A query of "/" matches nothing.
        home.searchBox.setText("/");
        home.searchBox.onEditorAction(0);
        Phone.shows(home, "");
    }
}
