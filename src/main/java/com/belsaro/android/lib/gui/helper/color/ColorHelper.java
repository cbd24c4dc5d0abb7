package com.belsaro.android.lib.gui.helper.color;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Colour helpers for the configurable GUI colours: parsing with a fallback, darkening, hex text
 * for JavaScript, a darkness test for status bar icons, and tinting a view tree with the accent.
 */
public class ColorHelper {

    private ColorHelper() {
    }

    /** The colour a "#RRGGBB" or "#AARRGGBB" text names, or defaultColor for an empty or unreadable text. */
    public static int parseColor(String color, int defaultColor) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    /** Each RGB channel lowered by the given percent; alpha stays. */
    public static int getDarkerColor(int color, int percent) {
        float factor = (100 - percent) / 100f;
        return Color.argb(Color.alpha(color), Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor), Math.round(Color.blue(color) * factor));
    }

    /** "#RRGGBB" in upper case, alpha left out. */
    public static String getHexColor(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static boolean isColorDark(int color) {
        return isColorDark(color, 0.5);
    }

    /**
     * Darkness is one less the perceived brightness (ITU-R BT.601 weights), from 0 for white to 1
     * for black; a lower threshold counts more colours as dark.
     */
    public static boolean isColorDark(int color, double threshold) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return 1 - brightness >= threshold;
    }

    /** Tints the input fields, their boxes and the check boxes under rootView. */
    public static void applyAccentColor(View rootView, int color) {
        ColorStateList tint = ColorStateList.valueOf(color);
        if (rootView instanceof TextInputLayout) {
            ((TextInputLayout) rootView).setBoxStrokeColor(color);
            ((TextInputLayout) rootView).setHintTextColor(tint);
        } else if (rootView instanceof EditText) {
            rootView.setBackgroundTintList(tint);
        } else if (rootView instanceof CompoundButton) {
            ((CompoundButton) rootView).setButtonTintList(tint);
        }
        if (rootView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) rootView;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyAccentColor(group.getChildAt(i), color);
            }
        }
    }
}
