/*
 * A Robolectric test of password reset, reached from the sign-in screen's recovery link with a
 * fresh test backend for each test. The click helper clears toasts, presses a button and waits for
 * a toast, or, for the methods button, for the contact-method list to appear. The test picks SMS,
 * reads the code from the server's outbox and uses it to set a new password, which then signs in.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.app.TestBackend.await;
import static com.belsaro.mdc.android.app.TestBackend.next;
import static com.belsaro.mdc.android.app.TestBackend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FrmResetPasswordTest {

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

    /**
     * Returns null when the wait ended because the method list appeared rather than a toast.
     */
    private static String click(FrmResetPassword screen, int id) {
        ShadowToast.reset();
        screen.findViewById(id).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null
                || id == R.id.btnResetMethods && screen.findViewById(R.id.llResetMethods).getVisibility() == View.VISIBLE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theCodeSentToAContactMethodSetsTheNewPassword() {
        FrmSingIn signin = FrmSingInTest.open();
        FrmSingInTest.click(signin, R.id.lblPasswordRecoverCH);
        FrmResetPassword screen = next(signin, FrmResetPassword.class);

        // The button is pressed directly instead of through click, because an empty user fails
        // locally with a field error and no toast follows.
        screen.findViewById(R.id.btnResetMethods).performClick();
        assertEquals(screen.getString(R.string.msg_general_value_required), String.valueOf(((TextView) screen.findViewById(R.id.txtResetUser)).getError()));
        type(screen, R.id.txtResetUser, "mario.rossi@example.com");
        click(screen, R.id.btnResetMethods);
        RadioGroup methods = screen.findViewById(R.id.rgResetMethods);
        // The server offers two contact methods, each shown masked.
        assertEquals(2, methods.getChildCount());
        assertEquals("EMAIL ma*******************om", ((RadioButton) methods.getChildAt(0)).getText().toString());
        assertEquals("SMS +3***********01", ((RadioButton) methods.getChildAt(1)).getText().toString());

        methods.check(methods.getChildAt(1).getId());
        assertEquals(screen.getString(R.string.msg_frm_reset_password_code_sent), click(screen, R.id.btnResetSend));
        List<Map<String, String>> outbox = mServer.accounts().outbox();
        // The last outbox entry is the SMS just sent.
        Map<String, String> sms = outbox.get(outbox.size() - 1);
        assertEquals("+39 333 0000001", sms.get("to"));
        // Stripping every non-digit keeps only the code, which works only while the message text
        // holds no other digits.
        String code = sms.get("text").replaceAll("\\D", "");

        // A prefixed code is refused with the server's own message.
        type(screen, R.id.txtResetCode, "x" + code);
        type(screen, R.id.txtResetNewPwd, "Password8");
        assertEquals("Wrong or expired reset code", click(screen, R.id.btnResetPassword));

        type(screen, R.id.txtResetCode, code);
        assertEquals(screen.getString(R.string.msg_frm_reset_password_done), click(screen, R.id.btnResetPassword));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Signing in with the new password shows that the server stored it.
        assertEquals("OK", TestBackend.signin("mario.rossi@example.com", "Password8", AppLogin.LoginMethod.B2C_CUSTOM));
    }
}
