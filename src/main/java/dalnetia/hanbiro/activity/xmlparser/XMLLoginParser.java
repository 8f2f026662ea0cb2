package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.infrastructure.Constant;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads LOGIN: result is the SESSION attribute. Callers take any status but -1 as success, so
 * status is 1 only for RESULT="1" with a session and -1 otherwise.
 */
public class XMLLoginParser extends BaseParser {
    public String result;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("LOGIN")) {
            result = attributes.getValue("SESSION");
            status = "1".equals(attributes.getValue("RESULT")) && result != null && result.length() > 0 ? Constant.HTTP_OK : Constant.HTTP_FAIL;
        }
    }
}
