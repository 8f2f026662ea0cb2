/*
 * Reads a RESULT element: status from its RESULT attribute, KEY and PKEY exposed through
 * getFileKey and getDestKey, and its text as the message.
 */
package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.infrastructure.Constant;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLRecoverTrashParser extends BaseParser {
    private StringBuffer buff;
    private String fileKey;
    private String destKey;

    public String getFileKey() {
        return fileKey;
    }

    public String getDestKey() {
        return destKey;
    }

    public String getMessageErr() {
        // Null until a RESULT element has been seen.
        return buff == null ? null : buff.toString();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("RESULT")) {
            buff = new StringBuffer();
            try {
                // If RESULT is missing or non-numeric, parseInt throws before KEY and PKEY are
                // read. Both then keep their earlier values, null at first, and status becomes
                // HTTP_FAIL.
                status = Integer.parseInt(attributes.getValue("RESULT"));
                fileKey = attributes.getValue("KEY");
                destKey = attributes.getValue("PKEY");
            } catch (Exception e) {
                status = Constant.HTTP_FAIL;
            }
            iTag = TAG_CHK_START;
        } else {
            iTag = TAG_DEFAULT;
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
