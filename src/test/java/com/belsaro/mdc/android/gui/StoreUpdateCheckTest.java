/*
 * Checks that the sign-in screen starts no other screen after five seconds while no store update
 * has been published. It then writes a version code into the preferences file named after the Play
 * in-app update library and opens the activation screen, which then starts the store update form
 * with its message.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StoreUpdateCheckTest {

    @Test
    public void aNewerVersionInTheStoreOpensTheStoreUpdateFormAndByDefaultNothingOpens() throws Exception {
        TestBackend.resetScreenGuards();
        FrmSingIn signin = FrmSingInTest.open();
        // Five seconds of main-looper time lets any delayed start run before the check that
        // nothing started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(signin).getNextStartedActivity());

        // The store publishes the next version
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.play.core.appupdate", Context.MODE_PRIVATE)
                .edit().putLong("versioncode", 10354).commit();
        // Reset again before the second screen, as setUp does before the first one in the other
        // sign-in tests.
        TestBackend.resetScreenGuards();
        FrmActivation activation = Robolectric.buildActivity(FrmActivation.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // next() takes the screen that the activation screen started and fails unless it is a
        // FrmStoreAppUpdate.
        FrmStoreAppUpdate store = TestBackend.next(activation, FrmStoreAppUpdate.class);
        assertEquals(store.getString(R.string.msg_frm_store_app_update),
                ((TextView) store.findViewById(R.id.store_update_message)).getText().toString());
    }
}
