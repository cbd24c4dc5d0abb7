/*
 * Hosts the main screen, where React Native bundles are shown in main, side and bottom containers
 * through MdcReactRootViewManager. Each resume first checks the stored API level and runs a full
 * sync when it differs. It then handles a pending reset-data or logout push and signs in as guest
 * when no one is logged in. Only after that does onResumeDone show activation or sign-in if
 * required, or else check the session, start barcode readers and the chat, act on pending push
 * notifications and load the bundles. Push events come through EventBus on the main thread between
 * onResume and onPause; bundle events that need user interaction are stored in
 * MdcNotificationManager and read back on a later resume. Bundles load on delayed handlers, so the
 * first one shows early and the bottombar and sidebar follow later.
 */
package com.belsaro.mdc.android.gui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.FolderUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.android.materialdialogs.dialog.CustomDialog;
import com.belsaro.android.materialdialogs.dialog.CustomDialogBuilder;
import com.belsaro.android.materialdialogs.dialog.MaterialSimpleListAdapter;
import com.belsaro.android.materialdialogs.dialog.MaterialSimpleListItem;
import com.belsaro.gchat.GChat;
import com.belsaro.gchat.GChatConfig;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppBundle;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppDevSettings;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppGChat;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppLocation;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.app.AppSyncLiveData;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.AppUpdater;
import com.belsaro.mdc.android.eventbus.PushNotificationAdminResetDataEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationAppLogoutEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationOpenBundleEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationSyncEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationSyncOpenBundleEvent;
import com.belsaro.mdc.android.gui.base.MdcActivityResultLauncher;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;
import com.belsaro.mdc.android.gui.dialog.AboutDialog;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.support.MdcBottombarManager;
import com.belsaro.mdc.android.gui.support.MdcReactRootViewManager;
import com.belsaro.mdc.android.gui.support.MdcToolbarAndSidebarManager;
import com.belsaro.mdc.android.gui.view.MdcReactRootView;
import com.belsaro.mdc.android.store.dao.AExtDAOBundle;
import com.belsaro.mdc.android.store.datamodelext.BundleExt;
import com.belsaro.mdc.android.support.auth0.Auth0Manager;
import com.belsaro.mdc.android.support.barcode.BarcodeManager;
import com.belsaro.mdc.android.support.barcode.intentbarcode.IntentBarcodeManager;
import com.belsaro.mdc.android.support.barcode.intentbarcode.IntentBarcodeParams;
import com.belsaro.mdc.android.support.barcode.ipbarcode.IpBarcodeManager;
import com.belsaro.mdc.android.support.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.support.callback.FinishCallback;
import com.belsaro.mdc.android.support.callback.SuccessErrorCallback;
import com.belsaro.mdc.android.support.msal.MsalAuthManager;
import com.belsaro.mdc.android.support.notification.MdcNotificationManager;
import com.belsaro.mdc.android.support.os.OSHandler;
import com.belsaro.mdc.android.support.os.OSUiThread;
import com.belsaro.mdc.android.sync.SyncClient;
import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.SigninExtraData;
import com.belsaro.mdc.android.sync.model.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements DefaultHardwareBackBtnHandler so React Native can hand back a back press it does not
 * use. It implements PermissionAwareActivity so React can ask for runtime permissions through this
 * activity.
 */
public class FrmMdcApp extends MdcBaseActivity implements DefaultHardwareBackBtnHandler, PermissionAwareActivity {

    //
    // Costants
    //
    public static final String TAG = "FRM_MDC_APP";
    /**
     * A fixed id, so each resume replaces the same ongoing debug notification and onPause removes
     * it by the same id.
     */
    private static final int DEBUG_NOTIFICATION_ID = 7465;

    /**
     * Milliseconds onLayoutChanged waits before the root view manager is told of a layout change.
     */
    private static final int DELAY_ON_LAYOUT_CHANGE = 10;
    /**
     * The bottombar is set up 1000 ms and the sidebar 2000 ms after loadModulesAndStartFirst
     * schedules the bundles, both counted from the same moment.
     */
    private static final int DELAY_LOAD_AND_SHOW_BOTTOMBAR = 1000;
    private static final int DELAY_LOAD_AND_SHOW_SIDEBAR = 2000;
    private static final int DELAY_SHOW_DEBUG_MODULE = 1000;
    /**
     * Bundle start delays in milliseconds. The first non-reserved bundle starts after 50, the
     * second after 500, and each later one 200 after the one before. For example, the fourth
     * bundle has loadCount 3 and starts at (3-1)*200+500 = 900.
     */
    private static final int DELAY_LOAD_FIRST_BUNDLE = 50;
    /**
     * The first bundle is shown this long after its own init has run.
     */
    private static final int DELAY_SHOW_FIRST_BUNDLE = 100;
    private static final int DELAY_LOAD_SECOND_BUNDLE = 500;
    private static final int DELAY_LOAD_SECOND_OTHER_BUNDLES = 200;
    /**
     * Once a module is shown, both bars get the button-select event after this many milliseconds.
     */
    private static final int DELAY_SEND_EVENT_ON_MODULE_SHOWED = 500;
    /**
     * refreshAll clears the React views, then reloads the modules after this many milliseconds.
     */
    private static final int DELAY_REFRESH_ALL = 600;
    /**
     * Extra put on the debug notification's intent; onNewIntent looks for it and opens the dev
     * options dialog.
     */
    private static final String INTENT_EXTRA_KEY_DEBUG_NOTIFICATION = "FROM_DEBUG_NOTIFICATION";
    /**
     * Delay before the POST_NOTIFICATIONS request is made on Android 13 and later.
     */
    private static final int DELAY_REQUEST_NOTIFICATION_PERMISSION = 3000;
    private static final int SPLASH_SCREEN_TIMEOUT_MILLIS = 5000;

    //
    // Class fields
    //
    private MdcReactRootViewManager mMdcReactRootViewManager = null;
    private MdcBottombarManager mMdcBottombarManager = null;
    /**
     * Set when an intent carries FROM_MDC_NOTIFICATION and cleared in onPause. A pending bundle
     * event that needs user interaction is opened on resume only while this is true.
     */
    private boolean mStartedFromNotification;
    /**
     * Id of the bundle to put first when modules load; empty means no override. Pending push
     * events set it, and onModuleShowed sets it to each bundle shown, so a later reload from
     * onResumeDone puts the last shown bundle first again.
     */
    private String mForceShowBundle = "";
    /**
     * Read once in onCreate from the logged user's params. It controls the debug notification and
     * is passed to the debug server check when modules load.
     */
    private boolean mUserDebugEnabled;
    /**
     * Set on the first check on Android 13 and later, whether or not a request was made, so the
     * notification permission is asked at most once per activity instance.
     */
    private boolean mNotificationPermissionAlreadyAsked = false;


    //
    // Splash screen fields
    //
    private final AtomicBoolean mKeepSplashOnScreen = new AtomicBoolean(true);

    // Forward refs
    private PermissionListener mReactPermissionListener;
    /**
     * Holds the delivery of the last permission result to React. onRequestPermissionsResult builds
     * it and onResumeDone runs it, then clears it.
     */
    private Callback mReactPermissionsCallback;

    //
    // MdcBaseActivity
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Call super
        super.onCreate(null);
        Logger.d(TAG, "onCreate {}");

        // Init root view
        setContentView(R.layout.frm_mdc_app);

        // Get resources
        LinearLayout llNavReactNative = findViewById(R.id.ll_nav_react_native);
        LinearLayout llReactNative = findViewById(R.id.ll_react_native);
        LinearLayout llMainAppBar = findViewById(R.id.ll_main_app_bar);

        // Set visibility
        llNavReactNative.setVisibility(View.VISIBLE);
        llReactNative.setVisibility(View.VISIBLE);
        // The app bar starts hidden and is passed to both managers below, which receive the three
        // containers.
        llMainAppBar.setVisibility(View.GONE);


        // Every later React call in this activity goes through mMdcReactRootViewManager, so it
        // must exist before onResume runs.
        mMdcBottombarManager = new MdcBottombarManager(this, llMainAppBar);
        mMdcReactRootViewManager = new MdcReactRootViewManager(this, llNavReactNative, llMainAppBar, llReactNative);

        // debug options enabled for the user
        mUserDebugEnabled = AppLogin.getInstance().getUserParams().isDebugEnabled();

        // Show toolbar - sidebar will be shown after the bundles are loaded
        MdcToolbarAndSidebarManager mdcToolbarAndSidebar = getMdcToolbarAndSidebar();       // Call method in MdcBaseActivity
        // The sidebar indicator is added later, by loadModulesAndStartFirst, once the sidebar
        // bundle has been shown.
        mdcToolbarAndSidebar.setToolbarVisible(true);


        Intent intent = getIntent();
        printIntentExtra(intent);
        // Another app's login extras, or the admin access an admin push asks for
        AppLogin.getInstance().setExternalLoginParams(intent);
        checkToShowAdminAccessForm();

        // A chat message intent goes to the chat at once. Otherwise only the FROM_MDC_NOTIFICATION
        // marker is noted, and the bundle to open is read back from MdcNotificationManager in
        // onResumeDone.
        if (GChat.getInstance().containsMessageParams(intent)) {
            gchatActivityOnCreate(intent, null);
        } else {
            String from_mdc_notification = intent.getStringExtra("FROM_MDC_NOTIFICATION");
            if (from_mdc_notification != null) {
                // if we need we just store the fact that we are here from a notification
                mStartedFromNotification = true;
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles intents delivered to the running activity. The checks run in a fixed order and
        // the first match wins: debug notification, MDC notification marker, chat message, then
        // the root view manager. The base class sees the intent only when that manager does not
        // take it.
        Logger.d(TAG, "onNewIntent {}", intent);
        printIntentExtra(intent);
        // Another app's login extras, or the admin access an admin push asks for, as at the start
        AppLogin.getInstance().setExternalLoginParams(intent);
        checkToShowAdminAccessForm();

        // debug notification -> show debug panel setup
        String from_debug_notification = intent.getStringExtra(INTENT_EXTRA_KEY_DEBUG_NOTIFICATION);
        if (from_debug_notification != null) {
            // A tap on the debug notification only opens the dev options; the return skips the
            // notification and chat handling.
            showDevOptionsDialog();
            return;
        }

        String from_mdc_notification = intent.getStringExtra("FROM_MDC_NOTIFICATION");
        if (from_mdc_notification != null) {
            // if we need we just store the fact that we are here from a notification
            mStartedFromNotification = true;
        } else if (GChat.getInstance().containsMessageParams(intent)) {
            gchatActivityOnNewIntent(intent, null);
        } else if (!mMdcReactRootViewManager.onNewIntent(intent)) {
            super.onNewIntent(intent);
        }
    }

    /**
     * Logs each extra key with its string value, and non-string values log as null. With no
     * extras, getExtras() returns null; the exception that follows is caught, so only the two
     * separator lines are logged.
     */
    private void printIntentExtra(Intent intent) {
        Logger.d(TAG, " -------------- PRINT INTENT --------------");
        try {
            for (String key : intent.getExtras().keySet()) {
                Logger.d(TAG, "{} -> {}", key, intent.getStringExtra(key));
            }
        } catch (Exception e) {
            // no extras to print
        }
        Logger.d(TAG, " ------------------------------------------");
    }

    /**
     * The second half of a resume. It runs only after onResume's API level check and guest login
     * have succeeded. It returns early when activation or sign-in is shown. Otherwise it runs, in
     * order: the notification permission check, the deferred React permission result, then either
     * session-expired handling or, for a logged user, live data, location, updates, the session
     * check, barcodes, the chat and bundle loading.
     */
    protected void onResumeDone() {
        // stop here if the activation or the signin form has been shown
        boolean showActivationOrSignIn = activateOrLoginIfNeeded();
        if (showActivationOrSignIn) {
            return;
        }

        checkNotificationPermission();

        // if the react app is asking for a permission we need to respond after we have the permission result
        if (mReactPermissionsCallback != null) {
            mReactPermissionsCallback.invoke();
            mReactPermissionsCallback = null;
        }

        // if the login / activation is not required, check the user session
        AppLogin appLogin = AppLogin.getInstance();
        // A timed-out session comes before everything below. sessionExpired(null) shows the plain
        // session-expired dialog, whose OK forces a logout.
        if (appLogin.isSessionTimeout()) {
            sessionExpired(null);
        } else if (appLogin.isLogged()) {

            AppSyncLiveData.getInstance().resume();

            // Check if we need to start the location tracker
            if (isFirstResumed()) {
                checkLocation();
            }

            // Check for update
            AppUpdater.getInstance().checkUpdate(this);

            // Check user session
            checkOnlineUserSession();

            // start barcode integration only after login done.
            startIntegratedBarcode();
            startKdcBarcode();

            // The chat is initialised at each resume; the first opens the chat the start intent names
            if (isFirstResumed() && GChat.getInstance().containsMessageParams(getIntent())) {
                gchatStartAfterResume(false, null);
            } else {
                gchatGetUserTokenAndInit(getIntent(), "FrmMdcApp.onResume()");
            }

            // check if the app language is changed
            if (checkIfLangIsChanged()) {
                // A changed language starts a data sync with its progress dialog. Whether modules
                // reload then depends on onSyncEnd. The pending notification and bundle update
                // checks below are skipped on this resume.
                startSync("onResume() - lang changed", (SyncClient.SyncType.SYNC_DATA), true, null);
            } else {

                // Check if we have pending notifications to be executed, they are read back
                // from the MdcNotificationManager.
                PushNotificationSyncOpenBundleEvent pushNotificationSyncOpenBundleEvent = checkSyncOpenBundleNotification();
                // A pending sync-then-open event wins over a plain open-bundle event; reading it
                // also cleared the pending sync and open-bundle entries. Bundles load from both
                // onSuccess and onError, so a failed sync, or one that never started, still shows
                // a bundle.
                if (pushNotificationSyncOpenBundleEvent != null) {
                    startSyncByPushNotificationSyncOpenBundleEvent(pushNotificationSyncOpenBundleEvent, new SuccessErrorCallback() {

                        // An event that needs user interaction sets the forced bundle, params and
                        // button id only when the activity was opened from a notification.
                        // Otherwise the last shown bundle, or none, comes first. Example: an event
                        // for bundle X with isUserInteraction true, on a resume without
                        // FROM_MDC_NOTIFICATION, loads the modules with empty params and button
                        // id.
                        void _loadModuleAndStartFirst() {
                            String params = "";
                            String buttonId = "";
                            if (pushNotificationSyncOpenBundleEvent.isUserInteraction()) {
                                if (mStartedFromNotification) {
                                    mForceShowBundle = pushNotificationSyncOpenBundleEvent.getBundleId();
                                    params = pushNotificationSyncOpenBundleEvent.getBundleParams();
                                    buttonId = pushNotificationSyncOpenBundleEvent.getButtonId();
                                }
                            } else {
                                mForceShowBundle = pushNotificationSyncOpenBundleEvent.getBundleId();
                                params = pushNotificationSyncOpenBundleEvent.getBundleParams();
                                buttonId = pushNotificationSyncOpenBundleEvent.getButtonId();
                            }
                            loadModulesAndStartFirst(mForceShowBundle, params, buttonId, false);
                        }

                        @Override
                        public void onSuccess() {
                            _loadModuleAndStartFirst();
                        }

                        @Override
                        public void onError(String error) {
                            _loadModuleAndStartFirst();
                        }
                    });
                } else {

                    // Reading the pending event also removes it and any pending sync-open-bundle
                    // entry, so each request is acted on in one resume only.
                    PushNotificationOpenBundleEvent pushNotificationOpenBundleEvent = checkOpenBundleNotification();

                    // The flag mStartedFromNotification is true only when the activity has been opened
                    // from a notification, it avoids showing a bundle requiring user interaction otherwise.
                    String params = "";
                    String buttonId = "";
                    if (pushNotificationOpenBundleEvent != null) {
                        if (pushNotificationOpenBundleEvent.isUserInteraction()) {
                            if (mStartedFromNotification) {
                                mForceShowBundle = pushNotificationOpenBundleEvent.getBundleId();
                                params = pushNotificationOpenBundleEvent.getBundleParams();
                                buttonId = pushNotificationOpenBundleEvent.getButtonId();
                            }
                        } else {
                            mForceShowBundle = pushNotificationOpenBundleEvent.getBundleId();
                            params = pushNotificationOpenBundleEvent.getBundleParams();
                            buttonId = pushNotificationOpenBundleEvent.getButtonId();
                        }
                    }
                    loadModulesAndStartFirst(mForceShowBundle, params, buttonId, false);
                    // A pending plain sync starts after bundle loading has been scheduled. It also
                    // clears any pending sync-open-bundle entry.
                    checkSyncNotification();
                }

                // Runs on every resume that gets here, even while the bundles above are still
                // loading. A positive count of updated bundles restarts the app with a message on
                // the UI thread, and errors are ignored here.
                checkUpdateBundle(new CheckUpdateBundleCallback() {
                    @Override
                    public void onDone(int countUpdatedBundle) {
                        if (countUpdatedBundle > 0) {
                            OSUiThread.run(() -> restartAppWithMessage(R.string.msg_frm_mdc_app_update_bundle_restart));
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }
                });
            }
        }

    }

    /**
     * Fetches a chat token, sets up the chat with it and then opens the chat for the activity's
     * current intent.
     */
    private void gchatStartAfterResume(boolean forceRefreshTokenIfNearExpiration, Object[] gchat_launch_callback) {
        Logger.d(TAG, "onResumeDone() forceRefreshTokenIfNearExpiration: {}", forceRefreshTokenIfNearExpiration);
        Intent intent = getIntent();

        gchatGetUserTokenAndStart(intent, "FrmMdcApp.onResume()");
    }

    @Override
    public void onResume() {
        // The base class resumes before the React views, the debug notification and the EventBus
        // subscription.
        super.onResume();

        mMdcReactRootViewManager.onResume();

        // show the debug notification
        if (mUserDebugEnabled) {
            showDebugNotification();
        }

        // Register to MdcNotification - event bus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Check if server api level is changed before start, the push notification
        checkApiLevel((apiLevelSuccess, apiLevelData) -> {
            if (apiLevelSuccess) {
                // Check if we have a reset data on standby
                if (checkResetDataNotification()) {
                    return;
                }

                // Check if we have a logout on standby
                if (checkLogoutNotification()) {
                    return;
                }

                // Reached only with a valid API level. A logged user passes straight through;
                // otherwise a guest sign-in and a full sync run first.
                loginAndSyncIfGuest((done, data) -> {
                    if (done) {
                        onResumeDone();
                    } else {
                        showDialog(getResources().getString(R.string.msg_startup_err_sync), getResources().getString(R.string.lbl_ok), new MessageDialog.DialogCallback() {
                            @Override
                            public void onPositiveButton(String additionalData) {
                                finish();
                            }
                        });
                    }
                });


            } else {
                showDialog(getResources().getString(R.string.msg_startup_err_sync), getResources().getString(R.string.lbl_ok), new MessageDialog.DialogCallback() {
                    @Override
                    public void onPositiveButton(String additionalData) {
                        finish();
                    }
                });
            }
        });

    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, "onBackPressed");
        // Back goes to the React view in the main container instead of the default handling. React
        // calls invokeDefaultOnBackPressed when it does not use it, and that moves the task to the
        // back instead of finishing.
        mMdcReactRootViewManager.sendOnBackPressedToActiveReactView(MdcReactRootView.Container.MAIN);
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: React views pause first, then the notification flag is reset, the
        // debug notification removed and the EventBus subscription dropped. While paused, push
        // events are not delivered to this activity.
        Logger.d(TAG, "onPause");

        mMdcReactRootViewManager.onPause();

        super.onPause();

        // reset the flag
        mStartedFromNotification = false;

        // debug notification
        if (mUserDebugEnabled) {
            cancelDebugNotification();
        }

        // Unregister to MdcNotification - event bus
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy");

        // The React views are destroyed before the base class tears down the activity.
        mMdcReactRootViewManager.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        mMdcReactRootViewManager.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        Logger.d(TAG, "invokeDefaultOnBackPressed()");
        moveTaskToBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true so the options menu is enabled; no items are added here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MdcToolbarAndSidebarManager mdcToolbarAndSidebar = getMdcToolbarAndSidebar();
        // A button the sidebar does not take is one the bundle in front put on the toolbar.
        if (mdcToolbarAndSidebar == null || !mdcToolbarAndSidebar.onToolbarOptionsItemSelected(item)) mMdcReactRootViewManager.sendTopbarEventRightButtonClickToActiveReactView(item.getItemId());
        // Always reports the item as handled, whichever of the two receivers took it.
        return true;
    }

    @Override
    public void onToolbarHomeClick() {
        // Without a sidebar indicator the toolbar's left button belongs to the bundle in front.
        mMdcReactRootViewManager.sendTopbarEventLeftButtonClickToActiveReactView(0);
    }

    @Override
    protected boolean isAutoSyncForm() {
        // We manage the Sync process at the beginning (manual way)
        return false;
    }

    @Override
    protected void onScreenOrientationChanged(int orientation) {
        Logger.d(TAG, "onScreenOrientationChanged");
        onLayoutChanged();
    }

    /*
        PERMISSION
     */

    @Override
    public void requestPermission(String permission, RequestPermissionCallback callback) {
        // Both callback-based overloads go straight to the base activity's permission handling.
        super.requestPermission(permission, callback);
    }

    @Override
    public void requestPermissions(String[] permissions, RequestPermissionCallback callback) {
        super.requestPermissions(permissions, callback);
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // React's request goes to the base with its request code, and the listener is kept. A
        // second request made before the first is answered replaces the kept listener.
        super.requestPermissions(permissions, requestCode);
        mReactPermissionListener = listener;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The listener is removed only when it returns true. Otherwise it stays and also gets the
        // next permission result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the result is delivered to the react listener on the next resume
        mReactPermissionsCallback = new Callback() {
            @Override
            public void invoke(Object... args) {
                if (mReactPermissionListener != null) {
                    if (mReactPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                        mReactPermissionListener = null;
                    }
                }
            }
        };
    }

    /*
        ORIENTATION & ON LOADING / MODULE SHOWED
     */

    @Override
    public void onLayoutChanged() {
        Logger.d(TAG, "onLayoutChanged");
        // Posted to the UI thread after DELAY_ON_LAYOUT_CHANGE; orientation changes reach this
        // through onScreenOrientationChanged.
        OSUiThread.run(() -> {
            mMdcReactRootViewManager.onLayoutChanged();
        }, DELAY_ON_LAYOUT_CHANGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base activity handles the result first, then the React views receive it.
        mMdcReactRootViewManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSidebarOpened() {
        // Opening and closing the sidebar are passed to the sidebar bundle as React events.
        mMdcReactRootViewManager.sendSidebarBundleEventDidShow();
    }

    @Override
    protected void onSidebarClosed() {
        mMdcReactRootViewManager.sendSidebarBundleEventShouldHide();
    }

    /**
     * Recording the bundle here makes it the forced first bundle when onResumeDone reloads the
     * modules. The select event reaches both bars 500 ms later with the given button id, which may
     * be empty.
     */
    public void onModuleShowed(String bundleId, String pushNotificationButtonId) {
        // Remember the shown bundle and select its button in sidebar and bottombar
        mForceShowBundle = bundleId;
        OSUiThread.run(() -> {
            mMdcReactRootViewManager.sendSidebarEventButtonIdSelect(pushNotificationButtonId);
            mMdcReactRootViewManager.sendBottombarEventButtonIdSelect(pushNotificationButtonId);
        }, DELAY_SEND_EVENT_ON_MODULE_SHOWED);
    }


    public void onSyncEnd(boolean manual, boolean modelChanged, boolean storageSyncFileChanged, String from, boolean syncActionResult) {
        // if bundles are changed we need to load the modules again (reset module)
        if (storageSyncFileChanged) {
            loadModulesAndStartFirst(true);
        } else {
            // notify the sync end to the current module
            mMdcReactRootViewManager.sendBundleEventEndSync(manual, modelChanged, from, syncActionResult);
            mMdcReactRootViewManager.sendSidebarAndBottombarSyncEnd();

            // If model changed we need to reload the active module
            if (syncActionResult) {
                if (modelChanged) {
                    refreshAll();
                }
            } else {
                showToast(R.string.msg_sync_end_ko);
            }
        }

    }

    @Override
    public MdcToolbarAndSidebarManager getMdcToolbarAndSidebar() {
        return super.getMdcToolbarAndSidebar();
    }

    /*
   SPLASH SCREEN
 */
    private void onSplashTimeout() {
        // release the splash screen
        setSplashKeepOnScreen("Timeout", false);
    }

    public void setSplashKeepOnScreen(String module, boolean keep) {
        Logger.d(TAG, "setSplashKeepOnScreen {}, {}", module, keep);
        // Only stores the keep-on-screen flag; module is used just for the log line.
        mKeepSplashOnScreen.set(keep);

    }

    public MdcBottombarManager getMdcBottombar() {
        return mMdcBottombarManager;
    }

    public MdcReactRootViewManager getMdcReactRootViewManager() {
        return mMdcReactRootViewManager;
    }

    /*
     ACTIVATION DIALOG
     */

    public void activation() {
        // Posted to the UI thread, so it can be called from a thread that may not touch views.
        OSUiThread.run(this::showActivationDialog);
    }

    /*
        ABOUT DIALOG
     */

    public void about() {
        AboutDialog dialog = new AboutDialog(this);
        dialog.setReActivationLinkVisible(false);
        dialog.show();
    }

    /*
        REFRESH ALL
     */

    public void refreshAll() {
        // Clears every React view, then reloads after 600 ms as a non-soft load with no forced
        // bundle, params or button id.
        mMdcReactRootViewManager.clear();
        new OSHandler(() -> {
            loadModulesAndStartFirst(false);
        }).postDelayed(DELAY_REFRESH_ALL);
    }

    /*
        LOGOUT
     */

    public void logout() {
        logout(false);
    }

    public void logout(boolean force) {

        // A guest or a forced logout happens at once; any other user must confirm first. After
        // _logout, the activation or sign-in form is shown if AppLogin now needs one.
        if (AppLogin.getInstance().isGuest() || force) {
            _logout();
            activateOrLoginIfNeeded();

        } else {
            showDialog(getString(R.string.msg_frm_mdc_app_logout_confirm), getString(R.string.lbl_yes), getString(R.string.lbl_no), new MessageDialog.DialogCallback() {
                @Override
                public void onPositiveButton(String additionalData) {
                    _logout();
                    activateOrLoginIfNeeded();
                }
            });
        }
    }

    /*
        DEV OPTIONS
     */

    public void showDevOptionsDialog() {
        AppGuiCustomization appGui = AppGuiCustomization.getInstance();

        // Create simplelist
        MaterialSimpleListAdapter mDialogAdapter = new MaterialSimpleListAdapter((dialog, index, item) -> {
            dialog.dismiss();
            int itemId = (int) item.getId();
            switch (itemId) {
                case 1:
                    showForm(FrmDevSettings.class, null, new MdcActivityResultLauncher.Callback() {
                        @Override
                        public void onResult(int resultCode, Intent data) {
                            // Changed dev settings trigger a soft reload.
                            if (resultCode == RESULT_OK) {
                                // The extra is read only on RESULT_OK. Changed settings bring a
                                // soft reload, which clears the React views first.
                                boolean isChanged = data.getBooleanExtra("devsettingschanged", false);
                                if (isChanged) {
                                    loadModulesAndStartFirst(true);
                                }
                            }
                        }
                    });
                    break;
                case 2:
                    startSync("FrmMdcApp.DevOptions", SyncClient.SyncType.SYNC_DATA, true, null);
                    break;
                case 3:
                    devDeleteDownloadedResources();
                    break;
                case 4:
                    // With apiLevelOk and clearByDevTools both true, the app restarts with the
                    // default message after the data is deleted, instead of logging out.
                    deleteSandbox(true, true);
                    break;
                case 5:
                    showForm(FrmLog.class, null, null);
                    break;
            }
        });
        mDialogAdapter.add(new MaterialSimpleListItem.Builder(this)
                .id(1)
                .content(getString(R.string.item_frm_debug_settings))
                .icon(R.drawable.ic_nav_menu_settings)
                .backgroundColor(Color.WHITE)
                .build());
        mDialogAdapter.add(new MaterialSimpleListItem.Builder(this)
                .id(2)
                .content(getString(R.string.item_frm_debug_sync))
                .icon(R.drawable.ic_nav_menu_sync)
                .backgroundColor(Color.WHITE)
                .build());
        mDialogAdapter.add(new MaterialSimpleListItem.Builder(this)
                .id(4)
                .content(getString(R.string.item_frm_debug_clear_data))
                .icon(R.drawable.ic_nav_menu_delete)
                .backgroundColor(Color.WHITE)
                .build());
        mDialogAdapter.add(new MaterialSimpleListItem.Builder(this)
                .id(3)
                .content(getString(R.string.item_frm_debug_clear_resources))
                .icon(R.drawable.ic_nav_menu_delete)
                .backgroundColor(Color.WHITE)
                .build());
        mDialogAdapter.add(new MaterialSimpleListItem.Builder(this)
                .id(5)
                .content(getString(R.string.item_frm_debug_notification_log))
                .icon(R.drawable.ic_nav_menu_not_log)
                .backgroundColor(Color.WHITE)
                .build());


        CustomDialogBuilder dialog = new CustomDialogBuilder(this);
        // The dialog takes the app's accent color from AppGuiCustomization and lists the adapter's
        // items.
        dialog.setAccentColor(appGui.getAccentColor());
        dialog.adapter(mDialogAdapter, null);

        final CustomDialog customDialog = dialog.create();

        customDialog.show();
    }

    /*
        PUSH NOTIFICATION
     */

    // --------------------------------------------------------------------------------------- //
    // EVENTBUS SUBSCRIBER
    // --------------------------------------------------------------------------------------- //
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushNotificationSyncEvent(PushNotificationSyncEvent event) {
        Logger.d(TAG, "PushNotificationSyncEvent");
        // Runs the sync with the event's type and dialog flag and no callback, so only onSyncEnd
        // acts on the result.
        startSyncByPushNotificationSyncEvent(event, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushNotificationAdminResetDataEvent(PushNotificationAdminResetDataEvent event) {
        Logger.d(TAG, "PushNotificationAdminResetDataEvent");
        // An admin reset deletes all local data. With apiLevelOk false it ends in a forced logout
        // rather than a restart.
        deleteSandbox(false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushNotificationAppLogoutEvent(PushNotificationAppLogoutEvent event) {
        Logger.d(TAG, "PushNotificationAppLogoutEvent");
        // Shows the session-expired dialog; the forced logout waits for the user's OK.
        sessionExpired(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushNotificationOpenBundleEvent(PushNotificationOpenBundleEvent event) {
        Logger.d(TAG, "PushNotificationOpenBundleEvent");
        openBundleByPushNotificationOpenBundleEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushNotificationSyncOpenBundleEvent(PushNotificationSyncOpenBundleEvent event) {
        Logger.d(TAG, "PushNotificationSyncOpenBundleEvent");
        syncOpenBundleByPushNotificationSyncOpenBundleEvent(event);
    }

    /*
        API LEVEL
     */

    private void checkApiLevel(FinishCallback finishCallback) {
        // Reports false to finishCallback only when the full sync needed for a changed API level
        // fails. When activation or login is still required it reports true at once, and
        // onResumeDone then shows those forms.
        AppLogin appLogin = AppLogin.getInstance();

        // if we have to launch activation or login we don't have to check nothing
        if (appLogin.checkActivationOrLoginRequired() != AppLogin.ActivationOrLoginRequired.NONE) {
            finishCallback.onFinish(true);
            return;
        }

        int apiLevel = AppConfig.getInstance().getIntValue("apilevel", 0);

        // a full sync is required when the stored api level is different
        if (apiLevel != AppGlobalConstant.NATIVE_MODULE_API_LEVEL) {
            // Any other stored value, including the default 0 when none is stored, forces a full
            // sync. The api level is written only after that sync succeeds, so a failed sync is
            // retried on the next resume.
            AppSyncProcess.getInstance().syncDataAll(this, new AppSyncProcess.SyncDataCallback() {
                @Override
                public void onStartContest(int contest) {
                    // The sync shows the waiting dialog and the bundle download shows the bundle toast.
                    // Other values show nothing.
                    if (contest == CONTEST_TYPE_SYNC) {
                        // A sync stage shows the waiting dialog. A bundle download stage shows the
                        // bundle toast.
                        showWaitingDialog();
                    } else if (contest == CONTEST_TYPE_BUNDLE_DOWNLOAD) {
                        showSyncBundleToast();
                    }
                }

                @Override
                public void onSuccess(boolean storageShareFileSyncResult, boolean bundleSyncResult, int bundleUpdateResult, AppSyncProcess.DataChanged dataChanged) {
                    // Dialogs close before the level is stored and the callback runs, so the rest
                    // of onResume starts with no progress dialog open.
                    closeProgressDialogs();

                    AppConfig.getInstance().setValue("apilevel", AppGlobalConstant.NATIVE_MODULE_API_LEVEL);

                    finishCallback.onFinish(true);

                }

                @Override
                public void onFailure() {
                    closeProgressDialogs();
                    finishCallback.onFinish(false);
                }
            });
        } else {
            // nothing to do
            finishCallback.onFinish(true);
        }
    }

    /*
        GUEST LOGIN
     */

    private void loginAndSyncIfGuest(FinishCallback finishCallback) {
        AppLogin appLogin = AppLogin.getInstance();

        // With no logged user, the last user is reset and guest params with no roles and default
        // permissions are set before the guest sign-in. The guest counts as logged only after a
        // full sync succeeds. A failed sign-in or sync reports false, and onResume answers that
        // with the startup error dialog.
        if (!appLogin.isLogged()) {
            appLogin.resetLastLoggedUser();
            String[] roles = new String[]{};
            UserProfile.Permissions permissions = new UserProfile.Permissions();
            appLogin.setUserParams("guest", roles, permissions);
            AppSyncProcess appSyncProcess = AppSyncProcess.getInstance();
            appSyncProcess.loginWithRedirect(
                    "guest",
                    "guestguest",
                    AppLogin.LoginMethod.B2C_GUEST,
                    true,
                    new AppSyncProcess.SigninCallback() {
                        @Override
                        public void onFailure(String method, String errorMessage, SigninExtraData extraData) {
                            finishCallback.onFinish(false);
                        }

                        @Override
                        public void onSuccess(Signin signinResult) {
                            // sync first time
                            Logger.d(TAG, "syncDataAll");
                            appSyncProcess.syncDataAll(FrmMdcApp.this, new AppSyncProcess.SyncDataCallback() {
                                @Override
                                public void onStartContest(int contest) {
                                    if (contest == CONTEST_TYPE_SYNC) {
                                        showWaitingDialog();
                                    } else if (contest == CONTEST_TYPE_BUNDLE_DOWNLOAD) {
                                        showSyncBundleToast();
                                    }
                                }

                                @Override
                                public void onSuccess(boolean _storageShareFileSyncResult, boolean _bundleSyncResult, int countRemotePendingModificationNotSent, AppSyncProcess.DataChanged dataChanged) {
                                    // The login is recorded before the dialogs close and the
                                    // callback runs, so onResumeDone finds a logged user.
                                    appLogin.login(AppLogin.LoginMethod.B2C_GUEST);
                                    closeProgressDialogs();
                                    finishCallback.onFinish(true);
                                }

                                @Override
                                public void onFailure() {
                                    closeProgressDialogs();
                                    finishCallback.onFinish(false);
                                }
                            });
                        }
                    }
            );
        } else {
            // the user is already logged
            finishCallback.onFinish(true);
        }
    }

    // -------------------------------------------------- Private Message Managment


    private void openBundleByPushNotificationOpenBundleEvent(final PushNotificationOpenBundleEvent event) {
        // Without user interaction the bundle is handled at once. If it is already in the main
        // container, with ids compared ignoring case, only the new params are sent. Otherwise it
        // is shown and then gets the did-show and new-params events. With user interaction the
        // event is only stored, and onResumeDone opens it when the activity was started from a
        // notification.
        if (!event.isUserInteraction()) {
            // check if the bundle we are showing is the same one,
            // in this case we don't have to reload the module but only
            // we have to send the new params to the active bundle
            if (mMdcReactRootViewManager.getCurrentModuleName(MdcReactRootView.Container.MAIN).equalsIgnoreCase(event.getBundleId())) {
                mMdcReactRootViewManager.sendBundleEventNewParams(event.getBundleParams());
            } else {
                mMdcReactRootViewManager.showModule(event.getBundleId(), event.getBundleParams(), "", false, () -> {
                    mMdcReactRootViewManager.sendBundleEventDidShow();
                    mMdcReactRootViewManager.sendBundleEventNewParams(event.getBundleParams());
                });
            }
        } else {
            // store the notification, when app go to resume and it's ready will
            // open the bundle with the params
            MdcNotificationManager.getInstance().writePendingNotificationOpenBundle(event);
        }
    }

    private void syncOpenBundleByPushNotificationSyncOpenBundleEvent(final PushNotificationSyncOpenBundleEvent event) {
        // sendAll picks a full sync. The bundle is handled only after a successful sync, by the
        // same rule as openBundleByPushNotificationOpenBundleEvent. A failed sync, or no network,
        // where startSync returns false without calling back, drops the event.
        SyncClient.SyncType syncType = SyncClient.SyncType.SYNC_DATA;
        if (event.isSendAll()) {
            syncType = SyncClient.SyncType.SYNC_DATA_ALL;
        }
        startSync(event.getFrom(), syncType, event.isBlocking(), new SuccessErrorCallback() {
            @Override
            public void onSuccess() {
                if (!event.isUserInteraction()) {
                    // check if the bundle we are showing is the same one,
                    // in this case we don't have to reload the module but only
                    // we have to send the new params to the active bundle
                    if (mMdcReactRootViewManager.getCurrentModuleName(MdcReactRootView.Container.MAIN).equalsIgnoreCase(event.getBundleId())) {
                        mMdcReactRootViewManager.sendBundleEventNewParams(event.getBundleParams());
                    } else {
                        mMdcReactRootViewManager.showModule(event.getBundleId(), event.getBundleParams(), "", false, () -> {
                            mMdcReactRootViewManager.sendBundleEventDidShow();
                            mMdcReactRootViewManager.sendBundleEventNewParams(event.getBundleParams());
                        });
                    }
                } else {
                    // store the notification, when app go to resume and it's ready will
                    // sync start and open the bundle with the params in this order
                    MdcNotificationManager.getInstance().writePendingNotificationSyncOpenBundle(event);
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }


    private void startSyncByPushNotificationSyncEvent(final PushNotificationSyncEvent event, final SuccessErrorCallback callback) {
        // sendAll picks a full sync, otherwise a data sync; startSync's return value is ignored
        // here.
        SyncClient.SyncType syncType = SyncClient.SyncType.SYNC_DATA;
        if (event.isSendAll()) {
            syncType = SyncClient.SyncType.SYNC_DATA_ALL;
        }
        startSync(event.getFrom(), syncType, event.isBlocking(), callback);
    }

    /**
     * A pending sync clears both the sync and the sync-open-bundle entries before it runs, so
     * neither is run again on a later resume.
     */
    private void checkSyncNotification() {
        Logger.d(TAG, "checkSyncNotification()");
        MdcNotificationManager notificationManager = MdcNotificationManager.getInstance();
        PushNotificationSyncEvent pushNotificationSyncEvent = notificationManager.getPendingNotificationSync();
        if (pushNotificationSyncEvent != null) {
            // clear any remaining push notification for sync and sync open bundle
            notificationManager.clearPendingNotificationSync();
            notificationManager.clearPendingNotificationSyncOpenBundle();
            startSyncByPushNotificationSyncEvent(pushNotificationSyncEvent, null);
        }
    }

    /**
     * Returns true when a reset was pending, after clearing every pending notification and
     * deleting the data; onResume then stops.
     */
    private boolean checkResetDataNotification() {
        Logger.d(TAG, "checkResetDataNotification()");
        MdcNotificationManager notificationManager = MdcNotificationManager.getInstance();
        PushNotificationAdminResetDataEvent pushNotificationAdminResetDataEvent = notificationManager.getPendingNotificationResetData();
        if (pushNotificationAdminResetDataEvent != null) {
            // clear any remaining push notification
            notificationManager.clearAllPendingNotifications();
            deleteSandbox(false, false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when a logout was pending, after clearing every pending notification and
     * showing the session-expired dialog; onResume then stops.
     */
    private boolean checkLogoutNotification() {
        Logger.d(TAG, "checkLogoutNotification()");
        MdcNotificationManager notificationManager = MdcNotificationManager.getInstance();
        PushNotificationAppLogoutEvent pushNotificationAppLogoutEvent = notificationManager.getPendingNotificationLogout();
        if (pushNotificationAppLogoutEvent != null) {
            // clear any remaining push notification
            notificationManager.clearAllPendingNotifications();
            sessionExpired(null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the pending open-bundle event, or null. A found event also clears the pending
     * sync-open-bundle entry, so only one bundle request is acted on.
     */
    private PushNotificationOpenBundleEvent checkOpenBundleNotification() {
        Logger.d(TAG, "checkOpenBundleNotification()");
        MdcNotificationManager notificationManager = MdcNotificationManager.getInstance();
        PushNotificationOpenBundleEvent pushNotificationOpenBundleEvent = notificationManager.getPendingNotificationOpenBundle();
        if (pushNotificationOpenBundleEvent != null) {
            notificationManager.clearPendingNotificationOpenBundle();
            notificationManager.clearPendingNotificationSyncOpenBundle();
        }
        return pushNotificationOpenBundleEvent;
    }

    /**
     * When startSync returns false, from no network or an unhandled sync type, it never calls
     * back. So onError is called here at once, and the caller's bundle loading still runs.
     */
    private void startSyncByPushNotificationSyncOpenBundleEvent(final PushNotificationSyncOpenBundleEvent event, final SuccessErrorCallback callback) {
        SyncClient.SyncType syncType = SyncClient.SyncType.SYNC_DATA;
        if (event.isSendAll()) {
            syncType = SyncClient.SyncType.SYNC_DATA_ALL;
        }
        if (!startSync(event.getFrom(), syncType, event.isBlocking(), callback)) {
            callback.onError("Network unavailable");
        }
    }

    /**
     * A found event also clears the pending plain sync and open-bundle entries, so this one sync
     * and bundle request takes their place.
     */
    private PushNotificationSyncOpenBundleEvent checkSyncOpenBundleNotification() {
        Logger.d(TAG, "checkSyncOpenBundleNotification()");
        MdcNotificationManager notificationManager = MdcNotificationManager.getInstance();
        PushNotificationSyncOpenBundleEvent pushNotificationSyncOpenBundleEvent = notificationManager.getPendingNotificationSyncOpenBundle();
        if (pushNotificationSyncOpenBundleEvent != null) {
            notificationManager.clearPendingNotificationSyncOpenBundle();
            notificationManager.clearPendingNotificationSync();
            notificationManager.clearPendingNotificationOpenBundle();
        }
        return pushNotificationSyncOpenBundleEvent;
    }

    private void checkNotificationPermission() {
        // Only on Android 13 and later, where posting notifications needs a runtime permission.
        // The request is posted after 3 s, and both result callbacks do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED && !mNotificationPermissionAlreadyAsked) {
                OSHandler oshandler = new OSHandler();
                oshandler.postDelayed(() -> {
                    requestPermission("android.permission.POST_NOTIFICATIONS", new RequestPermissionCallback() {
                        @Override
                        public void onPermissionGranted(int requestCode) {
                        }

                        @Override
                        public void onPermissionDenied(int requestCode) {
                        }
                    });
                }, DELAY_REQUEST_NOTIFICATION_PERMISSION);
            }
            mNotificationPermissionAlreadyAsked = true;
        }
    }

    // NOTIFICATION DEBUG
    private void showDebugNotification() {
        // Builds an ongoing, silent notification. A tap reopens this activity with the debug
        // extra, and onNewIntent turns that into the dev options dialog.
        Logger.d(TAG, "showDebugNotification()");

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android 8. Creating a channel whose id already exists again on
            // each resume is allowed and leaves it in place.
            NotificationChannel channel = new NotificationChannel("mdcx.debug", "Debug", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Debug notification");
            channel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(this, FrmMdcApp.class);
        notificationIntent.putExtra(INTENT_EXTRA_KEY_DEBUG_NOTIFICATION, "true");

        // FLAG_UPDATE_CURRENT reuses the same pending intent on each resume; Android 12 and later
        // require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "mdcx.debug")
                .setOngoing(true)
                .setContentTitle("Mdc-x Debug")
                .setContentText("Tap for debug options")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(false)
                .setSilent(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(IconCompat.createWithResource(this, R.drawable.mdc_notification_icon_debug));
        Notification notification = builder.build();

        // Show
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")) {
                notificationManager.notify(DEBUG_NOTIFICATION_ID, notification);
            } else {
                Logger.d(TAG, "showDebugNotification, permission POST_NOTIFICATION not granted");
            }
        } else {
            notificationManager.notify(DEBUG_NOTIFICATION_ID, notification);
        }

    }

    private void cancelDebugNotification() {
        Logger.d(TAG, "cancelDebugNotification()");
        NotificationManagerCompat.from(this).cancel(DEBUG_NOTIFICATION_ID);
    }

    /**
     * Result of a user session check. done true means the session is valid. passwordExpired and
     * userDeleted choose the dialog sessionExpired shows. The one-argument constructor leaves both
     * flags false.
     */
    static class CheckUserSession extends JSONModel {
        private final boolean done;
        private final boolean passwordExpired;
        private final boolean userDeleted;

        public CheckUserSession(boolean done) {
            this(done, false, false);
        }

        public CheckUserSession(boolean done, boolean passwordExpired, boolean userDeleted) {
            this.done = done;
            this.passwordExpired = passwordExpired;
            this.userDeleted = userDeleted;
        }
    }

    /**
     * A null result, or one with neither flag, shows the generic session-expired dialog, whose OK
     * forces a logout. passwordExpired is checked before userDeleted. An expired password logs out
     * with logoff false, then asks for a forced password change and, on success, shows the sign-in
     * form. A deleted user gets its own dialog before the forced logout.
     */
    private void sessionExpired(CheckUserSession checkUserSession) {
        boolean needLogin = true;
        if (checkUserSession != null) {
            if (checkUserSession.passwordExpired) {
                needLogin = false;
                // The password has to be changed, then the user has to sign in again
                _logout(false);

                showDialog(getString(R.string.msg_frm_mdc_app_password_expired_change_required), getString(R.string.lbl_ok), new MessageDialog.DialogCallback() {
                    @Override
                    public void onPositiveButton(String additionalData) {
                        Bundle bundle = new Bundle();
                        bundle.putString("keyserveruser", AppLogin.getInstance().getUserParams().getServerUser());
                        bundle.putBoolean("keyforcechange", true);
                        showForm(FrmChangePassword.class, bundle, new MdcActivityResultLauncher.Callback() {
                            @Override
                            public void onResult(int resultCode, Intent data) {
                                // Sign-in is offered only after a successful password change.
                                if (resultCode == RESULT_OK) showSigninForm();
                            }
                        });
                    }
                });
            } else if (checkUserSession.userDeleted) {
                needLogin = false;
                showDialog(getString(R.string.msg_frm_mdc_app_session_expired_user_deleted_need_login), getString(R.string.lbl_ok), new MessageDialog.DialogCallback() {
                    @Override
                    public void onPositiveButton(String additionalData) {
                        // We have to really logout
                        logout(true);
                    }
                });
            }
        }

        if (needLogin) {
            showDialog(getString(R.string.msg_frm_mdc_app_session_expired_need_login), getString(R.string.lbl_ok), new MessageDialog.DialogCallback() {
                @Override
                public void onPositiveButton(String additionalData) {
                    // We have to really logout
                    logout(true);
                }
            });
        }
    }

    private void updateBundleError(StringBuilder errorMsg) {
        closeAppWithMessage(false, R.string.msg_frm_mdc_app_update_bundle_error);
    }

    private void setTransparentForWindow(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Deletes the app's data and files directories, downloaded resources, dev settings and the
     * database. Then it either restarts the app, with or without the default message when
     * apiLevelOk is true, or forces a logout.
     */
    private void deleteSandbox(boolean apiLevelOk, boolean clearByDevTools) {
        // Remove sandbox files
        FolderUtils.deleteRecursively(getApplicationContext().getDataDir());
        FolderUtils.deleteRecursively(getApplicationContext().getFilesDir());

        // Remove downloaded resources
        AppResources.getInstance().clear();
        AppDevSettings.getInstance().clear();

        // Clear the database
        AppDb.getInstance().clear();

        if (apiLevelOk) {
            if (clearByDevTools) {
                restartAppWithDefaultMessage(true);
            } else {
                restartAppWithoutMessage(true);
            }
        } else {
            logout(true);  // true = forceLogout
        }
    }

    private void devDeleteDownloadedResources() {
        // Remove downloaded resources
        AppResources.getInstance().clear();
    }

    private void loadModulesAndStartFirst(boolean soft) {
        // Shortcut with no forced bundle, params or button id.
        loadModulesAndStartFirst("", "", "", soft);
    }

    private void loadModulesAndStartFirst(String forceShowBundleId, String pushNotificationParameters, String pushNotificationButtonId, boolean soft) {
        // Asks AppDevSettings whether a debug server applies; on success the first value names a
        // debug module, empty for none. In the callback, bundles are ordered from the database and
        // each non-reserved bundle's init is posted with a staggered delay. The first one to init
        // is shown, and the sidebar, bottombar and debug module are scheduled apart. With soft,
        // every React view is cleared first and both bars are set up again. The finish log may
        // come before any of this work has run.
        Logger.d(TAG, "loadModulesAndStartFirst({}) ------------------------------- ", soft);
        AppDevSettings.getInstance().checkDebugServer(mUserDebugEnabled, (success, values) -> {
            String debugModuleIncluded = success ? (String) values[0] : "";
            // A failed check only shows a toast; loading goes on without a debug module.
            if (!success) Toast.makeText(this, "React native metro server is unreachable", Toast.LENGTH_SHORT).show();

            String bundlesFolder = App.getInstance().getFilesDir().getAbsolutePath() + "/modules";
            AExtDAOBundle aExtDAOBundle = AppDb.getInstance().getDAOFactory().getDAOBundle();
            List<BundleExt> list = new ArrayList<>();
            if (soft) {
                // reset all data ----------------------
                mMdcReactRootViewManager.clear();
            }
            // load from database the active bundle orderly
            try {
                // A database error is logged and leaves the list empty. Then only the enabled
                // bars, and any debug module, are set up.
                list = aExtDAOBundle.getOrderedBundles();
            } catch (Exception e) {
                Logger.e(TAG, e, "loadModulesAndStartFirst()");
            }

            if (!debugModuleIncluded.isEmpty()) {

                // Keep only sidebar and bottombar and insert the debug module at index 0
                list.removeIf((bundleExt -> !bundleExt.getBundleId().equalsIgnoreCase("sidebar") && !bundleExt.getBundleId().equalsIgnoreCase("bottombar")));
                // Example: bundles [sidebar, a, b, bottombar] with debug module d become [d,
                // sidebar, bottombar]. So d is the only bundle started in the main container.
                list.add(0, new BundleExt(debugModuleIncluded, bundlesFolder, 0, "", ""));
            }
            if (!forceShowBundleId.isEmpty()) {
                // we have set a different bundle to be force shown we move it as first element
                if (list.removeIf(bundleExt -> bundleExt.getBundleId().equals(forceShowBundleId))) {
                    list.add(0, new BundleExt(forceShowBundleId, bundlesFolder, 0, "", ""));
                }
            }
            // Shared by all the posted loaders. The one that finds it false sets it and shows its
            // bundle, so at most one bundle is shown from here.
            AtomicBoolean showedFirstBundle = new AtomicBoolean(false);

            // scan all active bundles
            int loadCount = -1;
            // loadCount counts only non-reserved bundles, so sidebar and bottombar entries do not
            // shift the delays. For example, [sidebar, a, b, c] starts a at 50 ms, b at 500 ms and
            // c at 700 ms.
            for (int i = 0, n = list.size(); i < n; i++) {
                BundleExt bundle = list.get(i);
                // Reserved ids are matched ignoring case and skipped in this loop; they are set up
                // in their own containers further down.
                boolean reservedBundleName = bundle.getBundleId().equalsIgnoreCase("sidebar") ||
                        bundle.getBundleId().equalsIgnoreCase("bottombar");
                if (!reservedBundleName) {
                    loadCount++;
                    // the first bundle is loaded almost immediately, the others are staggered
                    int delay = (loadCount > 0) ? ((loadCount - 1) * DELAY_LOAD_SECOND_OTHER_BUNDLES) + DELAY_LOAD_SECOND_BUNDLE : DELAY_LOAD_FIRST_BUNDLE;
                    Logger.d(TAG, "loadModulesAndStartFirst - Loading bundle '{}', delay {} ", bundle.getBundleId(), delay);

                    new OSHandler(() -> {
                        Logger.d(TAG, "loadModulesAndStartFirst - {}", bundle);
                        Logger.d(TAG, "loadModulesAndStartFirst - Starting init module {}", bundle.getBundleId());
                        // Each bundle is started in the main container with its stored params, and
                        // soft is passed on; the result is only logged.
                        MdcReactRootViewManager.InitModuleState ret = mMdcReactRootViewManager.initModuleIfNeeded(bundle.getBundleId(), bundlesFolder, bundle.getParams(), soft, MdcReactRootView.Container.MAIN);
                        Logger.d(TAG, "loadModulesAndStartFirst - Done init module {}, result {}", bundle.getBundleId(), ret);
                        Logger.d(TAG, "loadModulesAndStartFirst - reservedBundleName {}, showedFirstBundle {}", reservedBundleName, showedFirstBundle.get());

                        if (!showedFirstBundle.get()) {
                            // do no more than once
                            // if debug mode is enabled we can't show the first real bundle but only the debug one
                            if (!reservedBundleName && debugModuleIncluded.isEmpty()) {
                                // Set before the show is posted, so a loader that runs before that
                                // show cannot show a second bundle.
                                showedFirstBundle.set(true);
                                OSUiThread.run(() -> {
                                    Logger.d(TAG, "loadModulesAndStartFirst - show module {} ", bundle.getBundleId());
                                    // Shows the bundle with its trimmed stored params. After it
                                    // shows, it gets did-show, then the push params if there are
                                    // any. Then onModuleShowed records it as the forced bundle and
                                    // selects its button in both bars.
                                    mMdcReactRootViewManager.showModule(bundle.getBundleId(), StringUtils.trim(bundle.getParams()), "", soft, () -> {
                                        Logger.d(TAG, "loadModulesAndStartFirst - show module sendBundleEventDidShow {} ", bundle.getBundleId());
                                        mMdcReactRootViewManager.sendBundleEventDidShow(StringUtils.trim(bundle.getParams()));
                                        Logger.d(TAG, "loadModulesAndStartFirst - show module sendBundleEventNewParams {} ", bundle.getBundleId());
                                        if (!pushNotificationParameters.isEmpty()) {
                                            mMdcReactRootViewManager.sendBundleEventNewParams(StringUtils.trim(pushNotificationParameters));
                                        }
                                        onModuleShowed(bundle.getBundleId(), pushNotificationButtonId);
                                    });
                                }, DELAY_SHOW_FIRST_BUNDLE);
                            }
                        }
                    }).postDelayed(delay);

                }
            }

            // The bar flags are read now, when scheduling, not when the delayed handlers run.
            boolean enableSidebar = getMdcToolbarAndSidebar().isSideBarEnabled();
            boolean enableBottombar = !getMdcBottombar().getDefinition().isEmpty();
            boolean isSideBarInShowedList = mMdcReactRootViewManager.isModuleInShowedList("sidebar");
            boolean isBottombarInShowedList = mMdcReactRootViewManager.isModuleInShowedList("bottombar");

            Logger.d(TAG, "loadModulesAndStartFirst - EnableSidebar {}, EnableBottombar {}", enableSidebar, enableBottombar);

            // show modules ----------------------------------------------------------------
            if (enableSidebar && (soft || !isSideBarInShowedList)) {
                new OSHandler(() -> {
                    Logger.d(TAG, "loadModulesAndStartFirst - show sidebar: {}, {}", bundlesFolder, "sidebar");
                    mMdcReactRootViewManager.initModuleIfNeeded("sidebar", bundlesFolder, soft, MdcReactRootView.Container.SIDE);
                    mMdcReactRootViewManager.showModule("sidebar", null);
                    getMdcToolbarAndSidebar().setToolbarVisible(true);
                    getMdcToolbarAndSidebar().showToolbarSidebarIndicator(); // show "hamburger" icon
                }).postDelayed(DELAY_LOAD_AND_SHOW_SIDEBAR);
            }

            // The bottombar is set up in its own container after 1 s and then made visible through
            // MdcBottombarManager.
            if (enableBottombar && (soft || !isBottombarInShowedList)) {
                new OSHandler(() -> {
                    Logger.d(TAG, "loadModulesAndStartFirst - show bottombar");
                    mMdcReactRootViewManager.initModuleIfNeeded("bottombar", bundlesFolder, soft, MdcReactRootView.Container.BOTTOM);
                    mMdcReactRootViewManager.showModule("bottombar", null);
                    getMdcBottombar().show();
                }).postDelayed(DELAY_LOAD_AND_SHOW_BOTTOMBAR); // 1 second
            }

            // We show the debug module as cover of all modules
            if (!debugModuleIncluded.isEmpty()) {
                new OSHandler(() -> {
                    Logger.d(TAG, "loadModulesAndStartFirst - Showing debug module {} as first", debugModuleIncluded);
                    // The debug module gets the push params with did-show only when it is itself
                    // the forced bundle. The new-params event is sent whenever the push params are
                    // not empty.
                    mMdcReactRootViewManager.showModule(debugModuleIncluded, () -> {
                        String showBundleParams = "";
                        if (debugModuleIncluded.equals(forceShowBundleId)) {
                            showBundleParams = pushNotificationParameters;
                        }
                        mMdcReactRootViewManager.sendBundleEventDidShow(showBundleParams);
                        if (!pushNotificationParameters.isEmpty()) {
                            mMdcReactRootViewManager.sendBundleEventNewParams(StringUtils.trim(pushNotificationParameters));
                        }
                    });
                }).postDelayed(DELAY_SHOW_DEBUG_MODULE);
            }

        });
        Logger.d(TAG, "loadModulesAndStartFirst({}) finish", soft);
    }

    /**
     * onDone receives the number of bundles downloaded successfully, and onError the error text
     * collected so far.
     */
    private interface CheckUpdateBundleCallback {
        void onDone(int countUpdatedBundle);

        void onError(String errorMsg);
    }

    /**
     * Downloads each bundle that AppBundle lists for the current API level, with a waiting dialog
     * while any are pending. The latch serves as a shared counter only, and the dialog closes when
     * the last download reports in. onDone fires only if that last report is a success, with the
     * count of successes. Each failure calls onError at once. Example: three bundles where one
     * fails first give one onError and then onDone(2). An empty list calls onDone(0) with no
     * dialog.
     */
    private void checkUpdateBundle(CheckUpdateBundleCallback callback) {

        AppBundle appBundle = AppBundle.getInstance();
        // Retrieve the list of bundles to update
        ArrayList<BundleExt> listBundle2Update = appBundle.getBundleToUpdateForCurrentApiLevel(this);

        AtomicBoolean error = new AtomicBoolean(false);
        CountDownLatch countDownLatch = new CountDownLatch(listBundle2Update.size());
        AtomicInteger countUpdatedBundle = new AtomicInteger(0);
        int length = listBundle2Update.size();
        if (length != 0) {
            AppDevSettings.getInstance().isDebugModuleEnabled();
            // show waiting dialog only if we have to effectively update bundles
            ProgressDialog.dismissDialogs();
            ProgressDialog.showWaitingDialogMessage(this, getString(R.string.msg_frm_mdc_app_update_bundle_start));
            StringBuilder errorMsg = new StringBuilder();
            for (int i = 0; i < length; i++) {
                BundleExt bundle = listBundle2Update.get(i);
                Logger.d(TAG, "checkUpdateBundle() starting to download bundle {}", bundle.getBundleId());
                appBundle.download(this, bundle, new AppBundle.BundleDownloadLister() {
                    @Override
                    public void onProgress(long downloaded, long total) {

                    }

                    @Override
                    public void onStart() {
                        Logger.d(TAG, "checkUpdateBundle().onStart bundle {}", bundle.getBundleId());
                    }

                    @Override
                    public void onDone() {
                        Logger.d(TAG, "checkUpdateBundle().onFinish bundle {}", bundle.getBundleId());
                        int countUpdated = countUpdatedBundle.incrementAndGet();
                        countDownLatch.countDown();
                        if (countDownLatch.getCount() == 0) {
                            ProgressDialog.dismissDialogs();
                            callback.onDone(countUpdated);
                        }

                    }

                    @Override
                    public void onError(String status, String message) {
                        Logger.d(TAG, "checkUpdateBundle().onError bundle {}, status {}, message {}", bundle.getBundleId(), status, message);
                        // Adds one line per failed bundle in the form 'id' - status, so later
                        // errors carry the earlier lines too.
                        errorMsg.append("'" + bundle.getBundleId() + "' - " + status + "\n");
                        countDownLatch.countDown();
                        error.set(true);
                        if (countDownLatch.getCount() == 0) {
                            ProgressDialog.dismissDialogs();
                        }
                        callback.onError(errorMsg.toString());
                    }
                });
            }

        } else {
            callback.onDone(0);
        }
    }

    //
    // Shows the activation or the signin form when required.
    //
    // Returns
    //      true: if the login or the activation has been shown
    //      false: if nothing was required
    //
    private boolean activateOrLoginIfNeeded() {
        Logger.d(TAG, "activateOrLoginIfNeeded");
        AppLogin appLogin = AppLogin.getInstance();

        // Start the activation
        AppLogin.ActivationOrLoginRequired required = appLogin.checkActivationOrLoginRequired();
        // Any value other than ACTIVATION or LOGIN, including NONE, shows nothing and returns
        // false.
        switch (required) {
            case ACTIVATION:
                showActivationDialog();
                return true;
            case LOGIN:
                showSigninForm();
                return true;
            default:
                return false;
        }
    }

    /*
        CHECK USER SESSION
     */

    private void checkOnlineUserSession() {
        // The server check runs first. For Microsoft and Auth0 sign-ins its result is then
        // ignored, and only the provider's session check decides. Other methods use the server
        // result. Each expiry is handled on the UI thread. _checkMdcUserSession calls back only
        // for a logged user, so a user who is not logged gets no check at all, the provider one
        // included.
        Logger.d(TAG, "checkUserSession()");

        AppLogin.LoginMethod method = AppLogin.getInstance().getLoginMethod();
        _checkMdcUserSession((checkUserSession) -> {
            Logger.d(TAG, "checkMdcUserStatus() - {}", checkUserSession);
            if (method == AppLogin.LoginMethod.B2C_MICROSOFT) {
                _checkMicrosoftUserSession((done, data) -> {
                    Logger.d(TAG, "checkMicrosoftUserStatus() - {}", done);
                    // if the microsoft user is invalid the session is expired
                    if (!done)
                        runOnUiThread(() -> sessionExpired(new CheckUserSession(false)));
                });
            } else if (method == AppLogin.LoginMethod.B2C_AUTH0) {
                _checkAuth0Session((done, data) -> {
                    Logger.d(TAG, "checkAuth0UserStatus() - {}", done);
                    // if the auth0 user is invalid the session is expired
                    if (!done)
                        runOnUiThread(() -> sessionExpired(new CheckUserSession(false)));
                });
            } else {
                if (!checkUserSession.done)
                    runOnUiThread(() -> sessionExpired(checkUserSession));
            }
        });
    }

    /**
     * Asks the server for the logged user's status: CheckServerUserStatusCallback reports an
     * expired password or a deleted user to the callback, and a valid session otherwise.
     *
     * @param callback The callback to call after the check.
     */
    private void _checkMdcUserSession(CheckUserSessionCallback callback) {
        Logger.d(TAG, "checkMdcUserSession: " + AppLogin.getInstance().isLogged());
        // With no logged user nothing is called back, so the caller's callback never runs.
        if (AppLogin.getInstance().isLogged()) {
            AppSyncProcess.getInstance().getUserStatus(new CheckServerUserStatusCallback(this, callback));
        }
    }

    private void _checkMicrosoftUserSession(FinishCallback callback) {
        // Only the done flag of the MSAL check is passed on, and its data is dropped; Auth0 below
        // works the same way.
        MsalAuthManager.checkSession(this, (done, data) -> callback.onFinish(done));
    }

    private void _checkAuth0Session(FinishCallback callback) {
        new Auth0Manager(this).checkSession((done, data) -> callback.onFinish(done));
    }

    /*
        CHECK IF LANG IS CHANGED
     */
    private boolean checkIfLangIsChanged() {
        // Compares the stored last language with the current one, ignoring case. It stores the
        // current one when they differ or when none was stored. An empty stored value counts as no
        // change, so the first run reports none. Example: last it and current en return true and
        // store en.
        boolean langIsChanged = false;
        AppLang appLang = AppLang.getInstance();
        String lastLang = appLang.getLastLang();
        String currentLang = appLang.getLang();
        if (!lastLang.isEmpty()) {
            if (!lastLang.equalsIgnoreCase(currentLang)) {
                langIsChanged = true;
                appLang.setLastLang(currentLang);
            }
        } else appLang.setLastLang(currentLang);

        return langIsChanged;
    }

    /*
        SIGNIN
     */

    private void showActivationDialog() {

        // A successful activation clears the React views and reloads every module. Any result
        // other than RESULT_OK finishes the activity.
        showForm(FrmActivation.class, new Bundle(), new MdcActivityResultLauncher.Callback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == RESULT_OK) {
                    boolean activated = data.getBooleanExtra("ACTIVATION_RETURN_STATUS_ACTIVATED", false);
                    data.getBooleanExtra("ACTIVATION_RETURN_STATUS_ERROR", false);
                    if (activated) {
                        // clean all the bundles and load the modules again
                        mMdcReactRootViewManager.clear();

                        loadModulesAndStartFirst(false);
                    }
                } else finish();     // close app
            }
        });
    }

    private void showSigninForm() {
        Logger.d(TAG, "showSigninForm");
        // On RESULT_OK, the form's keyreturnrefreshall extra decides whether everything is
        // reloaded. Other results change nothing here.
        showForm(FrmSingIn.class, null, (resultCode, data) -> {
            Logger.d(TAG, "showSigninForm result: {}", resultCode);
            if (resultCode == RESULT_OK) {
                boolean returnForRefreshAll = data.getExtras().getBoolean("keyreturnrefreshall");
                if (returnForRefreshAll) {
                    refreshAll();
                }
            }
        });
    }

    /*
        LOGOUT
     */

    private void _logout() {
        _logout(true);
    }

    /**
     * The React views are cleared before AppLogin logs out. logoff is passed through: true from
     * _logout() and false for an expired password.
     */
    private void _logout(boolean logoff) {
        // reset the modules and the login object
        getMdcReactRootViewManager().clear();
        AppLogin.getInstance().logout(this, logoff);
    }

    /*
        INTEGRATED BARCODE - IP BARCODE and INTENT BARCODE MANAGEMENT
     */

    private void startIntegratedBarcode() {
        // The IP reader and the intent reader are opened independently. The intent reader opens
        // only when BarcodeManager returns its params.
        if (BarcodeManager.isIntegratedBarcodeIPEnabled()) IpBarcodeManager.getInstance().open();
        IntentBarcodeParams intentBarcodeParams = BarcodeManager.isIntegratedBarcodeIntentEnabled();
        if (intentBarcodeParams != null) {
            IntentBarcodeManager.getInstance(this).open(intentBarcodeParams);
        }
    }

    private void stopIntegratedBarcode() {
        IpBarcodeManager.getInstance().close();
        IntentBarcodeManager.getInstance(this).close();
    }

    private void setIpBarcode() {
        if (BarcodeManager.isIntegratedBarcodeIPEnabled()) IpBarcodeManager.getInstance();
        IntentBarcodeParams intentBarcodeParams = BarcodeManager.isIntegratedBarcodeIntentEnabled();
        if (intentBarcodeParams != null) {
            IntentBarcodeManager.getInstance(this);
        }
    }

    /*
        KDC BARCODE
     */

    private void startKdcBarcode() {
        // When enabled, the KDC reader connects on each resume of a logged user.
        if (BarcodeManager.isKdcBarcodeEnabled()) {
            KdcBarcodeManager.INSTANCE.connect();
        }
    }

    /*
        LOCATION
     */

    private void checkLocation() {
        // A disabled device location stops the tracker first. With the tracker option on, the
        // permissions are requested. When granted, the tracker starts if device location is on;
        // otherwise the location settings message is shown. A denial does nothing. With the option
        // off the tracker is stopped.
        AppLocation appLocation = AppLocation.getInstance();

        // stop the tracker if location options are off
        String whichProvider = "";
        if (!appLocation.isDeviceLocationEnabled(whichProvider)) {
            appLocation.stopLocationTracker();
        }

        // if the location tracker option is off we can stop the service if it started
        if (appLocation.isLocationTrackerEnabled()) {
            // but we can't start the service until permission not granted
            requestPermissions(AppLocation.LOCATION_TRACKER_PERMISSIONS, new RequestPermissionCallback() {
                @Override
                public void onPermissionGranted(int requestCode) {
                    // if we have location provider off we show the dialog to help the user to set location settings
                    String whichProvider = "";
                    if (!appLocation.isDeviceLocationEnabled(whichProvider)) {
                        appLocation.showMessageDeviceLocationSettings(FrmMdcApp.this, null);
                    } else appLocation.startLocationTracker();
                }

                @Override
                public void onPermissionDenied(int requestCode) {

                }
            });
        } else appLocation.stopLocationTracker();
    }

    /*
        START SYNC PROCESS
     */

    private boolean startSync(String from, SyncClient.SyncType syncType, boolean showDialog, SuccessErrorCallback callback) {
        // Returns false without calling back when there is no network or the type is not one of
        // the four handled. Otherwise it returns what AppSyncProcess reports for starting the
        // sync. showDialog controls only the sync progress dialog and reaches onSyncEnd as manual.
        // On success onSyncEnd runs before the callback; on failure only the callback runs, with
        // an empty error.
        if (App.getInstance().isNetworkAvailable()) {
            Logger.d(TAG, "startSync({},{},{}", from, syncType, showDialog);
            AppSyncProcess.SyncDataCallback syncApiRunnable = new AppSyncProcess.SyncDataCallback() {
                @Override
                public void onStartContest(int contest) {
                    // The sync progress dialog depends on showDialog, but the bundle progress
                    // dialog is always shown.
                    if (contest == CONTEST_TYPE_SYNC) {
                        // The sync progress dialog depends on showDialog, but the bundle download
                        // dialog is shown whatever showDialog is.
                        if (showDialog) showProgressSyncDialog();
                    } else if (contest == CONTEST_TYPE_BUNDLE_DOWNLOAD) {
                        showProgressSyncBundleDialog();
                    }
                }

                @Override
                public void onSuccess(boolean storageShareFileSyncResult, boolean bundleSyncResult, int countRemotePendingModificationNotSent, AppSyncProcess.DataChanged dataChanged) {
                    closeProgressDialogs();

                    onSyncEnd(showDialog, storageShareFileSyncResult, bundleSyncResult, from, true);
                    if (callback != null) callback.onSuccess();
                }

                @Override
                public void onFailure() {
                    closeProgressDialogs();
                    if (callback != null) callback.onError("");
                }
            };

            AppSyncProcess appSyncProcess = AppSyncProcess.getInstance();
            switch (syncType) {
                case SYNC_DATA:
                    return appSyncProcess.syncData(this, syncApiRunnable);
                case SYNC_DATA_ALL:
                    return appSyncProcess.syncDataAll(this, syncApiRunnable);
                case SYNC_DATA_SEND_DATA_ONLY:
                    return appSyncProcess.syncDataSendDataOnly(this, syncApiRunnable);
                case SYNC_DATA_SEND_MEDIA_ONLY:
                    return appSyncProcess.syncDataSendMediaOnly(this, syncApiRunnable);
            }
            return false;
        }
        return false;
    }

    /*
        GChat
     */

    private void gchatGetUserTokenAndStart(Intent intent, String source) {
        _gchatGetUserTokenAndStart(intent, source, true);
    }

    private void gchatGetUserTokenAndInit(Intent intent, String source) {
        _gchatGetUserTokenAndStart(intent, source, false);
    }

    private void _gchatGetUserTokenAndStart(Intent intent, String source, boolean startAfter) {
        // Fetches a chat user token, sets up the chat with it and applies the settings from app
        // resources. With startAfter, the chat then opens for the given intent, and a logout from
        // the chat forces an app logout. Token and setup errors are only logged.
        Logger.d(TAG, "gchatGetUserTokenAndStart: {}", source);
        AppGChat appGChat = AppGChat.getInstance();
        appGChat.getMesiboUserToken(new AppGChat.Callback() {
            @Override
            public void onError(Exception e) {
                Logger.d(TAG, "gchatGetUserTokenAndStart getUserToken error: {}", e);
            }

            @Override
            public void onSuccess(String token) {
                Logger.d(TAG, "gchatGetUserTokenAndStart: token received");
                gchatInit(token, new GChat.InitCallback() {
                    @Override
                    public void onException(Exception e) {
                        Logger.d(TAG, "gchatGetUserTokenAndStart gchatInit error: {}", e);
                    }

                    @Override
                    public void onInitialized() {
                        Logger.d(TAG, "gchatGetUserTokenAndStart initialized {}", FrmMdcApp.this.getClass().getCanonicalName());
                        // Post init configuration
                        String[] supportedPickFileTypesArray = getResources().getStringArray(R.array.gchat_supported_pick_file_types);
                        ArrayList<String> supportedPickFileTypes = new ArrayList<>(Arrays.asList(supportedPickFileTypesArray));
                        GChatConfig gChatConfig = GChat.getInstance().getConfig();
                        gChatConfig.setEnableMessageDebug(false);
                        gChatConfig.setEnableSecureScreen(getResources().getBoolean(R.bool.gchat_flag_def_enable_secure_screen));
                        gChatConfig.setEnableProfileEditor(getResources().getBoolean(R.bool.gchat_flag_def_enable_profile_editor));
                        gChatConfig.setEnableVideoChat(getResources().getBoolean(R.bool.gchat_flag_def_enable_video_chat));
                        gChatConfig.setEnableVoiceChat(getResources().getBoolean(R.bool.gchat_flag_def_enable_voice_chat));
                        gChatConfig.setEnableGroupChat(getResources().getBoolean(R.bool.gchat_flag_def_enable_group_chat));
                        gChatConfig.setEnableLocationSharing(getResources().getBoolean(R.bool.gchat_flag_def_enable_location_sharing));
                        gChatConfig.setEnablePickPhoto(getResources().getBoolean(R.bool.gchat_flag_def_enable_pick_photo));
                        gChatConfig.setEnableTakePhoto(getResources().getBoolean(R.bool.gchat_flag_def_enable_take_photo));
                        gChatConfig.setEnablePickVideo(getResources().getBoolean(R.bool.gchat_flag_def_enable_pick_video));
                        gChatConfig.setEnableTakeVideo(getResources().getBoolean(R.bool.gchat_flag_def_enable_take_video));
                        gChatConfig.setShowMainBackButton(getResources().getBoolean(R.bool.gchat_flag_def_show_back_button));
                        gChatConfig.setShowProfileLogoutButton(getResources().getBoolean(R.bool.gchat_flag_def_show_profile_logout_button));
                        gChatConfig.setAlwaysOpenContactList(getResources().getBoolean(R.bool.gchat_flag_def_enable_always_open_contact_list));
                        gChatConfig.setEnableAccessibilityNotification(getResources().getBoolean(R.bool.gchat_flag_def_enable_accessibility_notification));
                        gChatConfig.setSupportedPickFileTypes(supportedPickFileTypes);
                        gChatConfig.setEnableAutoTranslation(getResources().getBoolean(R.bool.gchat_flag_def_enable_auto_translation));
                        // Translation uses the device's default language code, for example it for
                        // an Italian locale.
                        gChatConfig.setTranslationLang(Locale.getDefault().getLanguage());
                        gChatConfig.setSendImageSize(getResources().getInteger(R.integer.gchat_def_send_image_size_width), getResources().getInteger(R.integer.gchat_def_send_image_size_height));

                        if (startAfter) {
                            gchatActivityOnCreate(intent, new GChat.LaunchCallback() {
                                @Override
                                public void onLogout() {
                                    // logout without any question
                                    logout(true);
                                }

                                @Override
                                public void onException(Exception e) {
                                }

                                @Override
                                public void onLaunched() {
                                }
                            });
                        }
                    }
                });
            }

            private void showGChatTokenErrorDialog() {
                showDialog(getString(R.string.msg_unable_to_start_gchat_token_error), getString(R.string.lbl_ok), new MessageDialog.DialogCallback() {
                    @Override
                    public void onPositiveButton(String additionalData) {
                        closeAppWithoutMessage(true);
                    }
                });
            }
        });
    }

    /**
     * Receives the result of a user session check; checkOnlineUserSession implements it and
     * CheckServerUserStatusCallback calls it.
     */
    interface CheckUserSessionCallback {
        void onComplete(CheckUserSession checkUserSession);
    }
}
