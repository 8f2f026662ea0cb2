package dalnetia.hanbiro.activity.infrastructure;

import android.content.Context;
import android.os.Build;

/**
 * Shared constants. Result codes, request ids, popup keys and FILE_ ids are separate numberings
 * that reuse small integers (HTTP_OK and HTTP_REQUEST_LOGIN are both 1; POPUP_RENAME and
 * HTTP_REQUEST_COPY are both 20), so keep values from one group out of another group's switch.
 */
public class Constant {

	/**
	 * These are compile-time constants. javac inlines them into every class that reads them and
	 * drops code guarded by a false flag, so changing one needs a full rebuild.
	 */
	public static final boolean BUILD_CONFIG_SOFT_BANK = false;
	public static final boolean BUILD_CONFIG_SOFT_BANK_ = false;

	public static final String BUILD_DOMAIN_DEFAULT_SOFT_BANK = "api.storage-service.example";

	/**
	 * Unlike most fields here, this is read from the device when the class initializes, so it is
	 * not inlined.
	 */
	public static final String DEVICE_PHONE_MODEL = Build.MODEL;

	/** type of requested device. anroid/iphone/tablet */
	public static final String DEVICE_TYPE = "ANDROID";

	/** recent register date of this app */
	public static final String DEVICE_CLIENT_API_VER = "20130128";
	public static final String KEY_NEED_LOGGED_OUT = "key_need_logged_out";

	/** Preferrence key for server domain */
	public static final String PREF_DOMAIN = "cloudisk_domain";

	/** Preferrence key for saving user id information into local database */
	public static final String PREF_ID = "cloudisk_id";

	/** Preferrence key for saving user password account into local database */
	public static final String PREF_PASS = "cloudisk_pass";

	/** The string of user session on local database */
	public static final String PREF_SESSION = "cloudisk_session";

	/**
	 * The preferrence key for saving language user chose - We storage it in
	 * local database
	 */
	public static final String PREF_CURRENT_LANG = "cloudisk_current_language";

	/** The preferrence key for auto login on/off button */
	public static final String PREF_AUTO_LOGIN = "cloudisk_auto_login";

	/** The preferrence key for Wifi upload on/off button */
	public static final String PREF_UPLOAD_WIFI = "cloudisk_upload_wifi";

	/** The preferrence key for auto upload */
	public static final String PREF_AUTO_UPLOAD = "cloudisk_auto_upload";

	/** The preferrence keu for saving user token */
	public static final String PREF_TOKEN = "token";

	/** The preferrence key for checking re logining request successful or not */
	public static final String PREF_RE_LOGINED = "re_logined";

	/** The preferrence key for checking login request successful or not */
	public static final String PREF_LOGINED = "logined";

	/** The preferrence key for saving position of checked item in setting */
	public static final String PREF_DELETE_TIME_POSITION = "delete_time";
	public static final String PREF_DELETE_TIME_POSITION_MILISECOND = "delete_time_milisecond";

	/**
	 * Define the result of calling request is failure and no error code to
	 * explain further
	 */
	public static final int HTTP_FAIL = -1;

	/** Define the result of calling request is successful */
	public static final int HTTP_OK = 1;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_LOGIN = 1;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_FILE_LIST = 2;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_SUB_FILE_LIST = 3;

	/** Define id of calling request */
	public final static int HTTP_REQUEST_DELETE_FILE_LIST = 4;

	/** Define id of calling request */
	public final static int HTTP_REQUEST_FAVORITE_FILE_LIST = 5;

	/** Define id of calling request */
	public final static int HTTP_REQUEST_NEW_FOLDER = 6;

	/** Define id of calling request */
	public final static int HTTP_REQUEST_RENAME = 7;

	/** Define id of calling request */
	public final static int HTTP_REQUEST_SEARCH_FILE_LIST = 8;
	/**
	 * This id lies outside the 1..35 range the other request ids use.
	 */
	public final static int HTTP_REQUEST_SEARCH_FILE_PARENT_LIST = 153;

	/** Define id of calling request */
	public final static int HTTP_REQUEST_FILE_INFO = 9;

	/** The mode value sent to the server for adding */
	public static final String HTTP_MODE_ADD = "ADD";

	/** The mode value sent to the server for deleting */
	public static final String HTTP_MODE_DEL = "DEL";

	public static final String DIR_EMPTY = "";
	public static final String DIR_ALL = "ALL";
	public static final String DIR_DESC = "DESC";
	public static final String DIR_ASC = "ASC";
	public static final String DIR_SORT_EMPTY = "";
	public final static int DIR_LIMIT = 20;
	public static final String SEARCH_RANGE = "name";

	public static final String ACTIVITY_LOGIN_FORCE_AUTO_LOGIN = "force_auto_login";
	public static final String ACTIVITY_IS_SHOW_LOADMORE = "show_load_more";
	public static final String ACTIVITY_MEMO_HISOTRY = "memo_history";
	public static final String ACTIVITY_PREVIEW_BITMAP =
			"preview_bitmap";
	public static final String ACTIVITY_PREVIEW_BITMAP_PARENT_KEY =
			"preview_bitmap_key";
	public static final String ACTIVITY_PREVIEW_OFFSET = "position__";

	/**
	 * Same value, 24, as HTTP_REQUEST_SET_NOTIFICATION.
	 */
	public static final int HTTP_SHARE_CONTACT = 24;

	/**
	 * Fully qualified class name held as plain text; renaming or moving that class will not update
	 * it.
	 */
	public static final String HOME_ACTIVITY =
			"com.hanbiro.dalnetia.tablet.HomeActivity";

	public static final String TRASH_KEY = "316005";

	/**
	 * The key to use when saving something into the bundle and the context
	 * object(Object in context when we call 'onstart', 'pause', 'resume'
	 * events)
	 */
	public static final String SHARE_KEY = "share";

	/**
	 * The maximum size of maximum file to select when we want to upload files
	 * to server
	 */
	public static final int MAX_FILE_SELECTED = 50;

	/** Key of the user's company */
	public static final String COMPANY_KEY = "org";

	/** Result when the session has expired */
	public static final int HTTP_SESSION_EXPIRED = -3;

	/**
	 * Key Popup Menu -> Share
	 */
	public static final int POPUP_SHARE = 1;
	/**
	 * Key Popup Menu -> Favourite
	 */
	public static final int POPUP_FAVOURITE = 2;
	/**
	 * Key Popup Menu -> Delete
	 */
	public static final int POPUP_DELETE = 3;

	/**
	 * Key Popup Menu -> More
	 */
	public static final int POPUP_MORE = 4;

	/**
	 * Key Popup Menu -> Download
	 */
	public static final int POPUP_DOWNLOAD = 5;
	/**
	 * Key Popup Menu -> New folder
	 */
	public static final int POPUP_NEW_FOLDER = 6;
	/**
	 * Key Popup Menu -> Copy
	 */
	public static final int POPUP_COPY = 7;
	/**
	 * Key Popup Menu -> Move
	 */
	public static final int POPUP_MOVE = 8;
	/**
	 * Key Popup Menu -> Setting
	 */
	public static final int POPUP_SETTING = 9;
	/**
	 * Key Popup Menu -> Log out
	 */
	public static final int POPUP_LOGOUT = 10;

	/**
	 * Key Popup Menu -> Un Favourite
	 */
	public static final int POPUP_UN_FAVOURITE = 11;

	/**
	 * Key Popup Menu -> All history
	 */
	public static final int POPUP_ALL_HISTORY = 12;

	/**
	 * Key Popup Menu -> Memo
	 */
	public static final int POPUP_MEMO = 13;

	/**
	 * Key Popup Menu -> Restore
	 */
	public static final int POPUP_RESTORE = 15;

	/**
	 * Key Popup Menu -> History
	 */
	public static final int POPUP_HISTORY = 17;

	/**
	 * Key Popup Menu -> Edit image
	 */
	public static final int POPUP_EDIT_IMAGE = 19;

	/**
	 * Key Popup Menu -> Delete image
	 */
	public static final int POPUP_DELETE_IMAGE = 21;
	/**
	 * Popup keys are not contiguous. 14, 16 and 18 are unused, and 20 falls between the 19 and 21
	 * declared above.
	 */
	public static final int POPUP_RENAME = 20;

	public static final int POPUP_NOTIFICATION = 22;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_COPY = 20;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_MOVE = 21;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_EMPTY_TRASH = 22;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_RESTORE = 23;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_HISTORY_LIST = 19;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_MEMO_LIST = 16;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_REMOVE_MEMO = 17;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_WRITE_MEMO = 18;

	/** Define id of calling request */
	public static final int HTTP_SHARE_CONTACT_ROOT = 33;

	/** Define id of calling request */
	public static final int HTTP_SHARE_FILE_GET_EMAILS = 34;

	/** Define id of calling request */
	public static final int HTTP_SHARE_FILE_SEND_EMAIL = 35;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_SET_NOTIFICATION = 24;

	/** Define id of calling request */
	public static final int HTTP_REQUEST_LOAD_NOTIFICATION = 25;

	/** Define id of calling request */
	public static final int HTTP_FOLDER_SHARE_CONTACT = 32;

	/** Define id of calling request */
	public static final int HTTP_SHARE_FOLDER_SUBMIT_SETTING = 25;

	public static final int FILE_TAKE_PHOTO = 1;
	public static final int FILE_TAKE_VIDEO = 2;
	public static final int FILE_CHOOSE_VIDEO = 3;
	public static final int FILE_CHOOSE_PHOTO = 4;
	public static final int FILE_ETC = 5;

	/**
	 * Maps a settings list position to a retention period in milliseconds. Position 0 returns -1.
	 */
	public static long getDeleteTimeInMilisecond(Context context, int position) {
		// The L suffix keeps the product in long. As an int, 31 days = 2,678,400,000 ms would pass
		// Integer.MAX_VALUE (2,147,483,647). A month here is always 31 days.
		long a_month = 31L * 24 * 60 * 60 * 1000;
		long value = -1;
		switch (position) {
		case 0:
			value = -1;
			break;
		case 1:
			// Half of 31 days: 1,339,200,000 ms.
			value = a_month / 2;
			break;
		case 2:
			value = a_month;
			break;
		case 3:
			value = a_month * 2;
			break;
		case 4:
			value = a_month * 3;
			break;
		case 5:
			value = a_month * 6;
			break;
		case 6:
			// 12 × 31 days = 372 days, or 32,140,800,000 ms.
			value = a_month * 12;
			break;

		// Returns the same -1 as position 0, so a caller cannot tell an unknown position from the
		// first choice.
		default:
			value = -1;
			break;
		}
		return value;
	}
}
