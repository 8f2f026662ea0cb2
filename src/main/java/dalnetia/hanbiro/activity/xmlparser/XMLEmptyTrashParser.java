/*
 * Reads an EMPTYTRASH element: status comes from its RESULT attribute, and its text is collected
 * as the message.
 */
package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.infrastructure.Constant;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLEmptyTrashParser extends BaseParser {
    private StringBuffer buff;

    public String getMessageErr() {
        // Null until an EMPTYTRASH element has been seen.
        return buff == null ? null : buff.toString();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("EMPTYTRASH")) {
            buff = new StringBuffer();
            try {
                status = Integer.parseInt(attributes.getValue("RESULT"));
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
        // A nested start tag resets iTag, so later text is not collected.
        if (iTag == TAG_CHK_START) {
            buff.append(new String(ch, start, length));
        }
        super.characters(ch, start, length);
    }
}
