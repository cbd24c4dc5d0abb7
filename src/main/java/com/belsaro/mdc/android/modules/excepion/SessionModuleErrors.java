/*
 * Builds ModuleException values for session failures, each stamped with the session domain string.
 * Every method pairs one fixed code constant with a message. Variants that take a String fill it
 * into a single %s template through String.format, so the caller's detail text becomes part of the
 * message while the code stays fixed and can be matched on.
 */
package com.belsaro.mdc.android.modules.excepion;

public class SessionModuleErrors extends ModuleErrors{

    public static final String DOMAIN_ERROR = "com.belsaro.SessionModule";

    private static final String ERROR_REFRESH_TOKEN_CODE                    = "ERROR_REFRESH_TOKEN";
    private static final String ERROR_REFRESH_TOKEN_MESSAGE                 = "Unable to refresh token";
    /**
     * Template with one %s slot, used only by refreshTokenException(String); a null argument is
     * formatted as the text "null".
     */
    private static final String ERROR_REFRESH_TOKEN_MESSAGE_EX             = "Unable to refresh token: %s";


    private static final String ERROR_ACQUIRE_TOKEN_WITH_SCOPES_CODE                = "ERROR_ACQUIRE_TOKEN_WITH_SCOPES";
    /**
     * Unlike the other two scope codes this one has no ERROR_ prefix, and its message has no
     * placeholder, so the cancel factory takes no argument.
     */
    private static final String ERROR_ACQUIRE_TOKEN_WITH_SCOPES_CANCEL_CODE         = "USER_DECLINED_REQUEST";
    private static final String ERROR_ACQUIRE_TOKEN_WITH_SCOPES_PROVIDER_CODE       = "ERROR_SCOPES_AUTH_PROVIDER";

    private static final String ERROR_ACQUIRE_TOKEN_WITH_SCOPES_MESSAGE_EX          = "Unable to acquire token with scopes: %s";
    private static final String ERROR_ACQUIRE_TOKEN_WITH_SCOPES_CANCEL_MESSAGE_EX   = "The user declined the permission request";
    private static final String ERROR_ACQUIRE_TOKEN_WITH_SCOPES_PROVIDER_MESSAGE_EX = "Request for additional scopes is not supported on this auth provider: %s";


    public static ModuleException genericException(String e){
        return ModuleErrors.genericException(DOMAIN_ERROR, e);
    }

    public static ModuleException refreshTokenException(){
        return new ModuleException(DOMAIN_ERROR, ERROR_REFRESH_TOKEN_CODE, ERROR_REFRESH_TOKEN_MESSAGE);
    }

    /**
     * Same code as the no-argument overload; only the message differs, e.g. "timeout" gives
     * "Unable to refresh token: timeout".
     */
    public static ModuleException refreshTokenException(String e){
        return new ModuleException(DOMAIN_ERROR, ERROR_REFRESH_TOKEN_CODE, String.format(ERROR_REFRESH_TOKEN_MESSAGE_EX, e));
    }


    public static ModuleException acquireTokenWithScopesException(String e){
        return new ModuleException(DOMAIN_ERROR, ERROR_ACQUIRE_TOKEN_WITH_SCOPES_CODE                , String.format(ERROR_ACQUIRE_TOKEN_WITH_SCOPES_MESSAGE_EX, e));
    }

    public static ModuleException acquireTokenWithScopesCancelException(){
        return new ModuleException(DOMAIN_ERROR, ERROR_ACQUIRE_TOKEN_WITH_SCOPES_CANCEL_CODE        , ERROR_ACQUIRE_TOKEN_WITH_SCOPES_CANCEL_MESSAGE_EX);
    }

    /**
     * Example: an argument "X" yields the message "Request for additional scopes is not supported
     * on this auth provider: X".
     */
    public static ModuleException acquireTokenWithScopesProviderException(String e){
        return new ModuleException(DOMAIN_ERROR, ERROR_ACQUIRE_TOKEN_WITH_SCOPES_PROVIDER_CODE      , String.format(ERROR_ACQUIRE_TOKEN_WITH_SCOPES_PROVIDER_MESSAGE_EX, e));
    }

}
