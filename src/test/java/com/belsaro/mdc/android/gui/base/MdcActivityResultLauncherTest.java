/*
 * Checks that MdcActivityResultLauncher objects created as fields of one activity each route a
 * result only to their own callback. It also checks that the callback set last before a result
 * arrives is the one called, and that with a null callback the result is dropped. Results are
 * handed back by hand against the launched intents.
 */
package com.belsaro.mdc.android.gui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MdcActivityResultLauncherTest {

    /** Builds two launchers before it starts, as MdcBaseActivity does */
    public static class HostActivity extends AppCompatActivity {
        /**
         * Two launchers on one activity, both created as field initializers; the test relies on
         * results for each not reaching the other.
         */
        final MdcActivityResultLauncher forms = new MdcActivityResultLauncher(this);
        final MdcActivityResultLauncher camera = new MdcActivityResultLauncher(this);
    }

    @Test
    public void eachResultReachesTheCallbackOfItsOwnLauncher() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        List<String> forms = new ArrayList<>();
        List<String> camera = new ArrayList<>();
        activity.forms.setCallback((resultCode, data) -> forms.add("first " + resultCode));
        activity.camera.setCallback((resultCode, data) -> camera.add(resultCode + " " + data));

        Intent form = new Intent(Intent.ACTION_VIEW);
        activity.forms.launch(form);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        activity.camera.launch(capture);

        // The cancelled result for the camera intent reaches only the camera callback, with the
        // null data printed as "null".
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(Activity.RESULT_CANCELED + " null"), camera);
        assertTrue(forms.isEmpty());

        // The callback set last gets the result
        activity.forms.setCallback((resultCode, data) -> forms.add(resultCode + " " + data.getStringExtra("user")));
        // The forms callback was replaced before this result, so only the new one runs; "first"
        // never appears.
        shadowOf(activity).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("user", "guest"));
        assertEquals(List.of(Activity.RESULT_OK + " guest"), forms);

        // Without a callback the result is dropped
        activity.forms.setCallback(null);
        // Launched again with no callback; the result that follows adds nothing, so the list stays
        // at one entry.
        activity.forms.launch(form);
        shadowOf(activity).receiveResult(form, Activity.RESULT_OK, new Intent());
        assertEquals(1, forms.size());
    }
}
