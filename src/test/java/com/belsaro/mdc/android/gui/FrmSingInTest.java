/*
 * Drives the sign-in screen with Robolectric through user and password, guest, another app's login
 * extras, a forced password change, the extra link button and sign-up, against a back-end server
 * started for each test. The static open and click helpers are reused by StoreUpdateCheckTest.
 * Most tests type credentials, click with the clock moved ahead, wait for either a toast or the
 * screen finishing, then check the result intent and the AppLogin singleton. Forms that the
 * sign-in screen starts are picked up with TestBackend.next, and their results are handed back by
 * hand where the test needs them.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.app.TestBackend.await;
import static com.belsaro.mdc.android.app.TestBackend.next;
import static com.belsaro.mdc.android.app.TestBackend.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppGlobalConstant;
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
public class FrmSingInTest {

    /**
     * Started before and stopped after every test; the sign-up tests also read stored profiles
     * from it and turn on its e-mail verification.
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

    // As the main screen opens it: no extras
    static FrmSingIn open() {
        // setup() takes the screen through create, start and resume. Unlike the helper in
        // FrmSingInSocialTest, the privacy box is left unticked here, so each test ticks it when
        // it needs to.
        return Robolectric.buildActivity(FrmSingIn.class, new Intent(RuntimeEnvironment.getApplication(), FrmSingIn.class)).setup().get();
    }

    // Each button takes one click in an interval
    static void click(Activity screen, int id) {
        // The clock moves a second before each click, so repeated clicks on one button are not
        // merged.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        screen.findViewById(id).performClick();
    }

    /**
     * Returns the latest toast text after the attempt, or null if the screen finished without one.
     * Resetting the toasts first keeps an earlier message from being returned for this attempt.
     */
    private static String signIn(FrmSingIn screen, String user, String pwd) {
        type(screen, R.id.txtUser, user);
        type(screen, R.id.txtPwd, pwd);
        ShadowToast.reset();
        click(screen, R.id.custom_signin_button);
        // Either outcome ends the wait: success finishes the screen, refusal shows a toast.
        await(() -> screen.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void assertSignedIn(FrmSingIn screen, String user) {
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(FrmSingIn.RETURN_REFRESH_ALL, false));
        assertTrue(AppLogin.getInstance().isLogged());
        assertEquals(user, AppLogin.getInstance().getUserParams().getServerUser());
    }

    @Test
    public void userAndPasswordSignInAfterTheSsoToggleAndRememberMeFillsTheUserNextTime() {
        FrmSingIn screen = open();
        View userPassword = screen.findViewById(R.id.llLoginUserPassword);
        View social = screen.findViewById(R.id.llSocialLogin);
        TextView toggle = screen.findViewById(R.id.lblLoginWithUserAndPasswordOrSSO);
        assertEquals(View.GONE, userPassword.getVisibility());

        toggle.performClick();
        assertEquals(View.VISIBLE, userPassword.getVisibility());
        assertEquals(View.GONE, social.getVisibility());
        assertEquals(screen.getString(R.string.lbl_frm_login_access_with_sso), toggle.getText().toString());
        toggle.performClick();
        assertEquals(View.GONE, userPassword.getVisibility());
        assertEquals(View.VISIBLE, social.getVisibility());
        toggle.performClick();

        screen.findViewById(R.id.chkPrivacyAndTerms).performClick();
        signIn(screen, "mario.rossi@example.com", "Password1");
        assertSignedIn(screen, "mario.rossi@example.com");

        // A fresh screen opened after the sign-in already has the user filled in.
        assertEquals("mario.rossi@example.com", ((TextView) open().findViewById(R.id.txtUser)).getText().toString());
    }

    @Test
    public void refusedSignInsShowWhyAndBackClosesTheApp() {
        FrmSingIn screen = open();
        TextView user = screen.findViewById(R.id.txtUser);
        TextView pwd = screen.findViewById(R.id.txtPwd);
        // With the privacy box unticked, even valid credentials only get the privacy-required
        // toast.
        assertEquals(screen.getString(R.string.msg_privacy_and_terms_required), signIn(screen, "mario.rossi@example.com", "Password1"));

        screen.findViewById(R.id.chkPrivacyAndTerms).performClick();
        // An empty user, or then an empty password, sets the required-value error on that field,
        // and no toast is expected.
        type(screen, R.id.txtUser, "");
        click(screen, R.id.custom_signin_button);
        assertEquals(screen.getString(R.string.msg_general_value_required), String.valueOf(user.getError()));
        type(screen, R.id.txtUser, "mario.rossi@example.com");
        type(screen, R.id.txtPwd, "");
        click(screen, R.id.custom_signin_button);
        assertEquals(screen.getString(R.string.msg_general_value_required), String.valueOf(pwd.getError()));

        // A refusal shows the local error prefix followed by a space and the server's own message.
        assertEquals(screen.getString(R.string.msg_frm_login_err_login) + " Wrong user or password", signIn(screen, "mario.rossi@example.com", "Wrong1234"));
        assertEquals(screen.getString(R.string.msg_frm_login_user_not_verified), signIn(screen, "new.user@example.com", "Password3"));
        // After the two refusals the screen stays open and nobody is logged in; pressing back then
        // finishes it.
        assertFalse(screen.isFinishing());
        assertFalse(AppLogin.getInstance().isLogged());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void guestSignIn() {
        FrmSingIn screen = open();
        click(screen, R.id.lblLoginAsGuest);
        assertSignedIn(screen, "guest");
    }

    @Test
    public void anotherAppsLoginExtrasSignInAtOnce() {
        // The extras are put on the AppLogin singleton before the screen exists, so the screen
        // finds them as it opens.
        AppLogin.getInstance().setExternalLoginParams(new Intent()
                .putExtra(AppGlobalConstant.KEY_EXTRA_START_INTENT_USER, "mario.rossi@example.com")
                .putExtra(AppGlobalConstant.KEY_EXTRA_START_INTENT_PWD, "Password1"));
        FrmSingIn screen = open();
        // Running the main looper for 100 ms lets the sign-in the screen posted at start run;
        // afterwards the extras are gone, so they sign in only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSignedIn(screen, "mario.rossi@example.com");
        assertFalse(AppLogin.getInstance().hasExternalLoginParams());
    }

    @Test
    public void anExpiredPasswordLeadsToTheForcedPasswordChange() {
        FrmSingIn screen = open();
        screen.findViewById(R.id.chkPrivacyAndTerms).performClick();
        type(screen, R.id.txtUser, "anna.bianchi@example.com");
        type(screen, R.id.txtPwd, "Password2");
        click(screen, R.id.custom_signin_button);
        // Cleared password text is the sign that the expired-password answer has come back; only
        // then is the dialog read.
        await(() -> ((TextView) screen.findViewById(R.id.txtPwd)).getText().length() == 0);
        assertEquals(screen.getString(R.string.msg_frm_login_password_expired_change_required), TestBackend.dialog(true));

        // The change-password form gets the user and the force-change flag as extras. Once it
        // finishes, a direct sign-in with the new password must answer "OK".
        FrmChangePassword change = next(screen, FrmChangePassword.class);
        assertEquals("anna.bianchi@example.com", change.getIntent().getStringExtra(FrmChangePassword.EXTRA_SERVER_USER));
        assertTrue(change.getIntent().getBooleanExtra(FrmChangePassword.EXTRA_FORCE_CHANGE, false));
        type(change, R.id.txtOldPwd, "Password2");
        type(change, R.id.txtNewPwd, "Password7x");
        type(change, R.id.txtNewPwdCheck, "Password7x");
        change.findViewById(R.id.confirm_button).performClick();
        await(change::isFinishing);
        assertEquals("OK", TestBackend.signin("anna.bianchi@example.com", "Password7x", AppLogin.LoginMethod.B2C_CUSTOM));
    }

    @Test
    public void theExtraButtonOpensItsPage() {
        // The label shows the extra-button text; clicking it opens a web page whose title is that
        // label and which loads the link string.
        FrmSingIn screen = open();
        TextView extra = screen.findViewById(R.id.lblExtraButtonCH);
        assertEquals(screen.getString(R.string.lbl_frm_login_extra_button), extra.getText().toString());
        click(screen, R.id.lblExtraButtonCH);

        FrmWebView page = next(screen, FrmWebView.class);
        assertEquals(extra.getText().toString(), page.getTitle().toString());
        assertEquals(screen.getString(R.string.link_frm_login_extra_button),
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static FrmSignUpAndEditProfile signUp(FrmSingIn screen, String email) {
        click(screen, R.id.btnSignupCH);
        // The intent is peeked before next() takes it, so the sign-up result can later be
        // delivered to the sign-in screen against that same intent.
        Intent form = shadowOf(screen).peekNextStartedActivity();
        FrmSignUpAndEditProfile signup = next(screen, FrmSignUpAndEditProfile.class);
        type(signup, R.id.txtSignupName, "Luca");
        type(signup, R.id.txtSignupSurname, "Verdi");
        type(signup, R.id.txtSignupEmail, email);
        type(signup, R.id.txtSignupPwd, "Password4");
        signup.findViewById(R.id.btnSignupSave).performClick();
        await(signup::isFinishing);
        // The result is handed back by hand once the form has finished, as the host would on
        // return.
        shadowOf(screen).receiveResult(form, shadowOf(signup).getResultCode(), shadowOf(signup).getResultIntent());
        return signup;
    }

    @Test
    public void aNewUserSignsUpAndComesBackSignedIn() {
        FrmSingIn screen = open();
        FrmSignUpAndEditProfile signup = signUp(screen, "luca.verdi@example.com");
        // A sign-up without verification returns RETURN_SIGNED_IN true, stores the joined name as
        // the profile's description and leaves the sign-in screen signed in as the new user.
        assertTrue(shadowOf(signup).getResultIntent().getBooleanExtra(FrmSignUpAndEditProfile.RETURN_SIGNED_IN, false));
        assertEquals("Luca Verdi", mServer.accounts().profileOf("luca.verdi@example.com").get("descrizione"));
        assertSignedIn(screen, "luca.verdi@example.com");
    }

    @Test
    public void aNewUserToVerifyComesBackWithItsCredentialsAMissingFieldOrAnExistingUserIsRefused() {
        // With verification required, the form reports it did not sign in. The assertion uses true
        // as the default, so a missing extra would fail the check too.
        mServer.accounts().setRequireVerification(true);
        FrmSingIn screen = open();
        screen.findViewById(R.id.chkPrivacyAndTerms).performClick();
        FrmSignUpAndEditProfile signup = signUp(screen, "luca.verdi@example.com");
        assertFalse(shadowOf(signup).getResultIntent().getBooleanExtra(FrmSignUpAndEditProfile.RETURN_SIGNED_IN, true));
        // The sign-in screen fills the credentials in and signs in: the server wants the e-mail verified first
        assertEquals("luca.verdi@example.com", ((TextView) screen.findViewById(R.id.txtUser)).getText().toString());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The automatic sign-in with the new credentials is refused with the not-verified toast.
        assertEquals(screen.getString(R.string.msg_frm_login_user_not_verified), ShadowToast.getTextOfLatestToast());

        click(screen, R.id.btnSignupCH);
        // A second form with only the name filled shows the required-value error on the surname
        // and stays open.
        FrmSignUpAndEditProfile empty = next(screen, FrmSignUpAndEditProfile.class);
        type(empty, R.id.txtSignupName, "Luca");
        empty.findViewById(R.id.btnSignupSave).performClick();
        assertEquals(screen.getString(R.string.msg_general_value_required), String.valueOf(((TextView) empty.findViewById(R.id.txtSignupSurname)).getError()));
        assertFalse(empty.isFinishing());
        // An account that exists: the server's refusal
        type(empty, R.id.txtSignupSurname, "Rossi");
        type(empty, R.id.txtSignupEmail, "mario.rossi@example.com");
        type(empty, R.id.txtSignupPwd, "Password4");
        ShadowToast.reset();
        empty.findViewById(R.id.btnSignupSave).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's refusal of an existing account is formatted into the sign-up error string
        // and the form stays open.
        assertEquals(screen.getString(R.string.msg_frm_signup_err, "The user exists"), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
    }
}
