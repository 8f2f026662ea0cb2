/*
 * Drives the folder-sharing and file-mailing screens end to end against the server object
 * inherited from Phone, logged in as alice. Small helpers find the Photos folder key, send raw XML
 * requests as alice, read list rows as strings and tap a row by its text. With these, each test
 * acts through the screens and then checks the server's own record: share lists, other users'
 * "Shared with me" keys and the outbox. Sharing runs from the home screen through
 * ShareFolderActicity, which finishes once it has started ShareFolderContactActivity, and on to
 * ShareFolderSettingSetActivity, whose share menu saves. Mailing fills SendEmailActivity one field
 * at a time.
 */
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
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import dalnetia.hanbiro.activity.infrastructure.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareMailJobsTest extends Phone {
    /**
     * The key is looked up again on each call and serves both as an intent extra and inside XML
     * requests.
     */
    private String photos() {
        return server.keyOf("alice", "/My folder/Photos");
    }

    /**
     * Every op in this class leaves SESSION as a %s placeholder instead of a real session, and it
     * is sent with alice's name and password.
     */
    private String as(String op) throws Exception {
        return Phone.serverSays(server, "alice", "secret1", op);
    }

    /** The server's share list of Photos. */
    private String share() throws Exception {
        // Callers search this raw XML reply with contains, so the expected attribute text must
        // match exactly, NAME before PRIV.
        return as("<SHAREGET SESSION=\"%s\" FOLDER=\"" + photos() + "\"/>");
    }

    /** The rows of a contact or permission list: "name" or "title=checked". */
    private static List<String> rows(Activity a) {
        // The contact screens and the permission screen use the same list view id, so one helper
        // reads either.
        return Phone.rows((ListView) a.findViewById(R.id.share_folder_list_view));
    }

    private static void tap(Activity a, String row) {
        // The row is found by its exact text, so a permission row must be named with its current
        // state: "Delete=true" only matches while Delete is ticked.
        shadowOf((ListView) a.findViewById(R.id.share_folder_list_view)).performItemClick(rows(a).indexOf(row));
    }

    private ShareFolderContactActivity openShare(Activity from) throws Exception {
        // With FOLDER_IS_SHARE set to 1, the contact screen started next lists the folder's
        // current share (for example [Bob]) instead of the company tree.
        Robolectric.buildActivity(ShareFolderActicity.class, new Intent(from, ShareFolderActicity.class)
                .putExtra(ShareFolderActicity.FOLDER_ID, photos()).putExtra(ShareFolderActicity.FOLDER_IS_SHARE, 1)).setup();
        return Phone.next(from, ShareFolderContactActivity.class);
    }

    private static void save(final ShareFolderSettingSetActivity set) throws Exception {
        // The share menu on the settings screen submits the share.
        Phone.menu(set, R.id.menu_share);
        // Waiting for the screen to finish lets callers check the server as soon as this returns.
        Phone.waitFor(() -> set.isFinishing());
    }

    @Test
    public void shareFolderWithAContactPickedInAGroup() throws Exception {
        HomeActivity home = Phone.home(server, "alice", "secret1");
        Phone.quick(home, "Photos", Constant.POPUP_SHARE);
        ShareFolderActicity open = Phone.next(home, ShareFolderActicity.class);
        ShareFolderContactActivity company = Phone.next(open, ShareFolderContactActivity.class);
        // ShareFolderActicity only hands over: it is already finishing once the contact screen has
        // started.
        assertTrue(open.isFinishing());
        // The company level lists its groups first and then its people.
        assertEquals("[Sales, Dev, Alice]", rows(company).toString());
        tap(company, "Sales");
        ShareFolderContactActivity sales = Phone.next(company, ShareFolderContactActivity.class);
        // The Java literal holds a single backslash between the group path parts.
        assertEquals("Company\\Sales", ((TextView) sales.findViewById(R.id.tvTitle)).getText());
        Phone.menu(sales, R.id.menu_share);
        // Share with nobody picked starts no next screen.
        assertNull(shadowOf(sales).getNextStartedActivity());

        tap(sales, "Bob");
        Phone.menu(sales, R.id.menu_share);
        ShareFolderSettingSetActivity set = Phone.next(sales, ShareFolderSettingSetActivity.class);
        // A newly picked contact starts with every permission ticked and sub-departments off.
        assertEquals("[Include sub-departments=false, Upload=true, Download=true, Edit=true, Delete=true, Read=true, Share=true]",
                rows(set).toString());
        // Unticks Delete before saving, so the saved privileges differ from the defaults.
        tap(set, "Delete=true");
        save(set);
        assertEquals("Successfull", ShadowToast.getTextOfLatestToast());
        // Saving closes the whole picker chain, including the company-level contact screen.
        assertTrue(company.isFinishing() && sales.isFinishing());
        assertNotNull(server.keyOf("bob", "/Shared with me/Photos"));
        // The stored privilege string must be exactly the one produced by the toggles above.
        assertTrue(share().contains("NAME=\"Bob\" PRIV=\"UDMAS\""));

        // Back on the main screen the folder shows as shared, and Share opens that share.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(home);
        // Restarting the home screen reloads its rows; the share icon on Photos appears once the
        // reload has finished.
        Phone.waitFor(() -> Phone.row(Phone.host(home), "Photos").imvShare.getVisibility() == View.VISIBLE);
        Phone.quick(home, "Photos", Constant.POPUP_SHARE);
        // The second Share opens straight onto the existing share with Bob in it.
        assertEquals("[Bob]", rows(Phone.next(Phone.next(home, ShareFolderActicity.class), ShareFolderContactActivity.class)).toString());
    }

    @Test
    public void contactsAreAddedToAndRemovedFromAShare() throws Exception {
        // Seeds a share for Bob before login, so the app finds it the first time it opens the
        // share.
        as("<SHARESET SESSION=\"%s\" FOLDER=\"" + photos() + "\"><USER ID=\"bob\" NAME=\"Bob\" PRIV=\"DA\"/></SHARESET>");
        HomeActivity home = Phone.home(server, "alice", "secret1");
        ShareFolderContactActivity shared = openShare(home);
        assertEquals("[Bob]", rows(shared).toString());
        // Add opens a picker over the company tree, on top of the share's own list.
        Phone.menu(shared, R.id.sub_action_add);
        ShareFolderContactActivity pick = Phone.next(shared, ShareFolderContactActivity.class);
        tap(pick, "Dev");
        // Turned meanwhile: the rest of the share still goes with the submit.
        ShareFolderContactActivity dev = Robolectric.buildActivity(ShareFolderContactActivity.class,
                Phone.started(pick, i -> true)).setup().recreate().get();
        tap(dev, "Carol");
        Phone.menu(dev, R.id.menu_share);
        save(Phone.next(dev, ShareFolderSettingSetActivity.class));
        // Carol, picked on the recreated screen, is now in the share, and Bob below is still in
        // it.
        assertNotNull(server.keyOf("carol", "/Shared with me/Photos"));
        assertNotNull(server.keyOf("bob", "/Shared with me/Photos"));

        final ShareFolderContactActivity again = openShare(home);
        // Carol, added last, is listed ahead of Bob.
        assertEquals("[Carol, Bob]", rows(again).toString());
        Phone.menu(again, R.id.sub_action_delete);
        // The toast is reset so that a null toast proves submitting in delete mode with nobody
        // marked does nothing at all.
        ShadowToast.reset();
        Phone.menu(again, R.id.menu_share);
        assertNull(ShadowToast.getLatestToast());
        // Marking Carol and submitting again removes her; the screen finishes once the server has
        // replied.
        tap(again, "Carol");
        Phone.menu(again, R.id.menu_share);
        Phone.waitFor(() -> again.isFinishing());
        assertEquals("Successfull", ShadowToast.getTextOfLatestToast());
        assertNull(server.keyOf("carol", "/Shared with me/Photos"));
        // Removing Carol leaves Bob with his seeded privileges rather than rewriting them.
        assertTrue(share().contains("NAME=\"Bob\" PRIV=\"DA\""));
    }

    @Test
    public void groupKeepsItsSubDepartmentsWhenSavedUnchanged() throws Exception {
        // Seeds a share for the whole Company group with sub-departments on.
        as("<SHARESET SESSION=\"%s\" FOLDER=\"" + photos() + "\"><GROUP ID=\"g0\" NAME=\"Company\" SUB=\"1\" PRIV=\"DA\"/></SHARESET>");
        HomeActivity home = Phone.home(server, "alice", "secret1");
        ShareFolderContactActivity shared = openShare(home);
        tap(shared, "Company");
        ShareFolderSettingSetActivity set = Phone.next(shared, ShareFolderSettingSetActivity.class);
        // The settings screen reflects the seed: sub-departments on and only Download and Read
        // ticked.
        assertEquals("[Include sub-departments=true, Upload=false, Download=true, Edit=false, Delete=false, Read=true, Share=false]",
                rows(set).toString());
        save(set);
        // Bob sits in Sales under Company, so his access shows that the unchanged save kept
        // sub-departments on.
        assertNotNull(server.keyOf("bob", "/Shared with me/Photos"));
    }

    @Test
    public void mailAFileLinkWithTheExpiryFromTheDatePicker() throws Exception {
        HomeActivity home = Phone.home(server, "alice", "secret1");
        // Share on a file opens the mail screen instead of the contact picker.
        Phone.quick(home, "readme.txt", Constant.POPUP_SHARE);
        final SendEmailActivity mail = Phone.next(home, SendEmailActivity.class);
        // Waits for the loading dialog of the mail screen to close before touching it.
        Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        mail.findViewById(R.id.btn_add_contact).performClick();
        // Without any earlier mail, the add-contact button only shows a toast.
        assertEquals(mail.getString(R.string.no_recent_contactt), ShadowToast.getTextOfLatestToast());

        int[] fields = { R.id.edt_to, R.id.edt_subject, R.id.edt_content, R.id.edt_downloadlimit };
        int[] toasts = { R.string.no_accounts, R.string.no_title, R.string.no_content, R.string.no_limit, R.string.no_expire_date };
        String[] values = { "dan@example.com;", "Notes", "Have a look", "5" };
        for (int i = 0; i < toasts.length; i++) {
            Phone.menu(mail, R.id.send);
            assertEquals(mail.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            if (i < fields.length)
                ((EditText) mail.findViewById(fields[i])).setText(values[i]);
        }
        // The expiry field takes no typed text; clicking it opens a date picker.
        mail.findViewById(R.id.edt_expiredate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 1 is February and the field later reads 20310203.
        picker.updateDate(2031, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted date-set callback so the field is filled before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("20310203", ((EditText) mail.findViewById(R.id.edt_expiredate)).getText().toString());
        Phone.menu(mail, R.id.send);
        Phone.waitFor(() -> mail.isFinishing());
        assertEquals("Sccessfull", ShadowToast.getTextOfLatestToast());
        String sent = server.outbox("alice").get(0);
        // Only the start and the end of the mail are fixed; passing sent as the message prints the
        // whole mail when a check fails.
        assertTrue(sent, sent.startsWith("From: Alice\nTo: dan@example.com\nSubject: Notes\n\nHave a look\n\nFile: readme.txt"));
        assertTrue(sent, sent.endsWith(", 5 downloads, until 20310203)"));
    }

    @Test
    public void recentContactsArePickedIntoTo() throws Exception {
        String readme = server.keyOf("alice", "/My folder/readme.txt");
        // Two mails, to dan and then to eve, sent straight to the server so that both count as
        // recent contacts.
        for (String to : new String[] { "dan@example.com", "eve@example.com" })
            as("<MAIL SESSION=\"%s\" TITLE=\"t\" FILEKEY=\"" + readme + "\" ADDRESS=\"" + to + "\" COUNT=\"1\" EXPIRE=\"20300101\">\"m\"</MAIL>");
        HomeActivity home = Phone.home(server, "alice", "secret1");
        // The mail screen is built directly so that its controller can later deliver the picker's
        // new intent.
        ActivityController<SendEmailActivity> mail = Robolectric.buildActivity(SendEmailActivity.class,
                new Intent(home, SendEmailActivity.class).putExtra("fileId", readme)).setup();
        Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        mail.get().findViewById(R.id.btn_add_contact).performClick();
        SendEmailContactsActivity pick = Phone.next(mail.get(), SendEmailContactsActivity.class);
        // Recent contacts are listed newest first, eve ahead of dan.
        assertEquals("[eve@example.com, dan@example.com]", rows(pick).toString());
        tap(pick, "dan@example.com");
        Phone.menu(pick, R.id.menu_share);
        assertTrue(pick.isFinishing());
        // The picker answers by starting the mail screen again, so its intent is handed to the
        // running screen as a new intent.
        mail.newIntent(shadowOf(pick).getNextStartedActivity());
        assertEquals("dan@example.com;", ((EditText) mail.get().findViewById(R.id.edt_to)).getText().toString());
        // The new intent fills To in place and leaves the mail screen open.
        assertFalse(mail.get().isFinishing());
    }
}
