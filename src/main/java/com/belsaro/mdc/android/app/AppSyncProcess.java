/*
 * Drives the app's calls to the sync server: sign-in, sign-up, activation, password and profile
 * changes, server script calls, and the data sync itself. Each public method reads the current
 * connection and user values from the AppLogin singleton, builds a new SyncClientImpl, and passes
 * it an inner callback. That callback writes the result into AppLogin or AppConfig before it
 * forwards to the caller's callback. A data sync goes through _syncData, which a static flag
 * limits to one at a time. The client drives it through onGetData, the database insert, delete and
 * clear callbacks, and then onSuccess or onFailure. After success, syncDataEndOK updates config
 * counters, removes sent records and works out which data changed, and downloadUpdatedBundles
 * fetches modified bundles before the caller's callback gets the final result.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.google.gson.Gson;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.eventbus.SyncEvent;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;
import com.belsaro.mdc.android.store.dao.AExtDAOBundle;
import com.belsaro.mdc.android.store.datamodelext.BundleExt;
import com.belsaro.mdc.android.support.location.config.LocationParams;
import com.belsaro.mdc.android.sync.DataValues;
import com.belsaro.mdc.android.sync.SyncClient;
import com.belsaro.mdc.android.sync.callback.SCActivationCallback;
import com.belsaro.mdc.android.sync.callback.SCCallServerScriptFunctionCallback;
import com.belsaro.mdc.android.sync.callback.SCChangePasswordCallback;
import com.belsaro.mdc.android.sync.callback.SCRegisterCmdCallback;
import com.belsaro.mdc.android.sync.callback.SCSigninCompleteCallback;
import com.belsaro.mdc.android.sync.callback.SCSigninConfigCallback;
import com.belsaro.mdc.android.sync.callback.SCSignupCompleteCallback;
import com.belsaro.mdc.android.sync.callback.SCSyncDataCallback;
import com.belsaro.mdc.android.sync.callback.SCUpdateUserProfileCallback;
import com.belsaro.mdc.android.sync.callback.SCUserStatusCallback;
import com.belsaro.mdc.android.sync.model.LoginSession;
import com.belsaro.mdc.android.sync.model.RedirectActivation;
import com.belsaro.mdc.android.sync.model.RedirectLogin;
import com.belsaro.mdc.android.sync.model.RedirectSignup;
import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.SigninConfig;
import com.belsaro.mdc.android.sync.model.SigninExtraData;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;
import com.belsaro.mdc.android.sync.model.UserProfile;
import com.belsaro.mdc.android.sync.model.UserStatus;
import com.belsaro.mdc.android.sync.model.request.ReqResetPasswordReset;
import com.belsaro.mdc.android.sync.model.request.ReqResetPasswordSendOTP;
import com.belsaro.mdc.android.sync.model.response.GOALRespContactMethod;
import com.belsaro.mdc.android.util.DateTimeUtil;
import com.belsaro.mdc.android.util.HumansUtil;
import com.belsaro.mdc.android.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton entry point with no instance fields. All state lives in AppLogin, in AppConfig, in the
 * static sync flag, or in the callback objects created for each call.
 */
public class AppSyncProcess implements AppConfig.ParamsKeys {

    public static final String TAG = "APP_SYNC_PROCESS";

    /**
     * Base of every callback type below. Its two status strings are inherited by all of them, so a
     * caller can compare any errorStatus against the connection and general values whichever
     * callback it implements.
     */
    interface ISyncProcessCallback{
        String STATUS_ERR_CONNECTION = "CONNECTION";
        String STATUS_ERR_GENERAL    = "GENERAL";
    }
    /**
     * changePassword forwards the client's errorStatus and errorMessage as they arrive, so callers
     * compare errorStatus with these constants and the inherited ones.
     */
    public static abstract class ChangePasswordCallback implements ISyncProcessCallback {
        public static final String STATUS_INVALID_AUTH      = "INVALID_AUTH";
        public static final String STATUS_USER_NOT_EXISTS   = "USER_NOT_EXISTS";
        public static final String STATUS_PASSWORD_TOO_WEAK = "PASSWORD_TOO_WEAK";
        public abstract void onSuccess();
        public abstract void onFailure(String errorStatus, String errorMessage);
    }

    /**
     * getUserStatus hands the UserStatus object from the client to onSuccess unchanged, and
     * forwards failures the same way.
     */
    public static abstract class UserStatusCallback implements ISyncProcessCallback {
        public static final String STATUS_USER_DELETED = "USER_DELETED";
        public static final String STATUS_INVALID_AUTH = "INVALID_AUTH";

        public abstract void onSuccess(UserStatus userStatus);
        public abstract void onFailure(String errorStatus, String errorMessage);
    }

    /**
     * _callServerScriptFunction passes the server's response code and message straight to
     * onSuccess, and only the status string to onFailure.
     */
    public static abstract class CallServerScriptFunctionCallback implements ISyncProcessCallback {
        public abstract void onSuccess(int responseCode, String message);
        public abstract void onFailure(String errorStatus);
    }

    public static abstract class UpdateUserProfileCallback implements ISyncProcessCallback {
        public static final String ERR_UPDATE_USER_PROFILE = "ERR_UPDATE_USER_PROFILE";
        public abstract void onSuccess();
        public abstract void onFailure(String errorStatus);
    }

    /**
     * onFailure takes no arguments because cmRegister drops the error code it gets from the
     * client. A caller can only tell that the registration failed, not why.
     */
    public static abstract class RegisterCmdCallback implements ISyncProcessCallback {
        public abstract void onSuccess();
        public abstract void onFailure();
    }

    /**
     * Used by all three activation methods. When onSuccess runs, AppLogin already holds the
     * signed-in user, the activation mark, the login method, remember-me and the profile details.
     */
    public static abstract class ActivationCallback implements ISyncProcessCallback {
        public static final String STATUS_REDIRECT_PROVIDER_NOT_SUPPORTED = "REDIRECT_PROVIDER_NOT_SUPPORTED";
        public static final String STATUS_REDIRECT_USER_ALREADY_ACTIVE    = "REDIRECT_USER_ALREADY_ACTIVE";
        public static final String STATUS_REDIRECT_USER_NOT_FOUND         = "REDIRECT_USER_NOT_FOUND";
        public static final String STATUS_PASSWORD_EXPIRED                = "PASSWORD_EXPIRED";
        public static final String STATUS_LOGIN_FAILED                    = "LOGIN_FAILED";
        public abstract void onSuccess();
        public abstract void onFailure(String errorStatus, String errorMessage);
    }

    public static abstract class ResetPasswordResetCallback implements ISyncProcessCallback {
        public abstract void onSuccess();
        public abstract void onFailure(String errorStatus, String errorMessage);
    }
    public static abstract class ResetPasswordSendOPTCallback implements ISyncProcessCallback {
        public abstract void onSuccess();
        public abstract void onFailure(String errorStatus, String errorMessage);
    }
    public static abstract class ResetPasswordMethodsCallback implements ISyncProcessCallback {
        public abstract void onSuccess(List<GOALRespContactMethod> oContactMethods);
        public abstract void onFailure(String errorStatus, String errorMessage);
    }

    /**
     * Shared by signin and every login*WithRedirect method. onSuccess runs only after AppLogin has
     * been updated with the user, connection and profile values. onFailure also forwards the
     * client's SigninExtraData next to the status and message.
     */
    public static abstract class SigninCallback implements ISyncProcessCallback {
        public static final String STATUS_PASSWORD_EXPIRED                = "PASSWORD_EXPIRED";
        public static final String STATUS_USER_NOT_VERIFIED               = "USER_NOT_VERIFIED";
        public static final String STATUS_LOGIN_FAILED                    = "LOGIN_FAILED";
        public static final String STATUS_REDIRECT_USER_NOT_FOUND         = "REDIRECT_USER_NOT_FOUND";
        public static final String STATUS_REDIRECT_PROVIDER_NOT_SUPPORTED = "REDIRECT_PROVIDER_NOT_SUPPORTED";
        public abstract void onSuccess(Signin oSignin);
        public abstract void onFailure(String errorStatus, String errorMessage, SigninExtraData oExtraData);
    }

    /**
     * signup calls onSuccess even when it stored no login state, for example when a verification
     * code was sent. Either argument may then be null, so callers must check before use.
     */
    public static abstract class SignupCallback implements ISyncProcessCallback {
        public static final String ERR_REDIRECT_UNAUTHORIZED_DOMAIN = "REDIRECT_UNAUTHORIZED_DOMAIN";
        public static final String ERR_REDIRECT_USER_DISABLED       = "REDIRECT_USER_DISABLED";
        public static final String ERR_REDIRECT_USER_EXISTS         = "REDIRECT_USER_EXISTS";
        public static final String ERR_SIGNUP_FAILED                = "SIGNUP_FAILED";
        public static final String ERR_USER_EXISTS                  = "USER_ALREAY_EXISTS";
        public abstract void onSuccess(Signup oSignup, Signin oSignin);
        public abstract void onFailure(String errorStatus, String errorMessage, SignupExtraData oExtraData);
    }

    public static abstract class SigninConfigCallback implements ISyncProcessCallback {
        public abstract void onSuccess(SigninConfig configuration);
        public abstract void onFailure(String errorStatus, String errorMessage);
    }

    /**
     * Result of a data sync. onStartContest can fire twice per sync: once with CONTEST_TYPE_SYNC
     * as _syncData starts, and once with CONTEST_TYPE_BUNDLE_DOWNLOAD when the first bundle
     * download starts. onSuccess or onFailure then ends the sync.
     */
    public static abstract class SyncDataCallback implements ISyncProcessCallback {
        public static final int CONTEST_TYPE_SYNC            = 1;
        public static final int CONTEST_TYPE_BUNDLE_DOWNLOAD = 2;
        /**
         * restartAppRequired is true when bundles were downloaded and none failed, and false when
         * no bundle download ran. sentRecordCount is the count the client reported for the sync.
         */
        public abstract void onSuccess(boolean isSentAllData, boolean restartAppRequired, int sentRecordCount, DataChanged dataChanged);
        public abstract void onStartContest(int iContentType);
        public abstract void onFailure();
    }

    /**
     * Set in syncDataEndOK from the names of the changed tables. The entity table alone gives
     * ENTITY, the bundle table alone gives DEFINITION, both give BOTH, and neither gives NONE.
     */
    public enum DataChanged {
        NONE,
        DEFINITION,
        ENTITY,
        BOTH
    }

    public interface FinishCallback{
        void onFinish(boolean bSuccess);
    }

    /**
     * Static, so it guards every sync in the process whatever the instance. _syncData sets it with
     * compareAndSet, and it is cleared only in the client's onFailure or onSuccess. Until one of
     * those runs, every later sync request returns false.
     */
    private static final AtomicBoolean mSyncDataRunning = new AtomicBoolean(false);

    public static final String AUTH_PROVIDER_MDC        = "";
    /**
     * loginOauthWithRedirect compares the provider string against these four constants to choose
     * the login method. Any other string leads to LoginMethod.NONE.
     */
    public static final String AUTH_PROVIDER_FACEBOOK   = "FACEBOOK";
    public static final String AUTH_PROVIDER_GOOGLE     = "GOOGLE";
    public static final String AUTH_PROVIDER_MICROSOFT  = "MICROSOFT";
    public static final String AUTH_PROVIDER_AUTH0      = "AUTH0";

    // Singleton
    private static AppSyncProcess instance = null;
    private AppSyncProcess(){}
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static AppSyncProcess getInstance(){
        if(instance == null){
            instance = new AppSyncProcess();
        }
        return instance;
    }

    /**
     * True from the moment _syncData claims the flag until the client's terminal callback clears
     * it. That happens right after syncDataEndOK returns, which includes the call that starts the
     * bundle downloads.
     */
    public boolean isSyncDataRunning(){
        return mSyncDataRunning.get();
    }

    /**
     * Asks a new client whether a session token is stored. Nothing in this class caches the
     * answer, so each call checks again.
     */
    public boolean sessionTokenExists() {
        return new SyncClientImpl().sessionTokenExists();
    }

    /**
     * Activates with an activation token. If the client reports a redirect, onRedirectSuccess
     * replaces the stored server URL and area. onSigninSuccess then stores the user, marks the app
     * activated with this token, logs in as B2B with remember-me on, and copies name, surname,
     * email and photo into AppLogin before it calls onSuccess.
     */
    public void activationByToken(final String strActivationToken, final ActivationCallback oCallback){
        AppLogin oAppLogin = AppLogin.getInstance();
        // Sends the last logged server user and the stored last-updated timestamp with the token.
        // The server URL is not passed here.
        new SyncClientImpl().activationByToken(strActivationToken, oAppLogin.getLastLoggedServerUser(), oAppLogin.getConnectionParams().getLastUpdatedTs(), new SCActivationCallback() {
            @Override
            public void onRedirectSuccess(RedirectActivation oRedirectActivation) {
                AppLogin oAppLogin = AppLogin.getInstance();
                oAppLogin.setConnectionParams(oRedirectActivation.getServerUrl(), oRedirectActivation.getServerArea());
            }
            @Override
            public void onSigninSuccess(Signin oSignin) {
                AppLogin oAppLogin = AppLogin.getInstance();
                oAppLogin.setUserParams(oSignin.getUserProfile().getUserName(), oSignin.getUserProfile().getGroups(), oSignin.getUserProfile().getPermissions());
                oAppLogin.setActivated(AppLogin.ActivationType.TOKEN, strActivationToken);
                oAppLogin.login(AppLogin.LoginMethod.B2B);
                oAppLogin.setRememberMe(true);
                // When the profile has no extra info, name and surname both fall back to the same
                // getDescrizione value.
                oAppLogin.setUserParamsExtName(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getName() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtSurname(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getSurname() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtEmail(getUserEmail(oSignin.getUserProfile()));
                oAppLogin.setUserParamsExtPhoto(oSignin.getUserProfile().getB64profilePhoto());
                oCallback.onSuccess();
            }
            @Override
            public void onFailure(String errorStatus, String errorMessage) {
                oCallback.onFailure(errorStatus, errorMessage);
            }
        });
    }
    /**
     * Same flow as activationByToken, but the client gets a JSON auth payload and the isdn value
     * instead of a token. The stored activation is therefore not tied to a token the caller
     * supplied.
     */
    public void activationSmartVodafone(String strJsonAuth, String isdn, final ActivationCallback oCallback) {
        AppLogin oAppLogin = AppLogin.getInstance();
        new SyncClientImpl().activationSmartVodafone(strJsonAuth, isdn, oAppLogin.getLastLoggedServerUser(), oAppLogin.getConnectionParams().getLastUpdatedTs(), new SCActivationCallback() {
            @Override
            public void onRedirectSuccess(RedirectActivation oRedirectActivation) {
                AppLogin oAppLogin = AppLogin.getInstance();
                oAppLogin.setConnectionParams(oRedirectActivation.getServerUrl(), oRedirectActivation.getServerArea());
            }
            @Override
            public void onSigninSuccess(Signin oSignin) {
                AppLogin oAppLogin = AppLogin.getInstance();
                oAppLogin.setUserParams(oSignin.getUserProfile().getUserName(), oSignin.getUserProfile().getGroups(), oSignin.getUserProfile().getPermissions());
                // Marks the activation as TOKEN type and stores the literal "-" as its token
                // value, because this flow receives no activation token.
                oAppLogin.setActivated(AppLogin.ActivationType.TOKEN, "-");
                oAppLogin.login(AppLogin.LoginMethod.B2B);
                oAppLogin.setRememberMe(true);
                oAppLogin.setUserParamsExtName(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getName() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtSurname(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getSurname() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtEmail(getUserEmail(oSignin.getUserProfile()));
                oAppLogin.setUserParamsExtPhoto(oSignin.getUserProfile().getB64profilePhoto());
                oCallback.onSuccess();
            }
            @Override
            public void onFailure(String errorStatus, String errorMessage) {
                oCallback.onFailure(errorStatus, errorMessage);
            }
        });
    }
    /**
     * Same flow as activationByToken, taking a JSON auth payload and gToken. Like the isdn
     * variant, it stores "-" as the activation token value.
     */
    public void activationGProducts(String strJsonAuth, String gToken, final ActivationCallback oCallback) {
        AppLogin oAppLogin = AppLogin.getInstance();
        new SyncClientImpl().activationGProducts(strJsonAuth, gToken, oAppLogin.getLastLoggedServerUser(), oAppLogin.getConnectionParams().getLastUpdatedTs(), new SCActivationCallback() {
            @Override
            public void onRedirectSuccess(RedirectActivation oRedirectActivation) {
                AppLogin oAppLogin = AppLogin.getInstance();
                oAppLogin.setConnectionParams(oRedirectActivation.getServerUrl(), oRedirectActivation.getServerArea());
            }
            @Override
            public void onSigninSuccess(Signin oSignin) {
                AppLogin oAppLogin = AppLogin.getInstance();
                oAppLogin.setUserParams(oSignin.getUserProfile().getUserName(), oSignin.getUserProfile().getGroups(), oSignin.getUserProfile().getPermissions());
                oAppLogin.setActivated(AppLogin.ActivationType.TOKEN, "-");
                oAppLogin.login(AppLogin.LoginMethod.B2B);
                oAppLogin.setRememberMe(true);
                oAppLogin.setUserParamsExtName(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getName() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtSurname(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getSurname() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtEmail(getUserEmail(oSignin.getUserProfile()));
                oAppLogin.setUserParamsExtPhoto(oSignin.getUserProfile().getB64profilePhoto());
                oCallback.onSuccess();
            }
            @Override
            public void onFailure(String errorStatus, String errorMessage) {
                oCallback.onFailure(errorStatus, errorMessage);
            }
        });
    }

    /**
     * Registers the token saved under the cmregisterid config key, using the stored server URL,
     * area and server user. If that key was never set, whatever AppConfig returns for a missing
     * key is sent.
     */
    public void cmRegister(final RegisterCmdCallback oCallback) {
        AppLogin oAppLogin = AppLogin.getInstance();
        AppLogin.ConnectionParams oConnectionParams = oAppLogin.getConnectionParams();
        AppLogin.UserParams oUserParams = oAppLogin.getUserParams();
        String strToken = AppConfig.getInstance().getStringValue("cmregisterid");
        new SyncClientImpl().registerCmId(oConnectionParams.getServerUrl(), oConnectionParams.getServerArea(), oUserParams.getServerUser(), strToken, new SCRegisterCmdCallback() {
            @Override
            public void onSuccess() {
                oCallback.onSuccess();
            }
            @Override
            public void onFailure(String errorCode) {
                oCallback.onFailure();
            }
        });
    }

    /**
     * Runs a normal SYNC_DATA with a callback that only logs. It skips the free-space check that
     * syncData applies, and it discards _syncData's return value, so a request made while another
     * sync runs is dropped without notice.
     */
    public void syncDataSilent(final Context oContext){
        _syncData(oContext, SyncClient.SyncType.SYNC_DATA, new SyncDataCallback() {
            @Override
            public void onSuccess(boolean isSentAllData, boolean restartAppRequired, int sentRecordCount, DataChanged dataChanged) {
                Logger.d(TAG, "syncDataSilent onSuccess(syncAllData:{}, restartAppRequired:{}, sentFileCount:{}, dataChanged:{}", isSentAllData, restartAppRequired, sentRecordCount, dataChanged);
            }
            @Override
            public void onStartContest(int iContentType) {}
            @Override
            public void onFailure() {
                Logger.d(TAG, "syncDataSilent onFailure()");
            }
        });
    }

    /**
     * Returns false without syncing in two cases: free space is below the configured minimum, in
     * which case a dialog is shown first, or another sync is already running. True only means the
     * sync was handed to the client, and the callback reports how it ended.
     */
    public boolean syncData(final MdcBaseActivity oContext, final SyncDataCallback oCallback){
        if (!checkFreeSpace()) {
            oContext.showDialog(oContext.getResources().getString(R.string.msg_app_sync_process_not_enough_free_space_to_sync),  oContext.getResources().getString(R.string.lbl_ok));
            return false;
        }
        return _syncData(oContext, SyncClient.SyncType.SYNC_DATA, oCallback);
    }
    /**
     * Same as syncData but with SYNC_DATA_ALL, including the same free-space check and dialog.
     */
    public boolean syncDataAll(final MdcBaseActivity oContext, final SyncDataCallback oCallback){
        if (!checkFreeSpace()) {
            oContext.showDialog(oContext.getResources().getString(R.string.msg_app_sync_process_not_enough_free_space_to_sync),  oContext.getResources().getString(R.string.lbl_ok));
            return false;
        }
        return _syncData(oContext, SyncClient.SyncType.SYNC_DATA_ALL, oCallback);
    }
    /**
     * The two send-only variants skip the free-space check and go straight to _syncData.
     */
    public boolean syncDataSendDataOnly(final MdcBaseActivity oContext, final SyncDataCallback oCallback){
        return _syncData(oContext, SyncClient.SyncType.SYNC_DATA_SEND_DATA_ONLY, oCallback);
    }
    public boolean syncDataSendMediaOnly(final MdcBaseActivity oContext, final SyncDataCallback oCallback){
        return _syncData(oContext, SyncClient.SyncType.SYNC_DATA_SEND_MEDIA_ONLY, oCallback);
    }
    /**
     * Runs with a null context. No dialog can be shown, location is not reconfigured after
     * success, and bundle downloads use the App instance as their context. This is the only sync
     * type that caches db changes until the end and does not open the full sync transaction.
     */
    public boolean syncDataGetDataOnly(final SyncDataCallback oCallback){
        return _syncData(null, SyncClient.SyncType.SYNC_DATA_GET_DATA_ONLY, oCallback);
    }

    /**
     * Uses the stored server URL and forwards the client's result to the caller's callback without
     * changing any local state.
     */
    public void changePassword(String strUserName, String strCurrentPassword, String strNewPassword, final ChangePasswordCallback oCallback) {
        AppLogin.ConnectionParams oConnectionParams = AppLogin.getInstance().getConnectionParams();
        new SyncClientImpl().changePassword(oConnectionParams.getServerUrl(), strUserName, strCurrentPassword, strNewPassword, new SCChangePasswordCallback() {
            @Override
            public void onFailure(String errorStatus, String errorMessage) {
                oCallback.onFailure(errorStatus, errorMessage);
            }
            @Override
            public void onSuccess() {
                oCallback.onSuccess();
            }
        });
    }

    /**
     * Uses the stored server URL only. The status object goes to the caller as received, and
     * nothing is stored locally.
     */
    public void getUserStatus(final UserStatusCallback oCallback){
        AppLogin.ConnectionParams oConnectionParams = AppLogin.getInstance().getConnectionParams();
        new SyncClientImpl().getUserStatus(oConnectionParams.getServerUrl(), new SCUserStatusCallback() {
            @Override
            public void onSuccess(UserStatus oUserStatus) {
                oCallback.onSuccess(oUserStatus);
            }
            @Override
            public void onFailure(String errorStatus, String errorMessage) {
                oCallback.onFailure(errorStatus, errorMessage);
            }
        });
    }

    /**
     * Reads the available bytes on the data partition and divides them down to whole megabytes;
     * for example 5,368,709,120 bytes / 1024 / 1024 gives 5120. If StatFs throws, it returns 0, so
     * checkFreeSpace then fails whenever a minimum is configured.
     */
    private long getFreeDiskSpace() {
        long lFreeSpaceMb = 0;
        try {
            StatFs oDataDir = new StatFs(Environment.getDataDirectory().getPath());
            long lFreeSpaceByte = oDataDir.getAvailableBytes();
            lFreeSpaceMb = lFreeSpaceByte / 1024 / 1024;
        } catch (Exception e) {
            Logger.e(e);
        }
        return lFreeSpaceMb;
    }

    /**
     * A minfreespacetosync value of zero or below turns the check off. Otherwise, with a minimum
     * of 200 and 150 Mb free, 150 < 200 gives false. With exactly 200 Mb free the check passes,
     * because the comparison is strict.
     */
    private boolean checkFreeSpace() {
        boolean bValid = true;
        int iMinFreeSpaceMb = AppConfig.getInstance().getIntValue("minfreespacetosync");
        if (iMinFreeSpaceMb > 0) {
            long lFreeDiskSpace = getFreeDiskSpace();
            Logger.d(TAG, "checkFreeSpace: " + lFreeDiskSpace + " Mb");
            if (lFreeDiskSpace < iMinFreeSpaceMb) {
                bValid = false;
            }
        }
        return bValid;
    }

    /**
     * Claims the static flag atomically. A second call while a sync runs returns false at once and
     * never touches its callback. Otherwise it reports the start, posts a start event and asks the
     * client to sync. The client calls onGetData for the outgoing data, then the db callbacks to
     * apply server changes, and finally onSuccess or onFailure. Either of those finishes the sync,
     * records usage data, clears the flag and posts a SyncEvent with 2.
     */
    private boolean _syncData(final Context oContext, SyncClient.SyncType enumSyncType, final SyncDataCallback oCallback) {
        if (!mSyncDataRunning.compareAndSet(false, true)) {
            Logger.d(TAG, "AppSyncProcess._syncData sync skip already running  (syncType "+SyncClient.SyncType.nameOf(enumSyncType)+")");
            return false;
        }

        Logger.d(TAG, "AppSyncProcess._syncData start (syncType "+SyncClient.SyncType.nameOf(enumSyncType)+")");

        // Fires before any network work, so the caller can show progress. The bundle stage may
        // fire a second start later with the download type.
        oCallback.onStartContest(SyncDataCallback.CONTEST_TYPE_SYNC);

        final long lSyncStart = System.currentTimeMillis();

        // Post EventBus
        EventBus.getDefault().post(new SyncEvent(1));

        final AppSyncProcessDb oSyncDb = new AppSyncProcessDb();
        final AppLogin oAppLogin = AppLogin.getInstance();
        final AppConfig oAppConfig = AppConfig.getInstance();
        final AppLogin.ConnectionParams oConnectionParams = oAppLogin.getConnectionParams();
        final AppLogin.UserParams oUserParams = oAppLogin.getUserParams();

        // The stored lastsyncdone flag goes to the client as its full-data argument. syncDataEndOK
        // sets the flag to true. syncDataEndKO sets it to false except after a failed media-only
        // send.
        final boolean isSendFullData = oAppConfig.getBooleanValue("lastsyncdone");
        String androidDeviceId = App.getInstance().getAndroidDeviceId();

        // Full db transaction for every sync type except SYNC_DATA_GET_DATA_ONLY
        final boolean bUseFullDbTransaction = enumSyncType != SyncClient.SyncType.SYNC_DATA_GET_DATA_ONLY;
        // If is SYNC_DATA_GET_DATA_ONLY the db changes are cached and written at the end of sync
        final boolean isGetDataOnly = (enumSyncType == SyncClient.SyncType.SYNC_DATA_GET_DATA_ONLY);
        // The enum chosen by the public wrapper decides three things: whether the full transaction
        // is used, whether changes are cached, and which steps syncDataEndOK or syncDataEndKO
        // take.
        new SyncClientImpl().syncData(oConnectionParams.getServerUrl(), oConnectionParams.getServerArea(), oUserParams.getServerUser(), androidDeviceId, enumSyncType, isSendFullData, new SCSyncDataCallback() {

            // Cache for get-data-only mode, keyed by table name. It fills as batches arrive and is
            // written in one go in onSuccess. These maps belong to this callback object, so each
            // sync starts with them empty, and a failed sync simply discards them.
            private final HashMap<String, ArrayList<DataValues>> hmInsDbVals = new HashMap<>();
            private final HashMap<String, ArrayList<DataValues>> hmDelDbVals = new HashMap<>();

            // Unloads the local data to send before opening the full transaction, so the unload
            // itself runs outside that transaction. In every mode except get-data-only, all db
            // callbacks from here until onSuccess or onFailure then run inside this one
            // transaction.
            @Override
            public String onGetData() {
                Logger.d(TAG, "_syncData.onGetData");
                AppSyncProcessDb.UnloadData oUnloadData = oSyncDb.unloadData();
                if (bUseFullDbTransaction) {
                    Logger.d(TAG, "_syncData.beginTransaction");
                    AppDb.getInstance().beginTransaction("APP_SYNC_PROCESS _syncData.onGetData");
                }
                return oUnloadData.getData();
            }

            // In every mode except get-data-only the clear runs inside the open transaction, so a
            // later failure rolls it back. In get-data-only mode no transaction is open, and the
            // clear is applied at once rather than cached.
            @Override
            public void onDbClear() {
                Logger.d(TAG, "_syncData.onDbClear");
                oSyncDb.clearDb();
            }

            @Override
            public void onDbInsertOrUpdate(String strTableName, ArrayList<DataValues> arrDbValues) {
                Logger.d(TAG, "_syncData.onDbInsertOrUpdate "+strTableName+" "+arrDbValues.size()+" records");
                long lOnStartWsCall = System.currentTimeMillis();
                // In cache mode a table's rows are stored under both maps, so onSuccess first
                // deletes those rows and then inserts them again. A later batch for the same table
                // is added to the earlier one in the cache.
                if (isGetDataOnly) {
                    // Example: two batches of 100 and 50 rows for one table leave 150 rows under
                    // that table's key in both maps.
                    hmInsDbVals.computeIfAbsent(strTableName, k -> new ArrayList<>()).addAll(arrDbValues);
                    hmDelDbVals.computeIfAbsent(strTableName, k -> new ArrayList<>()).addAll(arrDbValues);
                } else {
                    if (!bUseFullDbTransaction) AppDb.getInstance().beginTransaction("APP_SYNC_PROCESS _syncData.onDbInsertOrUpdate");
                    // Outside cache mode the rows are written directly, within the transaction
                    // opened in onGetData.
                    oSyncDb.insertOrUpdateDb(strTableName, arrDbValues);
                    if (!bUseFullDbTransaction) AppDb.getInstance().commit("APP_SYNC_PROCESS _syncData.onDbInsertOrUpdate");
                }
                Logger.d(TAG, "_syncData.onDbInsertOrUpdate "+strTableName+" timespent "+(System.currentTimeMillis()-lOnStartWsCall));
            }

            @Override
            public void onDbDelete(String strTableName, ArrayList<DataValues> arrDbValues) {
                Logger.d(TAG, "_syncData.onDbDelete "+strTableName+" " + arrDbValues.size() + " using cache: " + isGetDataOnly);
                if (isGetDataOnly) {
                    // In cache mode deletes are only queued. onSuccess applies every queued delete
                    // before any insert, so a row that is both deleted and sent again by the
                    // server ends up present.
                    hmDelDbVals.computeIfAbsent(strTableName, k -> new ArrayList<>()).addAll(arrDbValues);
                } else {
                    if (!bUseFullDbTransaction) AppDb.getInstance().beginTransaction("APP_SYNC_PROCESS _syncData.onDbDelete");
                    // Delete the record
                    oSyncDb.deleteDb(strTableName, arrDbValues);
                    if (!bUseFullDbTransaction) AppDb.getInstance().commit("APP_SYNC_PROCESS _syncData.onDbDelete");
                }
            }
            // Rolls back the whole sync transaction, which discards every server change and any
            // clear applied since onGetData. In get-data-only mode the cached changes are never
            // written. The finishing work runs before the flag is cleared, so no new sync can
            // start while it is still running.
            @Override
            public void onFailure(String errorStatus, String errorMessage) {
                Logger.d(TAG, "_syncData.onFailure status: "+errorStatus+" error: "+errorMessage);
                // Rollback transaction
                if (bUseFullDbTransaction){
                    Logger.d(TAG, "_syncData.onFailure.rollback");
                    AppDb.getInstance().rollback("APP_SYNC_PROCESS _syncData.onFailure");
                }
                syncDataEndKO(errorStatus + " - " + errorMessage, enumSyncType, oCallback);
                persistUsageData();

                mSyncDataRunning.set(false);

                // Post EventBus
                EventBus.getDefault().post(new SyncEvent(2));
            }
            // The client passes restartAppRequired first and isSentAllData second, the reverse of
            // SyncDataCallback.onSuccess. Only isSentAllData, the changed tables and the sent
            // count are passed on to syncDataEndOK.
            @Override
            public void onSuccess(boolean restartAppRequired, boolean isSentAllData, String strLogSeverity, Set<String> arrTablesChanged, int sentRecordCount) {
                Logger.d(TAG, "_syncData.onSuccess timespent "+ HumansUtil.humanTimeMillis(System.currentTimeMillis()-lSyncStart));
                // In get-data-only mode the cache is written now, inside its own transaction. This
                // step is skipped when both maps are empty. Example: one table with 150 cached
                // rows and 10 extra deletes gives 160 deletes followed by 150 inserts.
                if (isGetDataOnly && (!hmInsDbVals.isEmpty() || !hmDelDbVals.isEmpty())) {
                    long lStartStoreCommit = System.currentTimeMillis();

                    if (!bUseFullDbTransaction) AppDb.getInstance().beginTransaction("APP_SYNC_PROCESS _syncData.onSuccess");

                    // Deletes run first, so rows queued in both maps are removed and then inserted
                    // again with the new values, rather than being removed after they were
                    // written.
                    for (String key : hmDelDbVals.keySet()) {
                        oSyncDb.deleteDb(key, hmDelDbVals.get(key));
                    }
                    for (String key : hmInsDbVals.keySet()) {
                        oSyncDb.insertOrUpdateDb(key, hmInsDbVals.get(key));
                    }

                    if (!bUseFullDbTransaction) AppDb.getInstance().commit("APP_SYNC_PROCESS _syncData.onSuccess (1)");

                    Logger.d(TAG, "_syncData.onSuccess db timespent " + HumansUtil.humanTimeMillis(System.currentTimeMillis() - lStartStoreCommit));
                }

                // Ends the transaction opened in onGetData. The commit comes before syncDataEndOK,
                // so its config reload and sent-record delete run only after the sync's changes
                // are committed.
                if (bUseFullDbTransaction){
                    Logger.d(TAG, "_syncData.onSuccess.setTransactionSuccessful");
                    AppDb.getInstance().commit("APP_SYNC_PROCESS _syncData.onSuccess (2)");
                }
                long lStartPostProcessing = System.currentTimeMillis();
                syncDataEndOK(oContext, isSentAllData, arrTablesChanged, sentRecordCount, enumSyncType, oCallback);
                persistUsageData();

                mSyncDataRunning.set(false);

                // Post EventBus
                EventBus.getDefault().post(new SyncEvent(2));

                Logger.d(TAG, "_syncData.onSuccess post db timespent " + HumansUtil.humanTimeMillis(System.currentTimeMillis()-lStartPostProcessing));
                Logger.d(TAG, "_syncData.onSuccess total timespent " + HumansUtil.humanTimeMillis(System.currentTimeMillis()-lSyncStart));
            }
        });
        // Returning true only means the sync has started. The result arrives later through the
        // callback.
        return true;
    }

    /**
     * Uses the stored server URL and passes the configuration object, or the error, straight to
     * the caller.
     */
    public void signinConfig(final SigninConfigCallback oCallback) {
        AppLogin.ConnectionParams oConnectionParams = AppLogin.getInstance().getConnectionParams();
        String strServerUrl = oConnectionParams.getServerUrl();
        new SyncClientImpl().signinConfig(strServerUrl, new SCSigninConfigCallback() {
            @Override
            public void onSuccess(SigninConfig oSigninConfig) {
                oCallback.onSuccess(oSigninConfig);
            }
            @Override
            public void onFailure(String errorStatus, String errorMessage) {
                oCallback.onFailure(errorStatus, errorMessage);
            }
        });
    }

    /**
     * Signs in against the stored server URL, sending the stored activation token and last-updated
     * timestamp. On success the sync URL and area come from the login session. The user,
     * connection, login method, remember-me flag and profile details are then stored before
     * onSuccess runs.
     */
    public void signin(String userName, String password, AppLogin.LoginMethod loginMethod, final boolean rememberMe, final SigninCallback oCallback) {
        // Get data from application
        AppLogin oAppLogin = AppLogin.getInstance();
        AppLogin.ConnectionParams connectionParams = oAppLogin.getConnectionParams();
        String strServerUrl = connectionParams.getServerUrl();
        String strMacAddress = oAppLogin.getLastLoggedServerUser();
        String strActivationToken = oAppLogin.getActivationToken();
        String strLastUpdatedTs = connectionParams.getLastUpdatedTs();

        // Do signin
        new SyncClientImpl().signin(strServerUrl, userName, password, strMacAddress, strActivationToken, strLastUpdatedTs, new SCSigninCompleteCallback() {
            @Override
            public void onSuccess(RedirectLogin oRedirectLogin, Signin oSignin) {
                AppLogin oAppLogin = AppLogin.getInstance();
                String strMdcUserName = oSignin.getUserProfile().getUserName();
                LoginSession loginSession = oSignin.getLoginSession();

                Logger.d(TAG, "signin - loginSession: {}", loginSession);

                // Each value falls back on its own. Example: a session with a sync URL but an
                // empty area keeps that URL and takes the fixed default area. With no session at
                // all, both defaults are used.
                String nSyncUrl = loginSession != null && !loginSession.getSyncUrl().isEmpty() ? loginSession.getSyncUrl() : "https://services.example";
                String nSyncArea = (loginSession != null && !loginSession.getSyncArea().isEmpty()) ? loginSession.getSyncArea() : "dev";

                Logger.d(TAG, "signin - area: {}", nSyncArea);

                oAppLogin.setUserParams(strMdcUserName, oSignin.getUserProfile().getGroups(), oSignin.getUserProfile().getPermissions());
                // Replaces the stored connection params, so later calls such as syncData and
                // cmRegister go to the session's URL and area.
                oAppLogin.setConnectionParams(nSyncUrl, nSyncArea);
                oAppLogin.login(loginMethod);
                oAppLogin.setRememberMe(rememberMe);
                oAppLogin.setUserParamsExtName(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getName() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtSurname(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getSurname() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtEmail(getUserEmail(oSignin.getUserProfile()));
                oAppLogin.setUserParamsExtPhoto(oSignin.getUserProfile().getB64profilePhoto());
                oCallback.onSuccess(oSignin);
            }
            @Override
            public void onFailure(String errorStatus, String errorMessage, SigninExtraData oExtraData) {
                oCallback.onFailure(errorStatus, errorMessage, oExtraData);
            }
        });
    }

    /**
     * Like signin, but it sends the stored server area instead of a URL, and the client chooses
     * the server. The stored connection params are then set from the login session with the same
     * fallbacks as in signin.
     */
    public void loginWithRedirect(String userName, String password, AppLogin.LoginMethod loginMethod, final boolean rememberMe, final SigninCallback oCallback) {
        // Get data from application
        AppLogin oAppLogin = AppLogin.getInstance();
        AppLogin.ConnectionParams connectionParams = oAppLogin.getConnectionParams();
        String nServerArea = connectionParams.getServerArea();
        String strMacAddress = oAppLogin.getLastLoggedServerUser();
        String strActivationToken = oAppLogin.getActivationToken();
        String strLastUpdatedTs = connectionParams.getLastUpdatedTs();

        // Do signin
        new SyncClientImpl().signinWithRedirect(userName, password, nServerArea, strMacAddress, strActivationToken, strLastUpdatedTs, new SCSigninCompleteCallback() {
            @Override
            public void onSuccess(RedirectLogin oRedirectLogin, Signin oSignin) {
                AppLogin oAppLogin = AppLogin.getInstance();
                String strMdcUserName = oSignin.getUserProfile().getUserName();
                LoginSession loginSession = oSignin.getLoginSession();

                String nSyncUrl = loginSession != null && !loginSession.getSyncUrl().isEmpty() ? loginSession.getSyncUrl() : "https://services.example";
                String nSyncArea = (loginSession != null && !loginSession.getSyncArea().isEmpty()) ? loginSession.getSyncArea() : "dev";
                Logger.d(TAG, "nSyncArea: {}, nSyncUrl: {}", nSyncArea, nSyncUrl);

                oAppLogin.setUserParams(strMdcUserName, oSignin.getUserProfile().getGroups(), oSignin.getUserProfile().getPermissions());
                oAppLogin.setConnectionParams(nSyncUrl, nSyncArea);
                oAppLogin.login(loginMethod);
                oAppLogin.setRememberMe(rememberMe);
                oAppLogin.setUserParamsExtName(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getName() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtSurname(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getSurname() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtEmail(getUserEmail(oSignin.getUserProfile()));
                oAppLogin.setUserParamsExtPhoto(oSignin.getUserProfile().getB64profilePhoto());
                oCallback.onSuccess(oSignin);
            }
            @Override
            public void onFailure(String errorStatus, String errorMessage, SigninExtraData oExtraData) {
                oCallback.onFailure(errorStatus, errorMessage, oExtraData);
            }
        });
    }

    /**
     * Sends no server URL, area or last-updated timestamp. Its callback also handles
     * onRedirectSuccess, which writes the redirect's URL and area to AppLogin. If onSuccess runs
     * after that, it overwrites them with the login session's values or the defaults.
     */
    public void loginGProductWithRedirect(String userName, String password, AppLogin.LoginMethod loginMethod, final boolean rememberMe, final SigninCallback oCallback) {
        // Get data from application
        final AppLogin oAppLogin = AppLogin.getInstance();
        AppLogin.ConnectionParams connectionParams = oAppLogin.getConnectionParams();
        String strMacAddress = oAppLogin.getLastLoggedServerUser();
        String strActivationToken = oAppLogin.getActivationToken();

        // Do signin
        new SyncClientImpl().signinGProductWithRedirect(userName, password, strMacAddress, strActivationToken, new SCSigninCompleteCallback() {
            @Override
            public void onSuccess(RedirectLogin oRedirectLogin, Signin oSignin) {
                AppLogin oAppLogin = AppLogin.getInstance();
                String strMdcUserName = oSignin.getUserProfile().getUserName();
                LoginSession loginSession = oSignin.getLoginSession();

                String nSyncUrl = loginSession != null && !loginSession.getSyncUrl().isEmpty() ? loginSession.getSyncUrl() : "https://services.example";
                String nSyncArea = (loginSession != null && !loginSession.getSyncArea().isEmpty()) ? loginSession.getSyncArea() : "dev";
                Logger.d(TAG, "nSyncArea: {}, nSyncUrl: {}", nSyncArea, nSyncUrl);

                oAppLogin.setUserParams(strMdcUserName, oSignin.getUserProfile().getGroups(), oSignin.getUserProfile().getPermissions());
                oAppLogin.setConnectionParams(nSyncUrl, nSyncArea);
                oAppLogin.login(loginMethod);
                oAppLogin.setRememberMe(rememberMe);
                oAppLogin.setUserParamsExtName(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getName() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtSurname(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getSurname() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtEmail(getUserEmail(oSignin.getUserProfile()));
                oAppLogin.setUserParamsExtPhoto(oSignin.getUserProfile().getB64profilePhoto());
                oCallback.onSuccess(oSignin);
            }
            @Override
            public void onFailure(String errorStatus, String errorMessage, SigninExtraData oExtraData) {
                oCallback.onFailure(errorStatus, errorMessage, oExtraData);
            }

            @Override
            public void onRedirectSuccess(RedirectActivation oRedirectActivation) {
                AppLogin.getInstance().setConnectionParams(oRedirectActivation.getServerUrl(), oRedirectActivation.getServerArea());
            }
        });
    }

    /**
     * Always remembers the login, by passing true as rememberMe to the general OAuth method.
     */
    public void loginSocialWithRedirect(String userName, String strAuthProvider, String socialToken, HashMap<String, String> oHashAdditionalProperties, final SigninCallback oCallback) {
        loginOauthWithRedirect(userName, strAuthProvider, socialToken, true, oHashAdditionalProperties, oCallback);
    }

    /**
     * Unlike the password logins, the stored URL and area come from RedirectLogin, not from the
     * login session. The login method is derived from the provider string rather than passed in.
     */
    public void loginOauthWithRedirect(String userName, final String strAuthProvider, String strToken, final boolean rememberMe, HashMap<String, String> oHashAdditionalProperties, final SigninCallback oCallback) {
        // Get data from application
        AppLogin oAppLogin = AppLogin.getInstance();
        AppLogin.ConnectionParams connectionParams = oAppLogin.getConnectionParams();
        String nServerArea = connectionParams.getServerArea();
        String strMacAddress = oAppLogin.getLastLoggedServerUser();
        String strActivationToken = oAppLogin.getActivationToken();
        String strLastUpdatedTs = connectionParams.getLastUpdatedTs();

        // Do signin
        new SyncClientImpl().signinOauthWithRedirect(userName, nServerArea, strAuthProvider, strToken, strMacAddress, strActivationToken, strLastUpdatedTs, oHashAdditionalProperties, new SCSigninCompleteCallback() {
            @Override
            public void onSuccess(RedirectLogin oRedirectLogin, Signin oSignin) {
                // Example: provider "GOOGLE" gives B2C_GOOGLE. An unknown string keeps NONE, and
                // AppLogin.login still runs with that value.
                AppLogin.LoginMethod nLoginMethod = AppLogin.LoginMethod.NONE;
                if (strAuthProvider.equals(AUTH_PROVIDER_FACEBOOK)) {
                    nLoginMethod = AppLogin.LoginMethod.B2C_FACEBOOK;
                } else if (strAuthProvider.equals(AUTH_PROVIDER_GOOGLE)) {
                    nLoginMethod = AppLogin.LoginMethod.B2C_GOOGLE;
                } else if (strAuthProvider.equals(AUTH_PROVIDER_MICROSOFT)) {
                    nLoginMethod = AppLogin.LoginMethod.B2C_MICROSOFT;
                } else if (strAuthProvider.equals(AUTH_PROVIDER_AUTH0)) {
                    nLoginMethod = AppLogin.LoginMethod.B2C_AUTH0;
                }
                AppLogin oAppLogin = AppLogin.getInstance();
                oAppLogin.setUserParams(oSignin.getUserProfile().getUserName(), oSignin.getUserProfile().getGroups(), oSignin.getUserProfile().getPermissions());
                // The redirect's URL and area are used as they come, with no fallback defaults of
                // the kind signin applies.
                oAppLogin.setConnectionParams(oRedirectLogin.getServerUrl(), oRedirectLogin.getServerArea());
                oAppLogin.login(nLoginMethod);
                oAppLogin.setRememberMe(rememberMe);
                oAppLogin.setUserParamsExtName(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getName() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtSurname(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getSurname() : oSignin.getUserProfile().getDescrizione());
                oAppLogin.setUserParamsExtEmail(getUserEmail(oSignin.getUserProfile()));
                oAppLogin.setUserParamsExtPhoto(oSignin.getUserProfile().getB64profilePhoto());
                oCallback.onSuccess(oSignin);
            }
            @Override
            public void onFailure(String errorStatus, String errorMessage, SigninExtraData oExtraData) {
                oCallback.onFailure(errorStatus, errorMessage, oExtraData);
            }
        });
    }

    /**
     * Sends a fixed area literal instead of the stored one, and no server URL. When login data is
     * stored, the URL and area come from RedirectSignup.
     */
    public void signup(String strEmail, String strName, String strSurname, String strPassword, String strExtra1, String strExtra2, final AppLogin.LoginMethod loginMethod, final boolean rememberMe, final SignupCallback oCallback) {
        // Get data from application
        AppLogin.ConnectionParams oConnectionParams = AppLogin.getInstance().getConnectionParams();

        AppLogin oAppLogin = AppLogin.getInstance();
        String strMacAddress = oAppLogin.getLastLoggedServerUser();
        String strLastUpdatedTs = oConnectionParams.getLastUpdatedTs();
        // Do signup
        new SyncClientImpl().signup(strEmail, strName, strSurname, strPassword, "dev", strMacAddress, strExtra1, strExtra2, strLastUpdatedTs, new SCSignupCompleteCallback() {
            @Override
            public void onSuccess(RedirectSignup oRedirectSignup, Signup oSignup, Signin oSignin) {
                // Login state is stored only when both the signup and the signin objects came back
                // and no verification code was sent. Otherwise AppLogin is left untouched, yet
                // onSuccess below still fires with the objects as received.
                if (oSignin != null && oSignup != null && !oSignup.isVerificationCodeSent()) {
                    AppLogin oAppLogin = AppLogin.getInstance();
                    oAppLogin.setUserParams(oSignin.getUserProfile().getUserName(), oSignin.getUserProfile().getGroups(), oSignin.getUserProfile().getPermissions());
                    oAppLogin.setConnectionParams(oRedirectSignup.getServerUrl(), oRedirectSignup.getServerArea());
                    oAppLogin.login(loginMethod);
                    oAppLogin.setRememberMe(rememberMe);
                    oAppLogin.setUserParamsExtName(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getName() : oSignin.getUserProfile().getDescrizione());
                    oAppLogin.setUserParamsExtSurname(oSignin.getUserProfile().getExtraInfo() != null ? oSignin.getUserProfile().getExtraInfo().getSurname() : oSignin.getUserProfile().getDescrizione());
                    oAppLogin.setUserParamsExtEmail(getUserEmail(oSignin.getUserProfile()));
                    oAppLogin.setUserParamsExtPhoto(oSignin.getUserProfile().getB64profilePhoto());
                }
                oCallback.onSuccess(oSignup, oSignin);
            }
            @Override
            public void onFailure(String errorStatus, String errorMessage, SignupExtraData oExtraData) {
                oCallback.onFailure(errorStatus, errorMessage, oExtraData);
            }
        });
    }

    /**
     * Sends the name, surname, photo and extra profile values currently held in AppLogin, to the
     * stored server URL.
     */
    public void updateUserProfile(final UpdateUserProfileCallback oCallback) {
        // Get data from login instance
        final AppLogin oAppLogin = AppLogin.getInstance();
        AppLogin.UserParams oUserParams = oAppLogin.getUserParams();
        String strName = oUserParams.getName();
        String strSurname = oUserParams.getSurname();
        String strB64Photo = oUserParams.getProfilePhotoB64();
        String strProfileExtra = oUserParams.getProfileExtra();

        // Get server url from login instance
        String strServerUrl = oAppLogin.getConnectionParams().getServerUrl();

        // Do update
        new SyncClientImpl().updateUserProfile(strServerUrl, strName, strSurname, strB64Photo, strProfileExtra, new SCUpdateUserProfileCallback() {
            @Override
            public void onSuccess() {
                // The pending-sync mark on the user params is reset only after the server accepted
                // the update. A failure leaves it set.
                oAppLogin.resetUserParamsIsToSync();
                oCallback.onSuccess();
            }
            @Override
            public void onFailure(String errorStatus) {
                oCallback.onFailure(errorStatus);
            }
        });
    }

    /**
     * The reset-password calls use the back-end URL setting, not the stored connection URL, so
     * they work before any login. The callbacks are passed straight to the client.
     */
    public void resetPasswordContactMethods(String userName, ResetPasswordMethodsCallback oCallback){
        new SyncClientImpl().resetPasswordContactMethods(AppConfig.getInstance().getStringValue("backendurl"), userName, oCallback);
    }
    public void resetPasswordSendOTP(ReqResetPasswordSendOTP oReqResetPasswordSendOTP, ResetPasswordSendOPTCallback oCallback){
        new SyncClientImpl().resetPasswordSendOTP(AppConfig.getInstance().getStringValue("backendurl"), oReqResetPasswordSendOTP, oCallback);
    }
    public void resetPasswordReset(ReqResetPasswordReset oReqResetPassword, ResetPasswordResetCallback oCallback){
        new SyncClientImpl().resetPasswordReset(AppConfig.getInstance().getStringValue("backendurl"), oReqResetPassword, oCallback);
    }

    /**
     * Public entry point that passes its arguments unchanged to the private implementation below.
     */
    public void callServerScriptFunction(String strFcnName, String strFcnJsonParams, CallServerScriptFunctionCallback oCallback) {
        _callServerScriptFunction(strFcnName, strFcnJsonParams, oCallback);
    }

    /**
     * Calls the named server script function with its JSON parameters, using the stored server
     * URL, area and server user.
     */
    private void _callServerScriptFunction(String strFcnName, String strFcnJsonParams, final CallServerScriptFunctionCallback oCallback) {
        final AppLogin oAppLogin = AppLogin.getInstance();
        AppLogin.ConnectionParams oConnectionParams = oAppLogin.getConnectionParams();
        AppLogin.UserParams oUserParams = oAppLogin.getUserParams();

        String strServerUrl = oConnectionParams.getServerUrl();
        String strServerArea = oConnectionParams.getServerArea();
        String strServerUser = oUserParams.getServerUser();

        new SyncClientImpl().callServerScriptFunction(strServerUrl, strServerArea, strServerUser, strFcnName, strFcnJsonParams, new SCCallServerScriptFunctionCallback() {
            @Override
            public void onSuccess(int responseCode, String message) {
                oCallback.onSuccess(responseCode, message);
            }
            @Override
            public void onFailure(String errorStatus) {
                oCallback.onFailure(errorStatus);
            }
        });
    }

    /**
     * Picks an email by priority. First comes the verified email if it is non-empty after
     * trimming. Next is the display username if ValidationUtil accepts it as an email, then the
     * username under the same test, and otherwise the empty string. Example: an empty verified
     * email, a display name that is not an email, and a username that is one, gives the username.
     */
    private String getUserEmail(UserProfile oUserProfile){
        String strVerifiedEmail = StringUtils.trim(oUserProfile.getVerifiedEmail());
        String strDisplayUsername = StringUtils.trim(oUserProfile.getDisplayUsername());
        String strUsername = StringUtils.trim(oUserProfile.getUserName());
        if (oUserProfile != null){
            if (!strVerifiedEmail.isEmpty()){
                return strVerifiedEmail;
            } else if (ValidationUtil.isEmail(strDisplayUsername)){
                    return strDisplayUsername;
            } else if(ValidationUtil.isEmail(strUsername)){
                return strUsername;
            }
        }
        return "";
    }

    /**
     * Every call in this class builds a new instance of this class, so no client object is shared
     * between calls.
     */
    private static final class SyncClientImpl extends SyncClient{
        SyncClientImpl() {}
    }

    /**
     * Ends a failed sync. It increments synccount and stores the current time stamp as
     * lastsyncdatetime for every sync type. It clears lastsyncdone for every type except the
     * media-only send, so the next sync passes false as its full-data flag. Only then is the
     * caller's onFailure called.
     */
    private void syncDataEndKO(String message, SyncClient.SyncType syncType, SyncDataCallback callback){
        AppConfig oAppConfig = AppConfig.getInstance();

        // If is sync data, do extra operation
        if (syncType != SyncClient.SyncType.SYNC_DATA_GET_DATA_ONLY) {
            // Rollback not send date
            unmarkAllRecordToSend();
        }

        if (syncType != SyncClient.SyncType.SYNC_DATA_SEND_MEDIA_ONLY) {
            oAppConfig.setValue("lastsyncdone", false);
        }

        // synccount grows on failed syncs too, and that shifts the vacuum schedule that
        // syncDataEndOK checks against this counter.
        oAppConfig.setValue("synccount", oAppConfig.getIntValue("synccount") + 1 );
        oAppConfig.setValue("lastsyncdatetime", DateTimeUtil.getTimeStampFromDate(new Date()));

        callback.onFailure();
    }
    /**
     * Ends a successful sync. It updates config markers and counters, applies the remote log
     * level, removes sent records, reconfigures location when needed, works out DataChanged and
     * may vacuum the db. It then hands off to downloadUpdatedBundles, which calls the caller's
     * callback.
     */
    private void syncDataEndOK(Context context, boolean isSentAllData, Set<String> arrTablesChanged, int sentFileRecordCount, SyncClient.SyncType syncType, SyncDataCallback callback){
        DataChanged eDataChanged = DataChanged.NONE;

        // Three types count as send-only. Get-data-only is tracked separately, because it skips
        // the sent-record delete and the vacuum check but still reloads the config.
        boolean bIsTypeOnlySend    = syncType == SyncClient.SyncType.SYNC_DATA_SEND_DATA_ONLY || syncType == SyncClient.SyncType.SYNC_DATA_SEND_MEDIA_ONLY || syncType == SyncClient.SyncType.SYNC_DATA_SEND_MEDIA_ONLY_BACKGROUND;
        boolean bIsTypeGetDataOnly = syncType == SyncClient.SyncType.SYNC_DATA_GET_DATA_ONLY;

        AppConfig oAppConfig = AppConfig.getInstance();

        // Send-only types skip both the config reload and the change notice.
        if (!bIsTypeOnlySend){
            // Reload the config received from the server
            oAppConfig.reload();
            oAppConfig.notifyChange();
        }

        // Mark last sync as done
        oAppConfig.setValue("lastsyncdone", true);
        // lastsyncdatedone is written only on success. lastsyncdatetime is written on both the
        // success and the failure path.
        oAppConfig.setValue("lastsyncdatedone", System.currentTimeMillis());

        oAppConfig.setValue("synccount", oAppConfig.getIntValue("synccount") + 1);
        oAppConfig.setValue("lastsyncdatetime", System.currentTimeMillis());

        // Use configs from server
        Logger.setRemoteLevel(oAppConfig.getIntValue("remoteloglevel"));

        // If is sync data, do extra operation
        if (!bIsTypeGetDataOnly) {
            // Delete all local record sent
            deleteSentRecord();
        }

        // Location and debug db are reconfigured only on syncs that are neither send-only nor
        // get-data-only and whose changed tables include the config table. Location also needs an
        // activity context, so syncDataSilent with a plain Context skips it.
        if (!bIsTypeOnlySend) {
            // Config table changed
            if (!bIsTypeGetDataOnly && arrTablesChanged.contains(AppDb.TABLE_CONFIGTABLE.getName())) {
                // Reconfigure background process
                if (context instanceof MdcBaseActivity) {
                    reconfigureLocation((MdcBaseActivity) context);
                }
                reconfigureDebugDb();
            }
        }

        // Example: changed tables holding both the entity and the bundle table give ENTITY, then
        // DEFINITION, then BOTH. Holding only the bundle table stops at DEFINITION.
        boolean isEntityChanged = arrTablesChanged.contains(AppDb.TABLE_ENTITY.getName());
        boolean isBundleChanged = arrTablesChanged.contains(AppDb.TABLE_BUNDLE.getName());
        if (isEntityChanged) {
            eDataChanged = DataChanged.ENTITY;
        }
        if (isBundleChanged) {
            eDataChanged = DataChanged.DEFINITION;
        }
        if (isEntityChanged && isBundleChanged) {
            eDataChanged = DataChanged.BOTH;
        }

        if (!bIsTypeGetDataOnly) {
            // Vacuum runs only when all data was sent and synccount, already incremented above, is
            // a multiple of VACUUM_EVERY_SYNC_ALLDATA_COUNT. With that constant at 10, for
            // instance, the 10th and 20th counted syncs qualify. Free space is logged before and
            // after the vacuum.
            if (isSentAllData && oAppConfig.getIntValue("synccount") % AppGlobalConstant.VACUUM_EVERY_SYNC_ALLDATA_COUNT == 0){
                long lFreeDiskSpaceBeforeVacuum = getFreeDiskSpace();
                AppDb.getInstance().vacuum();
                Logger.d(TAG, "Free disk space before vacuum "+lFreeDiskSpaceBeforeVacuum+" Mb, after vacuum "+getFreeDiskSpace()+" Mb");
            }
        }

        // restartAppRequired starts as false here. downloadUpdatedBundles reports true only when
        // it actually downloaded bundles.
        downloadUpdatedBundles(context, isSentAllData, false, sentFileRecordCount, eDataChanged, callback);
    }

    private void reconfigureDebugDb(){
    }

    /**
     * Reloads the location params and always stops the tracker first. It is restarted only if it
     * is still enabled, the permissions are granted and device location is on. If device location
     * is off, the settings message is shown instead.
     */
    private void reconfigureLocation(final MdcBaseActivity oContext){
        // Reload params
        LocationParams.getInstance().reload();

        final AppLocation oAppLocation = AppLocation.getInstance();

        // Stop current service
        oAppLocation.stopLocationTracker();
        // A denied permission leaves the tracker stopped. Any exception from the permission
        // request is swallowed, so the sync's end path carries on.
        if (oAppLocation.isLocationTrackerEnabled()){
            try {
                oContext.requestPermissions(AppLocation.LOCATION_TRACKER_PERMISSIONS, new MdcBaseActivity.RequestPermissionCallback() {
                    @Override
                    public void onPermissionDenied(int requestCode) {}

                    @Override
                    public void onPermissionGranted(int requestCode) {
                        if (!oAppLocation.isDeviceLocationEnabled("")) {
                            oAppLocation.showMessageDeviceLocationSettings(oContext, null);
                        } else {
                            oAppLocation.startLocationTracker();
                        }
                    }
                });
            } catch (Exception ignored) {}
        }
    }

    /**
     * Keeps a JSON list of sync time stamps under the config key syncusagedata, newest first. A
     * missing or unreadable value starts a new list. Any other exception is swallowed, so nothing
     * thrown here reaches the sync's end path.
     */
    private void persistUsageData(){
        try{
            AppConfig oAppConfig = AppConfig.getInstance();

            // Get value as string
            String strJson = oAppConfig.getStringValue("syncusagedata");

            // Get array list
            Gson oGson = new Gson();
            ArrayList arrData = null;

            // decode
            try { arrData = oGson.fromJson(strJson, ArrayList.class); } catch (Exception e) { }

            // Create array if null
            if (arrData == null) arrData = new ArrayList();

            // Add new data
            arrData.add(0, String.valueOf(DateTimeUtil.getTimeStampFromDate(new Date())));

            // Maintain max 20 value
            if (arrData.size() > AppGlobalConstant.MAX_SYNC_USAGE_LIST_SIZE){
                // When the new entry pushes the list one past the limit, the loop runs once and
                // removes the entry at the limit index. Example with a limit of 20: 21 entries,
                // i=20, one removal, 20 left, and the loop ends.
                for(int i = AppGlobalConstant.MAX_SYNC_USAGE_LIST_SIZE; i<= arrData.size(); i++){
                    arrData.remove(AppGlobalConstant.MAX_SYNC_USAGE_LIST_SIZE);
                }
            }

            // Save array list
            oAppConfig.setValue("syncusagedata", oGson.toJson(arrData));
        } catch (Exception ignored) {}
    }

    /**
     * Called for every type except get-data-only, after the sync transaction is committed. It
     * removes records the DAO has marked as sent.
     */
    private void deleteSentRecord(){
        AppDb.getInstance().getDAOFactory().getDAOMagicData().deleteSent();
    }
    private void unmarkAllRecordToSend(){
    }

    /**
     * Downloads every modified bundle that names an Android file, then reports the sync result. A
     * latch counts finished downloads, and whichever download finishes last reports the result.
     * With no qualifying bundles, or if reading the list throws before any download starts,
     * onSuccess is called at once with the flags passed in.
     */
    private void downloadUpdatedBundles(final Context context, final boolean isSentAllData, final boolean restartAppRequired, final int sentFileRecordCount, final DataChanged dataChanged, final SyncDataCallback callback){
        // Get the bundleDAO
        final AExtDAOBundle daoBundle = AppDb.getInstance().getDAOFactory().getDAOBundle();
        boolean noBundleDownloaded = true;
        try {
            // Get bundle modified
            List<BundleExt> listBundle = daoBundle.getModifiedRecords();

            // Remove all bundle without file
            List<BundleExt> listFilteredBundle = new ArrayList<>();
            // Bundles whose Android file is blank after trimming are skipped. Example: 3 modified
            // bundles with one blank file give 2 downloads and a latch count of 2.
            for (BundleExt bundleExt : listBundle) {
                if (!StringUtils.trim(bundleExt.getAndroidFile()).isEmpty()) listFilteredBundle.add(bundleExt);
            }

            // firstBundle makes the bundle-download start notice fire once, on the first onStart.
            // errorBundle records whether any download failed.
            final AtomicBoolean firstBundle = new AtomicBoolean(true);
            final AtomicBoolean errorBundle = new AtomicBoolean(false);
            // The latch is used only for its count; nothing waits on it. With zero bundles the
            // loop never runs, and the noBundleDownloaded check reports instead.
            final CountDownLatch countDownLatch = new CountDownLatch(listFilteredBundle.size());

            // Download all bundle
            for (final BundleExt bundle : listFilteredBundle) {
                noBundleDownloaded = false;

                Logger.d(TAG, "downloadUpdatedBundles() - Downloading bundle {}", bundle.getBundleId());
                AppBundle.getInstance().download(context != null ? context : App.getInstance(), bundle, new AppBundle.BundleDownloadLister() {
                    @Override public void onStart() {
                        if (firstBundle.get()) {
                            callback.onStartContest(SyncDataCallback.CONTEST_TYPE_BUNDLE_DOWNLOAD);
                            firstBundle.set(false);
                        }
                    }
                    @Override public void onProgress(long now, long total) {

                    }
                    @Override public void onDone() {
                        // Update bundle, set not modified
                        Logger.d(TAG, "downloadUpdatedBundles().onFinish bundle {}", bundle.getBundleId());
                        // A failure to update the bundle record is logged, and the download still
                        // counts as done for the latch.
                        try{ daoBundle.updateRecord(bundle, false); } catch (Exception e){ Logger.e(TAG, e, "downloadUpdatedBundles().onFinish update bundle {}", bundle.getBundleId()); }
                        countDownLatch.countDown();
                        // Only the callback that brings the count to zero reports. Example with
                        // two bundles: the first onDone leaves 1 and reports nothing. If the
                        // second then fails, its onError leaves 0 and reports onFailure.
                        if (countDownLatch.getCount() == 0L) {
                            if (errorBundle.get()) {
                                callback.onFailure();
                            } else {
                                callback.onSuccess(isSentAllData, true, sentFileRecordCount, dataChanged);
                            }
                        }
                    }
                    @Override public void onError(String code, String message) {
                        Logger.d(TAG, "downloadUpdatedBundles().onError bundle {}", bundle.getBundleId());
                        // Counts down before setting errorBundle. When this is the last download,
                        // the check below reports failure directly, without reading errorBundle.
                        countDownLatch.countDown();
                        errorBundle.set(true);
                        if (countDownLatch.getCount() == 0L) {
                            callback.onFailure();
                        }
                    }
                });
            }
        } catch (Exception e){
            Logger.e(TAG, e, "downloadUpdatedBundles()");
        }

        // Notify onSuccess if there is not bundle downloaded
        if (noBundleDownloaded) {
            // Uses the restartAppRequired value passed in, which is false from syncDataEndOK,
            // since no bundle download took place.
            callback.onSuccess(isSentAllData, restartAppRequired, sentFileRecordCount, dataChanged);
        }
    }

}
