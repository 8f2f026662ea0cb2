/*
 * Tests the memo and history screens against the server. It covers paging when the last row shows,
 * writing and removing memos, pull to refresh, filtering history by type from the options menu,
 * the screen a change notification opens, and the alerts for an expired session or a stopped
 * server. Data is seeded through Phone.serverSays, which logs in as its own client and sends one
 * request. Rows are compared as "user:text" strings from Phone.rows, newest first, so index 0 is
 * the latest memo or event.
 */
package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.model.FolderItemModel;
import dalnetia.hanbiro.activity.model.HistoryItemModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MemoHistoryJobsTest extends Phone {
    private void memo(String id, String pass, String key, String text) throws Exception {
        // The %s is filled by serverSays with a fresh session. The key is the server key of the
        // item the memo belongs to.
        Phone.serverSays(server, id, pass, "<MEMOWRITE SESSION=\"%s\" KEY=\"" + key + "\">" + text + "</MEMOWRITE>");
    }

    private static void waitRows(final ListView list, final int count, final String first) throws Exception {
        // The enabled state is part of the condition along with the count and first row. A list
        // read while a request still runs therefore does not pass.
        Phone.waitFor(() -> list.isEnabled() && Phone.rows(list).size() == count && Phone.rows(list).get(0).equals(first));
    }

    /** Scrolls to the last row, whose showing asks for the next page, until all count rows are there. */
    private static void scrollToEnd(final ListView list, final int count, String first) throws Exception {
        // Selection happens once. waitRows then waits, so the expected count must arrive after
        // this one scroll.
        list.setSelection(list.getCount() - 1);
        waitRows(list, count, first);
    }

    /** The alert tells the message, and the list behind it takes touches again, with no loading dialog left. */
    private static void told(Activity screen, ListView list, int message) throws Exception {
        // Phone.alert gives "" before any alert, so equals never meets a null.
        Phone.waitFor(() -> Phone.alert().equals(screen.getString(message)));
        // No progress dialog may still be showing once the error is told.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        assertTrue(list.isEnabled());
        // Clearing the alerts makes the next told wait for a new alert rather than matching this
        // one.
        ShadowAlertDialog.reset();
    }

    @Test
    public void memoTabListsByPagesWritesAndDeletes() throws Exception {
        String readme = server.keyOf("alice", "/My folder/readme.txt");
        for (int i = 1; i <= 20; i++)
            memo("alice", "secret1", readme, "memo " + i);
        HomeActivity home = Phone.home(server, "alice", "secret1");
        Phone.quick(home, "readme.txt", Constant.POPUP_MORE);
        // Item 2 of the More dialog opens the memo tab, which Phone.next then starts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        MemoHistoryActivity screen = Phone.next(home, MemoHistoryActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.memoview).findViewById(R.id.listView);
        // Twenty memos come back newest first, "memo 20" on top.
        scrollToEnd(list, 20, "Alice:memo 20");
        list.setSelection(0);

        EditText ed = (EditText) screen.findViewById(R.id.edMemo);
        // Done with an empty field sends nothing and leaves no dialog showing.
        screen.findViewById(R.id.btDone).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ed.setText("memo 21");
        screen.findViewById(R.id.btDone).performClick();
        // The written memo goes on top, the field is cleared, and "memo 1" moves to index 20.
        scrollToEnd(list, 21, "Alice:memo 21");
        assertEquals("", ed.getText().toString());
        assertEquals("Alice:memo 1", Phone.rows(list).get(20));

        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        // The first row is memo 21, alice's own, so removing it brings the list back to 20 rows.
        list.getChildAt(0).findViewById(R.id.btRemove).performClick();
        waitRows(list, 20, "Alice:memo 20");
    }

    @Test
    public void historyTabListsTheItemsLogNewestFirstByPagesAndRefreshes() throws Exception {
        String readme = server.keyOf("alice", "/My folder/readme.txt");
        // Each memo logs one history event "memo on readme.txt: mN", so 21 events are expected.
        for (int i = 1; i <= 21; i++)
            memo("alice", "secret1", readme, "m" + i);
        HomeActivity home = Phone.home(server, "alice", "secret1");
        Phone.quick(home, "readme.txt", Constant.POPUP_HISTORY);
        MemoHistoryActivity screen = Phone.next(home, MemoHistoryActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.historyview).findViewById(R.id.listView);
        scrollToEnd(list, 21, "Alice:memo on readme.txt: m21");
        assertEquals("Alice:memo on readme.txt: m1", Phone.rows(list).get(20));

        // m22 is written by another client after the list loaded, and only the pull brings it in
        // as the new top row.
        memo("alice", "secret1", readme, "m22");
        Phone.pull(list);
        scrollToEnd(list, 22, "Alice:memo on readme.txt: m22");
    }

    @Test
    public void anotherUsersMemoIsNotRemovedAndAnExpiredSessionIsTold() throws Exception {
        String projects = server.keyOf("bob", "/My folder/Projects");
        memo("bob", "secret2", projects, "from bob");
        HomeActivity home = Phone.home(server, "alice", "secret1");
        FolderItemModel item = new FolderItemModel();
        item.mKey = projects;
        item.mName = "Projects";
        // The item is set on the app directly, and the screen is built with extra 1, without going
        // through the home screen's menus.
        home.getApp().setItem(item);
        MemoHistoryActivity screen = Robolectric.buildActivity(MemoHistoryActivity.class,
                new Intent(home, MemoHistoryActivity.class).putExtra(Constant.ACTIVITY_MEMO_HISOTRY, 1)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.memoview).findViewById(R.id.listView);
        waitRows(list, 1, "Bob:from bob");
        list.getChildAt(0).findViewById(R.id.btRemove).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With every session ended, the refresh, a new memo and switching to History each report
        // session expiry, and each list takes touches again.
        server.endSessions();
        Phone.pull(list);
        told(screen, list, R.string.err_session_expired);
        ((EditText) screen.findViewById(R.id.edMemo)).setText("late");
        screen.findViewById(R.id.btDone).performClick();
        told(screen, list, R.string.err_session_expired);
        screen.findViewById(R.id.btHistory).performClick();
        ListView history = (ListView) screen.findViewById(R.id.historyview).findViewById(R.id.listView);
        told(screen, history, R.string.err_session_expired);
        assertEquals("[Bob:from bob]", Phone.rows(list).toString());

        // A stopped server yields http_error on both tabs instead.
        server.stop();
        Phone.pull(history);
        told(screen, history, R.string.http_error);
        screen.findViewById(R.id.btMemo).performClick();
        Phone.pull(list);
        told(screen, list, R.string.http_error);
    }

    /** alice watches bob's Projects, which bob then changes 21 times; alice's own latest act is a new folder. */
    private void seedLog() throws Exception {
        String projects = server.keyOf("bob", "/My folder/Projects");
        // alice watches bob's Projects with value 10, so bob's later memos concern her.
        Phone.serverSays(server, "alice", "secret1", "<SETNOTIFICATION SESSION=\"%s\" KEY=\"" + projects + "\">10</SETNOTIFICATION>");
        for (int i = 1; i <= 21; i++)
            memo("bob", "secret2", projects, "b" + i);
        // PKEY "my" puts the new Music folder in alice's own folder, the latest event in her log.
        Phone.serverSays(server, "alice", "secret1", "<PUT SESSION=\"%s\"><DIR NAME=\"Music\" PKEY=\"my\"/></PUT>");
    }

    private static void assertAllByBob(ListView list) {
        for (String r : Phone.rows(list))
            assertTrue(r, r.startsWith("Bob:memo on Projects"));
    }

    @Test
    public void changeNotificationOpensNotificationsThatPageAndRefreshAsNotifications() throws Exception {
        seedLog();
        HomeActivity home = Phone.home(server, "alice", "secret1");
        // The app posts notification 1 for the watched changes after login.
        Phone.waitFor(() -> shadowOf(Phone.notifications()).getNotification(1) != null);
        Notification n = shadowOf(Phone.notifications()).getNotification(1);
        // Builds the screen from the notification's own intent, as a tap on it would.
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Only bob's 21 memo events are listed, under the notification title, and not alice's own
        // acts.
        scrollToEnd(list, 21, "Bob:memo on Projects: b21");
        assertEquals(screen.getString(R.string.notification), ((TextView) screen.findViewById(R.id.tvName)).getText());
        assertAllByBob(list);
        Phone.pull(list);
        scrollToEnd(list, 21, "Bob:memo on Projects: b21");
        assertAllByBob(list);
    }

    @Test
    public void allHistoryShowsEveryTypeAndEachMenuFilterItsOwn() throws Exception {
        seedLog();
        HomeActivity home = Phone.home(server, "alice", "secret1");
        Phone.menu(home, R.id.home_all_history);
        HistoryActivity screen = Phone.next(home, HistoryActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        TextView title = (TextView) screen.findViewById(R.id.tvName);
        // All history holds 23 rows: 21 memos, the notification setting and the new folder. Newest
        // first puts Music at 0 and the setting at 22.
        scrollToEnd(list, 23, "Alice:Music folder created in My folder");
        assertEquals("Alice:notification on Projects set to 10", Phone.rows(list).get(22));

        Menu menu = Phone.menu(screen);
        SubMenu types = menu.findItem(R.id.history_action_more).getSubMenu();
        for (int i = 0; i < types.size(); i++) {
            MenuItem type = types.getItem(i);
            screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, type);
            Phone.waitFor(() -> list.isEnabled());
            assertEquals(type.getTitle(), title.getText());
            // Every row's type must match the picked filter, except for the first submenu item and
            // the notification filter, whose rows are not checked.
            for (int r = 0; r < Phone.rows(list).size() && i > 0 && type.getItemId() != R.id.history_sub_action_notification; r++)
                assertEquals(type.getTitle(), HistoryItemModel.getTypeString(screen,
                        ((HistoryItemModel) list.getItemAtPosition(r)).mType));
            if (type.getItemId() == R.id.history_sub_action_memo)
                assertFalse(Phone.rows(list).isEmpty());
            // alice created exactly one folder, so this filter lists one row.
            if (type.getItemId() == R.id.history_sub_action_new_folder)
                assertEquals(1, Phone.rows(list).size());
        }
        // The notification filter then pages, refreshes and reports errors the same way as the
        // screen the notification opens.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.history_sub_action_notification));
        scrollToEnd(list, 21, "Bob:memo on Projects: b21");
        Phone.pull(list);
        scrollToEnd(list, 21, "Bob:memo on Projects: b21");
        assertAllByBob(list);
        server.endSessions();
        Phone.pull(list);
        told(screen, list, R.string.err_session_expired);
        server.stop();
        Phone.pull(list);
        told(screen, list, R.string.http_error);
    }
}
