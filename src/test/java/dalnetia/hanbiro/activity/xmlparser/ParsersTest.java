/*
 * Feeds hand-written replies to the app's SAX parsers through XMLParserFactory.parserXML and
 * checks the fields each parser fills. The parse helper returns the handler it was given, typed as
 * passed, so each test reads fields straight off the result. Besides well-formed replies for
 * login, history, memos, result codes and file creation, the last test passes the bare "-3" reply
 * and null. Neither is XML, and the test pins the default each parser keeps when nothing is
 * parsed.
 */
package dalnetia.hanbiro.activity.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dalnetia.hanbiro.activity.model.HistoryItemModel;
import dalnetia.hanbiro.activity.model.MemoItemModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.DefaultHandler;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    private static <T extends DefaultHandler> T parse(String xml, T handler) {
        new XMLParserFactory().parserXML(xml, handler);
        return handler;
    }

    @Test
    public void loginGivesSessionOnlyOnSuccess() {
        XMLLoginParser ok = parse("<XML><LOGIN RESULT=\"1\" SESSION=\"70fb633d\" NAME=\"U\"/></XML>", new XMLLoginParser());
        assertEquals(1, ok.status);
        assertEquals("70fb633d", ok.result);
        // A failed login's RESULT 0 comes out as status -1, so status is not a plain copy of
        // RESULT.
        assertEquals(-1, parse("<XML><LOGIN RESULT=\"0\" MSG=\"bad\"/></XML>", new XMLLoginParser()).status);
    }

    @Test
    public void historyAndMemoListsKeepItemsInOrder() {
        // COUNT is kept as the string "37", not the number of ITEM elements (two here). The &amp;
        // entity reaches mMessage as a plain ampersand.
        XMLHistoryListParser h = parse("<XML><LOG COUNT=\"37\"><ITEM ID=\"1057\" TIME=\"20240101120000\" USER=\"Alice\""
                + " TYPE=\"UPLOAD\" KEY=\"k\">a.jpg &amp; b</ITEM><ITEM ID=\"1056\" TYPE=\"COPY\">c</ITEM></LOG></XML>",
                new XMLHistoryListParser());
        assertEquals("37", h.count);
        assertEquals(2, h.getListHistory().getCount());
        HistoryItemModel first = h.getListHistory().getItem(0);
        // Joining five fields with "|" checks them all in one assertion. The second item sets only
        // ID and TYPE and is checked by its id.
        assertEquals("1057|20240101120000|Alice|UPLOAD|a.jpg & b",
                first.mId + "|" + first.mTime + "|" + first.mUser + "|" + first.mType + "|" + first.mMessage);
        assertEquals("1056", h.getListHistory().getItem(1).mId);

        XMLMemoListParser m = parse("<XML><MEMO KEY=\"k\" COUNT=\"1\"><ITEM ID=\"842\" USER=\"Bob\""
                + " TIME=\"20240101120000\" PRIV=\"D\">memo text</ITEM></MEMO></XML>", new XMLMemoListParser());
        MemoItemModel memo = m.getListMemo().getItem(0);
        assertEquals(1, m.getListMemo().getCount());
        assertEquals("842|Bob|20240101120000|D|memo text",
                memo.mId + "|" + memo.mUserName + "|" + memo.mTime + "|" + memo.mPriv + "|" + memo.mMemoText);
    }

    @Test
    public void resultRepliesCarryStatusAndMessage() {
        XMLRenameParser rename = parse("<XML><RENAME RESULT=\"-1\" KEY=\"k\" MSG=\"same name\"/></XML>", new XMLRenameParser());
        assertEquals(-1, rename.status);
        assertEquals("same name", rename.msgErr);
        // XMLRemoveMemoParser reads the RESULT of both MEMOWRITE and MEMODEL replies.
        assertEquals(1, parse("<XML><MEMOWRITE RESULT=\"1\" KEY=\"k\"/></XML>", new XMLRemoveMemoParser()).status);
        assertEquals(3, parse("<XML><MEMODEL RESULT=\"3\" KEY=\"8\"/></XML>", new XMLRemoveMemoParser()).status);
        XMLSetNotificationParser noti = parse("<XML><SETNOTIFICATION RESULT=\"2\" MSG=\"denied\"/></XML>", new XMLSetNotificationParser());
        assertEquals("2|denied", noti.result + "|" + noti.message);
        XMLShareFolderSettingSubmitResult share = parse("<XML><SHARESET RESULT=\"1\" FOLDER=\"f1\"/></XML>",
                new XMLShareFolderSettingSubmitResult());
        assertEquals("1|f1", share.status + "|" + share.sharedFolderId);
        assertEquals(1, parse("<XML><MAIL RESULT=\"1\" FILEKEY=\"k\"/></XML>", new XMLEmailSentResult()).result);
        // getEmails puts a semicolon after every address, the last included, in ITEM order.
        assertEquals("a@x.com;b@y.com;", parse("<XML><RECENTMAIL><ITEM ADDRESS=\"a@x.com\"/><ITEM ADDRESS=\"b@y.com\"/>"
                + "</RECENTMAIL></XML>", new XMLGetEmailParser()).getEmails());
    }

    @Test
    public void putFileGivesKeyAndSameNameStatus() {
        String reply = "<XML><PUT><FILE RESULT=\"1\" NAME=\"a.jpg\" KEY=\"nk\" PKEY=\"p\" SIZE=\"0\"/></PUT></XML>";
        XMLCreateFileKeyParser put = parse(reply, new XMLCreateFileKeyParser());
        assertEquals("1|nk|0", put.status + "|" + put.getFile().mKey + "|" + put.getFile().mSize);
        assertEquals(-1, parse("<XML><PUT><FILE RESULT=\"-1\" NAME=\"a.jpg\"/></PUT></XML>", new XMLCreateFileKeyParser()).status);
        // The same PUT reply read by XMLCameraParser gives the new key, the parent key and the
        // size.
        XMLCameraParser cam = parse(reply, new XMLCameraParser());
        assertEquals("nk|p|0", cam.mKey + "|" + cam.mPKey + "|" + cam.mSize);
    }

    @Test
    public void bareSessionExpiredReplyLeavesSafeDefaults() {
        // "-3" is the reply to an unknown session. Each parser keeps its initial value: -1 for
        // most status fields, empty strings, "0" for the history count, an empty memo list, -4 for
        // XMLCreateFileKeyParser and null for the camera size.
        assertEquals(-1, parse("-3", new XMLLoginParser()).status);
        assertEquals(-1, parse("-3", new XMLRenameParser()).status);
        assertEquals(-1, parse("-3", new XMLRemoveMemoParser()).status);
        assertEquals(-1, parse("-3", new XMLEmailSentResult()).result);
        assertEquals("", parse("-3", new XMLSetNotificationParser()).result);
        assertEquals("", parse("-3", new XMLShareFolderSettingSubmitResult()).sharedFolderId);
        assertEquals("", parse("-3", new XMLGetEmailParser()).getEmails());
        assertEquals("0", parse("-3", new XMLHistoryListParser()).count);
        assertEquals(0, parse("-3", new XMLMemoListParser()).getListMemo().getCount());
        assertEquals(-4, parse("-3", new XMLCreateFileKeyParser()).status);
        assertNull(parse("-3", new XMLCameraParser()).mSize);
        // A null reply also leaves the login status at -1.
        assertEquals(-1, parse(null, new XMLLoginParser()).status);
    }
}
