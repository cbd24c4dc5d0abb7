/*
 * Robolectric tests for the change-password screen. Each test starts with a fresh test backend and
 * a user already signed in with Password1 through the B2C custom method. The open helper passes
 * the user and the force-change and force-close flags, and change fills the three fields, presses
 * confirm and returns either a field's error or the next toast. Local checks on empty and
 * mismatched fields come before the server's answers, and a good change finishes the screen with
 * an OK result. A last test compares on-screen positions with the activation screen under a fixed
 * device configuration.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.app.TestBackend.await;
import static com.belsaro.mdc.android.app.TestBackend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FrmChangePasswordTest {

    private static final String USER = "mario.rossi@example.com";
    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestBackend.startServer();
        TestBackend.resetScreenGuards();
        // Signing in first gives the screen a session to change the password for, and Password1 is
        // the old password that every test types.
        TestBackend.signin(USER, "Password1", AppLogin.LoginMethod.B2C_CUSTOM);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    // With the extras the sign-in and main screens give it
    private static FrmChangePassword open(boolean forceChange, boolean forceClose) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrmChangePassword.class)
                .putExtra(FrmChangePassword.EXTRA_SERVER_USER, USER)
                .putExtra(FrmChangePassword.EXTRA_FORCE_CHANGE, forceChange)
                .putExtra(FrmChangePassword.EXTRA_FORCE_CLOSE, forceClose);
        // setup() leaves the activity resumed, so its fields accept typing at once.
        return Robolectric.buildActivity(FrmChangePassword.class, intent).setup().get();
    }

    private static String change(FrmChangePassword screen, String old, String pwd, String check, int errorField) {
        type(screen, R.id.txtOldPwd, old);
        type(screen, R.id.txtNewPwd, pwd);
        type(screen, R.id.txtNewPwdCheck, check);
        // Toasts are cleared before the press, so the await below can tell a new toast from one
        // left by an earlier call.
        ShadowToast.reset();
        screen.findViewById(R.id.confirm_button).performClick();
        // A nonzero errorField means the check should fail locally on that field, which is read at
        // once with no wait; zero means the answer comes from the server as a toast.
        if (errorField != 0) {
            // String.valueOf turns a missing error into "null", so an absent error fails the
            // assertion instead of throwing.
            return String.valueOf(((TextView) screen.findViewById(errorField)).getError());
        }
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refusalsThenAGoodChangeReturnsToTheCaller() {
        FrmChangePassword screen = open(false, false);
        String required = screen.getString(R.string.msg_err_fmr_change_password_value_required);
        // The empty fields are reported one at a time (old, then new, then the repeat), so each
        // call fills in one more field.
        assertEquals(required, change(screen, "", "", "", R.id.txtOldPwd));
        assertEquals(required, change(screen, "Password1", "", "", R.id.txtNewPwd));
        assertEquals(required, change(screen, "Password1", "Password5x", "", R.id.txtNewPwdCheck));
        // Two different new passwords put the invalid-value error on the repeat field.
        assertEquals(screen.getString(R.string.msg_err_fmr_change_password_invalid_value),
                change(screen, "Password1", "Password5x", "Password6x", R.id.txtNewPwdCheck));
        // The server's answers: a wrong current password, a weak new one
        assertEquals(screen.getString(R.string.msg_err_fmr_change_password_invalid_auth),
                change(screen, "Wrong1234", "Password5x", "Password5x", 0));
        // This message is server text, not one of the app's strings, so it is compared literally.
        assertEquals("At least 8 characters, with letters and digits", change(screen, "Password1", "abc", "abc", 0));

        assertEquals(screen.getString(R.string.msg_fmr_change_password_done), change(screen, "Password1", "Password5x", "Password5x", 0));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(FrmChangePassword.RETURN_PASSWORD_CHANGED, false));
        // Signing in with the new password returns "OK", which shows that the server stored the
        // change and not only that the screen reported it.
        assertEquals("OK", TestBackend.signin(USER, "Password5x", AppLogin.LoginMethod.B2C_CUSTOM));
    }

    @Test
    public void aForcedCloseClosesTheAppAfterTheChangeInsteadOfReturning() {
        FrmChangePassword closing = open(true, true);
        type(closing, R.id.txtOldPwd, "Password1");
        type(closing, R.id.txtNewPwd, "Password5x");
        type(closing, R.id.txtNewPwdCheck, "Password5x");
        closing.findViewById(R.id.confirm_button).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        // With force close set, success shows the restart message in a dialog instead of a toast.
        assertEquals(closing.getString(R.string.msg_fmr_change_password_done_restart_app), TestBackend.dialog(true));
        assertTrue(closing.isFinishing());
        // The screen finishes with a canceled result, so the caller is not told that the password
        // changed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closing).getResultCode());
    }

    /** Where the view is on the screen, in pixels */
    private static List<Integer> at(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        // The list holds x, y and width, the only three values the layout test compares.
        return List.of(xy[0], xy[1], view.getWidth());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theFieldsAndButtonAreInsetAsOnTheActivationScreen() {
        // The fixed screen size and density make pixel positions comparable between the two
        // activities.
        FrmChangePassword screen = open(true, false);
        Activity activation = Robolectric.buildActivity(FrmActivation.class, new Intent().putExtras(new Bundle())).setup().get();
        View header = (View) screen.findViewById(R.id.headerText).getParent();
        // The header's container must have the same position and width on both screens.
        assertEquals(at((View) activation.findViewById(R.id.headerText).getParent()), at(header));
        // Index 2 is the width: the confirm button must be as wide as the header's container.
        assertEquals(at(header).get(2), at(screen.findViewById(R.id.confirm_button)).get(2));
        // Index 0 is x: the old-password field must start at the container's left edge.
        assertEquals(at(header).get(0), at(screen.findViewById(R.id.txtOldPwd)).get(0));
    }
}
