/*
 * Turns the server's user-status reply into a FrmMdcApp.CheckUserSession and passes it to the
 * wrapped callback. An expired password gives passwordExpired set with done false. A failure whose
 * status is USER_DELETED gives userDeleted set. Any other success or failure counts as a valid
 * session, with done true.
 */
package com.belsaro.mdc.android.gui;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.sync.model.UserStatus;

final class CheckServerUserStatusCallback extends AppSyncProcess.UserStatusCallback {
    final FrmMdcApp.CheckUserSessionCallback callback;
    final FrmMdcApp frmMdcApp;

    CheckServerUserStatusCallback(FrmMdcApp frmMdcApp, FrmMdcApp.CheckUserSessionCallback callback) {
        this.frmMdcApp = frmMdcApp;
        this.callback = callback;
    }

    @Override
    public void onSuccess(UserStatus result) {
        Logger.d(FrmMdcApp.TAG, "checkServerUserStatus onSuccess: " + result);
        // verify if we have to change password
        FrmMdcApp.CheckUserSession value = result.getPasswordExpired() ? new FrmMdcApp.CheckUserSession(false, true, false) : new FrmMdcApp.CheckUserSession(true);
        callback.onComplete(value);
    }

    @Override
    public void onFailure(String status, String error) {
        Logger.d(FrmMdcApp.TAG, "checkServerUserStatus onFailure:  status=" + status + ", error=" + error);
        // Only the exact status USER_DELETED marks the user as deleted. Any other failure status
        // is reported as done, so the check on its own does not end the session.
        FrmMdcApp.CheckUserSession value = status.equals("USER_DELETED") ? new FrmMdcApp.CheckUserSession(false, false, true) : new FrmMdcApp.CheckUserSession(true);
        callback.onComplete(value);
    }
}
