package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.infrastructure.Constant;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads MAIL: result is the RESULT attribute, 1 when the mail was sent, -1 when absent.
 */
public class XMLEmailSentResult extends BaseParser {
    public int result = Constant.HTTP_FAIL;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("MAIL")) {
            result = Integer.parseInt(attributes.getValue("RESULT"));
        }
    }
}
