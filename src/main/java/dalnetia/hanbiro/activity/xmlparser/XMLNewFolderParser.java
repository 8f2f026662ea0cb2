/*
 * Reads a DIR element. Its NAME, KEY, PKEY and MSG attributes go into public fields. Its text is
 * parsed as an integer in endElement and becomes status.
 */
package dalnetia.hanbiro.activity.xmlparser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLNewFolderParser extends BaseParser {

    public String name;
    public String key;
    public String msgErr;
    public String pKey;
    public StringBuffer buff;

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("DIR")) {
            buff = new StringBuffer();
            name = attributes.getValue("NAME");
            key = attributes.getValue("KEY");
            pKey = attributes.getValue("PKEY");
            msgErr = attributes.getValue("MSG");
            // Collection stops at any nested start tag, which resets iTag.
            iTag = TAG_CHK_START;
        } else {
            iTag = TAG_DEFAULT;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equals("DIR")) {
            // Status stays HTTP_FAIL when no DIR element appears. Text that is not an integer
            // makes parseInt throw.
            status = Integer.parseInt(buff.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (iTag == TAG_CHK_START) {
            buff.append(new String(ch, start, length));
        }
        super.characters(ch, start, length);
    }
}
