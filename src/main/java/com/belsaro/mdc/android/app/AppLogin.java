package com.belsaro.mdc.android.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.network.client.MdcHttpSessionCache;
import com.belsaro.mdc.android.store.dao.DAOKeyValue;
import com.belsaro.mdc.android.sync.model.UserProfile;
import com.belsaro.mdc.android.util.JSONUtil;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activation and login state of the device: how it was activated, who is logged and how, the
 * server the user works with, the user's profile, the remembered and last user, the session
 * timeout, and the login parameters another app may start it with. Kept in the appstate table,
 * so it survives a restart of the process.
 */
public class AppLogin {

    public static final String TAG = "APP_LOGIN";

    /** What the start-up must show before the app can be used. */
    public enum ActivationOrLoginRequired {
        NONE,
        ACTIVATION,
        LOGIN
    }

    public enum ActivationType {
        NONE,
        TOKEN
    }

    public enum LoginMethod {
        NONE,
        B2B,
        B2C_CUSTOM,
        B2C_GUEST,
        B2C_FACEBOOK,
        B2C_GOOGLE,
        B2C_MICROSOFT,
        B2C_AUTH0
    }

    /** What the user types at login; the server config key "logintype" chooses it by its index. */
    public enum LoginType {
        USER_PASSWORD,
        USER_ONLY,
        NUMERIC_USER_ONLY
    }

    /** The server of the logged user, as the redirect or sign-in gave it. */
    public static class ConnectionParams {
        private final String serverUrl;
        private final String serverArea;

        ConnectionParams(String serverUrl, String serverArea) {
            this.serverUrl = serverUrl;
            this.serverArea = serverArea;
        }

        /** "" until a redirect or sign-in set it. */
        public String getServerUrl() {
            return serverUrl;
        }

        public String getServerArea() {
            return serverArea;
        }

        /** When the server data held here was last updated, as the server's config says. */
        public String getLastUpdatedTs() {
            return AppConfig.getInstance().getStringValue("serverlastupdated");
        }
    }

    /** The logged user as the server knows it, with the profile the app shows and edits. */
    public static class UserParams {
        private final String serverUser;
        private final String[] groups;
        private final String permissionsJson;
        private final String name;
        private final String surname;
        private final String profilePhotoB64;
        private final String profileExtra;

        UserParams(String serverUser, String[] groups, String permissionsJson, String name, String surname, String profilePhotoB64, String profileExtra) {
            this.serverUser = serverUser;
            this.groups = groups;
            this.permissionsJson = permissionsJson;
            this.name = name;
            this.surname = surname;
            this.profilePhotoB64 = profilePhotoB64;
            this.profileExtra = profileExtra;
        }

        /** "" when no user is set. */
        public String getServerUser() {
            return serverUser;
        }

        public String[] getGroups() {
            return groups;
        }

        public UserProfile.Permissions getPermissions() {
            UserProfile.Permissions permissions = permissionsJson.isEmpty() ? null : new Gson().fromJson(permissionsJson, UserProfile.Permissions.class);
            return permissions != null ? permissions : new UserProfile.Permissions();
        }

        public String getName() {
            return name;
        }

        public String getSurname() {
            return surname;
        }

        public String getProfilePhotoB64() {
            return profilePhotoB64;
        }

        public String getProfileExtra() {
            return profileExtra;
        }

        /** The developer tools are for users of the group "debug". */
        public boolean isDebugEnabled() {
            for (String group : groups) {
                if ("debug".equalsIgnoreCase(group)) return true;
            }
            return false;
        }
    }

    /** What the bundles may show of the user. */
    public static class UserInfo {
        private final String name;
        private final String surname;
        private final String email;
        private final String deviceId;
        private final String socialName;
        private final String socialEmail;

        UserInfo(String name, String surname, String email, String deviceId, String socialName, String socialEmail) {
            this.name = name;
            this.surname = surname;
            this.email = email;
            this.deviceId = deviceId;
            this.socialName = socialName;
            this.socialEmail = socialEmail;
        }

        public String getName() {
            return name;
        }

        public String getSurname() {
            return surname;
        }

        public String getEmail() {
            return email;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getSocialName() {
            return socialName;
        }

        public String getSocialEmail() {
            return socialEmail;
        }
    }

    // appstate keys
    private static final String K_ACTIVATION_TYPE = "activationtype";
    private static final String K_ACTIVATION_TOKEN = "activationtoken";
    // Set by the first real activation or login; until then the start-up asks for an activation.
    private static final String K_GATE_CLEARED = "gatecleared";
    private static final String K_LOGGED = "logged";
    private static final String K_LOGIN_METHOD = "loginmethod";
    private static final String K_REMEMBER_ME = "rememberme";
    private static final String K_LAST_USER = "lastloggedserveruser";
    private static final String K_SESSION_TIMEOUT_SEC = "sessiontimeoutsec";
    private static final String K_SESSION_START_TS = "sessionstartts";
    private static final String K_SERVER_URL = "serverurl";
    private static final String K_SERVER_AREA = "serverarea";
    private static final String K_USER = "serveruser";
    private static final String K_GROUPS = "groups";
    private static final String K_PERMISSIONS = "permissions";
    private static final String K_NAME = "name";
    private static final String K_SURNAME = "surname";
    private static final String K_EMAIL = "email";
    private static final String K_PHOTO = "photob64";
    private static final String K_PROFILE_EXTRA = "profileextra";
    // The profile edited on the device still has to reach the server.
    private static final String K_PROFILE_TO_SYNC = "profiletosync";
    private static final String K_SOCIAL_NAME = "socialname";
    private static final String K_SOCIAL_EMAIL = "socialemail";

    private static AppLogin instance;

    private final App mApp;
    // Read without a lock, so a reader never waits for a write blocked by a sync's transaction.
    private volatile Map<String, String> mState = new ConcurrentHashMap<>();

    // Login parameters of the app that started this one; not kept across a restart.
    private String mExternalUser = "";
    private String mExternalPwd = "";

    private AppLogin(App app) {
        mApp = app;
        init();
    }

    /** The login state of the running App (a new App instance reads its own database). */
    public static synchronized AppLogin getInstance() {
        App app = App.getInstance();
        if (instance == null || instance.mApp != app) {
            instance = new AppLogin(app);
        }
        return instance;
    }

    private DAOKeyValue store() {
        return new DAOKeyValue(AppDb.getInstance().getDatabase(), AppDb.TABLE_APPSTATE.getName());
    }

    /** Reads the stored state again. */
    public synchronized void init() {
        Map<String, String> state = new ConcurrentHashMap<>();
        for (Map.Entry<String, String> entry : store().getAll().entrySet()) {
            state.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        mState = state;
        Logger.d(TAG, "init() logged {}, method {}, user '{}'", isLogged(), getLoginMethod(), get(K_USER));
    }

    private String get(String key) {
        String value = mState.get(key);
        return value == null ? "" : value;
    }

    private void set(String key, String value) {
        String text = value == null ? "" : value;
        store().put(key, text);
        mState.put(key, text);
    }

    private boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }

    // ------------------------------------------------------------------ activation and login gate

    /**
     * A logged user needs nothing. Otherwise the device asks for an activation until a real
     * activation or login has happened on it, and for a login after that.
     */
    public ActivationOrLoginRequired checkActivationOrLoginRequired() {
        if (isLogged()) {
            return ActivationOrLoginRequired.NONE;
        }
        if (getActivationType() != ActivationType.TOKEN && !getBoolean(K_GATE_CLEARED)) {
            return ActivationOrLoginRequired.ACTIVATION;
        }
        return ActivationOrLoginRequired.LOGIN;
    }

    /** Called once the server accepted the activation. */
    public synchronized void setActivated(ActivationType type, String activationToken) {
        set(K_ACTIVATION_TYPE, type.name());
        set(K_ACTIVATION_TOKEN, activationToken);
        if (type == ActivationType.TOKEN) {
            set(K_GATE_CLEARED, "true");
        }
    }

    public ActivationType getActivationType() {
        try {
            return ActivationType.valueOf(get(K_ACTIVATION_TYPE));
        } catch (IllegalArgumentException e) {
            return ActivationType.NONE;
        }
    }

    public String getActivationToken() {
        return get(K_ACTIVATION_TOKEN);
    }

    /** Called once the server accepted the sign-in of the user set with setUserParams. */
    public synchronized void login(LoginMethod method) {
        set(K_LOGIN_METHOD, method.name());
        set(K_LOGGED, "true");
        set(K_GATE_CLEARED, "true");
        set(K_LAST_USER, get(K_USER));
        Logger.d(TAG, "login({}) user '{}'", method, get(K_USER));
    }

    public boolean isLogged() {
        return getBoolean(K_LOGGED);
    }

    /** The guest is told by its user name, as the sign-in screen does: both guest sign-ins use "guest". */
    public boolean isGuest() {
        return isLogged() && (getLoginMethod() == LoginMethod.B2C_GUEST || get(K_USER).equalsIgnoreCase("guest"));
    }

    /** A user is logged and known by name (the push registration is made for them). */
    public boolean isUserDefined() {
        return isLogged() && !get(K_USER).isEmpty();
    }

    public LoginMethod getLoginMethod() {
        try {
            return LoginMethod.valueOf(get(K_LOGIN_METHOD));
        } catch (IllegalArgumentException e) {
            return LoginMethod.NONE;
        }
    }

    public LoginType getLoginType() {
        int index = AppConfig.getInstance().getIntValue("logintype");
        LoginType[] types = LoginType.values();
        return index >= 0 && index < types.length ? types[index] : LoginType.USER_PASSWORD;
    }

    public void logout(Context context) {
        logout(context, true);
    }

    /**
     * Ends the login. With logoff the user is forgotten as well (profile, server session and chat
     * session), and the bundles learn that a logout happened; without it (a password that has
     * to be changed first) the user stays known, so the change-password form can name them.
     * The activation, the remembered and the last user stay.
     */
    public void logout(Context context, boolean logoff) {
        boolean wasLogged;
        synchronized (this) {
            wasLogged = isLogged();
            set(K_LOGGED, "false");
            set(K_LOGIN_METHOD, LoginMethod.NONE.name());
            set(K_SESSION_TIMEOUT_SEC, "0");
            if (logoff) {
                for (String key : new String[]{K_USER, K_GROUPS, K_PERMISSIONS, K_NAME, K_SURNAME, K_EMAIL, K_PHOTO, K_PROFILE_EXTRA, K_PROFILE_TO_SYNC, K_SOCIAL_NAME, K_SOCIAL_EMAIL}) {
                    set(key, "");
                }
            }
        }
        Logger.d(TAG, "logout(logoff {}) was logged {}", logoff, wasLogged);
        if (!logoff) {
            return;
        }
        if (wasLogged) {
            AppConfig.getInstance().setValue("lastlogout", true);
        }
        // The server session belongs to the user who leaves: later calls must not carry it.
        MdcHttpSessionCache.setSession(null);
        try {
            AppGChat.getInstance().logout(context);
        } catch (Exception e) {
            Logger.e(TAG, e, "logout() chat");
        }
    }

    // ------------------------------------------------------------------ session timeout

    /** The session ends seconds after now; 0 means it does not expire. */
    public synchronized void setLoginSessionTimeout(long seconds) {
        set(K_SESSION_TIMEOUT_SEC, String.valueOf(seconds));
        set(K_SESSION_START_TS, String.valueOf(System.currentTimeMillis()));
    }

    public boolean isSessionTimeout() {
        long timeoutSec = NumberUtils.toLong(get(K_SESSION_TIMEOUT_SEC));
        if (!isLogged() || timeoutSec <= 0) {
            return false;
        }
        return System.currentTimeMillis() - NumberUtils.toLong(get(K_SESSION_START_TS)) >= timeoutSec * 1000L;
    }

    // ------------------------------------------------------------------ remembered and last user

    public void setRememberMe(boolean rememberMe) {
        set(K_REMEMBER_ME, String.valueOf(rememberMe));
    }

    public boolean isRememberUserAtLogin() {
        return getBoolean(K_REMEMBER_ME);
    }

    /** The server user of the last login, "" when none. */
    public String getLastLoggedServerUser() {
        return get(K_LAST_USER);
    }

    public boolean isLastLoggedUser() {
        return !get(K_LAST_USER).isEmpty();
    }

    public void resetLastLoggedUser() {
        set(K_LAST_USER, "");
    }

    // ------------------------------------------------------------------ connection

    public void setConnectionParams(String serverUrl, String serverArea) {
        set(K_SERVER_URL, serverUrl);
        set(K_SERVER_AREA, serverArea);
    }

    public ConnectionParams getConnectionParams() {
        return new ConnectionParams(get(K_SERVER_URL), get(K_SERVER_AREA));
    }

    // ------------------------------------------------------------------ user

    public synchronized void setUserParams(String userName, String[] groups, UserProfile.Permissions permissions) {
        set(K_USER, userName);
        set(K_GROUPS, JSONUtil.toJson(groups != null ? groups : new String[0]));
        set(K_PERMISSIONS, permissions != null ? JSONUtil.toJson(permissions) : "");
    }

    public UserParams getUserParams() {
        String[] groups = get(K_GROUPS).isEmpty() ? null : new Gson().fromJson(get(K_GROUPS), String[].class);
        return new UserParams(get(K_USER), groups != null ? groups : new String[0], get(K_PERMISSIONS),
                get(K_NAME), get(K_SURNAME), get(K_PHOTO), get(K_PROFILE_EXTRA));
    }

    public void setUserParamsExtName(String name) {
        set(K_NAME, name);
    }

    public void setUserParamsExtSurname(String surname) {
        set(K_SURNAME, surname);
    }

    public void setUserParamsExtEmail(String email) {
        set(K_EMAIL, email);
    }

    public void setUserParamsExtPhoto(String b64Photo) {
        set(K_PHOTO, b64Photo);
    }

    public void setUserParamsExtSocialName(String socialName) {
        set(K_SOCIAL_NAME, socialName);
    }

    public void setUserParamsExtSocialEmail(String socialEmail) {
        set(K_SOCIAL_EMAIL, socialEmail);
    }

    /** The profile has reached the server. */
    public void resetUserParamsIsToSync() {
        set(K_PROFILE_TO_SYNC, "false");
    }

    public UserInfo getUserInfo() {
        return new UserInfo(get(K_NAME), get(K_SURNAME), get(K_EMAIL), mApp.getAndroidDeviceId(), get(K_SOCIAL_NAME), get(K_SOCIAL_EMAIL));
    }

    // ------------------------------------------------------------------ login from another app

    /**
     * Takes the login parameters another app started this one with: the user and password
     * extras, or the "login" command of a data URI (host or last path segment) with its username
     * and password parameters; the "open" command only opens the app. The admin-access extra asks
     * for the administrator before the app can be used. Returns whether login parameters came.
     */
    public synchronized boolean setExternalLoginParams(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.get(AppGlobalConstant.KEY_EXTRA_START_INTENT_USER) != null) {
                mExternalUser = StringUtils.trim(String.valueOf(extras.get(AppGlobalConstant.KEY_EXTRA_START_INTENT_USER)));
                Object pwd = extras.get(AppGlobalConstant.KEY_EXTRA_START_INTENT_PWD);
                mExternalPwd = pwd == null ? "" : String.valueOf(pwd);
            }
            Object adminAccess = extras.get(AppGlobalConstant.KEY_EXTRA_START_INTENT_REQUIRED_ADMIN_ACCESS);
            if (adminAccess != null && (Boolean.parseBoolean(adminAccess.toString()) || NumberUtils.toInt(adminAccess.toString()) != 0)) {
                mApp.setRequiredAdminAccess(true);
            }
        }
        Uri data = intent.getData();
        if (data != null && data.isHierarchical()) {
            String command = data.getHost();
            if (!AppGlobalConstant.INTENT_FILTER_COMMAND_LOGIN.equals(command) && !AppGlobalConstant.INTENT_FILTER_COMMAND_OPEN.equals(command)) {
                command = data.getLastPathSegment();
            }
            if (AppGlobalConstant.INTENT_FILTER_COMMAND_LOGIN.equals(command)) {
                mExternalUser = StringUtils.trim(data.getQueryParameter(AppGlobalConstant.INTENT_FILTER_PARAMS_USERNAME));
                String pwd = data.getQueryParameter(AppGlobalConstant.INTENT_FILTER_PARAMS_PASSWORD);
                mExternalPwd = pwd == null ? "" : pwd;
            }
        }
        Logger.d(TAG, "setExternalLoginParams user '{}'", mExternalUser);
        return hasExternalLoginParams();
    }

    public synchronized boolean hasExternalLoginParams() {
        return !mExternalUser.isEmpty();
    }

    public synchronized String getExternalUser() {
        return mExternalUser;
    }

    public synchronized String getExternalPwd() {
        return mExternalPwd;
    }

    public synchronized void resetExternalLoginParams() {
        mExternalUser = "";
        mExternalPwd = "";
    }
}
