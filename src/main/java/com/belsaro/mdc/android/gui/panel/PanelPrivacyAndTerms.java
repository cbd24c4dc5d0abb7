package com.belsaro.mdc.android.gui.panel;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.core.widget.CompoundButtonCompat;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;

/**
 * The privacy and terms panel at the foot of the activation and sign-in screens: the user accepts
 * the privacy policy and the terms of use before the app activates or signs in. The type picks
 * the text: a company's app (B2B) or a consumer's (B2C).
 */
public class PanelPrivacyAndTerms {

    public enum Type {
        B2B_LOGIN,
        B2C_LOGIN
    }

    private PanelPrivacyAndTerms() {
    }

    /** Adds the panel at the end of the container, its text and box in the given colour. */
    public static void setPrivacyAndTermsPanel(MdcBaseActivity activity, LinearLayout container, Type type, int color) {
        CheckBox accept = (CheckBox) LayoutInflater.from(activity).inflate(R.layout.panel_privacy_and_terms, container, false);
        accept.setText(type == Type.B2B_LOGIN ? R.string.lbl_privacy_and_terms_b2b : R.string.lbl_privacy_and_terms_b2c);
        accept.setTextColor(color);
        CompoundButtonCompat.setButtonTintList(accept, ColorStateList.valueOf(color));
        container.addView(accept);
    }

    /** True when the user accepted; otherwise the user is told to, and false. */
    public static boolean checkPrivacyAndTerms(MdcBaseActivity activity) {
        CheckBox accept = activity.findViewById(R.id.chkPrivacyAndTerms);
        if (accept != null && !accept.isChecked()) {
            activity.showToast(R.string.msg_privacy_and_terms_required);
            return false;
        }
        return true;
    }
}
