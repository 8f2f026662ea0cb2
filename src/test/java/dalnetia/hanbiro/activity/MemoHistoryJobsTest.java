package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.model.BaseItem;
import dalnetia.hanbiro.activity.model.FolderItemModel;
import dalnetia.hanbiro.activity.model.HistoryItemModel;
import dalnetia.hanbiro.activity.model.MemoItemModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.server.CloudDiskServer;

@RunWith(RobolectricTestRunner.class)
public class MemoHistoryJobsTest {
    private CloudDiskServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudDiskServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What a user does on another device meanwhile: op (with a bare SESSION) posted straight to the server. */
    static String as(CloudDiskServer server, String id, String pass, String op) throws Exception {
        String login = post(server, "<XML><LOGIN ID=\"" + id + "\" PASSWORD=\"" + pass + "\"/></XML>");
        return post(server, op.replace("SESSION", "SESSION=\"" + login.replaceAll("(?s).*SESSION=\"(\\w+)\".*", "$1") + "\""));
    }

    private static String post(CloudDiskServer server, String xml) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.domain() + "/cgi-bin/cloudXml.cgi").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void memo(String id, String pass, String key, String text) throws Exception {
        as(server, id, pass, "<XML><MEMOWRITE SESSION KEY=\"" + key + "\">" + text + "</MEMOWRITE></XML>");
    }

    /** Taps the arrow of the named row on the main screen, then the popup's action. */
    static void popup(HomeActivity home, String name, int action) {
        ListView list = Phone.host(home).child_listview;
        for (int i = 0; i < list.getChildCount(); i++) {
            View arrow = list.getChildAt(i).findViewById(R.id.imv_arrow);
            if (((BaseItem) arrow.getTag()).mName.equals(name)) {
                arrow.performClick();
                home.quickActionPopup.getContentView().findViewWithTag(action).performClick();
                return;
            }
        }
        throw new AssertionError(name);
    }

    /** The rows of a memo or history list, each "user:text". */
    static List<String> rows(ListView list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            Object o = list.getItemAtPosition(i);
            l.add(o instanceof MemoItemModel ? ((MemoItemModel) o).mUserName + ":" + ((MemoItemModel) o).mMemoText
                    : ((HistoryItemModel) o).mUser + ":" + ((HistoryItemModel) o).mMessage);
        }
        return l;
    }

    private static void waitRows(final ListView list, final int count, final String first) throws Exception {
        Phone.waitFor(() -> list.isEnabled() && rows(list).size() == count && rows(list).get(0).equals(first));
    }

    /** Scrolls to the last row, whose showing asks for the next page, until all count rows are there. */
    private static void scrollToEnd(final ListView list, final int count, String first) throws Exception {
        list.setSelection(list.getCount() - 1);
        waitRows(list, count, first);
    }

    /** Scrolls to the top and pulls the list down. */
    static void pull(ListView list) {
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : shadowOf(d).getMessage().toString();
    }

    @Test
    public void memoTabListsByPagesWritesAndDeletes() throws Exception {
        String readme = server.keyOf("alice", "/My folder/readme.txt");
        for (int i = 1; i <= 20; i++)
            memo("alice", "secret1", readme, "memo " + i);
        HomeActivity home = Phone.home(server, "alice", "secret1");
        popup(home, "readme.txt", Constant.POPUP_MORE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        MemoHistoryActivity screen = Phone.next(home, MemoHistoryActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.memoview).findViewById(R.id.listView);
        scrollToEnd(list, 20, "Alice:memo 20");
        list.setSelection(0);

        EditText ed = (EditText) screen.findViewById(R.id.edMemo);
        screen.findViewById(R.id.btDone).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ed.setText("memo 21");
        screen.findViewById(R.id.btDone).performClick();
        scrollToEnd(list, 21, "Alice:memo 21");
        assertEquals("", ed.getText().toString());
        assertEquals("Alice:memo 1", rows(list).get(20));

        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        list.getChildAt(0).findViewById(R.id.btRemove).performClick();
        waitRows(list, 20, "Alice:memo 20");
    }

    @Test
    public void historyTabListsTheItemsLogNewestFirstByPagesAndRefreshes() throws Exception {
        String readme = server.keyOf("alice", "/My folder/readme.txt");
        for (int i = 1; i <= 21; i++)
            memo("alice", "secret1", readme, "m" + i);
        HomeActivity home = Phone.home(server, "alice", "secret1");
        popup(home, "readme.txt", Constant.POPUP_HISTORY);
        MemoHistoryActivity screen = Phone.next(home, MemoHistoryActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.historyview).findViewById(R.id.listView);
        scrollToEnd(list, 21, "Alice:memo on readme.txt: m21");
        assertEquals("Alice:memo on readme.txt: m1", rows(list).get(20));

        memo("alice", "secret1", readme, "m22");
        pull(list);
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
        home.getApp().setItem(item);
        MemoHistoryActivity screen = Robolectric.buildActivity(MemoHistoryActivity.class,
                new Intent(home, MemoHistoryActivity.class).putExtra(Constant.ACTIVITY_MEMO_HISOTRY, 1)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.memoview).findViewById(R.id.listView);
        waitRows(list, 1, "Bob:from bob");
        list.getChildAt(0).findViewById(R.id.btRemove).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        server.endSessions();
        pull(list);
        Phone.waitFor(() -> alert().equals(screen.getString(R.string.err_session_expired)));
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.btHistory).performClick();
        Phone.waitFor(() -> alert().equals(screen.getString(R.string.err_session_expired)));
        assertEquals("[Bob:from bob]", rows(list).toString());
    }

    /** alice watches bob's Projects, which bob then changes 21 times; alice's own latest act is a new folder. */
    private void seedLog() throws Exception {
        String projects = server.keyOf("bob", "/My folder/Projects");
        as(server, "alice", "secret1", "<XML><SETNOTIFICATION SESSION KEY=\"" + projects + "\">10</SETNOTIFICATION></XML>");
        for (int i = 1; i <= 21; i++)
            memo("bob", "secret2", projects, "b" + i);
        as(server, "alice", "secret1", "<XML><PUT SESSION><DIR NAME=\"Music\" PKEY=\"my\"/></PUT></XML>");
    }

    private static void assertAllByBob(ListView list) {
        for (String r : rows(list))
            assertTrue(r, r.startsWith("Bob:memo on Projects"));
    }

    @Test
    public void changeNotificationOpensNotificationsThatPageAndRefreshAsNotifications() throws Exception {
        seedLog();
        HomeActivity home = Phone.home(server, "alice", "secret1");
        final NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.waitFor(() -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        scrollToEnd(list, 21, "Bob:memo on Projects: b21");
        assertEquals(screen.getString(R.string.notification), ((TextView) screen.findViewById(R.id.tvName)).getText());
        assertAllByBob(list);
        pull(list);
        scrollToEnd(list, 21, "Bob:memo on Projects: b21");
        assertAllByBob(list);
    }

    @Test
    public void allHistoryShowsEveryTypeAndEachMenuFilterItsOwn() throws Exception {
        seedLog();
        HomeActivity home = Phone.home(server, "alice", "secret1");
        home.onOptionsItemSelected(new RoboMenuItem(R.id.home_all_history));
        HistoryActivity screen = Phone.next(home, HistoryActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        TextView title = (TextView) screen.findViewById(R.id.tvName);
        scrollToEnd(list, 23, "Alice:Music folder created in My folder");
        assertEquals("Alice:notification on Projects set to 10", rows(list).get(22));

        Menu menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        SubMenu types = menu.findItem(R.id.history_action_more).getSubMenu();
        for (int i = 0; i < types.size(); i++) {
            MenuItem type = types.getItem(i);
            screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, type);
            Phone.waitFor(() -> list.isEnabled());
            assertEquals(type.getTitle(), title.getText());
            for (int r = 0; r < rows(list).size() && i > 0 && type.getItemId() != R.id.history_sub_action_notification; r++)
                assertEquals(type.getTitle(), HistoryItemModel.getTypeString(screen,
                        ((HistoryItemModel) list.getItemAtPosition(r)).mType));
            if (type.getItemId() == R.id.history_sub_action_memo)
                assertFalse(rows(list).isEmpty());
            if (type.getItemId() == R.id.history_sub_action_new_folder)
                assertEquals(1, rows(list).size());
        }
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.history_sub_action_notification));
        scrollToEnd(list, 21, "Bob:memo on Projects: b21");
        pull(list);
        scrollToEnd(list, 21, "Bob:memo on Projects: b21");
        assertAllByBob(list);
    }
}
