/*
 * Gathers the app's shared constants in one place: the log tag, settings file name, activity
 * result codes, stroke number modes, default language, host, access permission, cache size, and
 * the event names with the field and parameter keys used alongside them. The class has no state
 * and no methods. Every member is a static final literal, so it is a compile-time constant that
 * javac copies into each class that reads it, and changing a value means recompiling those classes
 * too.
 */
package com.norvanex.common;

/**
 * Declared abstract so it cannot be instantiated directly; it only holds static fields.
 */
public abstract class Constants {

    /**
     * At 8 characters this stays under the 23-character limit Android places on log tags.
     */
    public static final String TAG = "norvanex";

    public static final String SETTINGS_FILE = "settings.xml";

    // activity results
    public static final int RESULT_HIDE_STROKE_NUMBERS = 1;
    /**
     * Result codes count up from 1, which keeps them apart from the platform's Activity.RESULT_OK
     * (-1) and RESULT_CANCELED (0); a new code must not reuse 1, 2 or 3.
     */
    public static final int RESULT_RELOAD = 2;
    public static final int RESULT_NEXT = 3;

    // stroke number modes
    public static final int STROKE_NUMBERS_MODE_ALWAYS_ON = 0;
    /**
     * Only two modes exist, 0 and 1, so a stored value outside that range matches neither constant
     * and needs its own default handling.
     */
    public static final int STROKE_NUMBERS_MODE_ALWAYS_OFF = 1;

    /**
     * A hyphen-separated language tag with a region subtag, not a bare two-letter language code,
     * so comparisons against plain codes will not match.
     */
    public static final String DEFAULT_LANGUAGE_CODE = "zh-CN";
    /**
     * Despite the name, the value includes the http scheme and has no trailing slash, so any path
     * joined onto it must supply its own leading slash.
     */
    public static final String HOSTNAME = "http://www.inkpad.example";
    /**
     * Shares the "com.norvanex.workbook." prefix with the authorities built by
     * Workbook.getAuthority.
     */
    public static final String PERMISSION = "com.norvanex.workbook.ACCESS_DATA";
    public static final int BITMAP_CACHE_SIZE = 20;

    /**
     * Event names are lower-case, underscore-separated strings; each must keep a value of its own,
     * because two constants sharing a string could not be told apart by whatever receives the
     * name.
     */
    public static final String EVENT_CHARACTER_ACTIVITY = "character_activity";
    public static final String EVENT_WORKBOOK_ACTIVITY = "workbook_activity";
    public static final String EVENT_SPLASH_ACTIVITY = "splash_activity";
    public static final String EVENT_BOOKSHELF_ACTIVITY = "bookshelf_activity";

    public static final String EVENT_CLICK_BOOKSHELF_WORKBOOK_FROM_STORE = "click_bookshelf_workbook_from_store";
    public static final String EVENT_PURCHASE_INAPP_BUNDLE = "purchase_inapp_bundle";

    public static final String EVENT_PURCHASE_INAPP_DIALOG_CANCEL = "purchase_inapp_dialog_cancel";
    public static final String EVENT_PURCHASE_INAPP_ERROR = "purchase_inapp_error";
    public static final String EVENT_PURCHASE_INAPP_WORKBOOK_SINGLE = "purchase_inapp_workbook_single";
    public static final String EVENT_PURCHASE_WORKBOOK_DIALOG_CONFIRM = "purchase_workbook_dialog_confirm";

    public static final String EVENT_CLICK_BOOKSHELF_UPGRADE = "click_bookshelf_upgrade";

    public static final String EVENT_CLICK_SOUND_BUTTON = "click_sound_button";
    public static final String EVENT_TOGGLE_SOUND_ON = "toggle_sound_on";
	public static final String EVENT_TOGGLE_SOUND_OFF = "toggle_sound_off";
	public static final String EVENT_TOGGLE_STROKE_NUMBERS_ON = "toggle_stroke_numbers_on";
	public static final String EVENT_TOGGLE_STROKE_NUMBERS_OFF = "toggle_stroke_numbers_off";
    public static final String EVENT_TOGGLE_PEN_ONLY_ON = "toggle_pen_only_on";
    public static final String EVENT_TOGGLE_PEN_ONLY_OFF = "toggle_pen_only_off";
    public static final String EVENT_TOGGLE_INFO_SHOW_CHARACTER = "toggle_info_show_character";
    public static final String EVENT_TOGGLE_INFO_SHOW_INFO = "toggle_info_show_info";

	public static final String EVENT_CHANGE_SETTINGS_LANGUAGE = "change_settings_language";
	public static final String EVENT_CHANGE_PEN_SETTINGS = "change_pen_settings";

	public static final String EVENT_CHARACTER_FINISH = "character_finish";
	public static final String EVENT_CLICK_FINISH_DIALOG_DONE_BUTTON = "click_finish_dialaog_done_button";
	public static final String EVENT_CLICK_FINISH_DIALOG_EXPLANATION = "click_finish_dialaog_explanation";
	public static final String EVENT_CLICK_FINISH_DIALOG_NEXT_BUTTON = "click_finish_dialaog_next_button";
	public static final String EVENT_CLICK_FINISH_DIALOG_RESTART_BUTTON = "click_finish_dialaog_restart_button";
	
	public static final String EVENT_CLICK_SPLASH_SHARE = "click_splash_share";
	public static final String EVENT_CLICK_SPLASH_REVIEW = "click_splash_review";
	public static final String EVENT_CLICK_SPLASH_FEEDBACK = "click_splash_feedback";
	public static final String EVENT_CLICK_SPLASH_SETTINGS = "click_splash_settings";
	public static final String EVENT_CLICK_SPLASH_MONKEY = "click_splash_monkey";
	public static final String EVENT_CLICK_SPLASH_TITLE = "click_splash_title";
	public static final String EVENT_CLICK_SPLASH_ABOUT = "click_splash_about";
	
	public static final String EVENT_CLICK_SCORE_CARD_BACK_TO_BOOKSHELF = "click_score_card_back_to_bookshelf";
	public static final String EVENT_CLICK_CHARACTER_MONKEY = "click_character_monkey";
	
	/**
	 * FIELD_ keys are plain strings, so a bundle or map that also holds PARAM_ keys can see them
	 * collide, as the score and character_code pairs below show.
	 */
	public static final String FIELD_LANGUAGE_CODE = "language";
	public static final String FIELD_PEN_STROKES = "pen_strokes";
	public static final String FIELD_NUM_PEN_STROKE_TRIES = "pen_stroke_tries";
	public static final String FIELD_DISABLE_THIRD_STAR = "disable_third_star";
	public static final String FIELD_IS_LAST_CHARACTER = "is_last_character";
	public static final String FIELD_SKETCH_PAD_WIDTH = "sketch_pad_width";
	public static final String FIELD_PACKAGE_NAME = "package_name";
	public static final String FIELD_SOUND_ENABLED = "sound_enabled";
	public static final String FIELD_STROKE_NUMBERS_MODE = "stroke_numbers_mode";
	public static final String FIELD_ACCEPT_TOUCH_EVENTS = "accept_touch_events";
    public static final String FIELD_CHARACTER_CODE = "character_code";
	public static final String FIELD_SCORE = "score";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_MEANING = "meaning";
	
	/**
	 * Orientation is carried as these strings rather than the platform's Configuration int
	 * constants, so comparisons must use equals on the text.
	 */
	public static final String ORIENTATION_LANDSCAPE = "landscape";
	public static final String ORIENTATION_PORTRAIT = "portrait";
	
	public static final String PARAMS_FLAVOR = "flavor";
	public static final String PARAM_WORKBOOK_NAME = "workbook_name";
    /**
     * Same value as FIELD_SCORE, and PARAM_CHARACTER_CODE equals FIELD_CHARACTER_CODE, so writing
     * both kinds of key into one map overwrites the first entry.
     */
    public static final String PARAM_SCORE = "score";
	public static final String PARAM_CHARACTER_CODE = "character_code";
    public static final String PARAM_PEN_USED = "pen_used";
    public static final String PARAM_PEN_ALPHA = "pen_alpha";
    public static final String PARAM_PEN_WIDTH = "pen_width";
    public static final String PARAM_PEN_COLOR = "pen_color";
	public static final String PARAM_PRODUCT = "product";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_SKU = "sku";
    public static final String PARAM_PRICE = "price";
	public static final String PARAM_HEAP_SIZE = "heap_size";
	public static final String PARAM_STROKE_NUMBERS_SHOWN = "stroke_numbers_shown";
	public static final String PARAM_NUM_STROKES = "num_strokes";
	/**
	 * These three keys mirror the android.os.Build field names MANUFACTURER, BRAND and MODEL, in
	 * lower case.
	 */
	public static final String PARAM_MANUFACTURER = "manufacturer";
	public static final String PARAM_BRAND = "brand";
	public static final String PARAM_MODEL = "model";
	public static final String PARAM_PEN_TYPE = "pen_type";
	public static final String PARAM_ORIENTATION = "orientation";

	
}
