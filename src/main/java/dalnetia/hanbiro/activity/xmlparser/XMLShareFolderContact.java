/*
 * Turns a share reply into a list of BaseContact entries. SHAREGET stores its FOLDER attribute in
 * result. Each later USER or GROUP element becomes a User or Group, appended in document order.
 */
package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.sharefolder.model.BaseContact;
import dalnetia.hanbiro.activity.sharefolder.model.Group;
import dalnetia.hanbiro.activity.sharefolder.model.User;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLShareFolderContact extends BaseParser {
    public String result;
    ArrayList<BaseContact> sharedFolderContacts = new ArrayList<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("SHAREGET")) {
            // USER or GROUP elements that come before SHAREGET are built with a null result.
            result = attributes.getValue("FOLDER");
        } else if (localName.equals("USER")) {
            String id = attributes.getValue("ID");
            String name = attributes.getValue("NAME");
            String priv = attributes.getValue("PRIV");
            // Without PRIV, the two-argument User is used and the folder value is not passed.
            if (priv == null) {
                sharedFolderContacts.add(new User(name, id));
            } else {
                sharedFolderContacts.add(new User(result, name, id, priv));
            }
        } else if (localName.equals("GROUP")) {
            String id = attributes.getValue("ID");
            String name = attributes.getValue("NAME");
            String priv = attributes.getValue("PRIV");
            String sub = attributes.getValue("SUB");

            // A group needs both PRIV and SUB for the full constructor. Missing either one falls
            // back to name and id only.
            if (priv == null || sub == null) {
                sharedFolderContacts.add(new Group(name, id));
            } else {
                sharedFolderContacts.add(new Group(result, name, id, priv, sub));
            }
        }
    }

    /**
     * Returns the list the parser fills, not a copy.
     */
    public ArrayList<BaseContact> getSharedFolderContacts() {
        return sharedFolderContacts;
    }
}
