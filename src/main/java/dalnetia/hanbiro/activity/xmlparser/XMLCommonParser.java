/*
 * Turns each RESULT element into an XMLReponseObj, taking MSG and KEY from its attributes and the
 * status from its integer text. startElement opens a new buffer and object and sets iTag so that
 * characters() collects text. endElement parses that text and appends the object to listResponse.
 * After parsing, isOKAll and getMessageErr check the collected results against Constant.HTTP_OK.
 */
package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.infrastructure.Constant;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLCommonParser extends BaseParser {
    XMLReponseObj obj;
    public StringBuffer buff;
    public Vector<XMLReponseObj> listResponse = new Vector<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("RESULT")) {
            buff = new StringBuffer();
            obj = new XMLReponseObj();
            obj.msgErr = attributes.getValue("MSG");
            obj.fileKey = attributes.getValue("KEY");
            // Text is collected only while iTag stays TAG_CHK_START, and any nested start tag
            // resets it.
            iTag = TAG_CHK_START;
        } else {
            iTag = TAG_DEFAULT;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equals("RESULT")) {
            obj.status = Integer.parseInt(buff.toString());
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
     * Returns true when every result equals HTTP_OK, and also when no RESULT was parsed.
     */
    public boolean isOKAll() {
        for (int i = 0; i < listResponse.size(); i++) {
            if (listResponse.get(i).status != Constant.HTTP_OK)
                return false;
        }
        return true;
    }

    /**
     * Builds text such as "k1,k2,msg": the key of each failing result followed by a comma, then
     * the message of the last failing result only.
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
