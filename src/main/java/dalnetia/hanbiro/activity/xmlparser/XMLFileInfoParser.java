/*
 * Copies file attributes into the single FileItemModel that getFile returns.
 */
package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.model.FileItemModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLFileInfoParser extends BaseParser {

    private FileItemModel fileItem = new FileItemModel();

    public FileItemModel getFile() {
        return fileItem;
    }

    /**
     * This runs for every element whatever its name, so each element overwrites all eleven fields
     * and sets null where an attribute is absent. The last element's attributes win.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        fileItem.mName = attributes.getValue("NAME");
        fileItem.mTime = attributes.getValue("TIME");
        fileItem.mSize = attributes.getValue("SIZE");
        fileItem.mMd5 = attributes.getValue("MD5");
        fileItem.mKey = attributes.getValue("KEY");
        fileItem.mPKey = attributes.getValue("PKEY");
        fileItem.mMemo = attributes.getValue("MEMO");
        fileItem.mPriv = attributes.getValue("PRIV");
        fileItem.mInTrash = attributes.getValue("INTRASH");
        fileItem.mStart = attributes.getValue("STAR");
        fileItem.fullPath = attributes.getValue("PATH");

    }
}
