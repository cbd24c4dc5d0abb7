/*
 * Three buttons drive the three steps. The methods section appears only after the contact methods
 * load, and the code section appears only after a code has been sent. mUser is set in the first
 * step and used in both later requests. Once methods load, the user field is locked, so mUser
 * cannot fall out of step with what is shown. Each server call shows a waiting dialog, and both
 * the success and failure paths dismiss it; failures go through showError.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.sync.model.request.ReqResetPasswordReset;
import com.belsaro.mdc.android.sync.model.request.ReqResetPasswordSendOTP;
import com.belsaro.mdc.android.sync.model.response.GOALRespContactMethod;

import java.util.List;

/**
 * Password reset in three steps: the server lists the ways to reach the user (e-mail, SMS), sends a
 * one-time code through the chosen one, and takes the code with the new password. On success the
 * form returns RESULT_OK and the user signs in with the new password.
 */
public class FrmResetPassword extends MdcBaseActivity {
    public static final String TAG = "FRM_RESET_PASSWORD";

    private EditText mTxtUser;
    private View mLlMethods;
    private RadioGroup mRgMethods;
    private View mLlReset;
    private EditText mTxtCode;
    private EditText mTxtNewPwd;
    /**
     * This stays empty until the first step runs. It is reused by sendCode and resetPassword.
     */
    private String mUser = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_reset_password);
        setTitle(R.string.title_frm_reset_password);

        mTxtUser = findViewById(R.id.txtResetUser);
        mLlMethods = findViewById(R.id.llResetMethods);
        mRgMethods = findViewById(R.id.rgResetMethods);
        mLlReset = findViewById(R.id.llResetPassword);
        mTxtCode = findViewById(R.id.txtResetCode);
        mTxtNewPwd = findViewById(R.id.txtResetNewPwd);

        findViewById(R.id.btnResetMethods).setOnClickListener(v -> loadContactMethods());
        findViewById(R.id.btnResetSend).setOnClickListener(v -> sendCode());
        findViewById(R.id.btnResetPassword).setOnClickListener(v -> resetPassword());
    }

    @Override
    protected boolean isAutoSyncForm() {
        return false;
    }

    private void loadContactMethods() {
        // mUser is stored before the empty check, so a failed check leaves it empty.
        mUser = StringUtils.trim(mTxtUser.getText().toString());
        if (mUser.isEmpty()) {
            mTxtUser.setError(getString(R.string.msg_general_value_required));
            return;
        }
        ProgressDialog.showWaitingDialog(this);
        AppSyncProcess.getInstance().resetPasswordContactMethods(mUser, new AppSyncProcess.ResetPasswordMethodsCallback() {
            @Override
            public void onSuccess(List<GOALRespContactMethod> contactMethods) {
                ProgressDialog.dismissDialogs();
                // With no methods, only a toast is shown. The methods section stays hidden and the
                // user field stays editable, so the user can try another name.
                if (contactMethods.isEmpty()) {
                    showToast(R.string.msg_frm_reset_password_no_method);
                    return;
                }
                // This clears buttons left from an earlier load, so the group holds only the
                // methods from this response.
                mRgMethods.removeAllViews();
                for (GOALRespContactMethod method : contactMethods) {
                    RadioButton button = new RadioButton(FrmResetPassword.this);
                    // RadioGroup selects and reports its checked button by view id, so each button
                    // needs a unique one. The method's id is kept in the tag for sendCode.
                    button.setId(View.generateViewId());
                    button.setText(method.getType() + " " + method.getValue());
                    button.setTag(method.getId());
                    mRgMethods.addView(button);
                }
                // The first method is checked in advance, so sendCode finds a checked button
                // without the user choosing one.
                mRgMethods.check(mRgMethods.getChildAt(0).getId());
                // Locking the user field keeps the shown name equal to mUser for the later steps.
                mTxtUser.setEnabled(false);
                mLlMethods.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(String errorStatus, String errorMessage) {
                showError(errorStatus, errorMessage);
            }
        });
    }

    private void sendCode() {
        // This depends on the preselection done in loadContactMethods; the tag carries the id of
        // the chosen method.
        RadioButton method = findViewById(mRgMethods.getCheckedRadioButtonId());
        ProgressDialog.showWaitingDialog(this);
        AppSyncProcess.getInstance().resetPasswordSendOTP(new ReqResetPasswordSendOTP(mUser, (String) method.getTag()), new AppSyncProcess.ResetPasswordSendOPTCallback() {
            @Override
            public void onSuccess() {
                ProgressDialog.dismissDialogs();
                showToast(R.string.msg_frm_reset_password_code_sent);
                // The code section is revealed, and the methods section stays visible so a code
                // can be sent again.
                mLlReset.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(String errorStatus, String errorMessage) {
                showError(errorStatus, errorMessage);
            }
        });
    }

    private void resetPassword() {
        String code = StringUtils.trim(mTxtCode.getText().toString());
        String newPwd = StringUtils.trim(mTxtNewPwd.getText().toString());
        // The code is checked before the password, so only the first empty field is marked.
        if (code.isEmpty()) {
            mTxtCode.setError(getString(R.string.msg_general_value_required));
            return;
        }
        if (newPwd.isEmpty()) {
            mTxtNewPwd.setError(getString(R.string.msg_general_value_required));
            return;
        }
        ProgressDialog.showWaitingDialog(this);
        AppSyncProcess.getInstance().resetPasswordReset(new ReqResetPasswordReset(mUser, code, newPwd), new AppSyncProcess.ResetPasswordResetCallback() {
            @Override
            public void onSuccess() {
                ProgressDialog.dismissDialogs();
                showToast(R.string.msg_frm_reset_password_done);
                // No data is returned; the caller only needs RESULT_OK.
                setFrmResult(RESULT_OK, null);
                finish();
            }

            @Override
            public void onFailure(String errorStatus, String errorMessage) {
                showError(errorStatus, errorMessage);
            }
        });
    }

    // The server's message, or its status when it gave none
    private void showError(String errorStatus, String errorMessage) {
        // This closes the waiting dialog shown by the step that failed. For example, a message of
        // "  " trims to empty, so the status is shown instead.
        ProgressDialog.dismissDialogs();
        showToast(StringUtils.trim(errorMessage).isEmpty() ? errorStatus : errorMessage);
    }
}
