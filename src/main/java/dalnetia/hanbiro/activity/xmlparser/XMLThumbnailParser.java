/*
 * Collects the Base64 text inside THUMBNAIL elements and decodes it to bytes on request with
 * Android's Base64.
 */
package dalnetia.hanbiro.activity.xmlparser;

import android.util.Base64;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLThumbnailParser extends BaseParser {
	private StringBuffer thumbBase64 = new StringBuffer();

	public String key;

	/**
	 * Decodes on every call. Text from all THUMBNAIL elements goes into one buffer that is never
	 * cleared.
	 */
	public byte[] getThumdata() {
		return Base64.decode(thumbBase64.toString(), Base64.DEFAULT);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("THUMBNAIL")) {
			key = attributes.getValue("KEY");
			// A missing or empty KEY becomes "DEFAULT".
			if (key == null || key.equals("")) {
				key = "DEFAULT";
			}
			iTag = TAG_CHK_START;
		} else {
			iTag = TAG_DEFAULT;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text after any nested start tag is skipped, because that tag resets iTag.
		if (iTag == TAG_CHK_START) {
			thumbBase64.append(new String(ch, start, length));
		}
		super.characters(ch, start, length);
	}
}
