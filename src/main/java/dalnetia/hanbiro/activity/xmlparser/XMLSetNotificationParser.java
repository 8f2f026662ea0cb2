package dalnetia.hanbiro.activity.xmlparser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads SETNOTIFICATION: result is the RESULT attribute as text ("1" is OK), message is MSG. Both
 * stay "" when absent, since callers call equals on result and toast message.
 */
public class XMLSetNotificationParser extends BaseParser {
    public String result = "";
    public String message = "";

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("SETNOTIFICATION")) {
            if (attributes.getValue("RESULT") != null) {
                result = attributes.getValue("RESULT");
            }
            if (attributes.getValue("MSG") != null) {
                message = attributes.getValue("MSG");
            }
        }
    }
}
