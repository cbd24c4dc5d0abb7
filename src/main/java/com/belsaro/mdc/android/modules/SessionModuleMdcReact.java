/*
 * Exposes the signed-in session to React Native: user and social-login details, tokens, groups,
 * permissions, the last-logout flag, and Microsoft tokens for extra scopes, plus logout and about
 * actions. Data is read from the AppLogin, MdcHttpSessionCache, AppConfig, Auth0Manager and
 * MsalSession singletons and turned into bridge maps through NativeMapUtils. getTokens returns the
 * cached tokens when they are valid for more than 30 seconds; otherwise it refreshes them on a new
 * background thread and settles the promise from there. The plain getters resolve null on failure,
 * while the token methods reject with codes built by SessionModuleErrors.
 */
package com.belsaro.mdc.android.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.modules.excepion.ModuleException;
import com.belsaro.mdc.android.modules.excepion.SessionModuleErrors;
import com.belsaro.mdc.android.modules.util.NativeMapUtils;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpSession;
import com.belsaro.mdc.android.network.client.MdcHttpSessionCache;
import com.belsaro.mdc.android.support.auth0.Auth0Manager;
import com.belsaro.mdc.android.support.msal.MsalAuthListener;
import com.belsaro.mdc.android.support.msal.MsalAuthManager;
import com.belsaro.mdc.android.support.msal.MsalSession;
import com.belsaro.mdc.android.support.os.OSUiThread;
import com.belsaro.mdc.android.util.JSONUtil;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.identity.client.IAuthenticationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionModuleMdcReact extends AModuleMdcReact {
    /**
     * JavaScript finds the module under this name, which getName returns.
     */
    public static final String NAME = "SessionModule";
    public static final String TAG = "SESSION_MODULE";

    public SessionModuleMdcReact(ReactApplicationContext reactContext,  FrmMdcApp frmMdcApp, String moduleName) {
        super(reactContext, frmMdcApp, moduleName);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        // IS_GUEST
        constants.put("IS_GUEST", AppLogin.getInstance().isGuest());

        return constants;
    }

    // ------------------------------------------------------------------------

    @ReactMethod
    public void logout() {
        Logger.d(TAG, "logout()");
        // React methods are not called on the main thread, so the activity call is posted to the
        // UI thread and the method returns at once.
        OSUiThread.run(() -> getFrmMdcApp().logout() );
    }


    @ReactMethod
    public void silentLogout() {
        Logger.d(TAG, "silentLogout()");
        // Same as logout but passes true to FrmMdcApp.logout; it returns nothing to JavaScript.
        OSUiThread.run(() -> getFrmMdcApp().logout(true) );
    }

    @ReactMethod
    public void about() {
        Logger.d(TAG, "about()");
        OSUiThread.run(() -> getFrmMdcApp().about() );
    }

    @Override
    public String getName() {
        return SessionModuleMdcReact.NAME;
    }


    @ReactMethod
    public void getUserInfo(final Promise promise) {
        AppLogin                  appLogin    = AppLogin.getInstance();
        final AppLogin.UserInfo   userInfo    = appLogin.getUserInfo();

        try {
            MdcHttpSession mdcHttpSession = MdcHttpSessionCache.getSession();
            // The session username is used when it is non-blank after trimming, otherwise the
            // server user from the login parameters; for example a session username of "  " trims
            // to empty, so the server user is returned.
            final String   userUsername   = !StringUtils.trim(mdcHttpSession.getUsername()).isEmpty() ? mdcHttpSession.getUsername() : appLogin.getUserParams().getServerUser();

            final WritableMap map = new WritableNativeMap();
            map.putString("name",     userInfo.getName());
            map.putString("surname",  userInfo.getSurname());
            map.putString("email",    userInfo.getEmail());
            map.putString("deviceId", userInfo.getDeviceId());
            map.putString("username", userUsername);
            // The uid always comes from the HTTP session, even when the username fell back to the
            // login parameters.
            map.putString("uid",      mdcHttpSession.getUid());
            promise.resolve(map);

        } catch (Exception e) {
            // Any failure while reading the session or filling the map is logged and reported as a
            // null result, not a rejection.
            Logger.e(TAG, e, "getUserInfo()");

            promise.resolve(null);
        }
    }


    @ReactMethod
    public void getSocialInfo( final Promise promise) {
        AppLogin         appLogin  = AppLogin.getInstance();
        AppLogin.UserInfo userInfo = appLogin.getUserInfo();

        try {
            String existinAccount = "";

            // Only the four B2C social methods set a provider; any other login method leaves
            // authProvider as the empty string, and a null method throws here and ends in the
            // catch below.
            switch (appLogin.getLoginMethod()) {
                case B2C_FACEBOOK:      { existinAccount = "FACEBOOK"; break; }
                case B2C_GOOGLE:        { existinAccount = "GOOGLE";   break; }
                case B2C_MICROSOFT:     { existinAccount = "MICROSOFT";break; }
                case B2C_AUTH0:         { existinAccount = "AUTH0";    break; }
            }

            final WritableMap map = new WritableNativeMap();
            map.putString("socialName",   userInfo.getSocialName());
            map.putString("socialEmail",  userInfo.getSocialEmail());
            map.putString("authProvider", existinAccount);
            promise.resolve(map);

        } catch (Exception e) {
            Logger.e(TAG, e, "getSocialInfo()");

            promise.resolve(null);
        }
    }


    @ReactMethod
    public void getTokens(final Promise promise) {
        MdcHttpSession mdcHttpSession = MdcHttpSessionCache.getSession();

        // Controllo se il token è scaduto (lo considero scaduto se mancano 30 secondi o meno)
        long refreshTokenThreshold = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        // Expiry is compared in milliseconds against now plus 30000, so a token expiring 45 s from
        // now (45000 >= 30000) is returned as is, while one expiring in 20 s takes the refresh
        // path.
        if (mdcHttpSession.getExpireTimeUtc() >= refreshTokenThreshold) {

            // Il token non è scaduto

            Logger.d(TAG, "getTokens() return a not expired token");

            try {
                // Generate json
                JSONObject auth0Json = new JSONObject();
                auth0Json.put("idToken", Auth0Manager.getIdToken(getContext()));
                auth0Json.put("accessToken", Auth0Manager.getAccessToken(getContext()));

                JSONObject tokenJson = new JSONObject();
                tokenJson.put("accessToken",             mdcHttpSession.getAccessToken());
                tokenJson.put("idToken",                 mdcHttpSession.getIdToken());
                // Unlike the refresh path, this result has no MICROSOFT object, so JavaScript
                // callers must handle that key being absent.
                tokenJson.put("microsoftAccessToken",    MsalSession.getAccessToken(getContext()));
                tokenJson.put("AUTH0",                   auth0Json);

                promise.resolve(NativeMapUtils.convertJsonToMap(tokenJson));

            } catch (Exception e) {
                // A failure while building the JSON rejects with the generic session error
                // carrying the exception message.
                ModuleException moduleException = SessionModuleErrors.genericException(e.getMessage());
                promise.reject(moduleException.getCode(), moduleException.getMessage());

            }
        }
        else {

            // Il token è scaduto, lo aggiorno

            Logger.d(TAG, "getTokens() return a refreshed expired token");


            // Recupero l'indirizzo del server, lo utilizzo per capire su quale URL effettuare il refresh del token
            String serverUrl = AppLogin.getInstance().getConnectionParams().getServerUrl();

            // Eseguo l'aggiornamento del token
            MdcHttpClient mdcHttpClient = MdcHttpClient.getInstance();

            // Each call that finds an expired token starts its own thread, so the network refresh
            // never blocks the bridge thread, and the promise is settled from that thread.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        if ( mdcHttpClient.refreshToken(serverUrl)) {

                            // The session is read again from the cache, not taken from the outer
                            // variable, so whatever session the refresh stored is the one
                            // returned.
                            MdcHttpSession mdcHttpSession = MdcHttpSessionCache.getSession();

                            // Generate auth0 json
                            JSONObject auth0Json = new JSONObject();
                            auth0Json.put("idToken", Auth0Manager.getIdToken(getContext()));
                            auth0Json.put("accessToken",  Auth0Manager.getAccessToken(getContext()));

                            // Generate microsoft json
                            JSONObject microsoftJson = new JSONObject();
                            microsoftJson.put("idToken",       MsalSession.getIdToken(getContext()));
                            microsoftJson.put("accessToken",   MsalSession.getAccessToken(getContext()));

                            // Generate main json
                            JSONObject tokenJson = new JSONObject();
                            tokenJson.put("accessToken",            mdcHttpSession.getAccessToken());
                            tokenJson.put("idToken",                mdcHttpSession.getIdToken());
                            tokenJson.put("microsoftAccessToken",   MsalSession.getAccessToken(getContext()));
                            tokenJson.put("AUTH0",                  auth0Json);
                            tokenJson.put("MICROSOFT",              microsoftJson);

                            promise.resolve(NativeMapUtils.convertJsonToMap(tokenJson));

                        }
                        else {
                            // A false result from the refresh rejects without a message; a thrown
                            // exception rejects with its message below.
                            ModuleException moduleException = SessionModuleErrors.refreshTokenException();
                            promise.reject(moduleException.getCode(), moduleException.getMessage());
                        }
                    }
                    catch (Exception e) {
                        ModuleException moduleException = SessionModuleErrors.refreshTokenException(e.getMessage());
                        promise.reject(moduleException.getCode(), moduleException.getMessage());
                    }
                }
            };
            thread.start();
        }
    }


    @ReactMethod
    public void getGroups(final Promise promise) {
        try {
            // Groups are serialized to JSON and parsed back as a JSONArray, so they must serialize
            // to a JSON array; anything else throws and resolves null.
            String json = JSONUtil.toJson( AppLogin.getInstance().getUserParams().getGroups() );
            promise.resolve(NativeMapUtils.convertJsonToArray(new JSONArray(json)));
        } catch (Exception e) {
            Logger.e(TAG, e, "getGroups()");
            promise.resolve(null);
        }
    }


    @ReactMethod
    public void getPermissions(final Promise promise) {
        try {
            // Permissions must serialize to a JSON object for this parse to succeed; otherwise the
            // promise resolves null.
            String json = JSONUtil.toJson( AppLogin.getInstance().getUserParams().getPermissions() );
            promise.resolve(NativeMapUtils.convertJsonToMap(new JSONObject(json)));

        } catch (Exception e) {
            Logger.e(TAG, e, "getPermissions()");
            promise.resolve(null);
        }
    }


    @ReactMethod
    public void hasLogoutOccurred(boolean resetLogoutFlag, final Promise promise) {
        AppConfig config = AppConfig.getInstance();
        // The value is read before any reset, so the first call with resetLogoutFlag true still
        // gets true and later calls get false.
        boolean   logout = config.getBooleanValue("lastlogout");

        // The flag is written only when it is set and the caller asks for a reset, so a false flag
        // is never rewritten.
        if (logout && resetLogoutFlag) {
            config.setValue("lastlogout", false);
        }
        promise.resolve(logout);
    }

    // ------------------------------------------------------------------------

    // Esegue l'autenticazione MICROSOFT richiedendo l'accesso ai dati indicati in scopes
    //  - scopes è una lista che indica i permessi da richiedere
    @ReactMethod
    public void getAuthProviderTokenWithScopes(ReadableArray scopes, final Promise promise) {

        // Verifico che il login sia stato effettuato con microsoft
        AppLogin.LoginMethod loginMethod = AppLogin.getInstance().getLoginMethod();
        // Scoped tokens are available only for Microsoft B2C logins; every other method rejects
        // with the provider error naming MICROSOFT.
        if (loginMethod != AppLogin.LoginMethod.B2C_MICROSOFT) {
            ModuleException moduleException = SessionModuleErrors.acquireTokenWithScopesProviderException("MICROSOFT");
            promise.reject( moduleException.getCode(), moduleException.getMessage());
            return;
        }

        if (scopes != null) {
            // Creo la lista di scopes
            final int iSize = scopes.size();
            ArrayList<String> scopesList = new ArrayList<String>();
            // The bridge array is copied into a Java list for MsalAuthManager; an empty array is
            // still passed on, and only a null array is rejected below.
            for (int i = 0; i < iSize; i++)
                scopesList.add( scopes.getString(i) );

            // The promise is settled only inside the listener callbacks, so this method returns
            // before any token is acquired.
            MsalAuthManager.acquireTokenWithScopes(getContext(), getFrmMdcApp(), scopesList,
                new MsalAuthListener() {
                    @Override
                    public void onSuccess(IAuthenticationResult result, User graphUser) {
                        try {
                            // Return access token
                            JSONObject tokenJson = new JSONObject();
                            tokenJson.put("accessToken", result.getAccessToken());
                            // The id token is taken from the account on the result, not from the
                            // cached MSAL session.
                            tokenJson.put("idToken",     result.getAccount().getIdToken());
                            tokenJson.put("authProvider","MICROSOFT");

                            promise.resolve(NativeMapUtils.convertJsonToMap(tokenJson));

                        } catch (Exception e) {
                            ModuleException moduleException = SessionModuleErrors.genericException(e.getMessage());
                            promise.reject(moduleException.getCode(), moduleException.getMessage());
                        }

                    }
                    @Override
                    public void onError(Exception e) {
                        ModuleException moduleException = SessionModuleErrors.acquireTokenWithScopesException(e.getMessage());
                        promise.reject(moduleException.getCode(), moduleException.getMessage());
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation has its own rejection code, so JavaScript can tell it apart
                        // from a failed acquisition.
                        ModuleException moduleException = SessionModuleErrors.acquireTokenWithScopesCancelException();
                        promise.reject(moduleException.getCode(), moduleException.getMessage());
                    }
                });
        } else {
            // A null scopes array rejects with the message "no scopes" before MSAL is called.
            ModuleException moduleException = SessionModuleErrors.acquireTokenWithScopesException("no scopes");
            promise.reject(moduleException.getCode(), moduleException.getMessage());
        }
    }
}
