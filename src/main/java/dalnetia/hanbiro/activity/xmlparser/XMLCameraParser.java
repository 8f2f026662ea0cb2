package dalnetia.hanbiro.activity.xmlparser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the camera PUT reply, the same FILE element as XMLCreateFileKeyParser, into plain fields.
 * Without SIZE, mSize stays null and the caller's parseLong fails the upload.
 */
public class XMLCameraParser extends XMLCreateFileKeyParser {
    public String mKey;
    public String mPKey;
    public String mSize;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("FILE")) {
            mKey = getFile().mKey;
            mPKey = getFile().mPKey;
            mSize = getFile().mSize;
        }
    }
}
