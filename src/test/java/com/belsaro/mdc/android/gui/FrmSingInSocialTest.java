/*
 * Exercises the sign-in screen's sign-ins through other services and by text message, with
 * Robolectric, against a back-end server started for each test. Each test writes account values
 * into preferences named after a service, then clicks a button with the clock moved one second
 * ahead. For Google and Facebook it also hands the started activity's result back by hand. It then
 * reads the outcome from a toast, a message dialog, the screen's result intent or the AppLogin
 * singleton. The SMS tests take the sent code from the server's outbox and fill in the confirm
 * panel, so they need the server running until they end.
 */
package com.belsaro.mdc.android.gui;

import static com.belsaro.mdc.android.app.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.TestBackend;
import com.belsaro.mdc.android.support.msal.MsalSession;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.SignInHubActivity;

import in.aabhasjindal.otptextview.OtpTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** FrmSingIn's sign-ins with other services and by text message, against the back-end and sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FrmSingInSocialTest {

    /**
     * Started in setUp and stopped in tearDown; besides answering the screen's requests, it holds
     * the SMS outbox and the stored profiles that the assertions read.
     */
    private BackendServer mServer;
    /**
     * Replaced each time open() runs; every helper below acts on whichever screen is current, so a
     * second open() makes later clicks go to the new screen.
     */
    private FrmSingIn mScreen;

    @Before
    public void setUp() throws Exception {
        // The server starts before the screen is built, so any request made while the screen opens
        // already has a back-end to reach.
        mServer = TestBackend.startServer();
        TestBackend.resetScreenGuards();
        open();
    }

    // As the main screen opens it: no extras
    private void open() {
        mScreen = Robolectric.buildActivity(FrmSingIn.class, new Intent(RuntimeEnvironment.getApplication(), FrmSingIn.class)).setup().get();
        // Ticks the privacy and terms box at once; FrmSingInTest shows the custom sign-in refusing
        // with a toast while it is unticked, so every test here starts with it ticked.
        mScreen.findViewById(R.id.chkPrivacyAndTerms).performClick();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Configures a sign-in stand-in (its preferences) with keys and values. */
    private void account(String service, String... keysAndValues) {
        // clear() first, so keys from an earlier call are gone: in the Auth0 test the refusing
        // "result" key set first is absent from the second call, which is what lets the second
        // attempt succeed.
        SharedPreferences.Editor editor = mScreen.getSharedPreferences(service, Context.MODE_PRIVATE).edit().clear();
        // Keys sit at even indexes and their values at the following odd ones; an odd count makes
        // the last key's value index run past the end and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // commit() writes synchronously, so the values are in place before the click that reads
        // them.
        editor.commit();
    }

    private void click(int id) {
        // Moves the clock a second before each click, so a second click on the same button soon
        // after the first is not taken as a repeat.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        mScreen.findViewById(id).performClick();
    }

    /** The host's part: runs the activity the click started for a result and hands its result back. */
    private void hostAnswers(Class<? extends Activity> activity) {
        // Takes the next started-for-result intent off the screen's queue and checks that the
        // click started the expected activity class.
        ShadowActivity.IntentForResult started = shadowOf(mScreen).getNextStartedActivityForResult();
        assertEquals(activity.getName(), started.intent.getComponent().getClassName());
        // Only create() runs on the started activity; the result code and intent it has set by
        // then are read from its shadow and delivered to the sign-in screen as if the host had
        // returned them.
        Activity answer = Robolectric.buildActivity(activity, started.intent).create().get();
        shadowOf(mScreen).receiveResult(started.intent, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
    }

    /** A flag off in the shipped screen, turned on as onCreate would: the field and its button shown. */
    private void turnOn(String flag, int button) {
        // Sets the private field by its name through reflection, so renaming the field makes this
        // throw rather than silently test a hidden button.
        ReflectionHelpers.setField(mScreen, flag, true);
        mScreen.findViewById(button).setVisibility(View.VISIBLE);
    }

    private String toast() {
        // Waits until some toast has been shown, then returns the latest one's text; Robolectric
        // clears toasts between tests, but not between steps of one test.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Waits for the screen to finish, then checks it returned RESULT_OK with the refresh-all extra
     * set to true, and that the AppLogin singleton holds the expected method and server user.
     */
    private void assertSignedIn(String user, AppLogin.LoginMethod method) {
        await(mScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(mScreen).getResultCode());
        assertTrue(shadowOf(mScreen).getResultIntent().getBooleanExtra(FrmSingIn.RETURN_REFRESH_ALL, false));
        AppLogin login = AppLogin.getInstance();
        assertTrue(login.isLogged());
        assertEquals(method, login.getLoginMethod());
        assertEquals(user, login.getUserParams().getServerUser());
    }

    /**
     * With no account written, the host's answer counts as a cancel: an error toast and no login.
     * Writing an account and clicking again then signs in and keeps the display name.
     */
    @Test
    public void googleCancelShowsTheErrorThenTheAccountSignsIn() {
        click(R.id.google_login_button);
        hostAnswers(SignInHubActivity.class);
        assertEquals(mScreen.getString(R.string.msg_frm_login_social_login_error), toast());
        assertFalse(AppLogin.getInstance().isLogged());

        // Written after the first attempt, so only the second click finds an account.
        account("google-signin", "email", "sara@example.com", "name", "Sara Verdi");
        click(R.id.google_login_button);
        hostAnswers(SignInHubActivity.class);
        assertSignedIn("sara@example.com", AppLogin.LoginMethod.B2C_GOOGLE);
        assertEquals("Sara Verdi", AppLogin.getInstance().getUserInfo().getSocialName());
    }

    @Test
    public void facebookAccountWithoutEmailIsToldSoThenOneWithEmailSignsIn() {
        // An account with a name but no e-mail gets its own error message and no login.
        account("facebook", "name", "Luca");
        click(R.id.facebook_login_button);
        hostAnswers(FacebookActivity.class);
        assertEquals(mScreen.getString(R.string.msg_frm_login_social_login_error_email), toast());
        assertFalse(AppLogin.getInstance().isLogged());

        // The second call adds the e-mail; clear() in account() leaves no other keys behind.
        account("facebook", "email", "luca@example.com", "name", "Luca");
        click(R.id.facebook_login_button);
        hostAnswers(FacebookActivity.class);
        assertSignedIn("luca@example.com", AppLogin.LoginMethod.B2C_FACEBOOK);
        assertEquals("luca@example.com", AppLogin.getInstance().getUserInfo().getSocialEmail());
    }

    /**
     * The Microsoft button is hidden by default, so turnOn shows it first. No activity result is
     * handed back in this test: the click alone leads to the toast or to the login.
     */
    @Test
    public void microsoftAccountSignsInAndItsTokenIsKept() {
        turnOn("mMicrosoftLoginEnabled", R.id.microsoft_login_button);
        click(R.id.microsoft_login_button);
        assertEquals(mScreen.getString(R.string.msg_frm_login_social_login_error), toast());

        account("msal", "email", "paolo@example.com", "name", "Paolo Neri");
        click(R.id.microsoft_login_button);
        assertSignedIn("paolo@example.com", AppLogin.LoginMethod.B2C_MICROSOFT);
        // The kept access token is split on dots and its second part decoded as URL-safe Base64
        // into the claims JSON; passing that text as the message shows the claims if the check
        // fails.
        String claims = new String(Base64.decode(MsalSession.getAccessToken(mScreen).split("\\.")[1], Base64.URL_SAFE));
        assertTrue(claims, claims.contains("\"email\":\"paolo@example.com\""));
    }

    @Test
    public void auth0ProfileSignsInAndARefusalIsShown() {
        // A "result" key of "error" in the Auth0 preferences makes the attempt fail with the
        // general error toast.
        turnOn("mAuth0LoginEnabled", R.id.auth0_login_button);
        account("auth0", "result", "error");
        click(R.id.auth0_login_button);
        assertEquals(mScreen.getString(R.string.msg_frm_login_social_login_error), toast());

        // Besides e-mail and name this account carries a JSON string under "user_metadata", and
        // the sign-in still completes with it present.
        account("auth0", "email", "giulia@example.com", "name", "Giulia", "user_metadata", "{\"team\":\"north\"}");
        click(R.id.auth0_login_button);
        assertSignedIn("giulia@example.com", AppLogin.LoginMethod.B2C_AUTH0);
        assertEquals("Giulia", AppLogin.getInstance().getUserInfo().getSocialName());
    }

    /** The text of the message dialog on screen, which is then closed with its OK button. */
    private String dialog() {
        // A one-slot array, because the lambda passed to await cannot assign a local variable.
        AlertDialog[] shown = new AlertDialog[1];
        await(() -> {
            // Checks every dialog shown so far and keeps the last one that is still showing and
            // has a non-empty platform message view. Progress dialogs put their text in a
            // different view, so they are passed over.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(android.R.id.message);
                if (dialog.isShowing() && message != null && message.length() > 0) shown[0] = (AlertDialog) dialog;
            }
            return shown[0] != null;
        });
        String text = ((TextView) shown[0].findViewById(android.R.id.message)).getText().toString();
        // Closes the dialog with OK and runs the main looper, so the dismissal and any work it
        // posts finish before the next step.
        shown[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    private void smsNumber(String number) {
        click(R.id.sms_login_button);
        phone(number);
    }

    private void phone(String number) {
        ((TextView) mScreen.findViewById(R.id.txtPhoneNumber)).setText(number);
        click(R.id.sms_phone_number_confirm_button);
    }

    private boolean shown(int id) {
        return mScreen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Sends the number and gives the code of the text message the SMS gateway sent it. */
    private String smsCode(String number) {
        // Counts the outbox first, so the checks work on the one message this call adds, whatever
        // earlier steps sent.
        int sent = mServer.accounts().outbox().size();
        smsNumber(number);
        await(() -> shown(R.id.llSmsConfirm));
        List<Map<String, String>> outbox = mServer.accounts().outbox();
        assertEquals(sent + 1, outbox.size());
        assertEquals("SMS", outbox.get(sent).get("channel"));
        // The "+39" prefix comes from the SIM country set by sim("it"); only the digits typed go
        // after it.
        assertEquals("+39" + number, outbox.get(sent).get("to"));
        // Keeps only the digits of the message text, so the code returned is every digit in the
        // text, in order.
        return outbox.get(sent).get("text").replaceAll("\\D", "");
    }

    private void confirm(String code, String name, String surname) {
        ((OtpTextView) mScreen.findViewById(R.id.txtConfirmCode)).setOTP(code);
        ((TextView) mScreen.findViewById(R.id.txtSmsConfirmNome)).setText(name);
        ((TextView) mScreen.findViewById(R.id.txtSmsConfirmCognome)).setText(surname);
        click(R.id.sms_confirm_code_button);
    }

    private void sim(String country) {
        // SMS sign-in is off in the shipped screen, so every SMS test starts here; the country
        // code then sets the SIM's country, which chooses the prefix.
        turnOn("mSmsLoginEnabled", R.id.sms_login_button);
        shadowOf(mScreen.getSystemService(TelephonyManager.class)).setSimCountryIso(country);
    }

    @Test
    public void smsNeedsASimAValidNumberAndTheBackEnd() {
        // An empty SIM country makes the SMS button show the SIM-not-found dialog and stay on the
        // main panel.
        sim("");
        click(R.id.sms_login_button);
        assertEquals(mScreen.getString(R.string.msg_frm_login_sim_card_not_found), dialog());
        assertTrue(shown(R.id.llMainLogin));

        sim("it");
        // A two-digit number is refused before anything is sent: the invalid-number dialog, the
        // SMS panel still shown and an empty outbox.
        smsNumber("12");
        assertEquals("+39", ((TextView) mScreen.findViewById(R.id.txtPhoneNumberPrefix)).getText().toString());
        assertEquals(mScreen.getString(R.string.msg_frm_login_invalid_phone_number), dialog());
        assertTrue(shown(R.id.llMainSms));
        assertTrue(mServer.accounts().outbox().isEmpty());

        // With the server stopped, the check of a valid number fails; the dialog shows the general
        // SMS error filled with "1000", and the screen goes back to the main panel.
        mServer.stop();
        phone("3471234567");
        assertEquals(mScreen.getString(R.string.msg_frm_login_sms_err_general, "1000"), dialog());
        assertTrue(shown(R.id.llMainLogin));
        // The waiting dialog closes with the failed check
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.progress_dialog_message) != null));
    }

    @Test
    public void smsCodeSignsUpANewNumberAndNextTimeSignsItIn() {
        // The server user for a number is the prefixed number followed by a fixed domain, as the
        // later assertions expect.
        String user = "+393471234567@smssignup.it";
        sim("it");
        String code = smsCode("3471234567");
        assertTrue(shown(R.id.llSmsSignup));
        // A wrong code that is sure to differ from the real one: "111111" when the sent code is
        // "000000", otherwise "000000".
        confirm(code.equals("000000") ? "111111" : "000000", "Marta", "Galli");
        assertEquals(mScreen.getString(R.string.msg_frm_login_sms_confirm_pin_invalid), dialog());
        // The right code with an empty name is stopped by a field error on the name, before any
        // sign-up.
        confirm(code, "", "Galli");
        TextView name = mScreen.findViewById(R.id.txtSmsConfirmNome);
        assertEquals(mScreen.getString(R.string.msg_frm_login_err_name_required), String.valueOf(name.getError()));
        confirm(code, "Marta", "Galli");
        assertSignedIn(user, AppLogin.LoginMethod.B2C_CUSTOM);
        // The back-end keeps the new profile's description as the name and surname joined by a
        // space.
        assertEquals("Marta Galli", mServer.accounts().profileOf(user).get("descrizione"));

        // A new screen for the same number: the number is now known, so the sign-up fields stay
        // hidden, the welcome-back text shows, and a blank name and surname are accepted.
        open();
        sim("it");
        code = smsCode("3471234567");
        assertFalse(shown(R.id.llSmsSignup));
        assertTrue(shown(R.id.txtWelcomeBack));
        confirm(code, "", "");
        assertSignedIn(user, AppLogin.LoginMethod.B2C_CUSTOM);
    }
}
