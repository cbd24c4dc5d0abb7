/*
 * Stand-in for MSAL's public client application (com.microsoft.identity.client:msal): the listener
 * told when an application made from the app's configuration is ready. PublicClientApplication
 * says what the stand-in does.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {

    interface IMultipleAccountApplicationCreatedListener {
        void onCreated(IMultipleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
