/*
 * SAX handler that joins the ADDRESS attribute of each ITEM into one string, with ";" after every
 * address, so two addresses give "a@x;b@y;".
 */
package dalnetia.hanbiro.activity.xmlparser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads RECENTMAIL: the ADDRESS of every ITEM, joined with ";" ("" when there are none).
 */
public class XMLGetEmailParser extends BaseParser {
    private StringBuffer emails = new StringBuffer();

    public String getEmails() {
        return emails.toString();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        String address = attributes.getValue("ADDRESS");
        // A missing or empty ADDRESS is skipped, so it adds no lone ";".
        if (localName.equals("ITEM") && address != null && address.length() > 0) {
            emails.append(address).append(";");
        }
    }
}
