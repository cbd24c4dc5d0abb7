/*
 * Maps each member of the Path enum to a fixed server path string, and offers two helpers that
 * work on base URLs. getPath is a plain switch from enum constant to constant string.
 * Authentication calls resolve under /auth/v0; sync, profile, status and bundle calls resolve
 * under /mdc/v0; activation redirects resolve to unversioned /redirect paths. endWithPath checks
 * whether a URL already ends in the path for a given constant. normalizeGoalBaseUrl collapses any
 * URL that names the services host to that host's bare https address. Everything is static and the
 * class keeps no state.
 */
package com.belsaro.mdc.android.network.util;

@SuppressWarnings("unused")
public class ServerEndPointUtil {

    /** Goal prefix path */
    private static final String GOAL_PREFIX_PATH = "/mdc/v0";

    /** SERVER ENDPOINT */
    private static final String PATH_GOAL_SIGNUP                        = "/auth/v0/user/signup";
    /**
     * Each value begins with a slash and has no trailing one, and endWithPath matches only the
     * tail of a URL, so a URL ending in ".../user/signin/" fails the SIGNIN check.
     */
    private static final String PATH_GOAL_SIGNIN_CONFIG                 = "/auth/v0/user/signin/config";
    private static final String PATH_GOAL_SIGNIN                        = "/auth/v0/user/signin";
    /**
     * endsWith compares only the tail, so a URL ending in /user/signin/oauth matches SIGNIN_OAUTH
     * but not SIGNIN, even though the SIGNIN text is contained in it.
     */
    private static final String PATH_GOAL_SIGNIN_OAUTH                  = "/auth/v0/user/signin/oauth";
    private static final String PATH_GOAL_REFRESH_TOKEN                 = "/auth/v0/user/session/refresh";
    private static final String PATH_GOAL_SYNC                          = "/mdc/v0/syncserver";
    private static final String PATH_GOAL_SYNC_MEDIA                    = "/mdc/v0/syncservermediamps";
    private static final String PATH_GOAL_UPDATE_PROFILE                = "/mdc/v0/syncserver/user/profile/update";
    private static final String PATH_GOAL_CHANGE_PWD                    = "/auth/v0/user/password/change";
    private static final String PATH_GOAL_USER_STATUS                   = "/mdc/v0/syncserver/user/status";
    private static final String PATH_GOAL_DOWNLOAD_BUNDLE               = "/mdc/v0/bundle/download";
    private static final String PATH_GOAL_RESET_PASSWORD_METHODS        = "/auth/v0/user/password/reset/methods";
    private static final String PATH_GOAL_RESET_PASSWORD_SEND           = "/auth/v0/user/password/send-reset";
    private static final String PATH_GOAL_RESET_PASSWORD_RESET          = "/auth/v0/user/password/reset";

    /** SYNCSERVER ENDPOINT */
    private static final String PATH_SYNCSERVER_SIGNUP                  = "/syncserver/signup";
    private static final String PATH_SYNCSERVER_SIGNIN                  = "/syncserver/login";
    private static final String PATH_SYNCSERVER_SIGNIN_OAUTH            = "/syncserver/login/oauth";
    private static final String PATH_SYNCSERVER_REFRESH_TOKEN           = "/syncserver/session/refresh";
    private static final String PATH_SYNCSERVER_SYNC                    = "/syncserver";
    private static final String PATH_SYNCSERVER_SYNC_MEDIA              = "/syncservermediamps";
    private static final String PATH_SYNCSERVER_UPDATE_PROFILE          = "/syncserver/user/profile/update";
    private static final String PATH_SYNCSERVER_CHANGE_PWD              = "/syncserver/user/password/change";
    private static final String PATH_SYNCSERVER_USER_STATUS             = "/syncserver/user/status";
    private static final String PATH_SYNCSERVER_DOWNLOAD_BUNDLE         = "/bundle/download";

    /**
     * Redirect paths carry no /auth or /mdc version prefix, and getPath returns them exactly as
     * written.
     */
    private static final String PATH_ACTIVATION_REDIRECT_SIGNUP         = "/redirect/signup";
    private static final String PATH_ACTIVATION_REDIRECT_LOGIN          = "/redirect/login";
    private static final String PATH_ACTIVATION_REDIRECT_TOKEN          = "/redirect/token";
    private static final String PATH_ACTIVATION_REDIRECT_SMART_VF       = "/redirect/smart-vodafone";
    private static final String PATH_ACTIVATION_REDIRECT_G_PRODUCTS     = "/redirect/g-products";

    /**
     * Lists every endpoint getPath can resolve. Its order differs from the order of the switch
     * cases, so a new constant needs its own case added there.
     */
    public enum Path {
        SIGNUP, SIGNIN_CONFIG, SIGNIN, SIGNIN_OAUTH, REFRESH_TOKEN, SYNC, SYNC_MEDIA, UPDATE_PROFILE, CHANGE_PWD, USER_STATUS, REDIRECT_SIGNUP, REDIRECT_LOGIN, REDIRECT_TOKEN, REDIRECT_SMART_VF, REDIRECT_G_PRODUCTS, DOWNLOAD_BUNDLE, RESET_PASSWORD_METHODS, RESET_PASSWORD_SEND, RESET_PASSWORD_RESET
    }

    public static String getPath(Path path) {
        // Switching on a null Path throws NullPointerException before any case is tried.
        switch (path) {
            case SIGNUP:
                return  PATH_GOAL_SIGNUP;
            case SIGNIN_CONFIG:
                return  PATH_GOAL_SIGNIN_CONFIG;
            case SIGNIN:
                return  PATH_GOAL_SIGNIN;
            case SIGNIN_OAUTH:
                return  PATH_GOAL_SIGNIN_OAUTH;
            case REFRESH_TOKEN:
                return  PATH_GOAL_REFRESH_TOKEN;
            case SYNC:
                return  PATH_GOAL_SYNC;
            case UPDATE_PROFILE:
                return  PATH_GOAL_UPDATE_PROFILE;
            case CHANGE_PWD:
                return  PATH_GOAL_CHANGE_PWD;
            case USER_STATUS:
                return  PATH_GOAL_USER_STATUS;
            case REDIRECT_SIGNUP:
                return  PATH_ACTIVATION_REDIRECT_SIGNUP;
            case REDIRECT_LOGIN:
                return  PATH_ACTIVATION_REDIRECT_LOGIN;
            case REDIRECT_TOKEN:
                return  PATH_ACTIVATION_REDIRECT_TOKEN;
            case REDIRECT_SMART_VF:
                return  PATH_ACTIVATION_REDIRECT_SMART_VF;
            case REDIRECT_G_PRODUCTS:
                return  PATH_ACTIVATION_REDIRECT_G_PRODUCTS;
            case SYNC_MEDIA:
                return  PATH_GOAL_SYNC_MEDIA;
            case DOWNLOAD_BUNDLE:
                return  PATH_GOAL_DOWNLOAD_BUNDLE;
            case RESET_PASSWORD_METHODS:
                return  PATH_GOAL_RESET_PASSWORD_METHODS;
            case RESET_PASSWORD_SEND:
                return  PATH_GOAL_RESET_PASSWORD_SEND;
            case RESET_PASSWORD_RESET:
                return  PATH_GOAL_RESET_PASSWORD_RESET;
            // Every current constant has a case, so the default is reached only by a constant
            // added to the enum without one.
            default:
                return "";
        }
    }

    public static boolean endWithPath(String baseUrl, Path path) {
        return baseUrl.endsWith(ServerEndPointUtil.getPath(path));
    }

    // Any URL on the services host is reduced to the bare base URL
    public static String normalizeGoalBaseUrl(String baseUrl) {
        if (baseUrl.contains("services.platform.example") && !baseUrl.equals("https://services.platform.example")) {
            return "https://services.platform.example";
        }
        // URLs for any other host are returned as given. A null baseUrl fails at the contains call
        // with NullPointerException.
        return baseUrl;
    }
}
