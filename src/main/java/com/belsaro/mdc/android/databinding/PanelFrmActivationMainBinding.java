/*
 * Binds the panel_frm_activation_main layout, which FrmActivationBinding binds through its
 * llMainLogin view, to twelve typed fields under a LinearLayout root. inflate produces the view
 * tree and passes it to bind. bind resolves every required view by id in alphabetical field order
 * and builds the binding only when all of them are present. A missing view ends with a
 * NullPointerException that names the first absent id.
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
 * As in the outer binding, each public field is a view found under the root, set at construction
 * and never reassigned.
 */
public final class PanelFrmActivationMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bottomSyncMessageLbl;

  /**
   * FancyButton is a custom view class, so the view with this id must be that class or a subclass
   * of it.
   */
  @NonNull
  public final FancyButton btnActivation;

  @NonNull
  public final CheckBox chkRememberMe;

  @NonNull
  public final LinearLayout llActivationCode;

  @NonNull
  public final LinearLayout llActivationEmailPwd;

  @NonNull
  public final LinearLayout llCustomLogin;

  @NonNull
  public final TextInputEditText txtActivationCode;

  @NonNull
  public final TextView txtMessage;

  @NonNull
  public final TextInputEditText txtPwd;

  @NonNull
  public final TextInputLayout txtPwdIL;

  @NonNull
  public final TextInputEditText txtUser;

  @NonNull
  public final TextInputLayout txtUserIL;

  /**
   * Private, so callers get instances through bind or inflate, which check every argument first.
   */
  private PanelFrmActivationMainBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bottomSyncMessageLbl, @NonNull FancyButton btnActivation,
      @NonNull CheckBox chkRememberMe, @NonNull LinearLayout llActivationCode,
      @NonNull LinearLayout llActivationEmailPwd, @NonNull LinearLayout llCustomLogin,
      @NonNull TextInputEditText txtActivationCode, @NonNull TextView txtMessage,
      @NonNull TextInputEditText txtPwd, @NonNull TextInputLayout txtPwdIL,
      @NonNull TextInputEditText txtUser, @NonNull TextInputLayout txtUserIL) {
    this.rootView = rootView;
    this.bottomSyncMessageLbl = bottomSyncMessageLbl;
    this.btnActivation = btnActivation;
    this.chkRememberMe = chkRememberMe;
    this.llActivationCode = llActivationCode;
    this.llActivationEmailPwd = llActivationEmailPwd;
    this.llCustomLogin = llCustomLogin;
    this.txtActivationCode = txtActivationCode;
    this.txtMessage = txtMessage;
    this.txtPwd = txtPwd;
    this.txtPwdIL = txtPwdIL;
    this.txtUser = txtUser;
    this.txtUserIL = txtUserIL;
  }

  /**
   * Returns the panel's LinearLayout root, the same view FrmActivationBinding passes in when it
   * binds llMainLogin.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent and no attach, so the root gets no layout parameters from a parent.
   */
  @NonNull
  public static PanelFrmActivationMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelFrmActivationMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed on to inflate; the view is added to the parent only after
    // inflation, and a true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.panel_frm_activation_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelFrmActivationMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.bottomSyncMessageLbl;
      TextView bottomSyncMessageLbl = ViewBindings.findChildViewById(rootView, id);
      if (bottomSyncMessageLbl == null) {
        break missingId;
      }

      id = R.id.btnActivation;
      // The lookup result is cast to the declared type, so a view of another class at this id
      // throws ClassCastException instead of breaking out.
      FancyButton btnActivation = ViewBindings.findChildViewById(rootView, id);
      if (btnActivation == null) {
        break missingId;
      }

      id = R.id.chkRememberMe;
      CheckBox chkRememberMe = ViewBindings.findChildViewById(rootView, id);
      if (chkRememberMe == null) {
        break missingId;
      }

      id = R.id.llActivationCode;
      LinearLayout llActivationCode = ViewBindings.findChildViewById(rootView, id);
      if (llActivationCode == null) {
        break missingId;
      }

      id = R.id.llActivationEmailPwd;
      LinearLayout llActivationEmailPwd = ViewBindings.findChildViewById(rootView, id);
      if (llActivationEmailPwd == null) {
        break missingId;
      }

      id = R.id.llCustomLogin;
      LinearLayout llCustomLogin = ViewBindings.findChildViewById(rootView, id);
      if (llCustomLogin == null) {
        break missingId;
      }

      id = R.id.txtActivationCode;
      TextInputEditText txtActivationCode = ViewBindings.findChildViewById(rootView, id);
      if (txtActivationCode == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      id = R.id.txtPwd;
      // Each text field and its TextInputLayout have separate ids and are checked separately, so
      // either one missing fails the bind.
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

      // The root must itself be a LinearLayout; the cast throws ClassCastException for any other
      // root.
      return new PanelFrmActivationMainBinding((LinearLayout) rootView, bottomSyncMessageLbl,
          btnActivation, chkRememberMe, llActivationCode, llActivationEmailPwd, llCustomLogin,
          txtActivationCode, txtMessage, txtPwd, txtPwdIL, txtUser, txtUserIL);
    }
    // Example: if every view up to txtPwd exists but txtPwdIL does not, id holds R.id.txtPwdIL and
    // the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
