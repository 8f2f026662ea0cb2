package dalnetia.hanbiro.activity.xmlparser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads SHARESET: the RESULT attribute gives the status and FOLDER the echoed folder key, which
 * stays "" when absent because callers compare it with equals.
 */
public class XMLShareFolderSettingSubmitResult extends BaseParser {
    public String sharedFolderId = "";

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("SHARESET")) {
            if (attributes.getValue("FOLDER") != null) {
                sharedFolderId = attributes.getValue("FOLDER");
            }
            // A missing or non-numeric RESULT throws and ends the parse with status at -1.
            status = Integer.parseInt(attributes.getValue("RESULT"));
        }
    }
}
