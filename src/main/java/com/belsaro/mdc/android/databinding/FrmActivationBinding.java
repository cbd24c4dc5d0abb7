/*
 * Binds the frm_activation layout to typed fields. inflate builds the view tree without attaching
 * it, optionally adds it to a parent, and then bind looks up each required view by id under the
 * root. The llMainLogin view is not kept as a raw view but is wrapped in a
 * PanelFrmActivationMainBinding, so a failure in that panel is also thrown from this bind. A
 * missing view stops binding with a NullPointerException that names the resource.
 */
package com.belsaro.mdc.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsaro.mdc.android.R;

/**
 * Instances come only from bind, so each field is non-null once an instance exists.
 */
public final class FrmActivationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final ImageView headerIcon;

  @NonNull
  public final ImageView headerLogoAbout;

  @NonNull
  public final ImageView headerLogoLogin;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView headerVersionText;

  @NonNull
  public final LinearLayout llMain;

  /**
   * Holds the nested panel's own binding; its views are reached through it, as in
   * llMainLogin.txtUser.
   */
  @NonNull
  public final PanelFrmActivationMainBinding llMainLogin;

  @NonNull
  public final TextView txtMessage;

  private FrmActivationBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout contentLayout,
      @NonNull ImageView headerIcon, @NonNull ImageView headerLogoAbout,
      @NonNull ImageView headerLogoLogin, @NonNull TextView headerText,
      @NonNull TextView headerVersionText, @NonNull LinearLayout llMain,
      @NonNull PanelFrmActivationMainBinding llMainLogin, @NonNull TextView txtMessage) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.headerIcon = headerIcon;
    this.headerLogoAbout = headerLogoAbout;
    this.headerLogoLogin = headerLogoLogin;
    this.headerText = headerText;
    this.headerVersionText = headerVersionText;
    this.llMain = llMain;
    this.llMainLogin = llMainLogin;
    this.txtMessage = txtMessage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrmActivationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach set to false and adds the view afterwards, so the layout parameters still
   * come from parent while bind receives the layout root; passing true with a null parent throws
   * at parent.addView.
   */
  @NonNull
  public static FrmActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.frm_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup first stores its id in id, so when a view is missing the break leaves id holding
   * that view's id; for example, if headerText is absent, the five views before it are found, id
   * equals R.id.headerText, and the exception names it.
   */
  @NonNull
  public static FrmActivationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.content_layout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.headerIcon;
      ImageView headerIcon = ViewBindings.findChildViewById(rootView, id);
      if (headerIcon == null) {
        break missingId;
      }

      id = R.id.headerLogoAbout;
      ImageView headerLogoAbout = ViewBindings.findChildViewById(rootView, id);
      if (headerLogoAbout == null) {
        break missingId;
      }

      id = R.id.headerLogoLogin;
      ImageView headerLogoLogin = ViewBindings.findChildViewById(rootView, id);
      if (headerLogoLogin == null) {
        break missingId;
      }

      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.headerVersionText;
      TextView headerVersionText = ViewBindings.findChildViewById(rootView, id);
      if (headerVersionText == null) {
        break missingId;
      }

      id = R.id.llMain;
      LinearLayout llMain = ViewBindings.findChildViewById(rootView, id);
      if (llMain == null) {
        break missingId;
      }

      id = R.id.llMainLogin;
      View llMainLogin = ViewBindings.findChildViewById(rootView, id);
      if (llMainLogin == null) {
        break missingId;
      }
      // Binding the panel here checks all of its required children; a missing one throws from
      // PanelFrmActivationMainBinding.bind before txtMessage is looked up.
      PanelFrmActivationMainBinding binding_llMainLogin = PanelFrmActivationMainBinding.bind(llMainLogin);

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type throws ClassCastException here.
      return new FrmActivationBinding((FrameLayout) rootView, contentLayout, headerIcon,
          headerLogoAbout, headerLogoLogin, headerText, headerVersionText, llMain, binding_llMainLogin,
          txtMessage);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
