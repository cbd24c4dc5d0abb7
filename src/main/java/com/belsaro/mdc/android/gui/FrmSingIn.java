/*
 * Runs the sign-in screen, which offers password login, guest login, four social providers
 * (Google, Facebook, Microsoft, Auth0) and a three-step SMS login. Each path ends in a backend
 * sign-in through AppSyncProcess. On success it applies any extra data sent by the server, runs a
 * full data sync and finishes with a result asking the caller to refresh. On failure it logs out
 * AppLogin and shows a message. Flags set in onCreate decide which panels and buttons appear, and
 * mUiStatus records which of three top-level layouts is visible, which back navigation depends on.
 * The Facebook and Google clients are created in onCreate, before their results can reach
 * onActivityResult.
 */
package com.belsaro.mdc.android.gui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.auth0.android.result.UserProfile;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belsaro.android.fancybuttons.FancyButton;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.KeyboardUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.AppUpdater;
import com.belsaro.mdc.android.goalservices.GoalServiceSendSms;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.helper.StatusBarHelper;
import com.belsaro.mdc.android.gui.panel.PanelPrivacyAndTerms;
import com.belsaro.mdc.android.support.auth0.Auth0Manager;
import com.belsaro.mdc.android.support.msal.MsalAuthListener;
import com.belsaro.mdc.android.support.msal.MsalAuthManager;
import com.belsaro.mdc.android.support.os.OSHandler;
import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.SigninExtraData;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;
import com.belsaro.mdc.android.util.PinGeneratorUtil;
import com.microsoft.identity.client.IAuthenticationResult;

import in.aabhasjindal.otptextview.OtpTextView;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class FrmSingIn extends MdcBaseActivity {

	/**
	 * Key of the boolean extra in the result intent built by endLogin; it carries endLogin's
	 * activateSync argument back to the caller.
	 */
	public static final String RETURN_REFRESH_ALL  = "keyreturnrefreshall";
	/**
	 * Length of the numeric PIN generated in loginSmsValidatingCode; the code typed in the OTP
	 * field must equal the whole PIN.
	 */
	private static final int SMS_LOGIN_PIN_DIGITS_COUNT = 6;
	/**
	 * Suffix placed after an E.164 phone number and "@" to form the username of an SMS account;
	 * the same formula is rebuilt in three methods and must stay identical in each.
	 */
	private static final String SMS_LOGIN_DUMMY_DOMAIN_FOR_USER_GENERATED = "smssignup.it";

	// Tag for logs
	public static final String TAG = "FRM_LOGIN";

	/**
	 * Message types handled by message(); any other value falls to the switch's default branch and
	 * nothing is shown.
	 */
	private static final int MSG_TYPE_BOTTOMTEXT = 1;
	private static final int MSG_TYPE_TOAST      = 3;



	/**
	 * These flags are fixed in onCreate and only control visibility and which SDK clients get
	 * created; every button still receives its click listener even when hidden.
	 */
	private boolean mCustomLoginEnabled;
	/**
	 * A value of 1 forces the user/password panel and its sign-in button to show even with social
	 * login on; 0 with social login on shows the toggle label instead.
	 */
	private int     mCustomLoginType;
	private boolean mSocialLoginEnabled;
	private boolean mFacebookLoginEnabled;
	private boolean mGoogleLoginEnabled;
	private boolean mMicrosoftLoginEnabled;
	private boolean mAuth0LoginEnabled;
	private boolean mSmsLoginEnabled;
	private boolean mGuestEnabled;

	private LinearLayout  llMainLogin              = null;
	private LinearLayout  llMainSms                = null;
	private LinearLayout  llSmsConfirm             = null;

	private LinearLayout  llCustomLogin            = null;
	private LinearLayout  llSocialLogin            = null;
	private LinearLayout  llLoginUserPassword      = null;
	private LinearLayout  llSignup                 = null;
	private LinearLayout  llLoginWithUserAndPasswordOrSSO = null;
	private LinearLayout  llCustomSigninButton = null;
	private TextInputLayout txtUserIL                = null;
	private TextInputLayout txtPwdIL                 = null;
	private EditText      txtUser                  = null;
	private EditText      txtPwd                   = null;
	private CheckBox      chkRememberMe            = null;
	private TextView      lblExtraButtonCH         = null;
	private FancyButton   btnSignupCH              = null;
	private TextView      lblPasswordRecoverCH     = null;
	private TextView      txtMessage               = null;
	private TextView      lblLoginAsGuest          = null;
	private TextView lblLoginWithUserAndPasswordOrSSO = null;
	private FancyButton btnCustomLogin = null;

	private FancyButton btnFacebookLogin = null;
	private FancyButton btnGoogleLogin = null;
	private FancyButton btnMicrosoftLogin = null;
	private FancyButton btnAuth0Login = null;
	private FancyButton btnSmsLogin = null;
	/**
	 * Created by initFacebookLogin only when Facebook login is enabled; onActivityResult forwards
	 * every non-Google result to it.
	 */
	private CallbackManager mFacebookCallbackManager = null;


    // GOOGLE LOGIN
    private GoogleSignInClient mGoogleSignInClient = null;
    /**
     * Request code that googleLoginOnClick passes to startActivityForResult and that
     * onActivityResult matches to recognise the Google result.
     */
    private final static int REQUEST_CODE_GOOGLE_SIGN_IN = 8659;

    /**
     * Binds the views, applies the flags to visibility, wires the click listeners, pre-fills
     * remembered or externally supplied credentials, creates the enabled SDK clients and shows the
     * main login layout. Each sign-in listener first passes PreventDblClick and then the
     * privacy-and-terms check before starting its flow.
     */
    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_signin);

		ColorHelper.applyAccentColor(getRootView(), getResources().getColor(R.color.frm_login_signup_edit_foreground));

		// Chooses the status bar icon style to contrast with the edit background: a dark
		// background gets light icons, any other gets dark ones.
		if (ColorHelper.isColorDark(getColor(R.color.frm_login_signup_edit_background))){
			StatusBarHelper.setIconStyle(this, StatusBarHelper.StatusBarIconStyle.LIGHT);
		}else{
			StatusBarHelper.setIconStyle(this, StatusBarHelper.StatusBarIconStyle.DARK);
		}


		/* LOGIN PROPERTIES at RUNTIME */
		mGoogleLoginEnabled = true;
		// With these values the social panel shows Google and Facebook, llCustomLogin is visible,
		// llLoginUserPassword and llCustomSigninButton evaluate to GONE, and the toggle label is
		// visible, so the screen opens on the social buttons.
		mFacebookLoginEnabled = true;
		mMicrosoftLoginEnabled = false;
		mAuth0LoginEnabled = false;
		mSmsLoginEnabled = false;
		mSocialLoginEnabled = true;
		mCustomLoginEnabled = true;
		mCustomLoginType = 0;
		mGuestEnabled = true;


		// llMain hosts the privacy panel; the three llMain* / llSmsConfirm layouts are the screens
		// switched by the show* methods at the bottom of the class.
		final LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
		llMainLogin = (LinearLayout) findViewById(R.id.llMainLogin);
		llMainSms = (LinearLayout) findViewById(R.id.llMainSms);
		llSmsConfirm  = (LinearLayout) findViewById(R.id.llSmsConfirm);
		final AppLogin appLogin = AppLogin.getInstance();
		final ImageView headerIcon = (ImageView) findViewById(R.id.headerIcon);
		// All header elements are hidden first and then only the login logo is shown again.
		headerIcon.setVisibility(View.GONE);
		final ImageView headerLogoAbout = (ImageView) findViewById(R.id.headerLogoAbout);
		headerLogoAbout.setVisibility(View.GONE);
		final ImageView headerLogoLogin = (ImageView) findViewById(R.id.headerLogoLogin);
		headerLogoLogin.setVisibility(View.GONE);
		TextView headerText = (TextView) findViewById(R.id.headerText);
		headerText.setVisibility(View.GONE);

		headerLogoLogin.setVisibility(View.VISIBLE);


			TextView headerVersionText = (TextView) findViewById(R.id.headerVersionText);
			headerVersionText.setText("Ver. 4.0.0-10353 (10353)");

		this.txtUserIL = (TextInputLayout) findViewById(R.id.txtUserIL);
        this.txtPwdIL = (TextInputLayout) findViewById(R.id.txtPwdIL);
        this.txtUser = (EditText) findViewById(R.id.txtUser);
		this.txtPwd = (EditText) findViewById(R.id.txtPwd);
		this.txtMessage = (TextView) findViewById(R.id.txtMessage);
		this.txtMessage.setText("");

		// CHECK REMEMBER ME (USER DATA )
				this.chkRememberMe = (CheckBox) findViewById(R.id.chkRememberMe);
				// Remember-me starts visible and checked; customLogin reads its state only while
				// it is visible, otherwise it treats it as unchecked.
				chkRememberMe.setVisibility(View.VISIBLE);
				chkRememberMe.setChecked(true);
				chkRememberMe.setEnabled(true);

		this.llCustomLogin = (LinearLayout) findViewById(R.id.llCustomLogin);
		// Visible when custom login is enabled or the type is 1; with the flags above this is
		// true.
		this.llCustomLogin.setVisibility(( mCustomLoginEnabled || mCustomLoginType == 1 ? View.VISIBLE: View.GONE));
		this.llLoginUserPassword = (LinearLayout) findViewById(R.id.llLoginUserPassword);
		// Example: social on and type 0 gives !true || false, so the panel starts GONE; turning
		// social off or setting type 1 shows it.
		this.llLoginUserPassword.setVisibility((!mSocialLoginEnabled || mCustomLoginType == 1) ? View.VISIBLE : View.GONE);

		this.llLoginWithUserAndPasswordOrSSO  = (LinearLayout) findViewById(R.id.llLoginWithUserAndPasswordOrSSO);
		this.llLoginWithUserAndPasswordOrSSO.setVisibility(mSocialLoginEnabled && mCustomLoginType == 0 ? View.VISIBLE: View.GONE);

		this.lblLoginWithUserAndPasswordOrSSO = (TextView) findViewById(R.id.lblLoginWithUserAndPasswordOrSSO);
		// Swaps between the user/password panel with its sign-in button and the social panel, and
		// changes the label to offer the other mode. It uses llSocialLogin and
		// llCustomSigninButton, which are assigned further down in onCreate, before any click can
		// arrive.
		this.lblLoginWithUserAndPasswordOrSSO.setOnClickListener(v -> {
			if (llLoginUserPassword.getVisibility() == View.VISIBLE){
				llLoginUserPassword.setVisibility(View.GONE);
				llSocialLogin.setVisibility(View.VISIBLE);
				llCustomSigninButton.setVisibility(View.GONE);
				lblLoginWithUserAndPasswordOrSSO.setText(getString(R.string.lbl_frm_login_access_with_user_and_password));
			}else{
					llLoginUserPassword.setVisibility(View.VISIBLE);
					llSocialLogin.setVisibility(View.GONE);
				llCustomSigninButton.setVisibility(View.VISIBLE);
				lblLoginWithUserAndPasswordOrSSO.setText(getString(R.string.lbl_frm_login_access_with_sso));
			}

		});

		// facebook and google login button
		this.llSocialLogin = (LinearLayout) findViewById(R.id.llSocialLogin);
		this.llSocialLogin.setVisibility((mSocialLoginEnabled ? View.VISIBLE : View.GONE));

        this.btnFacebookLogin = (FancyButton) findViewById(R.id.facebook_login_button);
		this.btnFacebookLogin.setVisibility((mFacebookLoginEnabled ? View.VISIBLE : View.GONE));
		this.btnFacebookLogin.setOnClickListener(v -> {
			// Facebook uses PreventDblClick's default interval; the other buttons here pass 300.
			if (!PreventDblClick.canClick("FrmLogin.btnFacebookLogin")) return;
			if (!PanelPrivacyAndTerms.checkPrivacyAndTerms(FrmSingIn.this)) return;
			facebookLoginOnclick();
		});

		this.btnGoogleLogin = (FancyButton) findViewById(R.id.google_login_button);
		this.btnGoogleLogin.setVisibility( (mGoogleLoginEnabled ? View.VISIBLE : View.GONE));
		this.btnGoogleLogin.setOnClickListener(v -> {
			if (!PreventDblClick.canClick("FrmLogin.btnGoogleLogin", 300)) return;
			if (!PanelPrivacyAndTerms.checkPrivacyAndTerms(FrmSingIn.this)) return;
			googleLoginOnClick();
		});

		this.btnMicrosoftLogin = (FancyButton) findViewById(R.id.microsoft_login_button);
		this.btnMicrosoftLogin.setVisibility( (mMicrosoftLoginEnabled ? View.VISIBLE : View.GONE));
		this.btnMicrosoftLogin.setOnClickListener(v -> {
			if (!PreventDblClick.canClick("FrmLogin.btnMicrosoftLogin", 300)) return;
			if (!PanelPrivacyAndTerms.checkPrivacyAndTerms(FrmSingIn.this)) return;
			microsoftLoginOnClick();
		});

		this.btnAuth0Login = (FancyButton) findViewById(R.id.auth0_login_button);
		this.btnAuth0Login.setVisibility( (mAuth0LoginEnabled ? View.VISIBLE : View.GONE));
		this.btnAuth0Login.setOnClickListener(v -> {
			if (!PreventDblClick.canClick("FrmLogin.btnAuth0Login", 300)) return;
			if (!PanelPrivacyAndTerms.checkPrivacyAndTerms(FrmSingIn.this)) return;
			auth0LoginOnClick();
		});

		this.btnSmsLogin = (FancyButton) findViewById(R.id.sms_login_button);
		this.btnSmsLogin.setVisibility( (mSmsLoginEnabled ? View.VISIBLE : View.GONE));
		this.btnSmsLogin.setOnClickListener(v -> {
			if (!PreventDblClick.canClick("FrmLogin.btnSmsLogin", 300)) return;
			if (!PanelPrivacyAndTerms.checkPrivacyAndTerms(FrmSingIn.this)) return;
			smsLoginOnClick();
		});


		// LOGIN AS GUEST
        this.lblLoginAsGuest = (TextView) findViewById(R.id.lblLoginAsGuest);
        this.lblLoginAsGuest.setVisibility(mGuestEnabled ? View.VISIBLE : View.GONE);
        // Guest login skips the privacy check that the provider buttons perform.
        this.lblLoginAsGuest.setOnClickListener(v -> {
			if (!PreventDblClick.canClick("FrmLogin.lblLoginAsGuest", 300)) return;
			guestLoginClick();
		});

		// Uses the same rule as llLoginUserPassword so the fields and their sign-in button appear
		// and hide together.
		this.llCustomSigninButton = (LinearLayout) findViewById(R.id.llCustomSigninButton);
		this.llCustomSigninButton.setVisibility((!mSocialLoginEnabled || mCustomLoginType == 1 ? View.VISIBLE : View.GONE));
		this.btnCustomLogin = (FancyButton)findViewById(R.id.custom_signin_button);
		this.btnCustomLogin.setOnClickListener(v -> {
				if (!PreventDblClick.canClick("FrmLogin.btnCustomLogin", 300)) return;
				if (!PanelPrivacyAndTerms.checkPrivacyAndTerms(FrmSingIn.this)) return;
				customLogin(false);
			});


        // BUTTON (EXTRA BUTTON)
        this.lblExtraButtonCH = (TextView) findViewById(R.id.lblExtraButtonCH);
        this.lblExtraButtonCH.setVisibility(View.GONE);

        // The extra button appears only when its label resource is non-empty, and a click does
        // nothing when the link resource is empty. processLoginExtraData may later replace its
        // text and target with values sent by the server.
        String extraButtonText = getString(R.string.lbl_frm_login_extra_button);
        if (!extraButtonText.isEmpty()){
            this.lblExtraButtonCH.setVisibility(View.VISIBLE);
            this.lblExtraButtonCH.setText(extraButtonText);
            this.lblExtraButtonCH.setOnClickListener(v -> {
                    String sLink = getString(R.string.link_frm_login_extra_button);
                    if (!sLink.isEmpty()){
                        if (!PreventDblClick.canClick("FrmLogin.lblExtraButton", 300)) return;
                        // The page title is read from the label at click time, so it follows any
                        // text set later by processLoginExtraData.
                        FrmSingIn.this.openEmbeddedWebPage(FrmSingIn.this.lblExtraButtonCH.getText().toString(), sLink);
                    }
            });
        }

		// SEND FORM TO SIGNUP NEW USER
		this.llSignup  = (LinearLayout) findViewById(R.id.llSignup);
		this.btnSignupCH = (FancyButton) findViewById(R.id.btnSignupCH);
		// Opens the signup form; signup() decides from the returned data whether to finish or to
		// start a login.
		this.btnSignupCH.setOnClickListener(v -> {
				if (!PreventDblClick.canClick("FrmLogin.lblSignupCH", 300)) return;
				signup();
			});

		this.lblPasswordRecoverCH  = (TextView) findViewById(R.id.lblPasswordRecoverCH);
		this.lblPasswordRecoverCH.setOnClickListener(v -> {
				if (!PreventDblClick.canClick("FrmLogin.lblPasswordRecoverCH", 300)) return;
				recoverPassword();
			});

		llSignup.setVisibility(View.VISIBLE);
		lblPasswordRecoverCH.setVisibility(View.VISIBLE);
		// The username field is set up for email input with a matching hint.
		txtUserIL.setHint(getString(R.string.hint_frm_login_enter_email));
		this.txtUser.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		// TOKEN activation uses the B2B privacy panel and every other activation type uses the B2C
		// panel.
		PanelPrivacyAndTerms.Type privacyType = (appLogin.getActivationType() == AppLogin.ActivationType.TOKEN ? PanelPrivacyAndTerms.Type.B2B_LOGIN : PanelPrivacyAndTerms.Type.B2C_LOGIN);
        PanelPrivacyAndTerms.setPrivacyAndTermsPanel(FrmSingIn.this, llMain, privacyType, getResources().getColor(R.color.frm_login_signup_edit_foreground));

        try {
            // The last user is pre-filled only when remembering is enabled and a last user exists;
            // the guest account name is never copied into the field.
            boolean doSetDefaultLastLoggedUser = ( appLogin.isRememberUserAtLogin() && appLogin.isLastLoggedUser());
            if (doSetDefaultLastLoggedUser){
                String lastLoggedServerUser = appLogin.getLastLoggedServerUser();

                if (!lastLoggedServerUser.equalsIgnoreCase("guest")){
                    this.txtUser.setText(lastLoggedServerUser);
                }
            }



			// AUTOMATIC LOGIN FROM EXTERNAL APP
			if (appLogin.hasExternalLoginParams()){

				// External credentials fill both fields. After a 100 ms delay the external params
				// are cleared and a normal custom login runs with those field values.
				txtUser.setText(appLogin.getExternalUser());
				txtPwd.setText(appLogin.getExternalPwd());

				new OSHandler(){
					@Override
					public void handleMessage(Message msg) {
						appLogin.resetExternalLoginParams();
						customLogin(false);
					}
				}.sendEmptyMessageDelayed(0, 100);
			}



        }catch(Exception e){
            Logger.e(e);
        }



		// SDK clients are created only for enabled providers; onActivityResult checks the same
		// flags before using them.
		if (mFacebookLoginEnabled){
			initFacebookLogin();
		}

		if (mGoogleLoginEnabled){
			initGoogleLogin();
		}

		// Sets mUiStatus to MAIN_LOGIN before any back press can read it.
		showMainLogin();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Checks for an app update each time the screen returns to the foreground.
		AppUpdater.getInstance().checkUpdate(this);
	}

	@Override
	public void onBackPressed() {
		// In either SMS step, back returns to the main login layout. Otherwise the activity is
		// closed and endLogin(true, …) closes the app without a message.
		if (mUiStatus == UIStatus.SMS_ENTER_PHONE_NUMBER || mUiStatus == UIStatus.SMS_CODE_CONFIRM) {
			showMainLogin();
		}else{
			super.onBackPressed();
			endLogin(true, false, false);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results with the Google request code go to googleHandleSignInResult; every other result
		// goes to the Facebook callback manager, but only when Facebook is enabled.
		if (mGoogleLoginEnabled && requestCode == REQUEST_CODE_GOOGLE_SIGN_IN){
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			googleHandleSignInResult(task);

		}else if (mFacebookLoginEnabled){
			mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}

	}

	/*******************************************************************************
	 *
	 * MESSAGE
	 *
	 *******************************************************************************/

	private void message(int iResIdMsg, int iMsgType) {
		// Resolves the string resource and passes it to the String overload; an invalid resource
		// id is logged instead of thrown.
		try {
			message(getString(iResIdMsg), iMsgType);
		}catch(Exception e){
			Logger.e(e);
		}
	}

	/**
	 * Trims the text and drops it when empty. MSG_TYPE_BOTTOMTEXT writes into txtMessage and
	 * MSG_TYPE_TOAST shows a toast.
	 */
	private void message(String sMessage, int iMsgType) {

		String sMsg = StringUtils.trim(sMessage);
		if (sMsg.isEmpty()) return;

		switch (iMsgType) {
			case MSG_TYPE_BOTTOMTEXT:
				this.txtMessage.setText(sMsg);
				break;

			case MSG_TYPE_TOAST:
				showToast(sMsg);
				break;

			default:
				break;
		}

	}




	/*******************************************************************************
	 *
	 * SOCIAL LOGIN - FACEBOOK
	 *
	 *******************************************************************************/

	private void initFacebookLogin() {

		// Registers the login callback on the shared LoginManager. Only onSuccess continues the
		// flow; cancel and error are only logged, so the user stays on this screen.
		final LoginManager mFacebookLoginManager = LoginManager.getInstance();
		mFacebookCallbackManager = CallbackManager.Factory.create();
		mFacebookLoginManager.registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {

			@Override
				public void onSuccess(LoginResult loginResult) {
					Logger.d("FrmLogin.initFacebookLogin.registerCallback onSuccess: " + loginResult);
					facebookLoginOnSuccess(loginResult);
				}

				@Override
				public void onCancel() {
					Logger.d("FrmLogin.initFacebookLogin.registerCallback onCancel");
				}

				@Override
				public void onError(FacebookException exception) {
					Logger.d("FrmLogin.initFacebookLogin.registerCallback onFailure");
				}

			});
	}

    /**
     * Builds a Google client that requests an ID token for the configured OAuth client id, plus
     * the email. When the resource is blank after trimming, mGoogleSignInClient stays null.
     */
    private void initGoogleLogin() {
		String clientId = StringUtils.trim(getResources().getString(R.string.google_oauth_id));
		Logger.d(TAG, "initGoogleLogin clientId: {}", clientId);
		if (!clientId.isEmpty()){
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(clientId)
					.requestEmail()
					.build();
			this.mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
		}
    }


	private void signup(){
		showForm(FrmSignUpAndEditProfile.class, null, (iResultCode, intentResultData) -> {
				if (iResultCode == RESULT_OK && intentResultData != null) {

					boolean bSignedUp    = intentResultData.getBooleanExtra("keyreturnsignedup", false);
					boolean bSignedIn    = intentResultData.getBooleanExtra("keyreturnsignedin", false);
					String  sUserName    = StringUtils.trim(intentResultData.getStringExtra("keyusername"));
					String  sUserPwd     = StringUtils.trim(intentResultData.getStringExtra("keypwd"));

					if (bSignedIn) {
						endLogin(false, true, false);

					}else{
						if (bSignedUp && !sUserName.isEmpty() && !sUserPwd.isEmpty()){
							FrmSingIn.this.txtUser.setText(sUserName);
							FrmSingIn.this.txtPwd.setText(sUserPwd);
							OSHandler handler = new OSHandler();
							handler.postDelayed(() -> btnCustomLogin.callOnClick(), 200);
						}

					}

				}
			});

	}

    private void recoverPassword() {
        showForm(FrmResetPassword.class, null, null);
    }


    /**
     * Opens FrmWebView with the url, the title and built-in zoom switched off, under the keys
     * passed in the bundle.
     */
    private void openEmbeddedWebPage(String sTitle, String sUrl){
	    Bundle b = new Bundle();
	    b.putSerializable("url"  , sUrl);
	    b.putSerializable("title", sTitle);
	    b.putSerializable("builtinzoom", false);
	    showForm(FrmWebView.class, b, null);
    }



	/**
	 * Shared failure path: logs out AppLogin so no partial session remains, then shows the message
	 * as a toast.
	 */
	private void _loginError(int iResIdMessage){
		AppLogin.getInstance().logout(this);
		showToast(getResources().getString(iResIdMessage));
	}

	/*******************************************************************************
	 *
	 * GUEST LOGIN
	 *
	 *******************************************************************************/
	private void guestLoginClick(){
		// Guest login is the custom login with fixed guest credentials and remember set to true.
		customLogin(true);
	}

	/*******************************************************************************
	 *
	 * GOOGLE LOGIN
	 *
	 *******************************************************************************/
	private void googleLoginOnClick(){
        // The result returns through onActivityResult with REQUEST_CODE_GOOGLE_SIGN_IN and
        // continues in googleHandleSignInResult.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_GOOGLE_SIGN_IN);
    }


	/**
	 * getResult throws ApiException when sign-in failed or was cancelled; that path logs out and
	 * shows the social error. On success the email and display name are stored in AppLogin, and
	 * socialLogin sends the ID token under provider "GOOGLE".
	 */
	private void googleHandleSignInResult(Task<GoogleSignInAccount> completedTask) {

		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			String sUserEmail = StringUtils.trim(account.getEmail());
			String sUserName  = StringUtils.trim(account.getDisplayName());
			String sIdToken   = StringUtils.trim(account.getIdToken());


			AppLogin appLogin = AppLogin.getInstance();
			appLogin.setUserParamsExtSocialEmail(sUserEmail);
			appLogin.setUserParamsExtSocialName(sUserName);
			socialLogin(sUserEmail, "GOOGLE", sIdToken, null);
		} catch (ApiException e) {
			_loginError(R.string.msg_frm_login_social_login_error);
			Logger.e(TAG, e, true);
		}
	}



	/*******************************************************************************
	 *
	 * FACEBOOK LOGIN
	 *
	 *******************************************************************************/
	private void facebookLoginOnclick(){
		// Requests only the email read permission; the outcome arrives through the callback
		// registered in initFacebookLogin.
		LoginManager.getInstance().logInWithReadPermissions(FrmSingIn.this, Arrays.asList("email"));
    }

    /**
     * Works in two steps. A Graph "me" request fetches email and name; its callback stores them in
     * AppLogin and posts the email to an OSHandler, whose handleMessage calls socialLogin with the
     * Facebook access token. A response without an email field makes getString throw, which ends
     * in the email-specific error message.
     */
    private void facebookLoginOnSuccess(final LoginResult loginResult) {

		final OSHandler handler = new OSHandler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					String       accessToken = loginResult.getAccessToken().getToken();
					// The email arrives as the message object posted by the Graph callback.
					String sUserEmail = StringUtils.trim((String) msg.obj);

					socialLogin(sUserEmail, "FACEBOOK", accessToken, null);


				}catch(Exception e){
					_loginError(R.string.msg_frm_login_social_login_error);
					Logger.e(TAG, e, true);
				}
			}
		};

        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                (jsonObj, response) -> {

					Logger.d(TAG, "Facebook, FrmLogin.facebookLoginOnSuccess.GraphRequest.newMeRequest response: " + response.toString());
                    try {

                        JSONObject json      = response.getJSONObject();
                        String sUserEmail    = StringUtils.trim(json.getString("email"));
                        String sUserName     = StringUtils.trim(json.getString("name"));

						AppLogin appLogin = AppLogin.getInstance();
						appLogin.setUserParamsExtSocialEmail(sUserEmail);
						appLogin.setUserParamsExtSocialName(sUserName);
                        handler.sendMessage(handler.obtainMessage(sUserEmail));

                    }catch(Exception e){
                        Logger.e(TAG, e, true);
                        _loginError(R.string.msg_frm_login_social_login_error_email);
                    }

                });

        Bundle parameters = new Bundle();
        // Limits the "me" request to the two fields read in the callback above.
        parameters.putString("fields", "email, name");
        request.setParameters(parameters);
        request.executeAsync();
    }


	/*******************************************************************************
	 *
	 * MICROSOFT LOGIN
	 *
	 *******************************************************************************/
	private void microsoftLoginOnClick(){
		// Interactive token request. Success passes the result and the Graph user to
		// microsoftLoginOnSuccess, while both error and cancel log out and show the social error.
		MsalAuthManager.acquireTokenWithPrompt(getApplicationContext(), this, new MsalAuthListener() {

			@Override
			public void onSuccess(IAuthenticationResult authenticationResult, com.microsoft.graph.models.extensions.User user) {
				microsoftLoginOnSuccess(authenticationResult, user);
				Logger.d("", "OnSuccess ");
			}

			@Override
			public void onError(Exception e) {
				_loginError(R.string.msg_frm_login_social_login_error);
				Logger.e(TAG, e, true);
			}

			@Override
			public void onCancel() {
				_loginError(R.string.msg_frm_login_social_login_error);
			}
		});
	}

	/*******************************************************************************
	 *
	 * AUTH0 LOGIN
	 *
	 *******************************************************************************/
	private void auth0LoginOnClick(){
		// The success callback is moved onto the UI thread before auth0LoginOnSuccess touches
		// views; failure goes straight to _loginError.
		Auth0Manager auth0Manager = new Auth0Manager(this);
		auth0Manager.login(new Auth0Manager.LoginCallback() {
			@Override
			public void onSuccess(final String sUserEmail, final String sUserName, final String sIdToken, final UserProfile userProfile) {

				FrmSingIn.this.runOnUiThread(() -> auth0LoginOnSuccess(sUserEmail, sUserName, sIdToken, userProfile));

				}

				@Override
				public void onFailure() {
					_loginError(R.string.msg_frm_login_social_login_error);
				}
			});
	}


	/*******************************************************************************
	 *
	 * SMS LOGIN (3 steps)
	 * - Insert prefix and cellular phone number
	 * - Confirm random code sent by SMS
	 * - User signup
	 *
	 *******************************************************************************/

	private void smsLoginOnClick() {
		smsLoginInputPhoneNumer();
	}

	/**
	 * First SMS step. The country prefix comes from the SIM's ISO country through libphonenumber:
	 * a SIM reporting "it" becomes "IT" and then "+39". The confirm listener is attached only when
	 * a country is found; otherwise an error dialog leads back to the main login.
	 */
	private void smsLoginInputPhoneNumer() {
		showEnterPhoneNumber();

		final EditText txtPhoneNumberPrefix = (EditText) findViewById(R.id.txtPhoneNumberPrefix);
		final EditText txtPhoneNumber = (EditText) findViewById(R.id.txtPhoneNumber);
		final FancyButton btnConfirmPhoneNumber = (FancyButton)findViewById(R.id.sms_phone_number_confirm_button);
		txtPhoneNumber.setText("");

		final TelephonyManager tm = (TelephonyManager 	) this.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCodeValue = tm.getSimCountryIso().toUpperCase();

		if (!StringUtils.trim(countryCodeValue).isEmpty()) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			final String countryCodeString = "+" + phoneUtil.getCountryCodeForRegion(countryCodeValue);
			Logger.d(TAG, countryCodeString);
			txtPhoneNumberPrefix.setText(countryCodeString);

			btnConfirmPhoneNumber.setOnClickListener(v -> {
				if (!PreventDblClick.canClick("FrmLogin.btnConfirmPhoneNumber")) return;

				boolean bValidPhoneNumber = false;
				Phonenumber.PhoneNumber phoneNumberObj = null;
				try {
					// Prefix plus typed digits are parsed with the SIM region. A parse exception
					// leaves bValidPhoneNumber false, so the user sees the invalid-number dialog
					// and stays on this step.
					phoneNumberObj = phoneUtil.parse(countryCodeString + txtPhoneNumber.getText().toString(), countryCodeValue);
					bValidPhoneNumber = phoneUtil.isValidNumber(phoneNumberObj);
				}catch(Exception e){
					Logger.e(TAG, e, "smsLoginOnClick");
				}


				if (!bValidPhoneNumber){
					loginSmsShowErrorMessage( getString(R.string.msg_frm_login_invalid_phone_number),  false);
					return;
				}


				/* SI PROVA A LOGARE TRAMITE PHONE NUMBER COME USERNAME
					err = 1000 -> Errore generico
					err = 1001 -> Tipo Login Non Supportato
					err = 1002 -> Password scaduta
				 */
				ProgressDialog.showWaitingDialog(FrmSingIn.this);
				// The E.164 form, for example "+393331234567", is the phone key passed to every
				// later step.
				final String userPhoneNumberFormatted = phoneUtil.format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.E164);
				final String userGeneratedDomain      = userPhoneNumberFormatted + "@" + SMS_LOGIN_DUMMY_DOMAIN_FOR_USER_GENERATED;
				final String userGeneratedPwd         = StringUtils.md5(userPhoneNumberFormatted);
				// Checks whether an account already exists by trying a sign-in with the
				// phone-derived username. CONNECTION or GENERAL, REDIRECT_PROVIDER_NOT_SUPPORTED
				// and PASSWORD_EXPIRED show codes 1000, 1001 and 1002 and lead back to the main
				// login. Any other error is taken as "not registered yet" and moves to code
				// validation with the signup fields shown.
				AppSyncProcess.getInstance().loginWithRedirect(userGeneratedDomain, userGeneratedPwd, AppLogin.LoginMethod.B2C_CUSTOM, true, new AppSyncProcess.SigninCallback() {
					@Override
					public void onFailure(String sError, String sErrorDesc, SigninExtraData loginExtraData) {
						boolean bShowSmsSignup = false;
						Logger.d(TAG, "SMS loginWithRedirect status: " + sError);
						Logger.d(TAG, "SMS loginWithRedirect error: " + sErrorDesc);

						if (sError.equalsIgnoreCase("CONNECTION") || sError.equalsIgnoreCase("GENERAL")){
							loginSmsShowErrorMessage(String.format(getString(R.string.msg_frm_login_sms_err_general), "1000"),  true);

						}else if (sError.equalsIgnoreCase("REDIRECT_PROVIDER_NOT_SUPPORTED")) {
							loginSmsShowErrorMessage(String.format(getString(R.string.msg_frm_login_sms_err_general), "1001"),  true);

						}else if (sError.equalsIgnoreCase("PASSWORD_EXPIRED")){
							loginSmsShowErrorMessage(String.format(getString(R.string.msg_frm_login_sms_err_general), "1002"),  true);

						}else{
							bShowSmsSignup = true;
						}

						// On the signup path the waiting dialog stays open; loginSmsValidatingCode
						// dismisses it once the SMS send reports back.
						if (bShowSmsSignup) loginSmsValidatingCode(userPhoneNumberFormatted, true, "");
						else ProgressDialog.dismissDialogs();
					}

					@Override
					public void onSuccess(Signin signinDto) {
						Logger.d(TAG, "SMS loginWithRedirect success ");
						// The check sign-in is only used to test for an account, so the session is
						// logged out; the user must still confirm the SMS code before the real
						// sign-in.
						AppLogin.getInstance().logout(FrmSingIn.this);
						// Login con successo? Significa che è già stato fatto il signup. Si richiede solo di confermare i dati...
						boolean bShowSmsSignup = false;
						// Ottengo i valori nome e cognome per "ricordare" all'utente i nomi con cui è registrato
						String userName = "";
						try{
							// Builds the registered name as "name surname" from extra info when
							// present, otherwise the profile description; any exception leaves it
							// empty and the welcome text shows just the template.
							userName = (signinDto.getUserProfile().getExtraInfo() != null ? (signinDto.getUserProfile().getExtraInfo().getName() + " " + signinDto.getUserProfile().getExtraInfo().getSurname()) : signinDto.getUserProfile().getDescrizione());
						}catch(Exception e){
							Logger.e(TAG, e, "smsLoginInputPhoneNumer.loginWithRedirect.onSuccess");
						}
						loginSmsValidatingCode(userPhoneNumberFormatted, bShowSmsSignup, userName);

					}
				});


			});

		}else {
			// Se per qualche motivo non si riesce a determinare il codice del paese...
			loginSmsShowErrorMessage( getString(R.string.msg_frm_login_sim_card_not_found), true);
		}


	}



	/**
	 * Second SMS step. Generates a PIN, sends it through GoalServiceSendSms, and switches to the
	 * confirm layout only when sending succeeds; both callbacks dismiss the waiting dialog opened
	 * by the caller. It also clears the OTP and name fields and shows either the signup name
	 * fields for a new user or a welcome-back line.
	 */
	private void loginSmsValidatingCode(String phoneNumber, boolean bShowSmsSignup, final String userName){

				// Partirà l'invio al backend del messaggio con PIN utente
				final String PIN = PinGeneratorUtil.numericPIN(SMS_LOGIN_PIN_DIGITS_COUNT);
				final String sMessage = String.format(getString(R.string.msg_frm_login_sms_confirm_pin), PIN);
				GoalServiceSendSms srv = new GoalServiceSendSms();
				srv.sendSms(phoneNumber, sMessage, new GoalServiceSendSms.Callback() {
					@Override
					public void onSuccess() {
						showSmsConfirm();
						ProgressDialog.dismissDialogs();
					}

					@Override
					public void onError() {
						ProgressDialog.dismissDialogs();
						loginSmsShowErrorMessage( getString(R.string.msg_frm_login_sms_send_error), true);
					}
				});

				TextView txtWelcomeBack = (TextView) findViewById(R.id.txtWelcomeBack);
				LinearLayout llSmsSignup = (LinearLayout)findViewById(R.id.llSmsSignup);
				EditText txtSmsConfirmNome = (EditText)findViewById(R.id.txtSmsConfirmNome);
				EditText txtSmsConfirmCognome = (EditText)findViewById(R.id.txtSmsConfirmCognome);
				TextView lblInfoNumber = (TextView)findViewById(R.id.lblInfoNumber);
				OtpTextView txtConfirmCode  = (OtpTextView)findViewById(R.id.txtConfirmCode);
				FancyButton btnConfirmCode = (FancyButton)findViewById(R.id.sms_confirm_code_button);

				// These fields are reset on every call, so a retry starts from an empty code and
				// empty names.
				txtConfirmCode.setOTP("");
				llSmsSignup.setVisibility(bShowSmsSignup ? View.VISIBLE : View.GONE);
				txtSmsConfirmNome.setText("");
				txtSmsConfirmCognome.setText("");
				txtWelcomeBack.setVisibility(bShowSmsSignup ? View.GONE : View.VISIBLE);
				// Nel caso di un utente "già registrato"
				txtWelcomeBack.setText(String.format(getString(R.string.msg_frm_login_sms_welcome_back), StringUtils.trim(userName)));

		// Visualizzo in modo "mascherato" i dati dell'utente
		final String hiddenPhoneDigits = phoneNumber.substring(0, 5) + "******" + phoneNumber.substring(phoneNumber.length()-2);
		lblInfoNumber.setText(String.format(getString(R.string.msg_frm_login_insert_sms_security_code2), hiddenPhoneDigits));
			// Each call replaces the listener, so only the PIN from the latest call is accepted.
			btnConfirmCode.setOnClickListener(v -> {

					// Controllo codice di conferma (PIN)
					if (!PreventDblClick.canClick("FrmLogin.btnConfirmSmsCode")) return;
					ProgressDialog.showWaitingDialog(FrmSingIn.this);

					final String smsConfirmCode = txtConfirmCode.getOTP();

					// On a match, a new user must give a first name and a surname of at least two
					// characters after trimming, or the field shows an error and the dialog
					// closes; an existing user goes straight to loginSmsLogin. A mismatch shows a
					// dialog and keeps the user on this step.
					if (smsConfirmCode.equals(PIN)){

						if (bShowSmsSignup){
							// signup
							final String userGeneratedDomain      = phoneNumber + "@" + SMS_LOGIN_DUMMY_DOMAIN_FOR_USER_GENERATED;
							final String userGeneratedPwd         = StringUtils.md5(phoneNumber);
							final String userFirstName  = StringUtils.trim(txtSmsConfirmNome.getText().toString());
							if (userFirstName.length() < 2){
								ProgressDialog.dismissDialogs();
								txtSmsConfirmNome.setError(getString(R.string.msg_frm_login_err_name_required));
								txtSmsConfirmNome.requestFocus();
								return;
							}
							final String userSurname  = StringUtils.trim(txtSmsConfirmCognome.getText().toString());
							if (userSurname.length() < 2){
								ProgressDialog.dismissDialogs();
								txtSmsConfirmCognome.setError(getString(R.string.msg_frm_login_err_surname_required));
								txtSmsConfirmCognome.requestFocus();
								return;
							}

							// Signup failures CONNECTION or GENERAL, REDIRECT_UNAUTHORIZED_DOMAIN
							// and REDIRECT_USER_DISABLED show codes 2000 to 2002 and lead back to
							// the main login. Any other failure, like success, goes on to
							// loginSmsLogin.
							AppSyncProcess.getInstance().signup(userGeneratedDomain, userFirstName, userSurname, userGeneratedPwd, "", "", AppLogin.LoginMethod.B2C_CUSTOM, true, new AppSyncProcess.SignupCallback() {
								@Override
								public void onFailure(String error, String errorType, SignupExtraData loginExtraData) {
									ProgressDialog.dismissDialogs();

									Logger.d(TAG, "SMS signup status: " + error);
									Logger.d(TAG, "SMS signup error: " + errorType);
									Logger.d(TAG, "SMS signup LoginExtraData: " + loginExtraData);

									if (error.equals("CONNECTION") || error.equals("GENERAL")){
										loginSmsShowErrorMessage( String.format(getString(R.string.msg_frm_login_sms_err_general), "2000"),  true);

									}else if (error.equals("REDIRECT_UNAUTHORIZED_DOMAIN")) {
										loginSmsShowErrorMessage(String.format(getString(R.string.msg_frm_login_sms_err_general), "2001"),  true);

									}else if (error.equals("REDIRECT_USER_DISABLED")) {
										loginSmsShowErrorMessage(String.format(getString(R.string.msg_frm_login_sms_err_general), "2002"),  true);

									}else{

										loginSmsLogin(phoneNumber);

									}
								}

								@Override
								public void onSuccess(Signup signupDto, Signin signinDto) {
									Logger.d(TAG, "SMS onSuccess signup: " + signupDto);
									Logger.d(TAG, "SMS onSuccess login: " + signinDto);
									// Signup utente con successo, pertanto si effettua il SMS LOGIN
									loginSmsLogin(phoneNumber);
								}
							});


						}else {
						// login
							loginSmsLogin(phoneNumber);
						}

					}else {
						loginSmsShowErrorMessage( getString(R.string.msg_frm_login_sms_confirm_pin_invalid), false);
						ProgressDialog.dismissDialogs();
					}

				});

	}


	/**
	 * Final SMS step: the real sign-in with the phone-derived credentials. Success resets the
	 * session timeout, applies extra data, runs a full sync and ends with a refresh; a sync
	 * failure logs out. Failures map to codes 3000 to 3003; any other error string only dismisses
	 * the dialog and logs out, with no message shown.
	 */
	private void loginSmsLogin(String phoneNumber) {

		// SMS LOGIN
		final String userGeneratedDomain = phoneNumber + "@" + SMS_LOGIN_DUMMY_DOMAIN_FOR_USER_GENERATED;
		final String userGeneratedPwd    = StringUtils.md5(phoneNumber);
		final AppLogin appLogin = AppLogin.getInstance();
		AppSyncProcess.getInstance().loginWithRedirect(userGeneratedDomain, userGeneratedPwd, AppLogin.LoginMethod.B2C_CUSTOM, true, new AppSyncProcess.SigninCallback() {
			@Override
			public void onFailure(String error, String errorType, SigninExtraData loginExtraData) {
				ProgressDialog.dismissDialogs();
				appLogin.logout(FrmSingIn.this);

				Logger.d(TAG, "SMS loginWithRedirect status: " + error);
				Logger.d(TAG, "SMS loginWithRedirect error: " + errorType);


				if (error.equalsIgnoreCase("CONNECTION") || error.equalsIgnoreCase("GENERAL")){
					loginSmsShowErrorMessage(String.format(getString(R.string.msg_frm_login_sms_err_general), "3000"),  true);

				}else if (error.equalsIgnoreCase("REDIRECT_PROVIDER_NOT_SUPPORTED")) {
					loginSmsShowErrorMessage(String.format(getString(R.string.msg_frm_login_sms_err_general), "3001"),  true);

				}else if (error.equalsIgnoreCase("PASSWORD_EXPIRED")){
					loginSmsShowErrorMessage(String.format(getString(R.string.msg_frm_login_sms_err_general), "3002"),  true);

				}else if (error.equalsIgnoreCase("LOGIN_FAILED")) {
					loginSmsShowErrorMessage(String.format(getString(R.string.msg_frm_login_sms_err_general), "3003"),  true);
				}

			}

			@Override
			public void onSuccess(Signin loginDto) {
				Logger.d(TAG, "SMS loginWithRedirect success ");
				ProgressDialog.dismissDialogs();
				// Resetto il timeout di sessione
				AppLogin.getInstance().setLoginSessionTimeout(0);

				// Controllo la presenza di eventuali info messages (oppure Login block)
				if (loginDto.getLoginExtraData() != null){
					SigninExtraData loginExtraData = loginDto.getLoginExtraData();
					processLoginExtraData(loginExtraData);
				}

				AppSyncProcess.getInstance().syncDataAll(FrmSingIn.this, new AppSyncProcess.SyncDataCallback() {
					@Override
					public void onStartContest(int typeSyncAlert) {
						// The sync reports which progress dialog to show: data sync or bundle
						// download; other types show nothing.
						if (typeSyncAlert == CONTEST_TYPE_SYNC){
							showProgressSyncDialog();
						}else if (typeSyncAlert == CONTEST_TYPE_BUNDLE_DOWNLOAD){
							showProgressSyncBundleDialog();
						}
					}

					@Override
					public void onSuccess(boolean needSync, boolean performSync, int totalItemsToSend, AppSyncProcess.DataChanged dataChanged) {
						closeProgressDialogs();
						endLogin(false, true, false);
					}

					@Override
					public void onFailure() {
						closeProgressDialogs();
						_loginError(R.string.msg_frm_login_err_login);
					}
				});

			}
		});
	}

	/**
	 * Shows a dialog with an OK button. When backToLoginMain is true, OK returns to the main login
	 * layout; otherwise the current SMS step stays visible so the user can retry.
	 */
	private void loginSmsShowErrorMessage(String errorMessage, final boolean backToLoginMain){
		showDialog(errorMessage, getString(R.string.lbl_ok), new MessageDialog.DialogCallback() {
			@Override
			public void onPositiveButton(String tag) {
				if (backToLoginMain){
					showMainLogin();
				}
			}
		});
	}
    /*******************************************************************************
     *
     * MICROSOFT CALLBACK
     *
     *******************************************************************************/
    private void microsoftLoginOnSuccess(final IAuthenticationResult authenticationResult, final com.microsoft.graph.models.extensions.User user){
		// The account username is used as the email, and a blank one aborts with the social error.
		// Otherwise the handler adds mail, jobTitle and officeLocation only when the Graph user is
		// present, stores the Graph mail and display name in AppLogin, and calls socialLogin with
		// provider "MICROSOFT" and the access token.
		final String sUserEmail   = authenticationResult.getAccount().getUsername();

        if (StringUtils.trim(sUserEmail).isEmpty()){
            FrmSingIn.this.closeProgressDialogs();
            _loginError(R.string.msg_frm_login_social_login_error);

        }else{
            final OSHandler handler = new OSHandler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    try {

                        String accessToken = authenticationResult.getAccessToken();
                        HashMap<String, String> paramsMap = new HashMap<>();
                        if (user != null) {
                            paramsMap.put("mail",           StringUtils.trim(sUserEmail));
                            paramsMap.put("jobTitle",       StringUtils.trim(user.jobTitle));
                            paramsMap.put("officeLocation", StringUtils.trim(user.officeLocation));

							AppLogin appLogin = AppLogin.getInstance();
							appLogin.setUserParamsExtSocialEmail(StringUtils.trim(user.mail));
							appLogin.setUserParamsExtSocialName(StringUtils.trim(user.displayName));
                        }
                        socialLogin(sUserEmail, "MICROSOFT", accessToken, paramsMap);

                    } catch (Exception e) {
						Logger.e(TAG, e, true);
                        _loginError(R.string.msg_frm_login_social_login_error);
                    }

                }
            };
            handler.sendEmptyMessage();
        }

    }


    /*******************************************************************************
     *
     * AUTH0 CALLBACK
     *
     *******************************************************************************/


    private void auth0LoginOnSuccess(final String sUserEmail, final String sUserName, final String sIdToken, final UserProfile userProfile){
        // A blank email aborts with the social error. Otherwise paramsMap always holds mail;
        // profile extra info, user metadata and app metadata are added as JSON strings only when
        // non-empty, for example metadata {"plan":"x"} is stored as that JSON text under
        // "userMetadata". Then the email and name go into AppLogin and socialLogin runs with
        // provider "AUTH0" and the ID token.
        if (StringUtils.trim(sUserEmail).isEmpty()){
            FrmSingIn.this.closeProgressDialogs();
            _loginError(R.string.msg_frm_login_social_login_error);

        }else{
            final OSHandler handler = new OSHandler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    try {

                        HashMap<String, String> paramsMap = new HashMap<String, String>(1);
                        paramsMap.put("mail", StringUtils.trim(sUserEmail));


                        // Auth0 Additional profile data
                        if (userProfile != null){

										Gson gson = new Gson();
                            if (userProfile.getExtraInfo() != null && userProfile.getExtraInfo().size() > 0) {
                                paramsMap.put( "userExtraInfo", gson.toJson(userProfile.getExtraInfo()));
                            }

                            if (userProfile.getUserMetadata() != null && userProfile.getUserMetadata().size() > 0) {
                                paramsMap.put("userMetadata" , gson.toJson(userProfile.getUserMetadata()));
                            }

                            if (userProfile.getAppMetadata() != null && userProfile.getAppMetadata().size() > 0) {
                                paramsMap.put("userAppdata" , gson.toJson(userProfile.getAppMetadata()));
                            }

                        }

						final AppLogin appLogin = AppLogin.getInstance();
						appLogin.setUserParamsExtSocialEmail(sUserEmail);
                        appLogin.setUserParamsExtSocialName(sUserName);

                        socialLogin(sUserEmail, "AUTH0", sIdToken, paramsMap);

                    } catch (Exception e) {
                        Logger.e(TAG, e, true);
                        _loginError(R.string.msg_frm_login_social_login_error);
                    }

                }
            };
            handler.sendEmptyMessage();
        }

    }

	/*******************************************************************************
	 *
	 * PROCESS LOGIN EXTRA DATA
	 *
	 *******************************************************************************/
	private boolean processLoginExtraData(SigninExtraData loginExtraData){
		// Returns true only when the server sent a non-empty info message; callers use this to
		// skip their own generic error. It may also set up the extra button (only when both title
		// and URL are present), set the session timeout and auto-open a URL. A null argument
		// returns false and changes nothing.
		boolean result = false;
		if (loginExtraData != null){

			// Controllo l'esistenza di infoMessage oppure Login bloccato
			String infoMessage = loginExtraData.getInfoMessage();
			if (infoMessage != null && !infoMessage.isEmpty()){
				// Sono in presenza di info message, oppure Login Bloccato
				showDialog(infoMessage, getResources().getString(R.string.lbl_ok));
				result = true;
			}else{
				result = false;
			}


			final String extraButtonTitle = loginExtraData.getExtraButtonTitle();
			if (extraButtonTitle != null && !extraButtonTitle.isEmpty()){
				final String extraButtonUrl = loginExtraData.getExtraButtonUrl();
				if (extraButtonUrl != null && !extraButtonUrl.isEmpty()){
					try{
						FrmSingIn.this.lblExtraButtonCH.setVisibility(View.VISIBLE);
						FrmSingIn.this.lblExtraButtonCH.setText(extraButtonTitle);
						FrmSingIn.this.lblExtraButtonCH.setOnClickListener(v -> FrmSingIn.this.openEmbeddedWebPage(FrmSingIn.this.lblExtraButtonCH.getText().toString(), extraButtonUrl));
						}catch(Exception e){
						/* Non faccio nulla */
					}
                }
			}

			// Controllo l'eventuale validità della sessione (in secondi)
			if (loginExtraData.getSessionExpiration() != null){
				// Ottengo il valore in secondi
				long sessionTimeout = loginExtraData.getSessionExpiration().getIntervalSec();
				AppLogin.getInstance().setLoginSessionTimeout(sessionTimeout);
			}

			// Controllo l'esistenza di un'eventuale url da aprire in automatico
			String autoOpenUrl = loginExtraData.getAutoOpenUrl();
			if (autoOpenUrl != null && !autoOpenUrl.isEmpty()){
				try{
					// Auto open url
					FrmSingIn.this.openEmbeddedWebPage(loginExtraData.getAutoOpenUrlTitle(), autoOpenUrl);
				}catch(Exception e){
					/* Non faccio nulla */
				}

			}

		}
		return result;
	}

	/*******************************************************************************
     *
     * CUSTOM LOGIN
     *
     *******************************************************************************/

    private void customLogin (boolean guest){

		// Credenziali "fisse" per l'utente guest
		String username = null;
		String password = null;
		boolean rememberUser = false;	


        // Fields are trimmed and required only while visible, and remember-me counts only while
        // its checkbox is visible. Validation returns before the waiting dialog and the logout, so
        // an empty field leaves the session and screen unchanged.
        KeyboardUtils.hideKeyboard(this, txtUser);

		final AppLogin appLogin = AppLogin.getInstance();
		// The guest branch sets its own credentials and always remembers the user.
		if (guest){
			username = "guest";
			password = "guestguest";
			rememberUser = true;
		}else{
			username = StringUtils.trim(txtUser.getText().toString());
			password = StringUtils.trim(txtPwd.getText().toString());
			rememberUser = (chkRememberMe.getVisibility() == View.VISIBLE ? chkRememberMe.isChecked() : false);
		}		


		if (txtUser.getVisibility() == View.VISIBLE && username.isEmpty()){
			// User empty...must have a value
			FrmSingIn.this.txtUser.setError(getString(R.string.msg_general_value_required));
			return;

		}else if (txtPwd.getVisibility() == View.VISIBLE && password.isEmpty()){
			// Pwd empty...must have a value
			FrmSingIn.this.txtPwd.setError(getString(R.string.msg_general_value_required));
			return;
		}

		ProgressDialog.showWaitingDialog(FrmSingIn.this);
		// Logs out any previous session before the new sign-in. The extra button is hidden until
		// processLoginExtraData may show it again with values sent by the server.
		appLogin.logout(this);
		final String sTypedUser = username;
		FrmSingIn.this.lblExtraButtonCH.setVisibility(View.INVISIBLE);

		AppLogin.LoginType loginType = appLogin.getLoginType();
		// For USER_ONLY and NUMERIC_USER_ONLY login types the username is also sent as the
		// password, for example user "1234" signs in with password "1234".
		if (loginType == AppLogin.LoginType.USER_ONLY || loginType == AppLogin.LoginType.NUMERIC_USER_ONLY) {
			password = username;
		}

		AppSyncProcess.getInstance().loginWithRedirect(sTypedUser, password, AppLogin.LoginMethod.B2C_CUSTOM, rememberUser, new AppSyncProcess.SigninCallback() {
			@Override
			public void onFailure(String error, String errorType, SigninExtraData loginExtraData) {
				_customLoginOnFailure(sTypedUser, error, errorType, loginExtraData);
			}

			@Override
			public void onSuccess(final Signin loginDto) {
				_customLoginOnSuccess(loginDto);
			}
		});

	}

	/**
	 * PASSWORD_EXPIRED clears the password and, after OK, opens the change-password form forced
	 * for the typed user. Otherwise a server info message takes priority. Without one,
	 * USER_NOT_VERIFIED shows its own toast and anything else shows the generic error plus
	 * errorType, falling back to error when errorType is empty: error "LOGIN_FAILED" with
	 * errorType "" gives the generic text, a newline and "LOGIN_FAILED".
	 */
	private void _customLoginOnFailure(String sTypedUser, String error, String errorType, SigninExtraData loginExtraData){
		ProgressDialog.dismissDialogs();

		AppLogin.getInstance().logout(FrmSingIn.this);
		if (error.equals("PASSWORD_EXPIRED")){
			FrmSingIn.this.txtPwd.setText("");
			showDialog(getString(R.string.msg_frm_login_password_expired_change_required), getString(R.string.lbl_ok), new MessageDialog.DialogCallback() {

				@Override
				public void onPositiveButton(String dialogTag) {
					final Bundle b = new Bundle();
					b.putString("keyserveruser", sTypedUser);
					b.putBoolean("keyforcechange", true);

					showForm(FrmChangePassword.class, b, null);
				}

			});

		}else if (!processLoginExtraData(loginExtraData)){
			// Non sono in presenza di info message oppure Login Bloccato
			if (error.equals("USER_NOT_VERIFIED")){
				// Controllo l'esistenza errore "USER_NOT_VERIFIED" per segnalare all'utente
				// che l'utenza deve ancora essere verificata.
				message(R.string.msg_frm_login_user_not_verified, MSG_TYPE_TOAST);
			}else{
				error = StringUtils.trim(error);
				errorType = StringUtils.trim(errorType);
				if (errorType.isEmpty()) errorType = error;
				String errMessage = getString(R.string.msg_frm_login_err_login) + "\n" + errorType;
				message(errMessage, MSG_TYPE_TOAST);
			}
		}
	}

	/**
	 * Same success path as the social and SMS logins: reset the timeout, apply extra data, run a
	 * full sync, then end with a refresh; a sync failure logs out.
	 */
	private void _customLoginOnSuccess(final Signin loginDto){
		closeProgressDialogs();
		// Resetto il timeout di sessione
		AppLogin.getInstance().setLoginSessionTimeout(0);
		// Controllo la presenza di eventuali info messages (oppure Login block)
		if (loginDto.getLoginExtraData() != null){
			processLoginExtraData(loginDto.getLoginExtraData());
		}

		AppSyncProcess.getInstance().syncDataAll(this, new AppSyncProcess.SyncDataCallback() {
			@Override
			public void onStartContest(int typeSyncAlert) {
				if (typeSyncAlert == CONTEST_TYPE_SYNC){
					showProgressSyncDialog();
				}else if (typeSyncAlert == CONTEST_TYPE_BUNDLE_DOWNLOAD){
					showProgressSyncBundleDialog();
				}
			}

			@Override
			public void onSuccess(boolean needSync, boolean performSync, int totalItemsToSend, AppSyncProcess.DataChanged dataChanged) {
				closeProgressDialogs();
				endLogin(false, true, false);

			}

			@Override
			public void onFailure() {
				closeProgressDialogs();
				_loginError(R.string.msg_frm_login_err_login);
			}
		});
	}


    /**
     * Shared by all four social providers. Hides the keyboard, shows the waiting dialog and hides
     * the extra button, then signs in with the provider name, token and optional params. Failure
     * logs out and shows a generic toast unless a server info message was shown. Success resets
     * the timeout, applies extra data, runs a full sync and ends with a refresh.
     */
    private void socialLogin(final String userEmail, final String socialProvider, final String accessToken, final HashMap<String, String> paramsMap){

        KeyboardUtils.hideKeyboard(this, txtUser);
        ProgressDialog.showWaitingDialog(this);
		final AppLogin appLogin = AppLogin.getInstance();
        String lastLoggedServerUser = appLogin.getLastLoggedServerUser();
        FrmSingIn.this.lblExtraButtonCH.setVisibility(View.INVISIBLE);


		// Controllo la presenza di impostazioni al nostro profilo relative a un'altro utente
		boolean existBefiorLoginSyncData = !lastLoggedServerUser.equals("") && !lastLoggedServerUser.equalsIgnoreCase(userEmail);
		if (existBefiorLoginSyncData) {
			existOldAccountDataToSync();
		}


		// Signin
		AppSyncProcess.getInstance().loginSocialWithRedirect(userEmail,  socialProvider, accessToken, paramsMap, new AppSyncProcess.SigninCallback() {
			@Override
			public void onFailure(String sCode, String sErrDesc, SigninExtraData loginExtraData) {
				FrmSingIn.this.closeProgressDialogs();
				appLogin.logout(FrmSingIn.this);

				// Controllo l'esistenza di infoMessage oppure Login bloccato
				if (!processLoginExtraData(loginExtraData)) {
					// Non sono in presenza di info message oppure Login Bloccato
					showToast(getString(R.string.msg_frm_login_err_login));
				}

			}

			@Override
			public void onSuccess(final Signin loginDto) {

				FrmSingIn.this.closeProgressDialogs();
				// Resetto il timeout di sessione
				appLogin.setLoginSessionTimeout(0);

				// Controllo la presenza di eventuali info messages (oppure Login block)
				if (loginDto.getLoginExtraData() != null){
					SigninExtraData loginExtraData = loginDto.getLoginExtraData();
					processLoginExtraData(loginExtraData);
				}

				AppSyncProcess.getInstance().syncDataAll(FrmSingIn.this, new AppSyncProcess.SyncDataCallback() {
					@Override
					public void onStartContest(int typeSyncAlert) {
						if (typeSyncAlert == CONTEST_TYPE_SYNC){
							showProgressSyncDialog();
						}else if (typeSyncAlert == CONTEST_TYPE_BUNDLE_DOWNLOAD){
							showProgressSyncBundleDialog();
						}
					}

					@Override
					public void onSuccess(boolean needSync, boolean performSync, int totalItemsToSend, AppSyncProcess.DataChanged dataChanged) {
						closeProgressDialogs();
						endLogin(false, true, false);
					}

					@Override
					public void onFailure() {
						closeProgressDialogs();
						_loginError(R.string.msg_frm_login_err_login);
					}
				});

			}
		});


    }



	/**
	 * Three exits: closeApp closes the app without a message and takes precedence; restartApp
	 * restarts with the default message; otherwise the result is RESULT_OK with RETURN_REFRESH_ALL
	 * set to activateSync, and the activity finishes.
	 */
	private void endLogin(boolean closeApp, boolean activateSync, boolean restartApp){
		if (closeApp){
			closeAppWithoutMessage(false);
		}else{
			if (restartApp){
				restartAppWithDefaultMessage();
			}else{
				Bundle b = new Bundle();
				b.putBoolean(RETURN_REFRESH_ALL, activateSync);
				Intent intent = new Intent();
				intent.putExtras(b);
				setFrmResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	private void testMsSignature(){

		String packageName = getPackageName();
		Logger.d(TAG, "testMsSignature packageName: " + packageName);


		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName , PackageManager.GET_SIGNATURES);

			Signature[] signatures = packageInfo.signatures;
			// Un'app possiede una sola firma, quindi è possibile prendere la prima
			if (signatures.length > 0){
				Signature signature = signatures[0];
				MessageDigest md = null;
				md = MessageDigest.getInstance("SHA");

				md.update(signature.toByteArray());
				String signatureString = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
				Logger.d(TAG, "testMsSignature: " + signatureString);

				Uri reverseUri = new Uri.Builder()
						.scheme("msauth")
						.authority(packageName)
						.appendPath(signatureString)
						.build();

				Logger.d(TAG, "testMsSignature reverseUri: " + reverseUri.toString());
			}


		} catch (Exception e) {
			Logger.e(TAG, e, "testMsSignature");
		}

	}


	/**
	 * Tracks which of the three layouts is visible; the show* methods keep it in step with view
	 * visibility, and onBackPressed reads it.
	 */
	private enum UIStatus{
		MAIN_LOGIN,
		SMS_ENTER_PHONE_NUMBER,
		SMS_CODE_CONFIRM
	}

	private UIStatus mUiStatus;

	/**
	 * Each show method sets the state and leaves exactly one of the three layouts visible.
	 */
	private void showMainLogin(){
		mUiStatus = UIStatus.MAIN_LOGIN;
		llMainSms.setVisibility(View.GONE);
		llSmsConfirm.setVisibility(View.GONE);
		llMainLogin.setVisibility(View.VISIBLE);
	}

	private void showEnterPhoneNumber(){
		mUiStatus = UIStatus.SMS_ENTER_PHONE_NUMBER;
		llMainLogin.setVisibility(View.GONE);
		llSmsConfirm.setVisibility(View.GONE);
		llMainSms.setVisibility(View.VISIBLE);
	}

	private void showSmsConfirm(){
		mUiStatus = UIStatus.SMS_CODE_CONFIRM;
		llMainLogin.setVisibility(View.GONE);
		llMainSms.setVisibility(View.GONE);
		llSmsConfirm.setVisibility(View.VISIBLE);
	}


	private boolean existOldAccountDataToSync(){
		return false;
	}

	/**
	 * Marks this form as not auto-syncing; sign-in runs its own syncDataAll after the backend
	 * accepts the login.
	 */
	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}




	private static class RecoverPasswordCount{

		private long yyyymmdd;
		private int count;

		public RecoverPasswordCount(long yyyymmdd, int count){
			this.yyyymmdd = yyyymmdd;
			this.count    = count;
		}


		public long getYyyymmdd() {
			return yyyymmdd;
		}

		public int getCount() {
			return count;
		}

	}

}
