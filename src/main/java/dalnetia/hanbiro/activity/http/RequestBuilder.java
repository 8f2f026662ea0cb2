/*
 * Builds the request bodies and query strings that the app sends to a cloud file-storage CGI
 * endpoint, and the endpoint URL itself. Each builder fills a fixed XML template with
 * String.format, wraps lists of keys in repeated child elements, and logs the result through Log.v
 * before returning it. All builders except the login and URL methods read the shared static
 * session, so setToken must run before them. Free-text values such as names, memo text and mail
 * fields pass through escapeXml; keys, sizes and flags are inserted unchanged.
 */
package dalnetia.hanbiro.activity.http;

import android.util.Base64;

import dalnetia.hanbiro.activity.infrastructure.Constant;
import dalnetia.hanbiro.activity.infrastructure.Log;
import dalnetia.hanbiro.activity.sharefolder.model.BaseContact;
import dalnetia.hanbiro.activity.sharefolder.model.Group;
import dalnetia.hanbiro.activity.sharefolder.model.User;

import java.util.ArrayList;
import java.util.Vector;

public class RequestBuilder {
	/**
	 * The #USERDOMAIN# placeholder is swapped for the caller's domain by getURL; SERVER_URL_HTTP
	 * is the same path over plain HTTP.
	 */
	private static final String SERVER_URL = "https://#USERDOMAIN#/cgi-bin/cloudXml.cgi";
	private static final String SERVER_URL_HTTP = "http://#USERDOMAIN#/cgi-bin/cloudXml.cgi";

	/**
	 * Process-wide session value shared by every builder that emits a SESSION attribute or session
	 * parameter; until setToken runs it is null, and String.format then writes the text "null"
	 * into the request.
	 */
	private static String session;

	/**
	 * Stores the value used for SESSION in every later request; a new call replaces it for all
	 * subsequent builds.
	 */
	public static void setToken(String session) {
		RequestBuilder.session = session;
	}

	/**
	 * Replaces the five characters that are special in XML attributes and text with their
	 * entities, one character at a time, so "A&B" becomes "A&amp;B"; null comes back as null,
	 * which format prints as "null".
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Plain string replacement of the placeholder, so the domain is inserted exactly as given,
	 * with no validation or encoding.
	 */
	public static String getURL(String currentDomain) {
		return SERVER_URL.replace("#USERDOMAIN#", currentDomain);
	}
	
	public static String getURLHttp(String currentDomain) {
		return SERVER_URL_HTTP.replace("#USERDOMAIN#", currentDomain);
	}

	/**
	 * Only the login id is XML-escaped; device id and token go in as given, while VER and PCNAME
	 * come from Constant rather than from the caller.
	 */
	public static String createPostLogin(String id, String password, String device_id, String token_device) {
		// The password is sent Base64-encoded (ENCODE="base64")
		password = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);

		// CLIENT is fixed to ANDROID and ENCODE tells the server to Base64-decode PASSWORD.
		String post = "<XML>"
				+ "<LOGIN ID=\"%s\" PASSWORD=\"%s\" ENCODE=\"base64\" DEVICEID=\"%s\" TOKEN=\"%s\" VER=\"%s\" PCNAME=\"%s\" CLIENT=\"ANDROID\" >"
				+ "</LOGIN>"
				+ "</XML>";

		post = String.format(
				post,
				escapeXml(id),
				password,
				device_id,
				token_device,
				Constant.DEVICE_CLIENT_API_VER,
				Constant.DEVICE_PHONE_MODEL);

		return post;
	}
	
	/**
	 * Parameters type, name and modification_time must be non-null, because each is compared with
	 * equals; an empty string means that sort is not requested.
	 */
	public static String createPostFileList(String language, String dirKey, String sub, int offset, int limited, String type, 
			String name, String modification_time) {
		//    <XML><LIST SESSION ="70fb633d5275d26f" LANGUAGE="en"><DIRKEY OFFSET="0" LIMIT="20"></DIRKEY><SORT ORDER="ASC">type</SORT></LIST></XML>
		String post = "<XML><LIST SESSION =\"%s\" LANGUAGE=\"%s\"><DIRKEY OFFSET=\"%d\" LIMIT=\"%d\">%s</DIRKEY>#SORTTYPE#</LIST></XML>";
		// Formatting happens before the sort placeholder is replaced, so any '%' inside the sort
		// values is never read as a format specifier.
		post = String.format(post, session, language, offset, limited, dirKey);
		
		// Only one SORT element is emitted, chosen by priority: type first, then name, then
		// modification_time. For example, with type "" and name "DESC" the result is <SORT
		// ORDER="DESC">name</SORT>; with all three empty the placeholder becomes an empty string.
		String sortType = "";
		if(!type.equals("")){
			sortType = "<SORT ORDER=\""+type+"\">type</SORT>";
		}else if(!name.equals("")){
			//    <XML><LIST SESSION ="70fb633d5275d26f" LANGUAGE="en"><DIRKEY OFFSET="0" LIMIT="20"></DIRKEY><SORT ORDER="ASC">name</SORT></LIST></XML>
			sortType = "<SORT ORDER=\""+name+"\">name</SORT>";
		}else if(!modification_time.equals("")){
			// The element text for the time sort is "time", not the parameter name.
			sortType = "<SORT ORDER=\""+modification_time+"\">time</SORT>";
		}
		post = post.replace("#SORTTYPE#",sortType);
		Log.v(post);
		return post;
	}
	

	/**
	 * Requests the thumbnail for one item key, with the key inserted as the element text.
	 */
	public static String createPostThumnail(String key){
		// <XML><THUMBNAIL SESSION ="14df5815080e3d75" ><KEY>19V3N9DVLB131453229786</KEY></THUMBNAIL></XML>
		String post = "<XML><THUMBNAIL SESSION =\"%s\" ><KEY>%s</KEY></THUMBNAIL></XML>";
		post = String.format(post, session, key);
		Log.v(post);
		return post;
	}
	
	/************* <XML><DEL SESSION ="70fb633d5275d26f"><KEY>18CPUTRUX4D1360122159</KEY></DEL></XML>**************/
	
	public static String createPostDelete(Vector<String> listKey, String permanent){
		// Each key becomes its own KEY element in list order; an empty vector yields a DEL element
		// with no keys.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i<listKey.size(); i++){
			buff.append("<KEY>"+listKey.get(i)+"</KEY>");
		}
		String post = "<XML><DEL SESSION =\"%s\" PERMANENT=\"%s\">%s</DEL></XML>";
		post = String.format(post, session, permanent,buff.toString());
		Log.v(post);
		return post;
	}
	/************* <XML><FAVORITE SESSION="70fb633d5275d26f" MODE="add"><KEY>18CPUTRUX4D1360122159</KEY></FAVORITE></XML> **************/
	public static String createPostFavorite(Vector<String> listKey, String mode){
		// Same key wrapping as delete; the mode string, such as "add", is inserted unchanged.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i<listKey.size(); i++){
			buff.append("<KEY>"+listKey.get(i)+"</KEY>");
		}
		String post = "<XML><FAVORITE SESSION=\"%s\" MODE=\"%s\">%s</FAVORITE></XML>";
		post = String.format(post, session, mode,buff.toString());
		Log.v(post);
		return post;
	}
	
	/************* <XML><PUT SESSION ="70fb633d5275d26f"><DIR NAME="New folder"  PKEY="111139NHYOUD1468895442"></DIR></PUT></XML> **************/
	
	public static String createPostNewFolder(String folderName, String parentKey){
		// The folder name is escaped because users type it freely; the parent key is inserted as
		// given.
		String post = "<XML><PUT SESSION =\"%s\"><DIR NAME=\"%s\"  PKEY=\"%s\"></DIR></PUT></XML>";
		post = String.format(post, session,escapeXml(folderName),parentKey);
		Log.v(post);
		return post;
	}
	/************* <XML><EMPTYTRASH SESSION ="1bf4853f6bba4b65"></EMPTYTRASH></XML> **************/
	public static String createPostEmptyTrash(){
		// Carries nothing but the session; the server acts on the session's own trash.
		String post = "<XML><EMPTYTRASH SESSION =\"%s\"></EMPTYTRASH></XML>";
		post = String.format(post, session);
		Log.v(post);
		return post;
	}
	
	/* <XML><RENAME SESSION ="70fb633d5275d26f"><KEY NAME="SharingOfExtraLarge2.jpg">18E7PR9J4X31360122153</KEY></RENAME></XML>*/
	public static String createPostRename(String name, String key){
		// The new name goes into the NAME attribute and the target key becomes the element text.
		String post = "<XML><RENAME SESSION =\"%s\"><KEY NAME=\"%s\">%s</KEY></RENAME></XML>";
		post = String.format(post, session,escapeXml(name),key);
		Log.v(post);
		return post;
	}
	
	/************* <XML><FIND SESSION="70fb633d5275d26f" PKEY="" KEYWORD="jpg" RANGE="name"></FIND></XML> **************/
	public static String createPostSearch(String name, String parentKey, String rang){
		String post = "<XML><FIND SESSION=\"%s\" PKEY=\"%s\" KEYWORD=\"%s\" RANGE=\"%s\"></FIND></XML>";
		// Argument order differs from parameter order: parentKey fills PKEY before the escaped
		// keyword fills KEYWORD.
		post = String.format(post, session,parentKey,escapeXml(name),rang);
		Log.v(post);
		return post;
	}
	
	/**
	 * Returns a query string beginning with '?', not XML, for the caller to append to an endpoint
	 * URL; offset is written as a decimal integer.
	 */
	public static String createPostDownload(String key, int offset){
		String post = "?do=download&session=%s&key=%s&offset=%d";
		post = String.format(post, session, key, offset);
		Log.v(post);
		return post;
		
	}
	/************* <XML><INFO SESSION="70fb633d5275d26f" LANGUAGE ="en"><KEY>11U8AI7VDXG1360148212</KEY></INFO></XML> **************/
	public static String createPostFileInfo(String key, String language){
		String post = "<XML><INFO SESSION=\"%s\" LANGUAGE =\"%s\"><KEY>%s</KEY></INFO></XML>";
		post = String.format(post, session, language, key);
		Log.v(post);
		return post;
	}
	
	/**
	 * The escaped name appears twice, once as the NAME attribute and once as the FILE element
	 * text; size and parent key are inserted as given.
	 */
	public static String createPostGetFileKey(String name, String size, String pkey){
		String post = "<XML><PUT SESSION =\"%s\"><FILE NAME=\"%s\" SIZE=\"%s\" PKEY=\"%s\">%s</FILE></PUT></XML>";
		post = String.format(post, session, escapeXml(name), size, pkey, escapeXml(name));
		Log.v(post);
		return post;
	}
	/**
	 * Same query shape as download, differing only in do=upload.
	 */
	public static String createPostUpload(String key, int offset){
		String post = "?do=upload&session=%s&key=%s&offset=%d";
		post = String.format(post, session, key, offset);
		Log.v(post);
		return post;
		
	}
	
	/************* <XML><MEMOWRITE SESSION="70fb633d5275d26f" KEY="18H4GP6CE4C1360952150">MemoTest</MEMOWRITE></XML> **************/
	public static String createPostWriteMemo(String key, String content){
		// Memo content is escaped because it is free text placed as element text.
		String post = "<XML><MEMOWRITE SESSION=\"%s\" KEY=\"%s\">%s</MEMOWRITE ></XML>";
		post = String.format(post, session, key, escapeXml(content));
		Log.v(post);
		return post;
		
	}
	
	/************* <XML><MEMODEL SESSION="70fb633d5275d26200" KEY="18H4GP6CE4C1360952150"></MEMODEL></XML> **************/
	
	public static String createPostRemoveMemo(String key){
		String post = "<XML><MEMODEL SESSION=\"%s\" KEY=\"%s\"></MEMODEL></XML>";
		post = String.format(post, session, key);
		Log.v(post);
		return post;
		
	}
	
	/************* <XML><MEMO SESSION="70fb633d5275d26f" KEY="18H7QTHE8LF14014354" ID="0" LIMIT="20"></MEMO></XML> **************/
	public static String createPostListMemo(String key, int offset, int limit){
		// The offset parameter fills the ID attribute, so ID acts as the paging start, for example
		// ID="0" LIMIT="20".
		String post = "<XML><MEMO SESSION=\"%s\" KEY=\"%s\" ID=\"%d\" LIMIT=\"%d\"></MEMO></XML>";
		post = String.format(post, session, key, offset, limit);
		Log.v(post);
		return post;
		
	}
	
	/************* <XML><LOG SESSION="70fb633d5275d26f" KEY="11V771T33XC1361355005" TYPE="" LANGUAGE="en" ID="0" LIMIT="20"></LOG></XML> **************/
	public static String createPostListHistoryFile(String key, int offset, int limit, String language){
		// TYPE is fixed to empty for per-file history; offset again goes into ID.
		String post = "<XML><LOG SESSION=\"%s\" KEY=\"%s\" TYPE=\"\" LANGUAGE=\"%s\" ID=\"%d\" LIMIT=\"%d\"></LOG></XML>";
		post = String.format(post, session, key,language, offset, limit);
		Log.v(post);
		return post;
		
	}
	public static String createPostListAllHistoryFile(String type, int offset, int limit, String language){
		// Unlike the per-file variant, this carries no KEY, takes TYPE from the caller and sends
		// an empty KEYWORD.
		String post = "<XML><LOG SESSION=\"%s\" TYPE=\"%s\" LANGUAGE=\"%s\" ID=\"%d\" KEYWORD=\"\" LIMIT=\"%d\"></LOG></XML>";
		post = String.format(post, session, type,language, offset, limit);
		Log.v(post);
		return post;
		
	}
	
	/************* <XML><COPY SESSION ="70fb633d5275d26f"><KEY DEST="1111386YQ5DI1468896343" SRC="11V71H9BW141838862428" FORCE="2"></KEY><KEY DEST="1111386YQ5DI1468896343" SRC="11V71H9BW141838862428" FORCE="2"></KEY></COPY></XML> **************/

	
	public static String createPostCopyFile(Vector<String> listKey, String destKey){
		// Every source key gets its own KEY element, all with the same DEST and the fixed
		// FORCE="2"; two sources give two KEY elements.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i<listKey.size(); i++){
			buff.append(String.format("<KEY DEST=\"%s\" SRC=\"%s\" FORCE=\"2\"></KEY>", destKey, listKey.get(i)));
		}
		String post = "<XML><COPY SESSION =\"%s\">%s</COPY></XML>";
		post = String.format(post, session,buff.toString());
		Log.v(post);
		return post;
		
	}
	
	/**<XML><MOVE SESSION ="70fb633d5275d26f"><KEY DEST="1111386YQ5DI1468896343" SRC="11V71H9BW141838862428" FORCE="2"></KEY></MOVE></XML>**/
	public static String createPostMoveFile(Vector<String> listKey, String destKey){
		// Builds KEY elements identical to those of createPostCopyFile; only the root element MOVE
		// differs.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i<listKey.size(); i++){
			buff.append(String.format("<KEY DEST=\"%s\" SRC=\"%s\" FORCE=\"2\"></KEY>", destKey, listKey.get(i)));
		}
		String post = "<XML><MOVE SESSION =\"%s\">%s</MOVE></XML>";
		post = String.format(post, session,buff.toString());
		Log.v(post);
		return post;
		
	}
	
	/**<XML><RESTORE SESSION ="70fb633d5275d26f" PCNAME="Pixel"><KEY DSTKEY="16HKEL0HHDD1360952165">1111386YS7KY1468900670</KEY></RESTORE></XML>**/
	public static String createPostRecoverTrash(String destKey, String key){
		// PCNAME comes from Constant.DEVICE_PHONE_MODEL; destKey goes into DSTKEY and the restored
		// item key is the element text.
		String post = "<XML><RESTORE SESSION =\"%s\" PCNAME=\"%s\"><KEY DSTKEY=\"%s\">%s</KEY></RESTORE></XML>";
		post = String.format(post, session,Constant.DEVICE_PHONE_MODEL, destKey, key);
		Log.v(post);
		return post;
		
	}
	/** <XML><PUT SESSION ="70fb633d5275d26f" PCNAME="Pixel" ><FILE NAME="SharingOfLarge.jpg" SIZE="" KIND="SYNC">"/mnt/sdcard/DCIM/Pixel/1111386YS7KY1468900670"</FILE></PUT></XML>
	 * <XML><PUT SESSION ="70fb633d5275d26f" PCNAME="Pixel" ><FILE NAME="SharingOfExtraLarge2.jpg" SIZE="3908361" KIND="SYNC">"DCIMPixel1111386YS7KY1468900671"</FILE></PUT></XML>
	 */
	public static String createPostCameraUpload(String pcName, String name, String size, String path){
		// The escaped path is wrapped in literal double quotes inside the FILE text, matching the
		// sample above; size is inserted raw and KIND is fixed to SYNC.
		String post = "<XML><PUT SESSION =\"%s\" PCNAME=\"%s\" ><FILE NAME=\"%s\" SIZE=\"%s\" KIND=\"SYNC\">\"%s\"</FILE></PUT></XML>";
		post = String.format(post, session,escapeXml(pcName), escapeXml(name), size,escapeXml(path));
		Log.v(post);
		return post;
	}
	
	/**<XML><SHAREGET SESSION ="70fb633d5275d26f" FOLDER="11V71E3M87L1360952146" ></SHAREGET></XML>**/
	public static String createPostShareFolderContact(String folder){
		// Asks for the current share list of one folder key.
		String post = "<XML><SHAREGET SESSION =\"%s\" FOLDER=\"%s\" ></SHAREGET></XML>";
		post = String.format(post, session, folder);
		Log.v(post);
		return post;
	}
	
	/**<XML><ORG SESSION ="70fb633d5275d26f" TYPE ="ALL|GROUP|USER" ID ="userId"></ORG></XML>**/
	public static String createPostToGetContact(String id){
		// TYPE carries the literal text "ALL|GROUP|USER" exactly as written; only the id varies.
		String post = "<XML><ORG SESSION =\"%s\" TYPE =\"ALL|GROUP|USER\" ID =\"%s\"></ORG></XML>";
		post = String.format(post, session, id);
		Log.v(post);
		return post;
	}
	
	/**<XML><SHARESET SESSION   ="70fb633d5275d26f" FOLDER ="11V71E3M87L1360952146">
	<GROUP ID ="groupId" NAME ="groupName" SUB ="" PRIV  ="R|W"></GROUP>
	<USER ID ="userId" NAME ="userName" PRIV  ="R|W"></USER>
	</SHARESET></XML>**/
	public static String createPostToSubmitPermission(ArrayList<BaseContact> listUserGroup, String Priv, String FOLDER, ArrayList<BaseContact> anotherContacts){
		// listUserGroup must be non-null, because it is iterated directly. Every contact in it
		// receives the shared Priv, while contacts in anotherContacts each keep their own mPriv.
		StringBuilder builder = new StringBuilder();
		
		String postUser = "<USER ID =\"%s\" NAME =\"%s\" PRIV  =\"%s\"></USER>";
		String postGroup = "<GROUP ID =\"%s\" NAME =\"%s\" SUB =\"%s\" PRIV  =\"%s\"></GROUP>";
		// Contacts that are neither User nor Group are skipped silently; a Group also supplies its
		// sub value for SUB.
		for (BaseContact userOrGroup: listUserGroup){
			if (userOrGroup instanceof User){
				builder.append(String.format(postUser, userOrGroup.id, escapeXml(userOrGroup.name), Priv));
			}else if (userOrGroup instanceof Group){
				builder.append(String.format(postGroup, userOrGroup.id, escapeXml(userOrGroup.name),((Group) userOrGroup).sub, Priv));
			}
		}
		
		// A null second list is allowed and simply adds nothing; its entries are appended after
		// the first list's entries.
		if (anotherContacts != null) {
			for (BaseContact userOrGroup : anotherContacts) {
				if (userOrGroup instanceof User) {
					builder.append(String.format(postUser, userOrGroup.id, escapeXml(userOrGroup.name), userOrGroup.mPriv));
				} else if (userOrGroup instanceof Group) {
					builder.append(String.format(postGroup, userOrGroup.id, escapeXml(userOrGroup.name),((Group) userOrGroup).sub, userOrGroup.mPriv));
				}
			}
		
		}
		
		// FOLDER is inserted unescaped, and the concatenated USER and GROUP elements become the
		// SHARESET body.
		String post = "<XML><SHARESET SESSION   =\"%s\" FOLDER =\"%s\">%s</SHARESET></XML>";
		post = String.format(post, session, FOLDER, builder.toString());
		Log.v(post);
		return post;
	}
	
	/**<XML><RECENTMAIL SESSION="70fb633d5275d26f"></RECENTMAIL></XML>**/
	public static String createPostGetEmailContacts(){
		// Carries nothing but the session.
		String post = "<XML><RECENTMAIL SESSION=\"%s\"></RECENTMAIL></XML>";
		post = String.format(post, session);
		Log.v(post);
		return post;
	}
	
	/**<XML><MAIL SESSION="70fb633d5275d26f"  TITLE="成功" FILEKEY="18Z945QUBL21366686019"   ADDRESS="userId|" COUNT=""  EXPIRE="">"1111FY4U6TC1471312425"</MAIL></XML>**/
	public  static String createPostSendEmail(String title, String filekey, String recipients, String times,String expire, String message){
		String post = "<XML><MAIL SESSION=\"%s\" TITLE=\"%s\" FILEKEY=\"%s\" ADDRESS=\"%s\" COUNT=\"%s\" EXPIRE=\"%s\">\"%s\"</MAIL></XML>";
		// Title, recipients, count, expiry and message are escaped, while filekey is not; the
		// message is wrapped in literal double quotes, as in the sample above.
		post = String.format(post, session,escapeXml(title),filekey,escapeXml(recipients),escapeXml(times),escapeXml(expire),escapeXml(message));
		Log.v(post);
		return post;
	}
	
	/**<XML><SETNOTIFICATION SESSION="70fb633d5275d26f" KEY="18H4GP6CE4C1360952150">10</SETNOTIFICATION ></XML>**/
	public static String createPostSetNofication(String key, int minuteChosen){
		// The int minuteChosen is formatted through %s, which gives its decimal text, so 10
		// becomes "10".
		String post = "<XML><SETNOTIFICATION SESSION=\"%s\" KEY=\"%s\">%s</SETNOTIFICATION ></XML>";
		post = String.format(post, session, key,minuteChosen);
		Log.v(post);
		return post;
	}

	/**<XML><LOG SESSION="70fb633d5275d26f" STARTTIME="2014-07-10" ENDTIME="2014-07-10" OFFSET="0" LIMIT="500" REVTYPE="DATE" LANGUAGE="en" COUNT="N" TYPE="" KEYWORD="" NOTI="Y"></LOG></XML>**/
	public static String createPostLoadNofication(String starttime, String endtime, String language, int offset, int limit){
        String post = "<XML><LOG SESSION=\"%s\" STARTTIME=\"%s\" ENDTIME=\"%s\" OFFSET=\"%s\" LIMIT=\"%s\" REVTYPE=\"DATE\" LANGUAGE=\"%s\" COUNT=\"N\" TYPE=\"\" KEYWORD=\"\" NOTI=\"Y\"></LOG></XML>";
        // Offset and limit are ints formatted with %s, which gives plain decimal text; language is
        // passed last to match LANGUAGE's position in the template, even though it is the third
        // parameter.
        post = String.format(post, session, starttime, endtime, offset, limit, language);
        Log.v(post);
        return post;
	}

}
