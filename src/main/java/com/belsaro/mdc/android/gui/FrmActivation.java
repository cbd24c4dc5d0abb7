package com.belsaro.mdc.android.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.UserManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.fancybuttons.FancyButton;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.AppUpdater;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.helper.StatusBarHelper;
import com.belsaro.mdc.android.gui.panel.PanelPrivacyAndTerms;
import com.belsaro.mdc.android.support.os.OSHandler;

/**
 * Activation screen: reads an activation code, activates by token, runs a full data sync, then
 * hands the outcome back to the caller through returnData.
 */
public class FrmActivation extends MdcBaseActivity {
    //region Constants and fields
    public final static String RETURN_STATUS_ACTIVATED = "ACTIVATION_RETURN_STATUS_ACTIVATED";
    public final static String RETURN_STATUS_ERROR = "ACTIVATION_RETURN_STATUS_ERROR";
    // Constants
    public final static String TAG = "FRM_ACTIVATION";
    /**
     * Key looked up in the managed app restrictions bundle to pre-fill the code and start
     * activation without user input.
     */
    private static final String APP_CONFIG_ACTIVATIONCODE_KEY = "activationcode";
    // Private ui field
    private LinearLayout llMainLogin = null;
    private TextView txtSyncMessage;
    private EditText txtActivationCode;
    private EditText txtEmail;
    private EditText txtPwd;
    private FancyButton btnActivation;
    private LinearLayout llActivationCode;
    private LinearLayout llActivationEmailPwd;
    // Private field
    private String mActivationCode = "";
    private String mEmail = "";
    private String mPwd = "";

    //endregion


    //region Main life cycle override
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set main view
        setContentView(R.layout.frm_activation);

        // Inputs take the edit foreground as accent, the same color passed to the privacy and
        // terms panel below.
        ColorHelper.applyAccentColor(getRootView(), getResources().getColor(R.color.frm_login_signup_edit_foreground));
        // Status bar icons follow the edit background so they stay readable: light icons on a dark
        // background, dark icons otherwise.
        if (ColorHelper.isColorDark(getColor(R.color.frm_login_signup_edit_background))) {
            StatusBarHelper.setIconStyle(FrmActivation.this, StatusBarHelper.StatusBarIconStyle.LIGHT);
        } else {
            StatusBarHelper.setIconStyle(FrmActivation.this, StatusBarHelper.StatusBarIconStyle.DARK);
        }


        // Inflate ui
        LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
        llMainLogin = (LinearLayout) findViewById(R.id.llMainLogin);

        // Get login type
        AppLogin mAppLogin = AppLogin.getInstance();

        // Change icon and header text
        ImageView headerIcon = (ImageView) findViewById(R.id.headerIcon);
        // Every header variant is hidden first, then only the login logo is shown again.
        headerIcon.setVisibility(View.GONE);

        ImageView headerLogoAbout = (ImageView) findViewById(R.id.headerLogoAbout);
        headerLogoAbout.setVisibility(View.GONE);

        ImageView headerLogoLogin = (ImageView) findViewById(R.id.headerLogoLogin);
        headerLogoLogin.setVisibility(View.GONE);

        TextView headerText = (TextView) findViewById(R.id.headerText);
        headerText.setVisibility(View.GONE);

        headerLogoLogin.setVisibility(View.VISIBLE);

        // Show app version info
        TextView headerVersion = (TextView) findViewById(R.id.headerVersionText);
        headerVersion.setText("Ver. 4.0.0-10353 (10353)");

        // Get linear layout view for Activation by code and via username e pwd
        llActivationCode = (LinearLayout) findViewById(R.id.llActivationCode);
        llActivationEmailPwd = (LinearLayout) findViewById(R.id.llActivationEmailPwd);

        // Only the code entry block is visible; the email and password block stays hidden,
        // although those fields are still read.
        llActivationCode.setVisibility(View.VISIBLE);
        llActivationEmailPwd.setVisibility(View.GONE);

        // Get text view to show messages during activation
        txtSyncMessage = (TextView) findViewById(R.id.bottomSyncMessageLbl);
        // Get edit text to set values for activationCode, email and pwd
        txtActivationCode = (EditText) findViewById(R.id.txtActivationCode);
        txtEmail = (EditText) findViewById(R.id.txtUser);
        txtPwd = (EditText) findViewById(R.id.txtPwd);

        // Set activation button listener
        btnActivation = (FancyButton) findViewById(R.id.btnActivation);
        btnActivation.setOnClickListener(v -> {
            // AntiDblClick
            if (!PreventDblClick.canClick("ActivationDialog.btnActivation")) {
                return;
            }

            // Checks for privacy and terms
            if (PanelPrivacyAndTerms.checkPrivacyAndTerms(FrmActivation.this)) {
                activation();
            }
        });

        // Show privacy and terms panel
        PanelPrivacyAndTerms.Type privacyAndTermsType;
        // Any activation type other than TOKEN gets the B2C panel; TOKEN gets the B2B one.
        if(mAppLogin.getActivationType() != AppLogin.ActivationType.TOKEN){
            privacyAndTermsType = PanelPrivacyAndTerms.Type.B2C_LOGIN;
        }else{
            privacyAndTermsType = PanelPrivacyAndTerms.Type.B2B_LOGIN;
        }
        PanelPrivacyAndTerms.setPrivacyAndTermsPanel(this, llMain, privacyAndTermsType, getResources().getColor(R.color.frm_login_signup_edit_foreground));

        // Show ui
        llMainLogin.setVisibility(View.VISIBLE);

        // A code given through the managed app configuration activates on its own
        checkForAutoActivation();



    }
    //endregion

    @Override
    protected boolean isAutoSyncForm() {
        return false;
    }

    //region Activation and login method
    private void activation(){
        // Every activation from this screen goes through the token flow.
        activateToken();
    }
    //endregion

    //region Methods to check for updates
    @Override
    public void onResume() {
        super.onResume();

        // Check for update
        AppUpdater.getInstance().checkUpdate(this);
    }
    //endregion

    //region Override back pressed system button
    @Override
    public void onBackPressed() {
        // Return to parent process
        returnData(false, false, false);
    }
    //endregion


    //region Check data inserted by user to proceed with activation
    private boolean check() {
        // Validates mActivationCode as last stored by the caller; an empty code shows a toast and
        // no request is sent.
        if (!mActivationCode.isEmpty()) {
            return true;
        } else {
            showToast(getString(R.string.msg_activation_dialog_code_required));
            return false;
        }
    }
    //endregion

    //region Logic for automatic APP login via AppConfiguration feature (automatic activation)
    private void checkForAutoActivation() {

        // Handler to send activation message
        OSHandler activationHandler = new OSHandler() {
            // Fills the field and calls activation() directly, so this path skips the double click
            // guard and the privacy and terms check of the button.
            @Override
            public void handleMessage(Message msg) {
                String activationCode = (String) msg.obj;

                // Set activation code in the apposite editText
                txtActivationCode.setText(activationCode);

                // Start automatic login procedure
                activation();
            }
        };

        // Check if current phone have AppConfiguration available
        UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        // Each missing piece (manager, bundle, key, value) is only logged; the user can still
        // enter the code by hand.
        if (userManager != null) {

            // Get app restriction bundle
            Bundle applicationRestrictions = userManager.getApplicationRestrictions(getPackageName());

            // Check app restriction
            if (applicationRestrictions != null) {

                // Check if app restrictions contain the key activationcode
                if (applicationRestrictions.containsKey(APP_CONFIG_ACTIVATIONCODE_KEY)) {

                    // Get key value
                    String activationCode = StringUtils.trim(applicationRestrictions.getString(APP_CONFIG_ACTIVATIONCODE_KEY));

                    // check if value is not empty
                    if (!activationCode.isEmpty()) {

                        // Prepare message with activation code
                        Message activationMessage = activationHandler.obtainMessage();
                        // The trimmed, non-empty code travels in msg.obj; the 500 ms delay lets
                        // the view finish loading before the field is set.
                        activationMessage.obj = activationCode;

                        // Send message with activation code to allow the view to load
                        activationHandler.sendMessageDelayed(activationMessage, 500);

                    } else {
                        Logger.d(TAG, "AppConfig - Bundle key " + APP_CONFIG_ACTIVATIONCODE_KEY + " is empty");
                    }
                } else {
                    Logger.d(TAG, "AppConfig - Restriction bundle not contain key " + APP_CONFIG_ACTIVATIONCODE_KEY);
                }

            } else {
                Logger.d(TAG, "AppConfig - Restriction bundle is null");
            }
        } else {
            Logger.d(TAG, "AppConfig - Restriction manager is null");
        }
    }
    //endregion

    // region Function to manage the UI during sync process

    private void activationMessage(String message) {
        txtSyncMessage.setText(message);
    }

    /**
     * Success moves on to the full data sync; failure makes the input fields editable again.
     */
    private void endActivation(boolean isActivated) {
        if (isActivated) {
            syncAllData();
        } else {
            enableUi();
        }
    }
    //endregion

    // region Function to manage login error and login info

    private void enableUi() {
        //Activate edit text for activation data
        txtActivationCode.setEnabled(true);
        txtEmail.setEnabled(true);
        txtPwd.setEnabled(true);
    }

    /**
     * Also clears the status text so an old message is not left showing.
     */
    private void disableUi() {
        //Deactivate edit text for activation data
        txtActivationCode.setEnabled(false);
        txtEmail.setEnabled(false);
        txtPwd.setEnabled(false);

        // Hide internal message
        txtSyncMessage.setText("");
    }

    //endregion

    //region Logic for activation

    /**
     * Methods to handle activation by token and show empty screen to proceed with sync data process
     */
    private void activateToken() {

        // Get values from edit text
        mActivationCode = StringUtils.trim(txtActivationCode.getText().toString());
        mEmail = StringUtils.trim(txtEmail.getText().toString());
        mPwd = StringUtils.trim(txtPwd.getText().toString());

        // Check inserted data
        if (check()) {
            // Show progress dialog
            ProgressDialog.showWaitingDialog(this);

            // Activate app
            AppSyncProcess.getInstance().activationByToken(mActivationCode, new AppSyncProcess.ActivationCallback() {
                @Override
                public void onFailure(String code, String message) {
                    ProgressDialog.dismissDialogs();
                    // An already active user only gets a message: no sync starts and enableUi is
                    // not called.
                    if (code.equals("REDIRECT_USER_ALREADY_ACTIVE")) {
                        activationMessage(getString(R.string.msg_activation_dialog_code_already_exist));
                    } else {
                        // Every other failure code is reported as an invalid code.
                        activationMessage(getString(R.string.msg_activation_dialog_invalid_code));
                        endActivation(false);
                    }
                }

                @Override
                public void onSuccess() {
                    // The waiting dialog closes before the sync, which opens its own progress
                    // dialog.
                    ProgressDialog.dismissDialogs();
                    endActivation(true);
                }
            });
        }
    }
    //endregion

    //region Logic for activation with email and password
    /**
     * Methods to handle full activation and show empty screen to proceed with sync data process
     */
    private void activateSmartVodafone() {

        // Get values from edit text
        mEmail = StringUtils.trim(txtEmail.getText().toString());
        mPwd = StringUtils.trim(txtPwd.getText().toString());

        // Check inserted data
        if (check()) {
            // Show progress dialog
            ProgressDialog.showWaitingDialog(this);


            // Activate app
            AppSyncProcess.getInstance().activationSmartVodafone(mEmail, mPwd, new AppSyncProcess.ActivationCallback() {
                @Override
                public void onSuccess() {
                    ProgressDialog.dismissDialogs();
                    endActivation(true);
                }

                @Override
                public void onFailure(String code, String message) {
                    ProgressDialog.dismissDialogs();
                    // An expired password clears the field; after OK the change password screen
                    // opens as a forced change that closes the app once done.
                    if (code.equals("PASSWORD_EXPIRED")) {
                        txtPwd.setText("");
                        showDialog(getString(R.string.msg_frm_mdc_app_password_expired_change_required), getString(R.string.lbl_ok), new MessageDialog.DialogCallback() {
                            @Override
                            public void onPositiveButton(String str) {
                                Bundle bundle = new Bundle();
                                bundle.putString(FrmChangePassword.EXTRA_SERVER_USER, mEmail);
                                bundle.putBoolean(FrmChangePassword.EXTRA_FORCE_CHANGE, true);
                                bundle.putBoolean(FrmChangePassword.EXTRA_FORCE_CLOSE, true);
                                showForm(FrmChangePassword.class, bundle, null);
                            }
                        });


                    } else if (message.equals("REDIRECT_USER_ALREADY_ACTIVE")) {
                        activationMessage(getString(R.string.msg_activation_dialog_code_already_exist));
                    } else {
                        activationMessage(getString(R.string.msg_activation_dialog_invalid_code));
                        endActivation(false);
                    }
                }
            });
        }


    }
    //endregion

    //region Logic for GProducts activation
    /**
     * Methods to handle full GProducts activation and show empty screen to proceed with sync data process
     */
    private void activateGProducts() {

        // Get values from edit text
        mEmail = StringUtils.trim(txtEmail.getText().toString());
        mPwd = StringUtils.trim(txtPwd.getText().toString());

        // Check inserted data
        if (check()) {
            // Show progress dialog
            ProgressDialog.showWaitingDialog(this);

            // Activate app
            AppSyncProcess.getInstance().activationGProducts(mEmail, mPwd, new AppSyncProcess.ActivationCallback() {
                @Override
                public void onFailure(String code, String message) {
                    ProgressDialog.dismissDialogs();
                    // Fields are re-enabled before branching, so every failure path leaves the
                    // input editable.
                    endActivation(false);
                    if (code.equals("PASSWORD_EXPIRED")) {
                        txtPwd.setText("");
                        showDialog(getString(R.string.msg_frm_mdc_app_password_expired_change_required), getString(R.string.lbl_ok), new MessageDialog.DialogCallback() {
                            @Override
                            public void onPositiveButton(String str) {
                                // EXTRA_FORCE_CLOSE is not set here, so after a successful change
                                // the password screen returns a result instead of closing the app.
                                Bundle bundle = new Bundle();
                                bundle.putString(FrmChangePassword.EXTRA_SERVER_USER, mEmail);
                                bundle.putBoolean(FrmChangePassword.EXTRA_FORCE_CHANGE, true);
                                showForm(FrmChangePassword.class, bundle, null);
                            }
                        });


                    } else if (message.equals("REDIRECT_USER_ALREADY_ACTIVE")) {
                        activationMessage(getString(R.string.msg_activation_dialog_code_already_exist));
                    } else {
                        activationMessage(getString(R.string.msg_activation_dialog_invalid_code));
                    }

                }

                @Override
                public void onSuccess() {
                    ProgressDialog.dismissDialogs();
                    endActivation(true);
                }
            });
        }
    }
    //endregion

    //region Logic to start sync
    private void syncAllData() {
        AppSyncProcess appSyncProcess = AppSyncProcess.getInstance();

        // Start sync data process
        boolean syncInProgress = appSyncProcess.syncDataAll(this, new AppSyncProcess.SyncDataCallback() {
            @Override
            public void onStartContest(int stageContest) {
                if (stageContest == CONTEST_TYPE_BUNDLE_DOWNLOAD) {
                    // Other stage numbers show nothing.
                    showSyncBundleToast();
                }
            }

            // Logs in as B2B before returning; the caller gets RESULT_OK with activated true and
            // error true.
            @Override
            public void onSuccess(boolean downloadDone, boolean standByMode, int iTotBundles, AppSyncProcess.DataChanged clsDataChanged) {
                // Close progress dialogs
                closeProgressDialogs();

                // Set the login type to B2B
                AppLogin.getInstance().login(AppLogin.LoginMethod.B2B);

                // Return activation result
                returnData(true, true, true);
            }

            // The restart is requested first, then RESULT_OK with activated false and error true
            // is set and the screen finishes.
            @Override
            public void onFailure() {

                // Close progress dialogs
                closeProgressDialogs();

                // Close the app showing a message
                restartAppWithDefaultMessage();

                // Return activation result
                returnData(true, false, true);
            }
        });


        // Check if sync is in progress
        if (syncInProgress) {
            // The progress dialog opens only when syncDataAll reports that a sync started.
            showProgressSyncDialog();
        }
    }
    //endregion

    // region Additional method

    /**
     * Return data to main activity
     *
     * @param refreshData
     */
    private void returnData(boolean refreshData, boolean activated, boolean error) {

        // Set return code
        int rerturnCode = (refreshData ? RESULT_OK : RESULT_CANCELED);

        // Set returned data
        Intent returnIntent = new Intent();
        // refreshData picks the result code (true gives RESULT_OK, false RESULT_CANCELED);
        // activated and error go as boolean extras under the RETURN_STATUS keys. Back press sends
        // false for all three.
        returnIntent.putExtra(RETURN_STATUS_ACTIVATED, activated);
        returnIntent.putExtra(RETURN_STATUS_ERROR, error);

        // Return with the optional data
        setFrmResult(rerturnCode, returnIntent);

        // Close current activity
        finish();
    }

    // endregion
}
