/*
 * SAX handler that builds a ListMemoModel. Each ITEM's attributes fill a new MemoItemModel, and
 * its character data, gathered into buff, becomes mMemoText when the ITEM closes.
 */
package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.model.ListMemoModel;
import dalnetia.hanbiro.activity.model.MemoItemModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads MEMO: each ITEM is one memo whose text is the memo text.
 */
public class XMLMemoListParser extends BaseParser {
    private ListMemoModel mList = new ListMemoModel();
    private MemoItemModel mItem;
    private StringBuffer buff;

    public ListMemoModel getListMemo() {
        return mList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("ITEM")) {
            mItem = new MemoItemModel();
            mItem.mId = attributes.getValue("ID");
            mItem.mUserName = attributes.getValue("USER");
            mItem.mTime = attributes.getValue("TIME");
            mItem.mPriv = attributes.getValue("PRIV");
            buff = new StringBuffer();
            // Text is collected only from here until another start tag or the ITEM end tag. A
            // fresh buffer for each memo keeps the texts apart.
            iTag = TAG_CHK_START;
        } else {
            iTag = TAG_DEFAULT;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("ITEM")) {
            mItem.mMemoText = buff.toString();
            mList.addItem(mItem);
            iTag = TAG_DEFAULT;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // A text run can arrive in several chunks. Each chunk is appended while collecting is on.
        if (iTag == TAG_CHK_START) {
            buff.append(new String(ch, start, length));
        }
        super.characters(ch, start, length);
    }
}
