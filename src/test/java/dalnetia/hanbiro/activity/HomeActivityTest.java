package dalnetia.hanbiro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import dalnetia.hanbiro.activity.fragment.HostFragment;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.CloudDiskServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private CloudDiskServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudDiskServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String names(ListFileFolderModel list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            sb.append(list.getItem(i).mName).append(i + 1 < list.getCount() ? "," : "");
        return sb.toString();
    }

    @Test
    public void rootIsListedAfterLoginAndDrillingIntoAFolderListsItsContent() throws Exception {
        final HomeActivity home = Phone.home(server, "alice", "secret1");
        HostFragment root = Phone.host(home);
        assertEquals("My folder,Company,Shared with me,Trash", names(root.mListFolderParent.trimFileItem()));
        assertEquals("Documents,Photos,readme.txt", names(root.mListFolderChild));

        shadowOf(root.child_listview).performItemClick(1);
        Phone.waitFor(() -> Phone.host(home) != root && Phone.host(home).mListFolderChild.getCount() > 0);
        assertEquals("blue.png,red.jpg", names(Phone.host(home).mListFolderChild));
    }
}
