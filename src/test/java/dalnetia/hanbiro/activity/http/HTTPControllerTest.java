/*
 * Runs the app's request queue against the server over a real socket. Each test posts a
 * RequestBuilder body to the URL derived from the stored domain and reads the reply as text. The
 * test is its own HTTPListener: doneHTTPRequest puts each reply on a blocking queue, and send
 * takes from that queue with a 30-second limit. A login reply is parsed with XMLLoginParser, and
 * its session is set as the RequestBuilder token before the listing body is built.
 */
package dalnetia.hanbiro.activity.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import dalnetia.hanbiro.activity.Phone;
import dalnetia.hanbiro.activity.infrastructure.Prefs;
import dalnetia.hanbiro.activity.infrastructure.Utilities;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;
import dalnetia.hanbiro.activity.xmlparser.XMLFileListParser;
import dalnetia.hanbiro.activity.xmlparser.XMLLoginParser;
import dalnetia.hanbiro.activity.xmlparser.XMLParserFactory;

import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request queue, MyHttpClient over TLS and the parsers against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HTTPControllerTest extends Phone implements HTTPListener {
    /**
     * The queue hands replies from the thread that calls doneHTTPRequest to the test thread. A
     * null response is queued as "no response", so a failed request ends the wait instead of
     * running out the 30 seconds.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private String url;

    @Before
    public void init() {
        Context context = Phone.app();
        Prefs.setPreferren(context, "cloudisk_domain", server.domain());
        // The URL is read back from Prefs after being stored, so it comes from the same preference
        // the app reads.
        url = RequestBuilder.getURL(Prefs.getPreferren(context, "cloudisk_domain"));
        HTTPController.getInstance().init();
    }

    @Override
    public void doneHTTPRequest(int id, String url, byte[] data, InputStream response) {
        replies.add(response == null ? "no response" : Utilities.stringFromInputStream(response));
    }

    private String send(int id, String post) throws InterruptedException {
        HTTPController.getInstance().request(id, url, post.getBytes(), this);
        // poll returns null after 30 seconds, which the assertion reports as "no reply".
        String reply = replies.poll(30, TimeUnit.SECONDS);
        assertNotNull("no reply", reply);
        return reply;
    }

    private XMLLoginParser login(String password) throws InterruptedException {
        XMLLoginParser parser = new XMLLoginParser();
        new XMLParserFactory().parserXML(send(1, RequestBuilder.createPostLogin("alice", password, "device", "token")), parser);
        return parser;
    }

    private String listRoot() throws InterruptedException {
        return send(2, RequestBuilder.createPostFileList("en", "", "ALL", 0, 20, "", "ASC", ""));
    }

    @Test
    public void loginThenListRoot() throws Exception {
        XMLLoginParser login = login("secret1");
        // Status 1 means the login succeeded, and result holds the session, which is set as the
        // token before listRoot runs.
        assertEquals(1, login.status);
        RequestBuilder.setToken(login.result);
        XMLFileListParser parser = new XMLFileListParser();
        new XMLParserFactory().parserXML(listRoot(), parser);
        ListFileFolderModel root = parser.getList();
        assertEquals(4, root.getCount());
        assertEquals("my", root.getItem(0).mKey);
        assertEquals("favorite", root.getFavorite().mKey);
    }

    @Test
    public void wrongPasswordGivesMinusOne() throws Exception {
        assertEquals(-1, login("secret2").status);
    }

    @Test
    public void aRequestOfNormalPriorityIsSentToo() throws Exception {
        HTTPController.getInstance().requestPriority(1, url, RequestBuilder.createPostLogin("alice", "secret1", "device", "token").getBytes(), this, 0);
        assertNotNull(replies.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void unknownSessionGivesMinusThree() throws Exception {
        // This token was never returned by a login. The reply is then the bare text "-3" rather
        // than XML, hence parseInt.
        RequestBuilder.setToken("0123456789abcdef");
        assertEquals(-3, Integer.parseInt(listRoot()));
    }
}
