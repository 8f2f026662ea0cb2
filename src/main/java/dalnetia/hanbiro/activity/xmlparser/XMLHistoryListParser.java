/*
 * SAX handler that builds a ListHistoryModel. ITEM's attributes fill a new HistoryItemModel, and
 * its text is gathered into buff while iTag is TAG_CHK_START. At ITEM's end tag that text becomes
 * the message and the item is appended.
 */
package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.model.HistoryItemModel;
import dalnetia.hanbiro.activity.model.ListHistoryModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads LOG: its COUNT attribute is the total number of entries, and each ITEM is one entry
 * whose text is the message.
 */
public class XMLHistoryListParser extends BaseParser {
    private ListHistoryModel mList = new ListHistoryModel();
    private HistoryItemModel mItem;
    private StringBuffer buff;
    /**
     * Stays "0" without a LOG COUNT, because callers parse it as an int.
     */
    public String count = "0";

    public ListHistoryModel getListHistory() {
        return mList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("LOG")) {
            if (attributes.getValue("COUNT") != null) {
                count = attributes.getValue("COUNT");
            }
        } else if (localName.equals("ITEM")) {
            mItem = new HistoryItemModel();
            mItem.mId = attributes.getValue("ID");
            mItem.mTime = attributes.getValue("TIME");
            mItem.mUser = attributes.getValue("USER");
            mItem.mType = attributes.getValue("TYPE");
            // A new buffer for each ITEM keeps the text of one entry from running into the next.
            buff = new StringBuffer();
            iTag = TAG_CHK_START;
        } else {
            // Any other start tag stops collecting, so the text of an element nested in ITEM is
            // dropped, along with any text that follows it inside the same ITEM.
            iTag = TAG_DEFAULT;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("ITEM")) {
            mItem.mMessage = buff.toString();
            mList.addItem(mItem);
            iTag = TAG_DEFAULT;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // A SAX parser may deliver one text run in several chunks. Appending them in order
        // rebuilds the whole message.
        if (iTag == TAG_CHK_START) {
            buff.append(new String(ch, start, length));
        }
        super.characters(ch, start, length);
    }
}
