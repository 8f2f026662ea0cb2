package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.sharefolder.model.BaseContact;
import dalnetia.hanbiro.activity.sharefolder.model.PermissionItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.server.CloudDiskServer;

@RunWith(RobolectricTestRunner.class)
public class ShareMailJobsTest {
    private CloudDiskServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudDiskServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String photos() {
        return server.keyOf("alice", "/My folder/Photos");
    }

    private String as(String op) throws Exception {
        return MemoHistoryJobsTest.as(server, "alice", "secret1", op);
    }

    static void menu(Activity a, int id) {
        Menu m = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
    }

    /** Waits until the screen starts an activity of the class, and starts it. */
    static <T extends Activity> T await(final Activity from, final Class<T> cls) throws Exception {
        final Intent[] got = new Intent[1];
        Phone.waitFor(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(cls.getName()))
                got[0] = i;
            return got[0] != null;
        });
        return Robolectric.buildActivity(cls, got[0]).setup().get();
    }

    /** The rows of a contact or permission list: "name" or "title=checked". */
    static List<String> rows(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.share_folder_list_view);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            l.add(o instanceof BaseContact ? ((BaseContact) o).name : ((PermissionItem) o).title + "=" + ((PermissionItem) o).isCheck);
        }
        return l;
    }

    static void tap(Activity a, String row) {
        shadowOf((ListView) a.findViewById(R.id.share_folder_list_view)).performItemClick(rows(a).indexOf(row));
    }

    private ShareFolderContactActivity openShare(Activity from) throws Exception {
        Robolectric.buildActivity(ShareFolderActicity.class, new Intent(from, ShareFolderActicity.class)
                .putExtra(ShareFolderActicity.FOLDER_ID, photos()).putExtra(ShareFolderActicity.FOLDER_IS_SHARE, 1)).setup();
        return await(from, ShareFolderContactActivity.class);
    }

    private static void save(final ShareFolderSettingSetActivity set) throws Exception {
        menu(set, R.id.menu_share);
        Phone.waitFor(() -> set.isFinishing());
    }

    @Test
    public void shareFolderWithAContactPickedInAGroup() throws Exception {
        HomeActivity home = Phone.home(server, "alice", "secret1");
        MemoHistoryJobsTest.popup(home, "Photos", Constant.POPUP_SHARE);
        ShareFolderActicity open = Phone.next(home, ShareFolderActicity.class);
        ShareFolderContactActivity company = await(open, ShareFolderContactActivity.class);
        assertTrue(open.isFinishing());
        assertEquals("[Sales, Dev, Alice]", rows(company).toString());
        tap(company, "Sales");
        ShareFolderContactActivity sales = await(company, ShareFolderContactActivity.class);
        assertEquals("Company\\Sales", ((TextView) sales.findViewById(R.id.tvTitle)).getText());
        menu(sales, R.id.menu_share);
        assertNull(shadowOf(sales).getNextStartedActivity());

        tap(sales, "Bob");
        menu(sales, R.id.menu_share);
        ShareFolderSettingSetActivity set = await(sales, ShareFolderSettingSetActivity.class);
        assertEquals("[Include sub-departments=false, Upload=true, Download=true, Edit=true, Delete=true, Read=true, Share=true]",
                rows(set).toString());
        tap(set, "Delete=true");
        save(set);
        assertEquals("Successfull", ShadowToast.getTextOfLatestToast());
        assertTrue(company.isFinishing() && sales.isFinishing());
        assertNotNull(server.keyOf("bob", "/Shared with me/Photos"));
        assertTrue(as("<XML><SHAREGET SESSION FOLDER=\"" + photos() + "\"/></XML>").contains("NAME=\"Bob\" PRIV=\"UDMAS\""));
    }

    @Test
    public void contactsAreAddedToAndRemovedFromAShare() throws Exception {
        as("<XML><SHARESET SESSION FOLDER=\"" + photos() + "\"><USER ID=\"bob\" NAME=\"Bob\" PRIV=\"DA\"/></SHARESET></XML>");
        HomeActivity home = Phone.home(server, "alice", "secret1");
        ShareFolderContactActivity shared = openShare(home);
        assertEquals("[Bob]", rows(shared).toString());
        menu(shared, R.id.sub_action_add);
        ShareFolderContactActivity pick = await(shared, ShareFolderContactActivity.class);
        tap(pick, "Dev");
        ShareFolderContactActivity dev = await(pick, ShareFolderContactActivity.class);
        tap(dev, "Carol");
        menu(dev, R.id.menu_share);
        save(await(dev, ShareFolderSettingSetActivity.class));
        assertNotNull(server.keyOf("carol", "/Shared with me/Photos"));
        assertNotNull(server.keyOf("bob", "/Shared with me/Photos"));

        final ShareFolderContactActivity again = openShare(home);
        assertEquals("[Carol, Bob]", rows(again).toString());
        menu(again, R.id.sub_action_delete);
        ShadowToast.reset();
        menu(again, R.id.menu_share);
        assertNull(ShadowToast.getLatestToast());
        tap(again, "Carol");
        menu(again, R.id.menu_share);
        Phone.waitFor(() -> again.isFinishing());
        assertEquals("Successfull", ShadowToast.getTextOfLatestToast());
        assertNull(server.keyOf("carol", "/Shared with me/Photos"));
        assertNotNull(server.keyOf("bob", "/Shared with me/Photos"));
    }

    @Test
    public void groupKeepsItsSubDepartmentsWhenSavedUnchanged() throws Exception {
        as("<XML><SHARESET SESSION FOLDER=\"" + photos() + "\"><GROUP ID=\"g0\" NAME=\"Company\" SUB=\"1\" PRIV=\"DA\"/></SHARESET></XML>");
        HomeActivity home = Phone.home(server, "alice", "secret1");
        ShareFolderContactActivity shared = openShare(home);
        tap(shared, "Company");
        ShareFolderSettingSetActivity set = await(shared, ShareFolderSettingSetActivity.class);
        assertEquals("[Include sub-departments=true, Upload=false, Download=true, Edit=false, Delete=false, Read=true, Share=false]",
                rows(set).toString());
        save(set);
        assertNotNull(server.keyOf("bob", "/Shared with me/Photos"));
    }

    @Test
    public void mailAFileLinkWithTheExpiryFromTheDatePicker() throws Exception {
        HomeActivity home = Phone.home(server, "alice", "secret1");
        MemoHistoryJobsTest.popup(home, "readme.txt", Constant.POPUP_SHARE);
        final SendEmailActivity mail = Phone.next(home, SendEmailActivity.class);
        Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        mail.findViewById(R.id.btn_add_contact).performClick();
        assertEquals(mail.getString(R.string.no_recent_contactt), ShadowToast.getTextOfLatestToast());

        int[] fields = { R.id.edt_to, R.id.edt_subject, R.id.edt_content, R.id.edt_downloadlimit };
        int[] toasts = { R.string.no_accounts, R.string.no_title, R.string.no_content, R.string.no_limit, R.string.no_expire_date };
        String[] values = { "dan@example.com;", "Notes", "Have a look", "5" };
        for (int i = 0; i < toasts.length; i++) {
            menu(mail, R.id.send);
            assertEquals(mail.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            if (i < fields.length)
                ((EditText) mail.findViewById(fields[i])).setText(values[i]);
        }
        mail.findViewById(R.id.edt_expiredate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2031, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("20310203", ((EditText) mail.findViewById(R.id.edt_expiredate)).getText().toString());
        menu(mail, R.id.send);
        Phone.waitFor(() -> mail.isFinishing());
        assertEquals("Sccessfull", ShadowToast.getTextOfLatestToast());
        String sent = server.outbox("alice").get(0);
        assertTrue(sent, sent.startsWith("From: Alice\nTo: dan@example.com\nSubject: Notes\n\nHave a look\n\nFile: readme.txt"));
        assertTrue(sent, sent.endsWith(", 5 downloads, until 20310203)"));
    }

    @Test
    public void recentContactsArePickedIntoTo() throws Exception {
        String readme = server.keyOf("alice", "/My folder/readme.txt");
        for (String to : new String[] { "dan@example.com", "eve@example.com" })
            as("<XML><MAIL SESSION TITLE=\"t\" FILEKEY=\"" + readme + "\" ADDRESS=\"" + to + "\" COUNT=\"1\" EXPIRE=\"20300101\">\"m\"</MAIL></XML>");
        HomeActivity home = Phone.home(server, "alice", "secret1");
        ActivityController<SendEmailActivity> mail = Robolectric.buildActivity(SendEmailActivity.class,
                new Intent(home, SendEmailActivity.class).putExtra("fileId", readme)).setup();
        Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        mail.get().findViewById(R.id.btn_add_contact).performClick();
        SendEmailContactsActivity pick = await(mail.get(), SendEmailContactsActivity.class);
        assertEquals("[eve@example.com, dan@example.com]", rows(pick).toString());
        tap(pick, "dan@example.com");
        menu(pick, R.id.menu_share);
        assertTrue(pick.isFinishing());
        mail.newIntent(shadowOf(pick).getNextStartedActivity());
        assertEquals("dan@example.com;", ((EditText) mail.get().findViewById(R.id.edt_to)).getText().toString());
        assertFalse(mail.get().isFinishing());
    }
}
