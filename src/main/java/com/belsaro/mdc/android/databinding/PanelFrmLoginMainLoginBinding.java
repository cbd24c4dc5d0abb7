/*
 * Binds the panel_frm_login_main_login layout to twenty-three typed fields under a LinearLayout
 * root: seven FancyButton views, four TextView labels, seven LinearLayout containers, a CheckBox,
 * and two pairs of TextInputEditText and TextInputLayout. inflate creates the tree, and bind
 * resolves each required view by id in field order. bind returns a binding only when every view is
 * found; otherwise it throws a NullPointerException naming the first missing id. The binding only
 * exposes views and sets no listeners or visibility itself.
 */
package com.belsaro.mdc.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsaro.android.fancybuttons.FancyButton;
import com.belsaro.mdc.android.R;

/**
 * Unlike PanelFrmActivationMainBinding, this panel has no message labels or activation button, but
 * it adds the social and custom sign-in buttons.
 */
public final class PanelFrmLoginMainLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Field names are camel-case forms of the layout ids: auth0_login_button becomes
   * auth0LoginButton, while ids already in camel case, such as btnSignupCH, keep their spelling.
   */
  @NonNull
  public final FancyButton auth0LoginButton;

  @NonNull
  public final FancyButton btnSignupCH;

  @NonNull
  public final CheckBox chkRememberMe;

  @NonNull
  public final FancyButton customSigninButton;

  @NonNull
  public final FancyButton facebookLoginButton;

  @NonNull
  public final FancyButton googleLoginButton;

  @NonNull
  public final TextView lblExtraButtonCH;

  @NonNull
  public final TextView lblLoginAsGuest;

  @NonNull
  public final TextView lblLoginWithUserAndPasswordOrSSO;

  @NonNull
  public final TextView lblPasswordRecoverCH;

  @NonNull
  public final LinearLayout llCustomLogin;

  @NonNull
  public final LinearLayout llCustomSigninButton;

  @NonNull
  public final LinearLayout llExtra;

  @NonNull
  public final LinearLayout llLoginUserPassword;

  @NonNull
  public final LinearLayout llLoginWithUserAndPasswordOrSSO;

  @NonNull
  public final LinearLayout llSignup;

  @NonNull
  public final LinearLayout llSocialLogin;

  @NonNull
  public final FancyButton microsoftLoginButton;

  @NonNull
  public final FancyButton smsLoginButton;

  @NonNull
  public final TextInputEditText txtPwd;

  /**
   * txtPwdIL and txtUserIL are held as TextInputLayout, so layout-level features such as error
   * text are set on them and not on the edit fields.
   */
  @NonNull
  public final TextInputLayout txtPwdIL;

  @NonNull
  public final TextInputEditText txtUser;

  @NonNull
  public final TextInputLayout txtUserIL;

  /**
   * Takes the root plus all twenty-three views in alphabetical order of field name, the same order
   * in which bind looks them up.
   */
  private PanelFrmLoginMainLoginBinding(@NonNull LinearLayout rootView,
      @NonNull FancyButton auth0LoginButton, @NonNull FancyButton btnSignupCH,
      @NonNull CheckBox chkRememberMe, @NonNull FancyButton customSigninButton,
      @NonNull FancyButton facebookLoginButton, @NonNull FancyButton googleLoginButton,
      @NonNull TextView lblExtraButtonCH, @NonNull TextView lblLoginAsGuest,
      @NonNull TextView lblLoginWithUserAndPasswordOrSSO,
      @NonNull TextView lblPasswordRecoverCH, @NonNull LinearLayout llCustomLogin,
      @NonNull LinearLayout llCustomSigninButton, @NonNull LinearLayout llExtra,
      @NonNull LinearLayout llLoginUserPassword,
      @NonNull LinearLayout llLoginWithUserAndPasswordOrSSO, @NonNull LinearLayout llSignup,
      @NonNull LinearLayout llSocialLogin, @NonNull FancyButton microsoftLoginButton,
      @NonNull FancyButton smsLoginButton, @NonNull TextInputEditText txtPwd,
      @NonNull TextInputLayout txtPwdIL, @NonNull TextInputEditText txtUser,
      @NonNull TextInputLayout txtUserIL) {
    this.rootView = rootView;
    this.auth0LoginButton = auth0LoginButton;
    this.btnSignupCH = btnSignupCH;
    this.chkRememberMe = chkRememberMe;
    this.customSigninButton = customSigninButton;
    this.facebookLoginButton = facebookLoginButton;
    this.googleLoginButton = googleLoginButton;
    this.lblExtraButtonCH = lblExtraButtonCH;
    this.lblLoginAsGuest = lblLoginAsGuest;
    this.lblLoginWithUserAndPasswordOrSSO = lblLoginWithUserAndPasswordOrSSO;
    this.lblPasswordRecoverCH = lblPasswordRecoverCH;
    this.llCustomLogin = llCustomLogin;
    this.llCustomSigninButton = llCustomSigninButton;
    this.llExtra = llExtra;
    this.llLoginUserPassword = llLoginUserPassword;
    this.llLoginWithUserAndPasswordOrSSO = llLoginWithUserAndPasswordOrSSO;
    this.llSignup = llSignup;
    this.llSocialLogin = llSocialLogin;
    this.microsoftLoginButton = microsoftLoginButton;
    this.smsLoginButton = smsLoginButton;
    this.txtPwd = txtPwd;
    this.txtPwdIL = txtPwdIL;
    this.txtUser = txtUser;
    this.txtUserIL = txtUserIL;
  }

  /**
   * Returns the LinearLayout that bind received as rootView.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach; the caller must add getRoot() to a container itself.
   */
  @NonNull
  public static PanelFrmLoginMainLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelFrmLoginMainLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the addView below is the only attach, and it needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.panel_frm_login_main_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each step records an id, looks the view up under rootView and breaks out on null. Because the
   * order is fixed, the error always names the earliest missing id in that order; for example,
   * with both sms_login_button and txtPwd absent, it reports sms_login_button.
   */
  @NonNull
  public static PanelFrmLoginMainLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The id constant uses the layout's snake_case spelling; renaming the id in the layout
      // without changing this line breaks compilation, not the run.
      id = R.id.auth0_login_button;
      FancyButton auth0LoginButton = ViewBindings.findChildViewById(rootView, id);
      if (auth0LoginButton == null) {
        break missingId;
      }

      id = R.id.btnSignupCH;
      FancyButton btnSignupCH = ViewBindings.findChildViewById(rootView, id);
      if (btnSignupCH == null) {
        break missingId;
      }

      // A view of another class at this id makes the typed assignment throw ClassCastException
      // instead of reaching the missing-id path.
      id = R.id.chkRememberMe;
      CheckBox chkRememberMe = ViewBindings.findChildViewById(rootView, id);
      if (chkRememberMe == null) {
        break missingId;
      }

      id = R.id.custom_signin_button;
      FancyButton customSigninButton = ViewBindings.findChildViewById(rootView, id);
      if (customSigninButton == null) {
        break missingId;
      }

      id = R.id.facebook_login_button;
      FancyButton facebookLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (facebookLoginButton == null) {
        break missingId;
      }

      id = R.id.google_login_button;
      FancyButton googleLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (googleLoginButton == null) {
        break missingId;
      }

      id = R.id.lblExtraButtonCH;
      TextView lblExtraButtonCH = ViewBindings.findChildViewById(rootView, id);
      if (lblExtraButtonCH == null) {
        break missingId;
      }

      id = R.id.lblLoginAsGuest;
      TextView lblLoginAsGuest = ViewBindings.findChildViewById(rootView, id);
      if (lblLoginAsGuest == null) {
        break missingId;
      }

      id = R.id.lblLoginWithUserAndPasswordOrSSO;
      TextView lblLoginWithUserAndPasswordOrSSO = ViewBindings.findChildViewById(rootView, id);
      if (lblLoginWithUserAndPasswordOrSSO == null) {
        break missingId;
      }

      id = R.id.lblPasswordRecoverCH;
      TextView lblPasswordRecoverCH = ViewBindings.findChildViewById(rootView, id);
      if (lblPasswordRecoverCH == null) {
        break missingId;
      }

      // llCustomLogin is also bound by PanelFrmActivationMainBinding; each binding looks it up
      // only under its own root, so the two fields refer to different views when both panels are
      // inflated.
      id = R.id.llCustomLogin;
      LinearLayout llCustomLogin = ViewBindings.findChildViewById(rootView, id);
      if (llCustomLogin == null) {
        break missingId;
      }

      id = R.id.llCustomSigninButton;
      LinearLayout llCustomSigninButton = ViewBindings.findChildViewById(rootView, id);
      if (llCustomSigninButton == null) {
        break missingId;
      }

      id = R.id.llExtra;
      LinearLayout llExtra = ViewBindings.findChildViewById(rootView, id);
      if (llExtra == null) {
        break missingId;
      }

      id = R.id.llLoginUserPassword;
      LinearLayout llLoginUserPassword = ViewBindings.findChildViewById(rootView, id);
      if (llLoginUserPassword == null) {
        break missingId;
      }

      id = R.id.llLoginWithUserAndPasswordOrSSO;
      LinearLayout llLoginWithUserAndPasswordOrSSO = ViewBindings.findChildViewById(rootView, id);
      if (llLoginWithUserAndPasswordOrSSO == null) {
        break missingId;
      }

      id = R.id.llSignup;
      LinearLayout llSignup = ViewBindings.findChildViewById(rootView, id);
      if (llSignup == null) {
        break missingId;
      }

      id = R.id.llSocialLogin;
      LinearLayout llSocialLogin = ViewBindings.findChildViewById(rootView, id);
      if (llSocialLogin == null) {
        break missingId;
      }

      id = R.id.microsoft_login_button;
      FancyButton microsoftLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (microsoftLoginButton == null) {
        break missingId;
      }

      id = R.id.sms_login_button;
      FancyButton smsLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (smsLoginButton == null) {
        break missingId;
      }

      // The user and password pairs are looked up last, so a bind that fails on them has already
      // found all buttons, labels and containers.
      id = R.id.txtPwd;
      TextInputEditText txtPwd = ViewBindings.findChildViewById(rootView, id);
      if (txtPwd == null) {
        break missingId;
      }

      id = R.id.txtPwdIL;
      TextInputLayout txtPwdIL = ViewBindings.findChildViewById(rootView, id);
      if (txtPwdIL == null) {
        break missingId;
      }

      id = R.id.txtUser;
      TextInputEditText txtUser = ViewBindings.findChildViewById(rootView, id);
      if (txtUser == null) {
        break missingId;
      }

      id = R.id.txtUserIL;
      TextInputLayout txtUserIL = ViewBindings.findChildViewById(rootView, id);
      if (txtUserIL == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after every lookup passes, so a wrong root type
      // shows up as ClassCastException, not as a missing-id error.
      return new PanelFrmLoginMainLoginBinding((LinearLayout) rootView, auth0LoginButton,
          btnSignupCH, chkRememberMe, customSigninButton, facebookLoginButton, googleLoginButton,
          lblExtraButtonCH, lblLoginAsGuest, lblLoginWithUserAndPasswordOrSSO, lblPasswordRecoverCH,
          llCustomLogin, llCustomSigninButton, llExtra, llLoginUserPassword,
          llLoginWithUserAndPasswordOrSSO, llSignup, llSocialLogin, microsoftLoginButton,
          smsLoginButton, txtPwd, txtPwdIL, txtUser, txtUserIL);
    }
    // getResourceName gives the package:type/name form of the id captured at the break, and the
    // exception goes up to whoever called bind or inflate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
