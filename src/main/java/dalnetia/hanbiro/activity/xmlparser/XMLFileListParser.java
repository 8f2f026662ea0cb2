/*
 * Builds a ListFileFolderModel from a listing reply in document order. The LIST element sets the
 * listing's PRIV. Each DIR becomes a FolderItemModel and each FILE becomes a FileItemModel, and
 * both go to addItem. A DIR whose KIND is FAVORITE goes to setFavorite instead. Folders of every
 * other KIND, GUEST included, are kept. All other elements are ignored.
 */
package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.model.FileItemModel;
import dalnetia.hanbiro.activity.model.FolderItemModel;
import dalnetia.hanbiro.activity.model.ListFileFolderModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLFileListParser extends BaseParser {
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
            if ("GUEST".equals(fModel.mKind)) {
            }
            // An absent or empty SYNC defaults to 0. Other non-numeric text makes parseInt throw.
            String sSync = attributes.getValue("SYNC");
            if (sSync != null && !sSync.equals("")) {
                fModel.mSync = Integer.parseInt(sSync);
            } else {
                fModel.mSync = 0;
            }
            fModel.mMemo = attributes.getValue("MEMO");
            fModel.mPriv = attributes.getValue("PRIV");
            fModel.mNotification = attributes.getValue("NOTIFICATION");
            // SHARE defaults to 1 when absent or empty, not 0 as SYNC does.
            String sShare = attributes.getValue("SHARE");
            if (sShare!= null && !sShare.equals("")){
                fModel.mShare =  Integer.parseInt(sShare);
            }else {
                fModel.mShare = 1;
            }
            fModel.mInTrash = attributes.getValue("INTRASH");

            fModel.mStart = attributes.getValue("STAR");

            // The favorite root is flagged and stored through setFavorite, so it does not join the
            // ordinary item list.
            if ("FAVORITE".equals(fModel.mKind)){
                fModel.isRootFav = true;
                mList.setFavorite(fModel);
            } else {
                mList.addItem(fModel);
            }
        } else if (localName.equals("FILE")) {
            // Files read MD5 and NOTIFICATION but have no KIND, SYNC or SHARE, and always go to
            // addItem.
            FileItemModel fItem = new FileItemModel();
            fItem.mName = attributes.getValue("NAME");
            fItem.mTime = attributes.getValue("TIME");
            fItem.mSize = attributes.getValue("SIZE");
            fItem.mMd5 = attributes.getValue("MD5");
            fItem.mKey = attributes.getValue("KEY");
            fItem.mPKey = attributes.getValue("PKEY");
            fItem.mMemo = attributes.getValue("MEMO");
            fItem.mPriv = attributes.getValue("PRIV");
            fItem.mInTrash = attributes.getValue("INTRASH");
            fItem.mNotification = attributes.getValue("NOTIFICATION");
            fItem.mStart = attributes.getValue("STAR");
            mList.addItem(fItem);
        }
    }
}
