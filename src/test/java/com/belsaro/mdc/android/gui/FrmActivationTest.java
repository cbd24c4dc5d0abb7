/*
 * Robolectric tests that drive the activation screen against a local test backend, which is
 * started before each test and stopped after it. The activate helper types a code, ticks the
 * privacy checkbox and presses the button, while click moves the shadow clock one second before
 * each press. The first test expects a valid code to finish the screen with an OK result and leave
 * the app signed in by token. The second walks the refusals in order, and each step builds on the
 * screen state the step before it left.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.app.TestBackend.await;
import static com.belsaro.mdc.android.app.TestBackend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FrmActivationTest {

    /**
     * The backend for the current test, set in setUp and stopped in tearDown so that no server
     * outlives its test.
     */
    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestBackend.startServer();
        TestBackend.resetScreenGuards();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    // As the main screen opens it
    private static FrmActivation open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrmActivation.class);
        // setup() takes the activity through create, start and resume, so the returned screen is
        // shown and its views can be clicked at once.
        return Robolectric.buildActivity(FrmActivation.class, intent.putExtras(new Bundle())).setup().get();
    }

    private static void activate(FrmActivation screen, String code) {
        // The code is typed before the checkbox is ticked and the button pressed, so one press
        // sees both the code and the accepted terms.
        type(screen, R.id.txtActivationCode, code);
        // performClick toggles the checkbox, so a second activate on the same screen would untick
        // it; the refusal test therefore calls activate only once and types later codes directly.
        screen.findViewById(R.id.chkPrivacyAndTerms).performClick();
        click(screen);
    }

    // A second apart, as the button takes one click a second
    private static void click(FrmActivation screen) {
        // The clock moves forward before each press, so back-to-back presses never fall inside the
        // one-second window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        screen.findViewById(R.id.btnActivation).performClick();
    }

    @Test
    public void aValidCodeActivatesSignsInAndReturnsToTheCaller() {
        FrmActivation screen = open();
        activate(screen, "ACT-1001");
        // Activation goes through the backend asynchronously, so the test waits for the screen to
        // finish before it reads the result.
        await(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(FrmActivation.RETURN_STATUS_ACTIVATED, false));
        AppLogin login = AppLogin.getInstance();
        assertTrue(login.isLogged());
        assertEquals(AppLogin.ActivationType.TOKEN, login.getActivationType());
        // The test expects code ACT-1001 to sign in this server user.
        assertEquals("mario.rossi@example.com", login.getUserParams().getServerUser());
    }

    @Test
    public void anEmptyUnknownOrElsewhereActiveCodeIsRefused() {
        FrmActivation screen = open();
        // Refusals from the server appear in this label, while the local checks before them appear
        // as toasts.
        TextView message = screen.findViewById(R.id.bottomSyncMessageLbl);

        // Privacy and terms not accepted yet
        click(screen);
        assertEquals(screen.getString(R.string.msg_privacy_and_terms_required), ShadowToast.getTextOfLatestToast());

        // A code made of one space gets the code-required toast, so blank input counts as missing.
        activate(screen, " ");
        assertEquals(screen.getString(R.string.msg_activation_dialog_code_required), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.txtActivationCode, "ACT-9999");
        click(screen);
        // The label stays empty until the backend answers, so the test waits for any text and then
        // compares it.
        await(() -> message.getText().length() > 0);
        assertEquals(screen.getString(R.string.msg_activation_dialog_invalid_code), message.getText().toString());

        type(screen, R.id.txtActivationCode, "ACT-1003");
        click(screen);
        // This await compares the exact text because the label still holds the invalid-code
        // message from the previous attempt, and a length check would pass at once.
        await(() -> message.getText().toString().equals(screen.getString(R.string.msg_activation_dialog_code_already_exist)));
        assertFalse(screen.isFinishing());
        // Neither refusal may close the screen or sign the user in.
        assertFalse(AppLogin.getInstance().isLogged());
    }
}
