package com.belsaro.mdc.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;

/**
 * Gestione della customizzazione della Gui. Recupera i parametri dalla configurazione e li mette a disposizione dei fragment e delle activity.<br/>
 * Per la gestione si crea un set di metodi GET per recuperare i parametri.<br/>
 * 
 *
 */
public class AppGuiCustomization implements AppConfig.ParamsKeys {
	//------------------
	//DEFINE
	//------------------
	private static final int STATUS_BAR_MIN_ALPHA = 30;
	
	private static final int STATUS_BAR_MAX_ALPHA = 190;
	
	//------------------
	//DATA
	//------------------
	private static AppGuiCustomization instance = null;
	private Context mContext = null;
	
	//------------------
	//CONSTRUCTORS
	//------------------
	/**
	 * Costruttore 'privato' poiche' classe Singleton
	 */
	private AppGuiCustomization(){
		_init(true);
	}
	
	//------------------
	//INIT
	//------------------
	private void _init(boolean initPreferences){
		// The context always comes from App, never from a caller.
		mContext = App.getInstance();		
	}

	/**
	 * Lazily created on first call, and the same instance is returned afterwards.
	 */
	public static AppGuiCustomization getInstance() {
		if(instance==null){
			instance = new AppGuiCustomization();
		}
		return instance;
	}

	
	
	
	/**
	 * Eseguo, se necessario, il set dei colori principali della main activity
	 * @param activity la main activity
	 */
	public void applyPrimaryColor(MdcBaseActivity activity) {
		// Failures, such as an activity without a toolbar, are ignored, so the activity keeps its
		// theme colors.
		try {
			// Set action bar background color
			activity.getMdcToolbarAndSidebar().setToolbarBackgroundColor(getToolbarBackgroundColor(), 0);
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Eseguo, se necessario, l'applicazione del colore di accento su alcune View sotto l'activity
	 * @param activity la main activity
	 */
	public void applyAccentColor(MdcBaseActivity activity) {
		// Catches Throwable, so even errors from the view tree never propagate out of theming.
		try {
			applyAccentColor(activity.getRootView());
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Applico il colore di accento ai componenti della view
	 * @param rootView root della vista dove speficifcare il colore di accento
	 */
	public void applyAccentColor(View rootView) {
		try {
			ColorHelper.applyAccentColor(rootView, getAccentColor());
		} catch (Throwable e) {
		}
	}
	
	/**
	 * The raw string is stored without validation. Parsing happens only in the getter, and an
	 * empty value makes it fall back to the defaults.
	 */
	public void setToolbarForegroundColor(String value) {
		try {
			AppConfig.getInstance().setValue("guicustomtoolbarforegroundcolor", value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void resetToolbarForegroundColor() {
		setToolbarForegroundColor("");
	}
	
	public int getToolbarForegroundColor() {
		
		// Get default foregroundColor
		int foregroundColor = mContext.getColor(R.color.top_bar_light_foreground_color);
		
		// Get configured foreground color
		String configuredForegroundColor = StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomtoolbarforegroundcolor"));
		// Precedence: an explicit foreground color wins, and the dark-icon flag is read only when
		// none is configured. A configured value that fails to parse falls back to the light
		// default, not to the dark one.
		if (!configuredForegroundColor.isEmpty()) {
			
			// Parse configured foreground color
			foregroundColor = ColorHelper.parseColor(configuredForegroundColor, foregroundColor);
		} else {
			try {
				// Analizzo se l'icona del top bar deve essere scura o chiara.
				boolean darkActionBarColor = AppConfig.getInstance().getIntValue("guicustomdarkactionbaricon", 0) > 0; 
				if (darkActionBarColor) {
					foregroundColor = mContext.getColor(R.color.top_bar_dark_foreground_color);
				}
			} catch (Exception ex) {}
		}
		
		// Return foregroundColor;
		return foregroundColor;
	}
	
	/**
	 * Toolbar background, primary color and the navigation selected-item color all read the same
	 * "guicustomactionbarcolor" key. Each falls back to its own resource default, so resetting the
	 * key can give three different colors.
	 */
	public int getToolbarBackgroundColor() {

		// Get default backgroundColor
		int backgroundColor = mContext.getColor(R.color.top_bar_background_color);
		
		// Get configured primary color
		String configuredPrimaryColor = StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomactionbarcolor"));
		
		// Parse configured primary color
		return ColorHelper.parseColor(configuredPrimaryColor, backgroundColor);
	}
	
	
	public void setPrimaryColor(String value) {
		try {
			AppConfig.getInstance().setValue("guicustomactionbarcolor", value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void resetPrimaryColor() {
		setPrimaryColor("");
	}
	
	
	
	public int getPrimaryColor() {
		 
		 //Get default primary color
		 int primaryColor = mContext.getColor(R.color.color_primary);
		
		//Get configured primary color
		String configuredPrimaryColor = StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomactionbarcolor"));		
				
		//Parse configured primary color
		return ColorHelper.parseColor(configuredPrimaryColor, primaryColor);
	}
	
	/**
	 * Metodo per cambiare il colore del foreground degli item selezionati con i bottoni del bottom navigation menu
	 * in modo che siano leggibili con il colore di background scelto o con quello di default
	 */
	public int getNavigationMenuSelectedItemColor() {
		
		//Get default bottom navigation menu selected item color
		int bottomSelectedItemColor = mContext.getResources().getColor(R.color.navigation_menu_selected_item_color);
		
		//Get configured primary color
		String configuredPrimaryColor = StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomactionbarcolor"));		
				
		//Parse configured primary color
		return ColorHelper.parseColor(configuredPrimaryColor, bottomSelectedItemColor);
	}
	
	
	public void setAccentColor(String value) {
		try {
			AppConfig.getInstance().setValue("guicustomaccentcolor", value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void resetAccentColor() {
		setAccentColor("");
	}
	
	
	public int getAccentColor() {
		
		//Get default accent color
		int accentColor = mContext.getColor(R.color.color_accent);
		
		//Get configured accent color
		String configuredAccentColor = StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomaccentcolor"));
		
		//Parse configured accent color
		return ColorHelper.parseColor(configuredAccentColor, accentColor);
	}



    /**
     * @return The navigation drawer header background color, or a color slightly darker than the primary color if none is defined
     */
    public int getNavigationDrawerHeaderBackgroundColor() {
		//
		// Check user header defined
		//
		int color = mContext.getResources().getColor(R.color.app_left_menu_header_background);
		// A resource value of 0 counts as "not defined". A fully transparent header color
		// therefore also falls back to the primary color darkened by 5.
		if (color != 0) return color;
		
		//
		// Since there is no solution use a color slightly darker than primary color
		//
		return ColorHelper.getDarkerColor(getPrimaryColor(), 5);
    }
	
	
	/**
	 * @return The action bar title. If the action bar title is not set return the app name
	 */
	public String getActionBarTitle() {
		// Starts as "" so that "" is returned if even the app name cannot be read.
		String actionBarTitle = "";
		try {
			
			//Set default title
			actionBarTitle = mContext.getString(R.string.app_name);
			
			//Get custom title
			String customActionBarTitle = StringUtils.trim(AppConfig.getInstance().getStringValue("guicustomactionbartitle")); 
			
			//Get the action bar title to be displayed
			if (customActionBarTitle.length() > 0) {
				actionBarTitle = customActionBarTitle;
			}
		} catch (Exception e) {
		}
		
		// Return actionBarTitle
		return actionBarTitle;
	}
	

	private PorterDuffColorFilter getToolbarButtonColorFiter() {
		
		PorterDuffColorFilter colorFilter = null;
		try {

			// MULTIPLY tints the icon: white pixels take the foreground color, and black pixels
			// stay black.
			colorFilter = new PorterDuffColorFilter(getToolbarForegroundColor(), PorterDuff.Mode.MULTIPLY);
		} catch (Exception e) {
			Logger.e(e);
			// On failure this returns null. Passing null to setColorFilter leaves the icon
			// untinted instead of failing.
			colorFilter = null;
		}

		return colorFilter;
	}
	
	public Drawable getMenuIconSave() {
		Drawable res = null;
		try {

			res = mContext.getResources().getDrawable(R.drawable.ab_save);
			res.setColorFilter(getToolbarButtonColorFiter());
		} catch (Exception e) {
		}
		// Returns null if the drawable cannot be loaded, so callers must check.
		return res;
	}
	
	
	//------------------------------
	//DATACLASS
	//------------------------------
	public class BitmapCustomization {
		
		/**
		 * This is a non-static inner class, so each instance needs an AppGuiCustomization, e.g.
		 * getInstance().new BitmapCustomization(...).
		 */
		private boolean customizedValue;
		private Bitmap value;
		
		public BitmapCustomization(boolean customizedValue, Bitmap value) {
			this.customizedValue = customizedValue;
			this.value = value;
		}

		public boolean isCustomizedValue() {
			return customizedValue;
		}

		public void setCustomizedValue(boolean customizedValue) {
			this.customizedValue = customizedValue;
		}

		public Bitmap getValue() {
			return value;
		}

		public void setValue(Bitmap value) {
			this.value = value;
		}
		
		
	}
}
