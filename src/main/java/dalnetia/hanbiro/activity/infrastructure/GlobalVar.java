/*
 * Gathers app-wide constants: a root directory name, integer ids for action-bar commands, popup
 * animation ids that point at color resources, and an alias for the abbreviated-months array.
 */
package dalnetia.hanbiro.activity.infrastructure;

import dalnetia.hanbiro.activity.R;

public class GlobalVar {
	
	static public final String rootDir = "/dalnetia/";
	
	/**
	 * These command ids are compared by value; they run from 0 to 22, with rename-folder at 999,
	 * and each is distinct, so a new id must avoid all of them to stay distinguishable.
	 */
	static public final int ACTION_BAR_NOTHING = 0;
	static public final int ACTION_BAR_HOME = 1;
	static public final int ACTION_BAR_FAVORITE = 2;
	static public final int ACTION_BAR_SEARCH = 3;
	static public final int ACTION_BAR_UPLOAD = 4;
	static public final int ACTION_BAR_MORE = 5;
	static public final int ACTION_BAR_MORE_DOWNLOAD = 6;
	static public final int ACTION_BAR_MORE_NEW_FOLDER = 7;
	static public final int ACTION_BAR_MORE_DELETE = 8;
	static public final int ACTION_BAR_MORE_COPY = 9;
	static public final int ACTION_BAR_MORE_MOVE = 10;
	static public final int ACTION_BAR_MORE_FAVORITE = 11;
	static public final int ACTION_BAR_MORE_RENAME_FOLDER = 999;
	static public final int ACTION_BAR_MORE_SETTING = 12;
	static public final int ACTION_BAR_MORE_LOGOUT = 13;
	static public final int ACTION_BAR_DONE = 14;
	static public final int ACTION_BAR_CANCEL = 15;
	static public final int ACTION_BAR_RENAME = 16;
	static public final int ACTION_BAR_EMPTY = 21;
	static public final int ACTION_BAR_RESTORE = 22;
	static public final int ACTION_BAR_SEARCH_HOME = 17;
	static public final int ACTION_BAR_SEARCH_SEARCH = 18;
	
	static public final int ACTION_BAR_MORE_UN_FAVORITE = 19;
	static public final int ACTION_BAR_MORE_HISTORY = 20;
	
	/**
	 * These hold R.color resource ids; callers get the generated integer id, not a color value,
	 * and must resolve it through the app's Resources.
	 */
	static public final int Animations_PopUpMenu = R.color.abs__holo_blue_light; 
	static public final int Animations_PopUpMenu_Left = R.color.transparent;
	static public final int Animations_PopUpMenu_Right = R.color.load_more_progress_gray_2;
	static public final int Animations_PopUpMenu_Center = R.color.black;
	static public final int Animations_PopUpMenu_Reflect = R.color.load_more_progress_gray_1;

	/**
	 * Same scheme as the group above, each an R.color id, and the five values differ from one
	 * another.
	 */
	static public final int Animations_PopDownMenu = R.color.abs__bright_foreground_holo_light; 
	static public final int Animations_PopDownMenu_Left = R.color.abs__bright_foreground_disabled_holo_light;
	static public final int Animations_PopDownMenu_Right = R.color.abs__bright_foreground_inverse_holo_dark;
	static public final int Animations_PopDownMenu_Center = R.color.abs__bright_foreground_disabled_holo_dark;
	static public final int Animations_PopDownMenu_Reflect = R.color.abs__bright_foreground_inverse_holo_light;
	
	/**
	 * Mirrors R.array so code can reach the months array id through GlobalVar.array.
	 */
	static public final class array{
		static public final int months_abbreviated = R.array.months_abbreviated;
	}
	
	
}
