package com.belsaro.mdc.android.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppDevSettings;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.gui.support.MdcReactRootViewManager;
import com.belsaro.mdc.android.store.datamodelext.BundleExt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Module dedicated to the constants used by the RN Layer
 */

@SuppressWarnings("unused")
public class ConstantsModuleMdcReact extends AModuleMdcReact {

    // Constants
    public static final String TAG  = "CONSTANTS_MODULE";
    public static final String NAME = "ConstantModule";

    // Specific App Config Prefix(key in file) for build app constants
    private static final String CLIENT_CONSTANT_PREFIX = "CLIENT_CONSTANT_";

    public ConstantsModuleMdcReact(ReactApplicationContext reactContext, FrmMdcApp frmMdcApp, String moduleName) {
        super(reactContext, frmMdcApp, moduleName);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Native modules can expose constants that can be accessed at the start of a cross-platform app.
     * This can be used to share type information between JavaScript and the native side while
     * maintaining a single source of truth. These constants are exported at initialization time,
     * so will already be present immediately in the first frame that the JS runtime gets.
     * There is currently no way to set these constants at runtime
     * (though you could always plumb these constants through properties and native methods
     * to your hearts content).
     */
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();

        // ----------------------------------------------------------------------------------------
        // App lang activity and constants
        // ----------------------------------------------------------------------------------------
        String language = AppLang.getInstance().getLang();
        constants.put("INIT_LANG", language);

        // ----------------------------------------------------------------------------------------
        // Client Constants from config file
        // Read all values that starts with specific key '{@value CLIENT_CONSTANT_PREFIX}'
        // ----------------------------------------------------------------------------------------
        HashMap<String, String> clientConstants = AppConfig.getInstance().readValues(CLIENT_CONSTANT_PREFIX);
        Set<String> keySet = clientConstants.keySet();
        // Keys with null or empty values are skipped. Client constants go in before the fixed keys
        // below, so a client key with the same name as a fixed key is overwritten by the fixed
        // value.
        for (String key : keySet) {
            String singleConstantValue = clientConstants.get(key);
            if (singleConstantValue != null && !singleConstantValue.isEmpty()) {
                constants.put(key, clientConstants.get(key));
            }
        }

        // ----------------------------------------------------------------------------------------
        // Various constants
        // ----------------------------------------------------------------------------------------
        boolean sidebarEnabled  = getFrmMdcApp().getMdcToolbarAndSidebar().isSideBarEnabled(); // if true the sidebar is available
        // The bottombar counts as enabled as soon as its definition is non-empty.
        boolean bottombarEnabled = getFrmMdcApp().getMdcBottombar().getDefinition().isEmpty()?false:true; // if true the bottombar is available
        HashMap<String, String> colorsDictionary = getColorsConstants();
        constants.put("SIDEBAR_ENABLED", 		sidebarEnabled);
        constants.put("BOTTOMBAR_ENABLED",		bottombarEnabled);
        constants.put("COLORS", 				colorsDictionary);
        constants.put("TEMPORARY_PATH", 		getFrmMdcApp().getCacheDir().getAbsolutePath());
        // Both are sent as the string "4". The integer NATIVE_MODULE_API_LEVEL from the base class
        // is not part of this module's constants.
        constants.put("MODULE_VERSION", 		String.valueOf(AppGlobalConstant.NATIVE_MODULE_API_LEVEL));
        constants.put("API_LEVEL", 				String.valueOf(AppGlobalConstant.NATIVE_MODULE_API_LEVEL));

        // ----------------------------------------------------------------------------------------
        // Set React Root Path
        // ASSETS_ROOT_PATH = mdcReactRootViewManager.getBundleRootPath(bundleId);
        //E.g. file:///data/user/0/<package>/files/api-version/bundleId/assets/
        // ----------------------------------------------------------------------------------------
        String assetsRootPath;
        MdcReactRootViewManager mdcReactRootViewManager = getFrmMdcApp().getMdcReactRootViewManager();
        if(isDebugEnabled(getModuleName())){
            String host = getDebugHost(getModuleName());
            assetsRootPath = host+"/assets/";
            constants.put("ASSETS_ROOT_PATH", assetsRootPath);
            Logger.d(TAG, "ASSETS_ROOT_PATH: {}", assetsRootPath);
        } else {
            assetsRootPath = mdcReactRootViewManager.getBundleRootPath(getModuleName());
            assetsRootPath = formatResourcePath(assetsRootPath, getModuleName());
            // ASSETS_ROOT_PATH is left out entirely when the bundle has no root path.
            if(!assetsRootPath.isEmpty()) {
                constants.put("ASSETS_ROOT_PATH", assetsRootPath);
                Logger.d(TAG, "ASSETS_ROOT_PATH: {}", assetsRootPath);
            }
        }

        // ----------------------------------------------------------------------------------------
        // Store all bundle asset paths for the sidebar and bottombar
        // E.g.
        // BUNDLE_ASSETS_ROOT_PATHS = [
        //   "bundleId1" : 'file:///data/user/0/<package>/files/api-version/bundleId1/assets/',
        //   "bundleId2" : 'file:///data/user/0/<package>/files/api-version/bundleId2/assets/',
        //   ... ]
        // ----------------------------------------------------------------------------------------
        if(getModuleName().equalsIgnoreCase("sidebar")
        || getModuleName().equalsIgnoreCase("bottombar")) {
            try {
                // Retrieve all bundle from DB
                List<BundleExt> bundleList = AppDb.getInstance().getDAOFactory().getDAOBundle().getOrderedBundles();

                // Create BundleMap
                WritableNativeMap bundleMap = new WritableNativeMap();
                String bundlePath;
                BundleExt bundle;
                for(int i=0, size=bundleList.size(); i<size; i++) {

                    // Update bundlePath info
                    bundle = bundleList.get(i);
                    // Each bundle gets the same debug-or-local rule as ASSETS_ROOT_PATH. Bundles
                    // without a root path are left out of the map.
                    if (isDebugEnabled(bundle.getBundleId())) {
                        String host = getDebugHost(bundle.getBundleId());
                        bundlePath= host+"/assets/";
                        bundleMap.putString(bundle.getBundleId(), bundlePath);
                    } else {
                        bundlePath = mdcReactRootViewManager.getBundleRootPath(bundle.getBundleId());
                        bundlePath = formatResourcePath(bundlePath, bundle.getBundleId());
                        if(!bundlePath.isEmpty()) {
                            bundleMap.putString(bundle.getBundleId(), bundlePath);
                        }
                    }
                }
                constants.put("BUNDLE_ASSETS_ROOT_PATHS", bundleMap);
                Logger.d(TAG, "BUNDLE_ASSETS_ROOT_PATHS: {}", bundleMap);

            } catch (Exception e){
                Logger.e(TAG, e, " getConstants()");
            }
        }

        // ------ END ------------------------------------------------------------------------------

        return constants;
    }

    /**
     * Format resources path
     * @param bundlePath bundlePath
     * @param bundleId bundleId
     * @return formatted bundle path
     */
    private String formatResourcePath(String bundlePath, String bundleId) {

        // A blank path stays empty, and callers treat an empty result as "no path".
        String rootPath = StringUtils.trim(bundlePath);

        if(!rootPath.isEmpty()) {
            // Convert path file:///data/user/0/com.your.package/files/api-version/${bundleId}/assets/
            if (rootPath.startsWith("assets://")) {
                rootPath = StringUtils.replace(rootPath, "assets://", "file://" + getFrmMdcApp().getFilesDir().getAbsolutePath() + "/");
            } else if (rootPath.startsWith("/")) {
                rootPath = "file://" + rootPath;
            }

            // Add trailing / in path
            if (!rootPath.endsWith("/")) {
                rootPath += "/";
            }

            // Append bundleId and /assets/
            rootPath += (bundleId + "/assets/");
        }

        return rootPath;
    }


    /**
     * Return the debug config of the specific bundle
     * @param bundleId bundle identifier
     * @return true if debug is enabled in the specific bundle
     */
    private boolean isDebugEnabled(String bundleId) {
        boolean isDebugEnabled = false;
        // Debug needs both the user-level debug flag and an enabled dev setting for this specific
        // bundle.
        if(AppLogin.getInstance().getUserParams().isDebugEnabled()){
            AppDevSettings.DevSetting devSetting = AppDevSettings.getInstance().get(bundleId);
            Logger.d(TAG, "isDebugEnabled({}) devSetting: {}", bundleId, devSetting);
            isDebugEnabled = devSetting!=null && devSetting.isEnabled();
        }
        Logger.d(TAG, "isDebugEnabled({}): {}", bundleId, isDebugEnabled);
        return isDebugEnabled;
    }

    /**
     * Return the host (e.g. localhost:8080) of the debug server
     * @param bundleId bundleId of the bundle debugged
     * @return host of the debug server
     */
    private String getDebugHost(String bundleId) {
        AppDevSettings.DevSetting devSetting = AppDevSettings.getInstance().get(bundleId);
        Logger.d(TAG, "getDebugHost({}) devSetting: {}", bundleId, devSetting);
        // Callers only reach this after isDebugEnabled returned true for the same id, so a dev
        // setting exists here.
        return "http://"+devSetting.getHost();
    }

    // Get App Colors and converts to hex strings
    private HashMap<String, String> getColorsConstants() {
        // JS reads these colors under the keys "primary" and "accent".
        String primary = ColorHelper.getHexColor(AppGuiCustomization.getInstance().getPrimaryColor());
        String accent = ColorHelper.getHexColor(AppGuiCustomization.getInstance().getAccentColor());
        HashMap<String, String> colors = new HashMap<>();
        colors.put("primary", primary);
        colors.put("accent", accent);
        return colors;
    }
}
