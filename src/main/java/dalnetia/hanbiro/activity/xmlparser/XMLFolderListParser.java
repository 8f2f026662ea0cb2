/*
 * Builds a folder-only ListFileFolderModel from a listing reply. LIST sets PRIV, and each DIR
 * becomes a FolderItemModel. FILE and all other elements are ignored. A FAVORITE DIR goes to
 * setFavorite, and other kept DIRs go to addItem.
 */
package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.model.FolderItemModel;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLFolderListParser extends BaseParser {
    private ListFileFolderModel mList = new ListFileFolderModel();

    public ListFileFolderModel getList() {
        return mList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("LIST")) {
            mList.setPriv(attributes.getValue("PRIV"));
        } else if (localName.equals("DIR")) {
            FolderItemModel fModel = new FolderItemModel();
            fModel.mName = attributes.getValue("NAME");
            fModel.mTime = attributes.getValue("TIME");
            fModel.mSize = attributes.getValue("SIZE");
            fModel.mKey = attributes.getValue("KEY");
            fModel.mPKey = attributes.getValue("PKEY");
            fModel.mKind = attributes.getValue("KIND");
            // guest folders are left out of the list
            if (!"GUEST".equals(fModel.mKind)) {
                String sSync = attributes.getValue("SYNC");
                // An absent or empty SYNC defaults to 0. Other non-numeric text makes parseInt
                // throw.
                if (sSync != null && !sSync.equals("")) {
                    fModel.mSync = Integer.parseInt(sSync);
                } else {
                    fModel.mSync = 0;
                }
                fModel.mMemo = attributes.getValue("MEMO");
                // NOTIFICATION is not read here, unlike in XMLFileListParser.
                fModel.mPriv = attributes.getValue("PRIV");
                String sShare = attributes.getValue("SHARE");
                // SHARE defaults to 1 when absent or empty.
                if (sShare!= null && !sShare.equals("")){
                    fModel.mShare =  Integer.parseInt(sShare);
                }else {
                    fModel.mShare = 1;
                }
                fModel.mInTrash = attributes.getValue("INTRASH");

                fModel.mStart = attributes.getValue("STAR");

				// The favorite root is kept apart from the ordinary items.
				if ("FAVORITE".equals(fModel.mKind)){
					fModel.isRootFav = true;
					mList.setFavorite(fModel);
				} else {
                    mList.addItem(fModel);
				}
            }
        }
    }
}
