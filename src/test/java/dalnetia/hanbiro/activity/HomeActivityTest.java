/*
 * Checks the first listing after login: the parent list holds the four root folders and the child
 * list holds My folder's content. Tapping a child folder replaces the host fragment with one that
 * lists that folder's own items.
 */
package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import dalnetia.hanbiro.activity.fragment.HostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends Phone {
    @Test
    public void rootIsListedAfterLoginAndDrillingIntoAFolderListsItsContent() throws Exception {
        final HomeActivity home = Phone.home(server, "alice", "secret1");
        HostFragment root = Phone.host(home);
        assertEquals("My folder,Company,Shared with me,Trash", Phone.names(root.mListFolderParent.trimFileItem()));
        assertEquals("Documents,Photos,readme.txt", Phone.names(root.mListFolderChild));

        // Row 1 is Photos. The wait needs a new fragment, because the old one still holds My
        // folder's rows.
        shadowOf(root.child_listview).performItemClick(1);
        Phone.waitFor(() -> Phone.host(home) != root && Phone.host(home).mListFolderChild.getCount() > 0);
        assertEquals("blue.png,red.jpg", Phone.names(Phone.host(home).mListFolderChild));
    }
}
