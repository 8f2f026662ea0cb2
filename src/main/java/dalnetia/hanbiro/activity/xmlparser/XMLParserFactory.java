package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.infrastructure.Log;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Feeds a reply to a handler. A reply that is not XML, such as a bare "-3", is logged and leaves
 * the handler's defaults.
 */
public class XMLParserFactory {

    public void parserXML(String xml, DefaultHandler handler) {
        if (xml == null || xml.length() == 0) {
            return;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The parsers compare localName, which only a namespace-aware parser fills in.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        } catch (Exception e) {
            Log.e("parserXML: " + e);
        }
    }
}
