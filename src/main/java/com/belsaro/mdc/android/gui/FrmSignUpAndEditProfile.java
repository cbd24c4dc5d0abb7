package com.belsaro.mdc.android.gui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;

/**
 * Sign-up of a new user (name, surname, e-mail, password). It returns RESULT_OK with
 * "keyreturnsignedup", "keyreturnsignedin" (the server signed the new user in) and the credentials
 * "keyusername" and "keypwd", so the sign-in screen can go on. The only caller, the sign-in
 * screen, opens it signed out, so it has no profile editing.
 */
public class FrmSignUpAndEditProfile extends MdcBaseActivity {
    public static final String TAG = "FRM_SIGNUP_AND_EDIT_PROFILE";
    public static final String RETURN_SIGNED_UP = "keyreturnsignedup";
    public static final String RETURN_SIGNED_IN = "keyreturnsignedin";
    public static final String RETURN_USER_NAME = "keyusername";
    public static final String RETURN_PWD = "keypwd";

    private EditText mTxtEmail;
    private EditText mTxtName;
    private EditText mTxtSurname;
    private EditText mTxtPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_sign_up_and_edit_profile);

        mTxtEmail = findViewById(R.id.txtSignupEmail);
        mTxtName = findViewById(R.id.txtSignupName);
        mTxtSurname = findViewById(R.id.txtSignupSurname);
        mTxtPwd = findViewById(R.id.txtSignupPwd);

        setTitle(R.string.title_frm_signup);
        findViewById(R.id.btnSignupSave).setOnClickListener(v -> signup());
    }

    @Override
    protected boolean isAutoSyncForm() {
        return false;
    }

    /** The value of a required field, or null when it is empty (the field then says so). */
    private String required(EditText field) {
        String value = StringUtils.trim(field.getText().toString());
        if (value.isEmpty()) {
            field.requestFocus();
            field.setError(getString(R.string.msg_general_value_required));
            return null;
        }
        return value;
    }

    private void signup() {
        // In the order of the screen; the first empty one stops the sign-up
        final String name = required(mTxtName);
        final String surname = name == null ? null : required(mTxtSurname);
        final String email = surname == null ? null : required(mTxtEmail);
        final String pwd = email == null ? null : required(mTxtPwd);
        if (pwd == null) {
            return;
        }
        ProgressDialog.showWaitingDialog(this);
        AppSyncProcess.getInstance().signup(email, name, surname, pwd, "", "", AppLogin.LoginMethod.B2C_CUSTOM, true, new AppSyncProcess.SignupCallback() {
            @Override
            public void onSuccess(Signup signup, Signin signin) {
                ProgressDialog.dismissDialogs();
                Intent result = new Intent();
                result.putExtra(RETURN_SIGNED_UP, true);
                result.putExtra(RETURN_SIGNED_IN, signin != null && signup != null && !signup.isVerificationCodeSent());
                result.putExtra(RETURN_USER_NAME, email);
                result.putExtra(RETURN_PWD, pwd);
                setFrmResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onFailure(String errorStatus, String errorMessage, SignupExtraData extraData) {
                ProgressDialog.dismissDialogs();
                showToast(getString(R.string.msg_frm_signup_err, StringUtils.trim(errorMessage).isEmpty() ? errorStatus : errorMessage));
            }
        });
    }
}
