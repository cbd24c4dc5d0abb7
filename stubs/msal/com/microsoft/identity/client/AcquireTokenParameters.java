/*
 * Stand-in for MSAL's interactive token request parameters (com.microsoft.identity.client:msal).
 */
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

public class AcquireTokenParameters {

    final IAccount mAccount;
    final List<String> mScopes;
    final Activity mActivity;
    final AuthenticationCallback mCallback;

    private AcquireTokenParameters(Builder builder) {
        mAccount = builder.mAccount;
        mScopes = builder.mScopes;
        mActivity = builder.mActivity;
        mCallback = builder.mCallback;
    }

    public static class Builder {
        private IAccount mAccount;
        private List<String> mScopes;
        private Activity mActivity;
        private AuthenticationCallback mCallback;

        /**
         * Returns nothing here, unlike MSAL's builder, whose setters return the builder so calls
         * chain.
         */
        public void forAccount(IAccount account) {
            mAccount = account;
        }

        public void withScopes(List<String> scopes) {
            mScopes = scopes;
        }

        public void startAuthorizationFromActivity(Activity activity) {
            mActivity = activity;
        }

        public void withCallback(AuthenticationCallback callback) {
            mCallback = callback;
        }

        public AcquireTokenParameters build() {
            return new AcquireTokenParameters(this);
        }
    }
}
