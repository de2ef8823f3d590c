/*
 * Constants only, none of them changed at run time. The server endpoints are built once, when the
 * class loads, from one base address, so that base must be set before any code touches Globals.
 */
package com.cynolio.model;

/**
 * Preference keys, folder names, server addresses, function keys and result codes shared by the
 * whole app.
 */
public class Globals {

	// Preferences (all kept in the FAIRY_SHARED_PREFF file)
	public static final String FAIRY_SHARED_PREFF = "remote_preferences";
	/**
	 * Keys within FAIRY_SHARED_PREFF; renaming one strands the values already saved under the old
	 * key.
	 */
	public static final String FAIRY_PREFF_LASTUSED = "last_used_remote";
	public static final String FAIRY_PREFF_CUSTOM_SHOWAGAIN = "custom_help_show_again";
	public static final String FAIRY_CUSTOMS = "custom_remotes";
	public static final String FAIRY_NO_REMOTES = "number_of_remotes";

	// Private folder (getDir) holding the remotes as <id>.json and the macros
	public static final String FAIRY_FOLDER = "remotes";

	public static final String GCM_SENDER_ID = "gcm-sender-id";
	public static final String LVL_KEY = "licence-public-key";

	// Code database server; the base address can be set with -Dcynolio.server=...
	public static final String SERVER = System.getProperty("cynolio.server", "http://127.0.0.1:18080");
	/**
	 * Each endpoint is SERVER plus a path, so changing the base moves all of them together; a
	 * property set after class load has no effect.
	 */
	public static final String BRANDS = SERVER + "/brands";
	public static final String MODELS = SERVER + "/models";
	public static final String CODES = SERVER + "/codes";
	public static final String REPORT = SERVER + "/report";
	public static final String PING = SERVER + "/ping";
	public static final String LVL_PING = SERVER + "/lvl_ping";
	public static final String ADD_DEVICE = SERVER + "/add_device";
	public static final String ASSOCIATE_MODEL = SERVER + "/associate_model";
	public static final String BACKUP = SERVER + "/backup";
	public static final String RESTORE = SERVER + "/restore";

	// Power code of a model that has none
	public static final String FCT_NONEXISTENT = "nonexistent";

	// tv_buttons keys of the fixed TV layout
	public static final String FCT_POWER = "power";
	public static final String FCT_MUTE = "mute";
	public static final String FCT_BUT1 = "button_1";
	public static final String FCT_BUT2 = "button_2";
	public static final String FCT_BUT3 = "button_3";
	public static final String FCT_VOLUP = "vol_up";
	public static final String FCT_VOLDO = "vol_down";
	public static final String FCT_CHUP = "ch_up";
	public static final String FCT_CHDO = "ch_down";
	/**
	 * These keys share one tv_buttons map with the others, so each value must stay unique, or two
	 * buttons would share one entry.
	 */
	public static final String FCT_CURUP = "cursor_up";
	public static final String FCT_CURDO = "cursor_down";
	public static final String FCT_CURL = "cursor_left";
	public static final String FCT_CURR = "cursor_right";

	// colors keys
	public static final String FCT_RED = "red";
	public static final String FCT_GREEN = "green";
	public static final String FCT_YELLOW = "yellow";
	public static final String FCT_BLUE = "blue";

	// Request and result codes
	public static final int RESULT_SELECT_FCT = 301;
	public static final int RESULT_SELECT_MACRO = 302;
	public static final int RESULT_CHANGE_MACRO = 303;
	public static final int RESULT_SELECT_CUSTOM_FCT = 304;
	public static final int RESULT_REMOTE = 305;
	public static final int RESULT_ALLCODES = 306;
}
