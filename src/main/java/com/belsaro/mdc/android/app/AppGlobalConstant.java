package com.belsaro.mdc.android.app;

/**
 * Classe per definire costanti globali all'applicazione.<br/>
 * N.B.: Non modificare se non necessario!
 *
 *
 */
public class AppGlobalConstant {

	/**
	 * This names the preferences store. Changing it means values saved under the old name are no
	 * longer read.
	 */
	public static final String SHARED_PREFERENCES_CONSTANT_NAME = "com.belsaro.mdc.android.gui.tignale.data";
	/**
	 * The int codes in these groups are compared by value. Renumbering one changes which option an
	 * existing number selects.
	 */
	public static final int FORCE_SCREEN_ORIENTATION_NONE = 0;
	public static final int FORCE_SCREEN_ORIENTATION_PORTRAIT = 1;
	public static final int FORCE_SCREEN_ORIENTATION_LANDSCAPE = 2;

	/**
	 * Guest modes run from 0 to 3, and 0 turns guest access off.
	 */
	public static final int B2C_GUEST_TYPE_DISABLED = 0;
	public static final int B2C_GUEST_TYPE_GUEST_ONLY = 1;
	public static final int B2C_GUEST_TYPE_BECOME_A_USER = 2;
	public static final int B2C_GUEST_TYPE_AUTO_LOGIN_BECOME_A_USER = 3; 

	/**
	 * 0 means manual sync. The two automatic modes differ only in the end-of-collection setting.
	 */
	public static final int SYNC_MODE_MANUAL = 0;
	public static final int SYNC_MODE_AUTO_END_COLLECTION_YES = 1;
	public static final int SYNC_MODE_AUTO_END_COLLECTION_NO = 2;
	
	/** 
	 * Server di sincronizzazione predefinito
	 * <dl>
	 * 	<dt><b>Value:</b></dt>
	 * 	<dd>{@link String}</dd>
	 * 	<dd>""</dd>
	 * </dl> 
	 */
	public static final String DEF_SYNC_SERVER_URL = "";
	
	/** 
	 * Timeout di lettura predefinito per la connessione con il server di sincronizzazione
	 * <dl>
	 * 	<dt><b>Value:</b></dt>
	 * 	<dd>{@link int}</dd>
	 * 	<dd>60*1000</dd>
	 * </dl> 
	 */
	public static final int DEF_SYNC_SERVER_READ_TIMEOUT_MS = 60*1000;
	
	/** 
	 * Timeout di connessione predefinito per la connessione con il server di sincronizzazione
	 * <dl>
	 * 	<dt><b>Value:</b></dt>
	 * 	<dd>{@link int}</dd>
	 * 	<dd>60*1000</dd>
	 * </dl> 
	 */
	public static final int DEF_SYNC_SERVER_CONNECTION_TIMEOUT_MS = 60*1000;
	
	/** 
	 * Timeout di scrittura predefinito per la connessione con il server di sincronizzazione
	 * <dl>
	 * 	<dt><b>Value:</b></dt>
	 * 	<dd>{@link int}</dd>
	 * 	<dd>10*1000</dd>
	 * </dl> 
	 */
	public static final int DEF_SYNC_SERVER_WRITE_TIMEOUT_MS = 10*1000;


	/**
	 * Timeout di connessione predefinito per la connessione al server NTP
	 */
	public static final int DEF_NTP_CONNECTION_TIMEOUT_MS = 5000;

	/**
	 * Timeout di lettura predefinito per la connessione al server NTP
	 */
	public static final int DEF_NTP_READ_TIMEOUT_MS = 3000;


	/** 
	 * Max size (in bytes) of a media segment file.
	 * <dl>
	 * 	<dt><b>Value:</b></dt>
	 * 	<dd>{@link int}</dd>
	 * 	<dd>512 KB</dd>
	 * </dl> 
	 */	
	public static final int DEF_MEDIA_SEGMENT_FILE_SIZE_BYTES = 512 * 1024; // 512 KB

	/**
	 * A count of 1 means the vacuum runs on every full-data sync.
	 */
	public static final int VACUUM_EVERY_SYNC_ALLDATA_COUNT = 1;
	
	
	
	/**
	 * Intent key extra: session timeout
	 * <dl>
	 * 	<dt><b>Value:</b></dt>
	 * 	<dd>{@link String}</dd>
	 * 	<dd>mdcintentextratimeout</dd>
	 * </dl>
	 * 
	 */
	public static final String KEY_EXTRA_START_INTENT_SESSION_TIMEOUT = "mdcintentextratimeout";

	/**
	 * Intent key extra: logged user
	 * <dl>
	 * 	<dt><b>Value:</b></dt>
	 * 	<dd>{@link String}</dd>
	 * 	<dd>mdcintentextrauser</dd>
	 * </dl>
	 * 
	 */
	public static final String KEY_EXTRA_START_INTENT_USER = "mdcintentextrauser";

	/**
	 * Intent key extra: logged user password
	 * <dl>
	 * 	<dt><b>Value:</b></dt>
	 * 	<dd>{@link String}</dd>
	 * 	<dd>mdcintentextrapwd</dd>
	 * </dl>
	 * 
	 */
	public static final String KEY_EXTRA_START_INTENT_PWD = "mdcintentextrapwd";

	/**
	 * Intent key extra: specify if users requires administrator rights to access the app
	 * <dl>
	 * 	<dt><b>Value:</b></dt>
	 * 	<dd>{@link String}</dd>
	 * 	<dd>mdcintentextraadminaccess</dd>
	 * </dl>
	 * 
	 */
	public static final String KEY_EXTRA_START_INTENT_REQUIRED_ADMIN_ACCESS = "mdcintentextraadminaccess";
	
	/**
	 * Intent key extra: Id dati in formato jwt per autent. senza password
	 * <dl>
	 * 	<dt><b>Value:</b></dt>
	 * 	<dd>{@link String}</dd>
	 * 	<dd>mdcintentidq</dd>
	 * </dl>
	 *
	 */
	public static final String KEY_EXTRA_START_INTENT_IDQ = "mdcintentidq";
	
	
	
	/**
	 * Clicks within 300 ms of the previous one fall inside this window.
	 */
	public static final int PREVENT_DOUBLE_CLICK_DELAY_MS = 300;
	
	public static final String TMP_SUBFOLDER_NAME = "tmp";
	
	public static final String REMOTE_RESOURCE_BASE_FOLDER_NAME = "resources";

	public static final int NATIVE_MODULE_API_LEVEL = 4;

	public static final String JS_MAIN_MODULE_PATH = "index";
	public static final String BUNDLE_ROOT_FOLDER = "modules";
	public static final String BUNDLE_FILE_NAME = "index.android.jsbundle";
	public static final String SIDEBAR_MODULE_NAME = "sidebar";
	public static final String BOTTOMBAR_MODULE_NAME = "bottombar";


	public static final int PROFILE_PHOTO_SIZE = 300;

	/**
	 * 10000 metres, that is 10 km.
	 */
	public static final int DEF_MAX_DISTANCE_METERS_OF_SHOW_RECORD_IN_MAPS = 10000;
	
	/**
	 * At most 3 recovery requests in one day.
	 */
	public static final int MAX_RECOVER_PASSWORD_REQUEST_PER_DAY = 3;
	
	/**
	 * Activation types start at 1, so 0 matches none of them.
	 */
	public static final int ACTIVATION_CODE_TYPE_CODE = 1;
	public static final int ACTIVATION_CODE_TYPE_EMAIL_AND_PASSWORD = 2;
	public static final int ACTIVATION_CODE_TYPE_EMAIL_AND_ACTIVATIONPRODUCT = 3;


	/**
	 * Printer types run from 1 to 5, so 0 matches none of them.
	 */
	public static final int PRINTER_TYPE_CUSTOM_SPRINT = 1;
	public static final int PRINTER_TYPE_ZEBRA_CPCL = 2;
	public static final int PRINTER_TYPE_CUSTOM_MYPRINT = 3;
	public static final int PRINTER_TYPE_TSC = 4;
	public static final int PRINTER_TYPE_INTERMEC_CPCL = 5;


    /**
     * Caps the sync usage list at 20 entries.
     */
    public static final int MAX_SYNC_USAGE_LIST_SIZE = 20;

    /**
     * Package-qualified so this key does not collide with plain keys such as those below.
     */
    public static final String DEF_MDC_APP_SESSION = "com.belsaro.mdc.android.app.DEF_MDC_APP_SESSION";


	/**
	 * The map key plus up to three parameter keys, PARAM1 to PARAM3.
	 */
	public static final String KEY_EXTRA_START_INTENT_CACHE_EXTAPP_MAP = "EXTAPP_GLOBALCACHE";
	public static final String KEY_EXTRA_START_INTENT_CACHE_EXTAPP_PARAM1 = "PARAM1";
	public static final String KEY_EXTRA_START_INTENT_CACHE_EXTAPP_PARAM2 = "PARAM2";
	public static final String KEY_EXTRA_START_INTENT_CACHE_EXTAPP_PARAM3 = "PARAM3";


	/**
	 * Parameter names expected on an incoming request. The login command uses username and
	 * password, or idq.
	 */
	public static final String INTENT_FILTER_PARAMS_USERNAME = "username";
	public static final String INTENT_FILTER_PARAMS_PASSWORD = "password";
	public static final String INTENT_FILTER_PARAMS_IDQ = "idq";


	/**
	 * The two command names recognised, compared as exact strings.
	 */
	public static final String INTENT_FILTER_COMMAND_LOGIN = "login";
	public static final String INTENT_FILTER_COMMAND_OPEN = "open";

	
}
