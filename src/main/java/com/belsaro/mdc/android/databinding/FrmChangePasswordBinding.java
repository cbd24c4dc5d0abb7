/*
 * Turns an inflated change-password form into typed view references. Both inflate overloads
 * inflate the layout unattached, add it to the parent only when asked, and hand the root to bind.
 * bind looks up each child by ID in a fixed order and builds the binding only when all four are
 * found.
 */
package com.belsaro.mdc.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.belsaro.android.fancybuttons.FancyButton;
import com.belsaro.mdc.android.R;

/**
 * Typed references to the views of R.layout.frm_change_password. The root must be a LinearLayout,
 * and every listed child must be present.
 */
public final class FrmChangePasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FancyButton confirmButton;

  @NonNull
  public final TextInputEditText txtNewPwd;

  @NonNull
  public final TextInputEditText txtNewPwdCheck;

  @NonNull
  public final TextInputEditText txtOldPwd;

  private FrmChangePasswordBinding(@NonNull LinearLayout rootView, @NonNull FancyButton confirmButton,
      @NonNull TextInputEditText txtNewPwd, @NonNull TextInputEditText txtNewPwdCheck,
      @NonNull TextInputEditText txtOldPwd) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.txtNewPwd = txtNewPwd;
    this.txtNewPwdCheck = txtNewPwdCheck;
    this.txtOldPwd = txtOldPwd;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrmChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the layout gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrmChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and then calls addView itself; attachToParent true therefore
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.frm_change_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrmChangePasswordBinding bind(@NonNull View rootView) {
    // The first view that is missing stops the lookups and is named in the error.
    int id;
    missingId: {
      // id always holds the last ID tried, so after a break it names the missing view. For
      // example, when txtNewPwd is absent, id ends as R.id.txtNewPwd and the last two lookups
      // never run.
      id = R.id.confirm_button;
      FancyButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.txtNewPwd;
      TextInputEditText txtNewPwd = ViewBindings.findChildViewById(rootView, id);
      if (txtNewPwd == null) {
        break missingId;
      }

      id = R.id.txtNewPwdCheck;
      TextInputEditText txtNewPwdCheck = ViewBindings.findChildViewById(rootView, id);
      if (txtNewPwdCheck == null) {
        break missingId;
      }

      id = R.id.txtOldPwd;
      TextInputEditText txtOldPwd = ViewBindings.findChildViewById(rootView, id);
      if (txtOldPwd == null) {
        break missingId;
      }

      // The root is cast here, so a root that is not a LinearLayout throws ClassCastException.
      return new FrmChangePasswordBinding((LinearLayout) rootView, confirmButton, txtNewPwd,
          txtNewPwdCheck, txtOldPwd);
    }
    // Reached only through a break, with id set to the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
