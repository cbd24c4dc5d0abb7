package com.belsaro.mdc.android.gui.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarHelperTest {

    private static boolean lightBar(Activity activity) {
        int appearance = activity.getWindow().getInsetsController().getSystemBarsAppearance();
        return (appearance & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0;
    }

    @Test
    public void darkIconsAskForALightBarAndLightIconsForADarkOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        StatusBarHelper.setIconStyle(activity, StatusBarHelper.StatusBarIconStyle.DARK);
        assertTrue(lightBar(activity));

        StatusBarHelper.setIconStyle(activity, StatusBarHelper.StatusBarIconStyle.LIGHT);
        assertFalse(lightBar(activity));
    }
}
