/*
 * Plain holder for one parsed result: status, message and key.
 */
package dalnetia.hanbiro.activity.xmlparser;

public class XMLReponseObj {
    public int status;
    public String msgErr;
    public String fileKey;
    public String mode;

}
