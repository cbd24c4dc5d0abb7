/*
 * Stand-in for the Auth0 SDK's callback (com.auth0.android:auth0): a result or an error.
 */
package com.auth0.android.callback;

public interface Callback<T, U extends Exception> {
    void onSuccess(T result);

    void onFailure(U error);
}
