/*
 * Works like XMLCommonParser but reverses where the two values come from. Each RESULT element's
 * status is read from its RESULT attribute, and its text becomes the error message. Objects are
 * appended to listResponse in endElement. isOKAll and getMessageErr then check them against
 * Constant.HTTP_OK.
 */
package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.infrastructure.Constant;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLCommonParserExt extends BaseParser {
    XMLReponseObj obj;
    public StringBuffer buff;
    public Vector<XMLReponseObj> listResponse = new Vector<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("RESULT")) {
            buff = new StringBuffer();
            obj = new XMLReponseObj();
            // A missing or non-numeric RESULT attribute makes parseInt throw out of the handler.
            obj.status = Integer.parseInt(attributes.getValue("RESULT"));
            obj.fileKey = attributes.getValue("KEY");
            iTag = TAG_CHK_START;
        } else {
            iTag = TAG_DEFAULT;
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equals("RESULT")) {
            // The text collected since the start tag becomes the message, and may be empty.
            obj.msgErr = buff.toString();
            listResponse.add(obj);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (iTag == TAG_CHK_START) {
            buff.append(new String(ch, start, length));
        }
        super.characters(ch, start, length);
    }

    /**
     * Also true for an empty list.
     */
    public boolean isOKAll() {
        for (int i = 0; i < listResponse.size(); i++) {
            if (listResponse.get(i).status != Constant.HTTP_OK)
                return false;
        }
        return true;
    }

    /**
     * For failing keys "a" and "b" with last message "m", this returns "a,b,m".
     */
    public String getMessageErr() {
        String err = "";
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < listResponse.size(); i++) {
            if (listResponse.get(i).status != Constant.HTTP_OK) {
                buff.append(listResponse.get(i).fileKey);
                buff.append(",");
                err = listResponse.get(i).msgErr;
            }
        }
        buff.append(err);
        return buff.toString();
    }

}
