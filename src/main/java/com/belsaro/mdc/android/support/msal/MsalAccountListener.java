/*
 * Callback pair through which getAccount reports an account or a failure.
 */
package com.belsaro.mdc.android.support.msal;

import com.microsoft.identity.client.IAccount;

public interface MsalAccountListener {
    void onSuccess(IAccount account);
    void onError(Exception exception);
}
