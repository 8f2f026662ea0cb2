package dalnetia.hanbiro.activity.xmlparser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the reply to both MEMOWRITE and MEMODEL: the RESULT attribute gives the status.
 */
public class XMLRemoveMemoParser extends BaseParser {

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("MEMOWRITE") || localName.equals("MEMODEL")) {
            // A missing or non-numeric RESULT throws and ends the parse with status at -1.
            status = Integer.parseInt(attributes.getValue("RESULT"));
        }
    }
}
