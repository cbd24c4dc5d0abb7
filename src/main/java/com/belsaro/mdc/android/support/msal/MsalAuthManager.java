/*
 * Signs a user in through the Microsoft identity library, checks whether the stored sign-in is
 * still usable, and gets tokens for further scopes. The sign-in and session paths keep the account
 * id and tokens in MsalSession. Every entry point creates a multiple-account client application
 * from the bundled configuration resource and works inside library callbacks or a background
 * thread. Results reach the caller's listener by posting through an OSHandler created on the
 * calling thread. getAccount and checkSession look the account up by the id that the sign-in paths
 * save, and acquireTokenWithScopes builds on getAccount, falling back to an interactive prompt
 * when a silent request needs user interaction.
 */
package com.belsaro.mdc.android.support.msal;

import android.app.Activity;
import android.content.Context;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.support.callback.FinishCallback;
import com.belsaro.mdc.android.support.os.OSHandler;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.util.ArrayList;

public class MsalAuthManager {

    /**
     * Asks for every permission already granted to the app for the Graph API; used for interactive
     * sign-in and for the silent refresh in checkSession.
     */
    private final static String[] SCOPES = {
            "https://graph.microsoft.com/.default"
    };

    public static final String TAG = "AUTH_MANAGER";

    /**
     * Runs an interactive sign-in from activity, saves the account id and tokens, then loads the
     * signed-in user's profile from Graph with the new access token. The listener gets the result
     * and user on success, onCancel if the user backs out, and onError for any creation, sign-in
     * or Graph failure. Tokens are saved before the profile request, so after a Graph failure the
     * listener sees an error while the new tokens stay stored.
     */
    public static void acquireTokenWithPrompt(Context context, Activity activity, MsalAuthListener listener) {
        OSHandler listenerHandler = new OSHandler();
        // Application creation starts on a background thread; an exception thrown directly by
        // creation is caught below and reported through onError.
        new Thread(){
            public void run() {
                try {
                    PublicClientApplication.createMultipleAccountPublicClientApplication(context, R.raw.msal_config, new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                        @Override
                        public void onCreated(IMultipleAccountPublicClientApplication application) {

                            Logger.d(TAG, "acquireTokenWithPrompt createMultipleAccountPublicClientApplication.onCreated");

                            application.acquireToken(
                                    activity,
                                    SCOPES,
                                    new AuthenticationCallback() {
                                        @Override
                                        public void onSuccess(IAuthenticationResult authenticationResult) {

                                            String accessToken = authenticationResult.getAccessToken();
                                            String idToken = authenticationResult.getAccount().getIdToken();
                                            String id = authenticationResult.getAccount().getId();

                                            Logger.d(TAG, "acquireTokenWithPrompt acquireToken.onSuccess");

                                            MsalSession.saveAadID(context, id);
                                            MsalSession.saveToken(context, accessToken, idToken);

                                            // The provider adds the access token just obtained as
                                            // a bearer header to each Graph request, so the client
                                            // never asks the identity library for a token itself.
                                            IGraphServiceClient graphClient = GraphServiceClient.builder()
                                                    .authenticationProvider(request -> {request.addHeader("Authorization", "Bearer " + accessToken);})
                                                    .buildClient();
                                            graphClient.me().buildRequest().get(new ICallback<User>() {
                                                @Override
                                                public void success(final User user) {
                                                    Logger.d(TAG, "acquireTokenWithPrompt graphClient.onSuccess");
                                                    // The authentication result is passed together with
                                                    // the user, so the caller gets both the token data
                                                    // and the profile.
                                                    listenerHandler.post(()->listener.onSuccess(authenticationResult, user));
                                                }
                                                @Override
                                                public void failure(ClientException ex) {
                                                    Logger.e(TAG, ex, "acquireTokenWithPrompt graphClient.onFailure");
                                                    listenerHandler.post(()->listener.onError(ex));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(MsalException exception) {
                                            Logger.e(TAG, exception, "acquireTokenWithPrompt createMultipleAccountPublicClientApplication.onError");
                                            listenerHandler.post(()->listener.onError(exception));
                                        }

                                        @Override
                                        public void onCancel() {
                                            Logger.d(TAG, "acquireTokenWithPrompt createMultipleAccountPublicClientApplication.onError");
                                            // A cancelled prompt leaves MsalSession unchanged.
                                            listenerHandler.post(()->listener.onCancel());
                                        }
                                    });
                        }
                        @Override
                        public void onError(MsalException exception) {
                            // A failure to create the application reaches the listener the same
                            // way as a sign-in failure.
                            Logger.e(TAG, exception, "acquireTokenWithPrompt createMultipleAccountPublicClientApplication.onError");
                            listenerHandler.post(()->listener.onError(exception));
                        }
                    });
                }
                catch (Exception e) {
                    Logger.e(TAG, e, "acquireTokenWithPrompt");
                    listenerHandler.post(()->listener.onError(e));
                }
            }
        }.start();
    }

    /**
     * Looks up the account whose id was saved by an earlier sign-in and passes whatever the lookup
     * returns to the listener; callers here treat that value as possibly null.
     */
    public static void getAccount(final Context context, final MsalAccountListener listener) {
        OSHandler listenerHandler = new OSHandler();
        PublicClientApplication.createMultipleAccountPublicClientApplication(context, R.raw.msal_config, new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
            @Override
            public void onCreated(final IMultipleAccountPublicClientApplication application) {
                // The lookup by id is the blocking form of getAccount, so it runs on its own
                // thread instead of inside the creation callback.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            String aadID = MsalSession.getAadID(context);
                            IAccount account = application.getAccount(aadID);
                            listenerHandler.post(() -> listener.onSuccess(account));
                        } catch (Exception e) {
                            listenerHandler.post(() -> listener.onError(e));
                        }
                    }
                }.start();
            }
            @Override
            public void onError(MsalException exception) {
                listenerHandler.post(() -> listener.onError(exception));
            }
        });
    }

    // Controlla se la sessione e' ancora valida
    public static void checkSession(final Context context, final FinishCallback callback) {
        // Reports false only when no account is stored or the silent token request needs user
        // interaction. A successful silent request saves the refreshed id and tokens and reports
        // true. Every other failure also reports true: creating the application, looking up the
        // account, or a silent error of any other kind.
        final OSHandler callbackHandler = new OSHandler();
        new Thread() {
            @Override
            public void run() {
                PublicClientApplication.createMultipleAccountPublicClientApplication(context, R.raw.msal_config, new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(final IMultipleAccountPublicClientApplication application) {
                        Logger.d(TAG, "checkSession() - createMultipleAccountPublicClientApplication.onCreated");

                        String aadID = MsalSession.getAadID(context);
                        // Uses the callback form of the lookup, which needs no thread of its own,
                        // unlike the blocking call in getAccount.
                        application.getAccount(aadID, new IMultipleAccountPublicClientApplication.GetAccountCallback() {
                            @Override
                            public void onTaskCompleted(final IAccount account) {

                                // No stored account (never signed in, or signed out): the session is not valid.
                                if (account == null) {
                                    callbackHandler.post(() -> callback.onFinish(false));
                                    return;
                                }
                                Logger.d(TAG, "checkSession() - getAccount.onTaskCompleted() account id {}", account.getId());

                                // The silent request uses the account's own authority and the
                                // default Graph scope.
                                application.acquireTokenSilentAsync(SCOPES, account, account.getAuthority(), new SilentAuthenticationCallback() {
                                    @Override
                                    public void onSuccess(IAuthenticationResult authenticationResult) {
                                        Logger.d(TAG, "checkSession() - getAccount.onTaskCompleted().acquireTokenSilentAsync().onSuccess()", authenticationResult.getAccount().getId());
                                        // The id is saved again from the result, so the stored id
                                        // matches the account the library used.
                                        MsalSession.saveAadID(context, authenticationResult.getAccount().getId());
                                        MsalSession.saveToken(context, authenticationResult.getAccessToken(), authenticationResult.getAccount().getIdToken());
                                        callbackHandler.post(() -> callback.onFinish(true));
                                    }

                                    @Override
                                    public void onError(MsalException exception) {
                                        Logger.d(TAG, "checkSession() - getAccount.onTaskCompleted().acquireTokenSilentAsync().onError() {}", exception);
                                        if (exception instanceof MsalUiRequiredException) {
                                            callbackHandler.post(() -> callback.onFinish(false));
                                        } else {
                                            callbackHandler.post(() -> callback.onFinish(true));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(MsalException exception) {
                                Logger.d(TAG, exception, "checkSession() - getAccount.onError()");
                                // A failed lookup is treated as a session that is still valid.
                                callbackHandler.post(() -> callback.onFinish(true));
                            }
                        });

                    }

                    @Override
                    public void onError(final MsalException e) {
                        Logger.e(TAG, e, "checkSession() - createMultipleAccountPublicClientApplication.onError");
                        callbackHandler.post(() -> callback.onFinish(true));
                    }
                });
            }
        }.start();
    }

    /**
     * Gets a token for the given scopes for the stored account. It first tries silently and, when
     * the library reports that interaction is required, prompts on activity for that same account.
     * Success passes the result with a null user because no Graph profile is fetched, and nothing
     * is written to MsalSession. A missing account reports onError with an Invalid account
     * exception.
     */
    public static void acquireTokenWithScopes(final Context context, final Activity activity, final ArrayList<String> scopes, final MsalAuthListener listener) {
        final OSHandler listenerHandler = new OSHandler();
        new Thread() {
            @Override
            public void run() {
                PublicClientApplication.createMultipleAccountPublicClientApplication(context, R.raw.msal_config, new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(final IMultipleAccountPublicClientApplication application) {
                        Logger.d(TAG, "acquireTokenWithScopes createMultipleAccountPublicClientApplication.onCreated");
                        // getAccount creates its own application instance; only the account it
                        // returns is used here, while both token requests go through the
                        // application created above.
                        MsalAuthManager.getAccount(context, new MsalAccountListener() {
                            @Override
                            public void onSuccess(final IAccount account) {
                                if (account != null) {

                                    // The silent API takes an array, so the list is copied into
                                    // one; the interactive builder below takes the list itself.
                                    application.acquireTokenSilentAsync(scopes.toArray(new String[0]),
                                            account,
                                            account.getAuthority(),
                                            new SilentAuthenticationCallback() {
                                                @Override
                                                public void onSuccess(IAuthenticationResult authenticationResult) {
                                                    Logger.d(TAG, "acquireTokenWithScopes acquireTokenSilent.onSuccess");
                                                    listenerHandler.post(() -> listener.onSuccess(authenticationResult, null));
                                                }

                                                @Override
                                                public void onError(MsalException exception) {

                                                    // Only the interaction-required case falls back to a
                                                    // prompt; any other silent failure goes straight to
                                                    // onError.
                                                    if (exception instanceof MsalUiRequiredException) {
                                                        AuthenticationCallback authCallback = new AuthenticationCallback() {
                                                            @Override
                                                            public void onSuccess(IAuthenticationResult authenticationResult) {
                                                                Logger.d(TAG, "acquireTokenWithScopes acquireToken.onSuccess");
                                                                listenerHandler.post(() -> listener.onSuccess(authenticationResult, null));
                                                            }

                                                            @Override
                                                            public void onError(MsalException exceptionInternal) {
                                                                Logger.e(TAG, "acquireTokenWithScopes acquireToken.onError ({}, {})", exceptionInternal.getErrorCode(), exceptionInternal.getMessage());
                                                                if (exceptionInternal.getErrorCode().equalsIgnoreCase("consent_required")) {
                                                                    listenerHandler.post(()->listener.onCancel()); // Treat a missing consent as a user cancel
                                                                } else {
                                                                    listenerHandler.post(() -> listener.onError(exceptionInternal));
                                                                }
                                                            }

                                                            @Override
                                                            public void onCancel() {
                                                                Logger.d(TAG, "acquireTokenWithScopes acquireToken.onCancel");
                                                                listenerHandler.post(()->listener.onCancel());
                                                            }
                                                        };

                                                        // The builder ties the prompt to the account found
                                                        // above, starts it from activity and asks for the
                                                        // same scopes as the silent attempt.
                                                        AcquireTokenParameters.Builder builder = new AcquireTokenParameters.Builder();
                                                        builder.forAccount(account);
                                                        builder.withScopes(scopes);
                                                        builder.startAuthorizationFromActivity(activity);
                                                        builder.withCallback(authCallback);
                                                        application.acquireToken(builder.build());

                                                    } else {
                                                        listenerHandler.post(() -> listener.onError(exception));
                                                    }
                                                }
                                            });
                                } else {
                                    listenerHandler.post(() -> listener.onError(new Exception("Invalid account")));
                                }
                            }

                            @Override
                            public void onError(Exception exception) {
                                listenerHandler.post(() -> listener.onError(exception));
                            }
                        });
                    }

                    @Override
                    public void onError(MsalException exception) {
                        Logger.d(TAG, "acquireTokenWithScopes createMultipleAccountPublicClientApplication.onError ({})", exception.getMessage());
                        listenerHandler.post(() -> listener.onError(exception));
                    }
                });
            }
        }.start();
    }

    /**
     * Clears only the locally stored id and tokens; nothing here touches the identity library's
     * own state. After this, getAccount and checkSession find no stored id.
     */
    public static void revokeToken(Context context) {
        MsalSession.clearPrefs(context);
    }

}
