/*
 * Sets up the whole app process when Android creates it: it stores itself as a static singleton,
 * opens the database, and then configures networking, login, remote logging, resource folders,
 * messaging registration, a connectivity receiver, GUI colors and bundled assets, in that order. A
 * nested host serves React Native with a package list built once. A lazily created encrypted
 * SharedPreferences is shared through a static accessor. The class also holds per-process state
 * for other code to read and change: an external questionnaire id, a list of questionnaire ids to
 * force reopen, and an admin-access flag. shutDown releases the database, location tracking and
 * messaging registration.
 */
package com.belsaro.mdc.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.belsaro.android.lib.GulliverLib;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.util.NetworkUtil;
import com.belsaro.mdc.android.receivers.NetworkChangeReceiver;
import com.belsaro.mdc.android.support.location.config.LocationParams;
import com.belsaro.mdc.android.support.messaging.FrBaseRegistration;
import com.belsaro.mdc.android.util.PackageUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as both a process lifecycle observer and activity lifecycle callbacks; the activity
 * callbacks here only log the activity's simple class name.
 */
public class App extends Application implements
        ReactApplication,
        AppConfig.ParamsKeys,
        DefaultLifecycleObserver,
        Application.ActivityLifecycleCallbacks {

    public static final String TAG = "APP_MAIN";

    /**
     * Null until onCreate runs; it is set before init so that calls reached from init, such as
     * App.getInstance().registerReceiver and getSharedPreferencesInstance, see a non-null
     * instance.
     */
    private static App instance;
    /**
     * Holds the preferences after the first successful creation and stays null after a failure, so
     * the next call tries again.
     */
    private static SharedPreferences sharedPreferencesInstance;

    /**
     * Ordered and may hold duplicates, because add does not check for an existing id; only the
     * first entry is returned by getForceReopenQuestionnaireIdq.
     */
    private ArrayList<Integer> mForceReopenQuestionnaireIdq;
    /**
     * -1 means no external id is set; resetExternalIdq restores this value.
     */
    private int mExternalIdq = -1;
    private boolean mRequiredAdminAccess = false;

    /**
     * Built during field initialization, so the host and its package list exist before onCreate
     * runs.
     */
    private final ReactNativeHost mReactNativeHost = new MdcxReactNativeHost(this);

    public static App getInstance() {
        return instance;
    }


    /**
     * Returns PERMISSION_GRANTED only when every permission is granted, and stops at the first one
     * that is not; for example {granted, denied, granted} breaks on the second entry and returns
     * PERMISSION_DENIED, and an empty array returns PERMISSION_GRANTED.
     */
    public static int checkSelfPermission(Context context, String[] permissions) {
        int status = PackageManager.PERMISSION_GRANTED;
        for (String permission : permissions) {
            status = ContextCompat.checkSelfPermission(context, permission);
            if (status != PackageManager.PERMISSION_GRANTED) {
                status = PackageManager.PERMISSION_DENIED;
                break;
            }
        }
        return status;
    }


    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // A process-wide system property, so it affects every HTTP connection opened through the
        // platform URL stack, not only this app's client.
        System.setProperty("http.keepAlive", "false");
        Logger.d(TAG, "APP - onCreate SHA-1 '{}'", PackageUtil.getSH1(this));

        // Create instance - Before call init()
        instance = this;
        // Created here rather than at the field, so the force-reopen methods need onCreate to have
        // run first.
        mForceReopenQuestionnaireIdq = new ArrayList<>();

        // Init logger tag prefix
        Logger.setTagPrefix("MDCX");

        // Init DB
        checkEncryptedDB();

        // Runs after the instance is set and the AppDb singleton exists, because init reads
        // configuration and login data on its first steps.
        init();


        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.d(TAG, "Activity created: {}", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.d(TAG, "Activity strted: {}", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.d(TAG, "Activity resumed: {}", activity.getClass().getSimpleName());
    }



    @Override
    public void onActivityPaused(Activity activity) {
        Logger.d(TAG, "Activity paused: {}", activity.getClass().getSimpleName());
    }



    @Override
    public void onActivityStopped(Activity activity) {
        Logger.d(TAG, "Activity stopped: {}", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.d(TAG, "Activity save instance state: {}", activity.getClass().getSimpleName());

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.d(TAG, "Activity destroyed: {}", activity.getClass().getSimpleName());
    }

    @NonNull
    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    private void init() {
        // Get app configurations
        AppConfig appConfig = AppConfig.getInstance();
        Logger.d(TAG, "DB LAST UPDATED: " + appConfig.getStringValue("serverlastupdated"));

        // Init network params
        long serverConnectionTimeoutMs = appConfig.getLongValue("serverconnectiontimeoutms");
        long serverReadTimeoutMs = appConfig.getLongValue("serverreadtimeoutms");
        MdcHttpClient.setParams(
                serverConnectionTimeoutMs,
                serverReadTimeoutMs,
                AppGlobalConstant.DEF_SYNC_SERVER_WRITE_TIMEOUT_MS
        );

        // Init backend login params
        AppLogin appLogin = AppLogin.getInstance();
        // Must come before setRemoteIdentifier below, which reads the server user from the login
        // parameters.
        appLogin.init();

        // Init remote logger
        int remoteLogLevel = appConfig.getIntValue("remoteloglevel");
        Logger.initRemote(
                App.this,
                remoteLogLevel,
                true,
                getString(R.string.remoteLogApiKey),
                getString(R.string.remoteLogEncryptKey)
        );
        Logger.setRemoteIdentifier(appLogin.getUserParams().getServerUser());

        // Init library
        GulliverLib.enableLog(false);
        GulliverLib.enableTrace(false);

        // Init main resources folders
        File mainFolder = new File(AppResources.getResourcesFolderPath() + "/");
        if (!mainFolder.exists()) {
            // The result of mkdirs is ignored, so a failed creation is not reported here.
            mainFolder.mkdirs();
        }

        // Start messaging registration
        FrBaseRegistration.getInstance(this).startRegistration();

        // Set network callback
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered dynamically for the connectivity broadcast on the application context, so it
        // lasts as long as the process.
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
        App.getInstance().registerReceiver(receiver, filter);

        // Init color customization
        AppGuiCustomization guiCustomization = AppGuiCustomization.getInstance();
        // Restores the primary, accent and toolbar colors on every start.
        guiCustomization.resetPrimaryColor();
        guiCustomization.resetAccentColor();
        guiCustomization.resetToolbarForegroundColor();

        // Copy bundle from assets to bundle folder
        AppBundle bundle = AppBundle.getInstance();
        bundle.copyFromAssetsToBundleFolder(this);
    }

    /**
     * Only forces the AppDb singleton to be created; any encryption check happens inside that
     * class.
     */
    private void checkEncryptedDB() {
        // Create the AppDb instance
        AppDb.getInstance();
    }

    /**
     * Each step has its own try/catch that discards the exception, so a failure closing the
     * database does not skip stopping location or messaging.
     */
    public void shutDown() {

        Logger.d(TAG, "App.shutDown");

        try {
            AppDb.getInstance().close();
        } catch (Exception e) {
        }
        try {
            // The location tracker is stopped only when background location is not enabled, so
            // background tracking keeps running after shutdown.
            if (!LocationParams.getInstance().getBackground()) {
                AppLocation.getInstance().stopLocationTracker();
            }
        } catch (Exception e) {
        }
        try {
            FrBaseRegistration.getInstance(this).stopRegistration();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.e(TAG, false, "App.onLowMemory");
    }

    public boolean isRequiredAdminAccess() {

        return mRequiredAdminAccess;
    }

    public void setRequiredAdminAccess(boolean requiredAdminAccess) {
        mRequiredAdminAccess = requiredAdminAccess;
    }


    public void setExternalIdq(int idq) {
        mExternalIdq = idq;
    }

    public int getExternalIdq() {
        return mExternalIdq;
    }

    public void resetExternalIdq() {
        mExternalIdq = -1;
    }


    /**
     * Returns the oldest queued id, or -1 when the list is empty; for example, after add(5) and
     * add(7) it returns 5, and after removing 5 it returns 7.
     */
    public int getForceReopenQuestionnaireIdq() {
        int idq = -1;
        if (!mForceReopenQuestionnaireIdq.isEmpty()) {
            idq = mForceReopenQuestionnaireIdq.get(0);
        }
        return idq;
    }

    public void setForceReopenQuestionnaireIdq(int idq) {
        // Replaces the whole list with this single id.
        mForceReopenQuestionnaireIdq.clear();
        mForceReopenQuestionnaireIdq.add(idq);
    }

    public void addForceReopenQuestionnaireIdq(int idq) {
        mForceReopenQuestionnaireIdq.add(idq);
    }

    public void removeForceReopenQuestionnaireIdq(int idq) {
        // The Integer cast selects remove(Object), which removes by value; with [3, 7], remove(7)
        // drops the value 7 instead of trying index 7 and throwing. Only the first matching
        // duplicate is removed.
        mForceReopenQuestionnaireIdq.remove((Integer) idq);
    }

    public boolean isForceReopenQuestionnaireIdq(int idq) {
        return mForceReopenQuestionnaireIdq.contains(idq);
    }


    public boolean isNetworkAvailable() {
        boolean status = false;
        try {
            int netStatus = NetworkUtil.getConnectivityStatus(this);
            // Any status other than TYPE_NOT_CONNECTED counts as available, and an exception from
            // NetworkUtil leaves the result false.
            status = netStatus != NetworkUtil.TYPE_NOT_CONNECTED;
        } catch (Exception ignored) {
        }
        return status;
    }


    public boolean fileExists(String name) {
        // Resolves the name inside the app's private files directory, so it checks only files
        // written there by name.
        File file = getFileStreamPath(name);
        return file != null && file.exists();
    }


    public String getAndroidDeviceId() {
        // ANDROID_ID is assigned per device, user and app signing key, and it can change after a
        // factory reset.
        String androidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Logger.d(TAG, "getDeviceId: " + androidDeviceId);
        return androidDeviceId;
    }


    // ================================================================================================================
    // REACT HOST
    // ================================================================================================================
    public static class MdcxReactNativeHost extends DefaultReactNativeHost {

        private final ArrayList<ReactPackage> mPackages;

        protected MdcxReactNativeHost(Application application) {
            super(application);
            // Built once in the constructor; getRuntimePackages returns this same list, so changes
            // made through it show up in later getPackages calls.
            mPackages = new PackageList(this).getPackages();
        }


        public ArrayList<ReactPackage> getRuntimePackages() {
            return mPackages;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            Logger.d(TAG, "MdcxReactNativeHost.getPackages");
            return mPackages;
        }

        @Nullable
        @Override
        protected String getJSMainModuleName() {
            // The JavaScript entry module is "index", run on Hermes with developer support and the
            // new architecture both turned off.
            return "index";
        }

        @Nullable
        @Override
        protected Boolean isHermesEnabled() {
            return true;
        }

        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected boolean isNewArchEnabled() {
            return false;
        }
    }

    // ================================================================================================================
    // SHARED PREFERENCE
    // ================================================================================================================
    public static SharedPreferences getSharedPreferencesInstance() {
        // Returns the cached instance when one exists; otherwise it creates the encrypted
        // preferences, which needs App.getInstance() to be non-null and so only works after
        // onCreate.
        if (sharedPreferencesInstance != null) {
            return sharedPreferencesInstance;
        }

        try {
            KeyGenParameterSpec keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC;
            // Gets or creates the AES-256-GCM master key in the Android Keystore; preference keys
            // are then encrypted with AES-256-SIV, which is deterministic so lookups still work,
            // and values with AES-256-GCM.
            String masterKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec);
            sharedPreferencesInstance =
                    EncryptedSharedPreferences.create(
                            "com.belsaro.mdc.android.gui.tignale.data",
                            masterKeyAlias,
                            App.getInstance().getApplicationContext(),
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            return sharedPreferencesInstance;
        } catch (GeneralSecurityException | IOException e) {
            // On failure the method returns null and leaves the cache empty, so callers must
            // handle null and a later call will try again.
            e.printStackTrace();
            return null;
        }
    }
}
