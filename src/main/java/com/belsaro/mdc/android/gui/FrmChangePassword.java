/*
 * Screen where a user changes their server password. The user types the old password, the new one
 * and a repeat of the new one; check() validates them locally, and only then is
 * AppSyncProcess.changePassword called with the user name taken from the start intent. Three
 * extras set the behaviour: the server user, whether the change is forced, and whether the app
 * must close afterwards. The confirm button is disabled while a request runs and is re-enabled on
 * every outcome.
 */
package com.belsaro.mdc.android.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.util.KeyboardUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.databinding.FrmChangePasswordBinding;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;

public class FrmChangePassword extends MdcBaseActivity {
    //region Constants and fields
    public final static String EXTRA_SERVER_USER = "keyserveruser";
    /**
     * When true, back closes the app through closeAppWithoutMessage instead of finishing only this
     * screen.
     */
    public final static String EXTRA_FORCE_CHANGE = "keyforcechange";
    /**
     * When true, a successful change shows a dialog and then closes the app instead of returning a
     * result to the caller.
     */
    public final static String EXTRA_FORCE_CLOSE = "keyforceclose";
    /**
     * Boolean extra in the result intent, set to true only on a success without forced close.
     */
    public final static String RETURN_PASSWORD_CHANGED = "keyreturnpasswordchanged";
    // Private binder view

    private FrmChangePasswordBinding mBinder;
    /**
     * User name sent with the change request; it stays empty when the intent carries no extras.
     */
    private String mServerUser = "";
    private boolean mForceChange = false;
    private boolean mForceClose = false;

    //endregion


    //region Main life cycle override
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinder = FrmChangePasswordBinding.inflate(getLayoutInflater());

        // Set main view
        setContentView(mBinder.getRoot());

        // Colors
        ColorHelper.applyAccentColor(getRootView(), getResources().getColor(R.color.frm_login_signup_edit_foreground));

        // Extras are read only when present. Bundle.getBoolean returns false for a missing key, so
        // both flags default to a normal, non-forced change.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mServerUser = extras.getString(EXTRA_SERVER_USER);
            mForceChange = extras.getBoolean(EXTRA_FORCE_CHANGE);
            mForceClose = extras.getBoolean(EXTRA_FORCE_CLOSE);
        }

        // Change icon and header text
        ImageView headerIcon = (ImageView) findViewById(R.id.headerIcon);
        // All header views are hidden first, and then only the login logo is made visible again.
        headerIcon.setVisibility(View.GONE);

        ImageView headerLogoAbout = (ImageView) findViewById(R.id.headerLogoAbout);
        headerLogoAbout.setVisibility(View.GONE);

        ImageView headerLogoLogin = (ImageView) findViewById(R.id.headerLogoLogin);
        headerLogoLogin.setVisibility(View.GONE);

        TextView headerText = (TextView) findViewById(R.id.headerText);
        headerText.setVisibility(View.GONE);

        headerLogoLogin.setVisibility(View.VISIBLE);

        // Each tap runs the whole validate-and-submit flow, and changePassword disables the button
        // so a second request cannot start while one is pending.
        mBinder.confirmButton.setOnClickListener(v -> {
            changePassword();
        });
    }

    @Override
    protected boolean isAutoSyncForm() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    //endregion

    //region Override back pressed system button
    @Override
    public void onBackPressed() {
        // A forced change ends the app rather than returning to the previous screen.
        if (mForceChange) {
            closeAppWithoutMessage(false);
        } else {
            finish();
        }
    }
    //endregion


    private void changePassword() {
        KeyboardUtils.hideKeyboard(this, mBinder.txtOldPwd);

        // Disable button
        mBinder.confirmButton.setEnabled(false);


        // When validation fails, no request is made and the else branch re-enables the button; the
        // field error is already shown by check().
        if (check()) {
            // Get password
            String oldPwd = StringUtils.trim(mBinder.txtOldPwd.getText().toString());
            String newPwd = StringUtils.trim(mBinder.txtNewPwd.getText().toString());

            // Call action for change password
            AppSyncProcess.getInstance().changePassword(mServerUser, oldPwd, newPwd, new AppSyncProcess.ChangePasswordCallback() {
                @Override
                public void onFailure(String errorCode, String errorMessage) {
                    // Enable button
                    mBinder.confirmButton.setEnabled(true);

                    // Known codes map to local strings, except PASSWORD_TOO_WEAK, which shows the
                    // server text as is. Any other code shows the server message when it is
                    // non-empty, and a generic string otherwise.
                    switch (errorCode) {
                        case "INVALID_AUTH":
                            showToast(R.string.msg_err_fmr_change_password_invalid_auth);
                            break;
                        case "PASSWORD_TOO_WEAK":
                            showToast(errorMessage);
                            break;
                        case "USER_NOT_EXISTS":
                            showToast(R.string.msg_err_fmr_change_password_usser_not_found);
                            break;
                        default:
                            if (errorMessage != null && !errorMessage.isEmpty()) {
                                showToast(errorMessage);
                            } else {
                                showToast(R.string.msg_err_fmr_change_password_general);
                            }
                            break;
                    }

                }

                // The button is re-enabled before closing, which matters when the forced-close
                // dialog keeps this screen open.
                @Override
                public void onSuccess() {
                    // Enable button
                    mBinder.confirmButton.setEnabled(true);

                    // Close frm
                    closeDoneAndReturnData();
                }
            });
        } else {
            // Enable button
            mBinder.confirmButton.setEnabled(true);
        }


    }

    //region Check data inserted by user for password change
    private boolean check() {
        // Fields are trimmed, so a value of only spaces counts as empty; changePassword trims the
        // same way, so the values sent match the values checked.
        String oldPwd = StringUtils.trim(mBinder.txtOldPwd.getText().toString());
        String newPwd = StringUtils.trim(mBinder.txtNewPwd.getText().toString());
        String newPwdCheck = StringUtils.trim(mBinder.txtNewPwdCheck.getText().toString());

        // Checks old pwd
        if (oldPwd.isEmpty()) {
            // Checks run in field order and stop at the first failure, so focus and the error mark
            // land on the topmost invalid field.
            mBinder.txtOldPwd.requestFocus();
            mBinder.txtOldPwd.setError(getString(R.string.msg_err_fmr_change_password_value_required));
            return false;
        }

        // Checks new pwd
        if (newPwd.isEmpty()) {
            mBinder.txtNewPwd.requestFocus();
            mBinder.txtNewPwd.setError(getString(R.string.msg_err_fmr_change_password_value_required));
            return false;
        }

        // Checks new pwd check
        if (newPwdCheck.isEmpty()) {
            mBinder.txtNewPwdCheck.requestFocus();
            mBinder.txtNewPwdCheck.setError(getString(R.string.msg_err_fmr_change_password_value_required));
            return false;
        }

        // Checks new pwd and pwd check
        if (!newPwdCheck.equals(newPwd)) {
            // The match is exact after trimming and case-sensitive: "abc" and " abc " match, while
            // "abc" and "Abc" fail here.
            mBinder.txtNewPwdCheck.requestFocus();
            mBinder.txtNewPwdCheck.setError(getString(R.string.msg_err_fmr_change_password_invalid_value));
            return false;
        }

        return true;
    }
    //endregion


    //region Additional method

    private void closeDoneAndReturnData() {

        // Forced close waits for the user to confirm the dialog, then ends the app without setting
        // a result.
        if (mForceClose) {
            showDialog(getString(R.string.msg_fmr_change_password_done_restart_app), getString(R.string.lbl_ok), new MessageDialog.DialogCallback() {
                @Override
                public void onPositiveButton(String str) {
                    closeAppWithoutMessage(false);
                }
            });

        } else {
            showToast(R.string.msg_fmr_change_password_done);

            // Set returned data
            Bundle bundle = new Bundle();
            // The flag travels inside a Bundle added to the intent, so the caller reads it under
            // RETURN_PASSWORD_CHANGED together with RESULT_OK.
            bundle.putBoolean(RETURN_PASSWORD_CHANGED, true);
            Intent returnIntent = new Intent();
            returnIntent.putExtras(bundle);

            // Return with the optional data
            setFrmResult(RESULT_OK, returnIntent);

            // Close current activity
            finish();
        }
    }
    // endregion
}
