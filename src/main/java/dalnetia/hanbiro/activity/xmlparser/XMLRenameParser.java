package dalnetia.hanbiro.activity.xmlparser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads RENAME: the RESULT attribute gives the status and MSG the error text.
 */
public class XMLRenameParser extends BaseParser {
    public String msgErr;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("RENAME")) {
            msgErr = attributes.getValue("MSG");
            // A missing or non-numeric RESULT throws and ends the parse with status at -1.
            status = Integer.parseInt(attributes.getValue("RESULT"));
        }
    }
}
