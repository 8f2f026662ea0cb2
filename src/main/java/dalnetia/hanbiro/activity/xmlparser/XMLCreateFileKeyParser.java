package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.model.FileItemModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the FILE element of a PUT reply: the RESULT attribute gives the status, and NAME, KEY,
 * PKEY and SIZE (bytes already stored) fill getFile().
 */
public class XMLCreateFileKeyParser extends BaseParser {
    private FileItemModel fileItem = new FileItemModel();

    public XMLCreateFileKeyParser() {
        // -4, unknown error: the caller renames and retries on -1 (same name), so a reply without
        // a readable RESULT must not leave BaseParser's -1.
        status = -4;
    }

    public FileItemModel getFile() {
        return fileItem;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("FILE")) {
            fileItem.mName = attributes.getValue("NAME");
            fileItem.mKey = attributes.getValue("KEY");
            fileItem.mPKey = attributes.getValue("PKEY");
            fileItem.mSize = attributes.getValue("SIZE");
            try {
                status = Integer.parseInt(attributes.getValue("RESULT"));
            } catch (NumberFormatException e) {
                status = -4;
            }
        }
    }
}
