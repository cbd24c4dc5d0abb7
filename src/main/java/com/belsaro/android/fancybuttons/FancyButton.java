package com.belsaro.android.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The styled button of the sign-in and activation screens. The screens only show it, hide it and
 * listen to its clicks, so it is a plain button; its look comes from the layout's attributes.
 */
public class FancyButton extends AppCompatButton {

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
