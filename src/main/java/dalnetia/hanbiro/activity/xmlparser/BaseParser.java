/*
 * Common base for the SAX handlers here: a tag-state flag and a result status that starts as
 * failure.
 */
package dalnetia.hanbiro.activity.xmlparser;

import dalnetia.hanbiro.activity.infrastructure.Constant;

import org.xml.sax.helpers.DefaultHandler;

public class BaseParser extends DefaultHandler {
    public static final int TAG_DEFAULT = 0, TAG_CHK_START = 1;
    public int iTag;
    public int status = Constant.HTTP_FAIL;
}
