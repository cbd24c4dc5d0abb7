/*
 * Tests the account calls of AppSyncProcess under Robolectric against a BackendServer that is
 * started before each test and stopped after it, checking both what the callbacks report and what
 * AppLogin holds afterwards. Each asynchronous call is made testable by having its callbacks write
 * one value into an AtomicReference, "OK" or a name on success and the status text on failure,
 * which is then passed to TestBackend.await and compared. Several tests depend on the order of
 * their steps, because an earlier call changes server or login state that a later one reads, such
 * as a password change, a used activation code or a deleted user.
 */
package com.belsaro.mdc.android.app;

import static com.belsaro.mdc.android.app.TestBackend.await;
import static com.belsaro.mdc.android.app.TestBackend.signin;
import static com.belsaro.mdc.android.app.TestBackend.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.SigninConfig;
import com.belsaro.mdc.android.sync.model.SigninExtraData;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;
import com.belsaro.mdc.android.sync.model.UserStatus;
import com.belsaro.mdc.android.sync.model.request.ReqResetPasswordReset;
import com.belsaro.mdc.android.sync.model.request.ReqResetPasswordSendOTP;
import com.belsaro.mdc.android.sync.model.response.GOALRespContactMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

/** The account calls of the sign-in, sign-up and profile screens, through AppSyncProcess, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppSyncProcessTest {

    /**
     * Accounts the server answers for: MARIO signs in with Password1, while ANNA's Password2 is
     * refused as expired until it is changed.
     */
    private static final String MARIO = "mario.rossi@example.com";
    private static final String ANNA = "anna.bianchi@example.com";

    /**
     * Both are taken through getInstance, so every test works on the same process and login
     * objects that the app's screens use.
     */
    private final AppSyncProcess process = AppSyncProcess.getInstance();
    private final AppLogin login = AppLogin.getInstance();
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Turns the two activation callbacks into one value, "OK" on success or the failure status, so
     * a test compares it with a single assertEquals.
     */
    private String activate(String code) {
        AtomicReference<String> result = new AtomicReference<>();
        process.activationByToken(code, new AppSyncProcess.ActivationCallback() {
            @Override public void onSuccess() { result.set("OK"); }
            @Override public void onFailure(String status, String message) { result.set(status); }
        });
        return await(result);
    }

    @Test
    public void anActivationCodeSignsTheDeviceInAndHoldsItToThatDevice() {
        // Before any activation the login asks for one; afterwards it asks for nothing.
        assertEquals(AppLogin.ActivationOrLoginRequired.ACTIVATION, login.checkActivationOrLoginRequired());
        assertEquals("OK", activate("ACT-1001"));
        assertEquals(AppLogin.ActivationOrLoginRequired.NONE, login.checkActivationOrLoginRequired());
        // A successful activation leaves the B2B method, the code, the user, the e-mail and the
        // server URL in AppLogin, and turns on remembering the user.
        assertEquals(AppLogin.LoginMethod.B2B, login.getLoginMethod());
        assertEquals("ACT-1001", login.getActivationToken());
        assertEquals(MARIO, login.getUserParams().getServerUser());
        assertEquals(MARIO, login.getUserInfo().getEmail());
        assertEquals(server.getBaseUrl(), login.getConnectionParams().getServerUrl());
        assertTrue(login.isRememberUserAtLogin());

        // A code the server does not know is refused as REDIRECT_USER_NOT_FOUND.
        assertEquals("REDIRECT_USER_NOT_FOUND", activate("ACT-9999"));
        // Changing ANDROID_ID makes the next request come from another device, so the code already
        // used above is refused as REDIRECT_USER_ALREADY_ACTIVE; this step must follow the first
        // activation.
        Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "otherdevice");
        assertEquals("REDIRECT_USER_ALREADY_ACTIVE", activate("ACT-1001"));
    }

    @Test
    public void signInWithPasswordGuestOrProviderToken() {
        assertEquals("OK", signin(MARIO, "Password1", AppLogin.LoginMethod.B2C_CUSTOM));
        assertEquals(AppLogin.LoginMethod.B2C_CUSTOM, login.getLoginMethod());
        assertEquals(server.getBaseUrl(), login.getConnectionParams().getServerUrl());
        assertEquals("dev", login.getConnectionParams().getServerArea());
        assertEquals(MARIO, login.getUserParams().getServerUser());

        // The guest account signs in with its own method, and AppLogin then reports a guest.
        assertEquals("OK", signin("guest", "guestguest", AppLogin.LoginMethod.B2C_GUEST));
        assertTrue(login.isGuest());

        // Takes the signed-in user name on success and the status on failure, so the assertion
        // below tells the two apart.
        AtomicReference<String> user = new AtomicReference<>();
        HashMap<String, String> providerData = new HashMap<>();
        providerData.put("name", "Sara");
        // An ID token as the Google stand-in issues it: its claims name the provider and the e-mail
        process.loginOauthWithRedirect("sara@example.com", AppSyncProcess.AUTH_PROVIDER_GOOGLE, "e30.eyJpc3MiOiJnb29nbGUiLCJlbWFpbCI6InNhcmFAZXhhbXBsZS5jb20ifQ.", false, providerData,
                new AppSyncProcess.SigninCallback() {
                    // The signed-in name comes from the profile in the Signin the server returns,
                    // not from the e-mail passed in.
                    @Override public void onSuccess(Signin signin) { user.set(signin.getUserProfile().getUserName()); }
                    @Override public void onFailure(String status, String message, SigninExtraData extraData) { user.set(status); }
                });
        assertEquals("sara@example.com", await(user));
        // A provider sign-in stores the Google method and records the user as the last one signed
        // in.
        assertEquals(AppLogin.LoginMethod.B2C_GOOGLE, login.getLoginMethod());
        assertEquals("sara@example.com", login.getLastLoggedServerUser());
    }

    @Test
    public void refusedSignInsSayWhy() {
        // Each refusal has its own status: unknown user, wrong password, expired password and an
        // unverified new account, and none of them leaves a signed-in login.
        assertEquals("REDIRECT_USER_NOT_FOUND", signin("nobody", "x", AppLogin.LoginMethod.B2C_CUSTOM));
        assertEquals("LOGIN_FAILED", signin(MARIO, "wrong", AppLogin.LoginMethod.B2C_CUSTOM));
        assertEquals("PASSWORD_EXPIRED", signin(ANNA, "Password2", AppLogin.LoginMethod.B2C_CUSTOM));
        assertEquals("USER_NOT_VERIFIED", signin("new.user@example.com", "Password3", AppLogin.LoginMethod.B2C_CUSTOM));
        assertFalse(login.isLogged());
        // The server is gone: no answer at all.
        server.stop();
        // With the server stopped, the call gets no HTTP answer at all, and that is reported as
        // CONNECTION rather than as a server status.
        assertEquals("CONNECTION", signin(MARIO, "Password1", AppLogin.LoginMethod.B2C_CUSTOM));
    }

    /**
     * Always changes ANNA's password, the account whose password the server treats as expired.
     */
    private String changePassword(String oldPassword, String newPassword) {
        AtomicReference<String> result = new AtomicReference<>();
        process.changePassword(ANNA, oldPassword, newPassword, new AppSyncProcess.ChangePasswordCallback() {
            @Override public void onSuccess() { result.set("OK"); }
            @Override public void onFailure(String status, String message) { result.set(status); }
        });
        return await(result);
    }

    @Test
    public void anExpiredPasswordIsChangedThenTheUserSignsIn() {
        // The change-password form works on the server of the last redirect.
        login.setConnectionParams(server.getBaseUrl(), "dev");
        // The wrong old password is rejected before the new one is checked, so "short" is only
        // judged weak once the old password is right.
        assertEquals(AppSyncProcess.ChangePasswordCallback.STATUS_INVALID_AUTH, changePassword("wrong", "NewPassword9"));
        assertEquals(AppSyncProcess.ChangePasswordCallback.STATUS_PASSWORD_TOO_WEAK, changePassword("Password2", "short"));
        assertEquals("OK", changePassword("Password2", "NewPassword9"));
        // Must follow the change: the new password signs in, and Password2 would no longer work.
        assertEquals("OK", signin(ANNA, "NewPassword9", AppLogin.LoginMethod.B2C_CUSTOM));
    }

    @Test
    public void signInConfigAndSignUp() {
        login.setConnectionParams(server.getBaseUrl(), "dev");
        AtomicReference<SigninConfig> config = new AtomicReference<>();
        // A failure sets nothing, so only a configuration delivered through onSuccess passes the
        // assertNotNull.
        process.signinConfig(new AppSyncProcess.SigninConfigCallback() {
            @Override public void onSuccess(SigninConfig configuration) { config.set(configuration); }
            @Override public void onFailure(String status, String message) { }
        });
        assertNotNull(await(config));

        AtomicReference<String> result = new AtomicReference<>();
        AtomicReference<SignupExtraData> extraData = new AtomicReference<>();
        AppSyncProcess.SignupCallback callback = new AppSyncProcess.SignupCallback() {
            @Override public void onSuccess(Signup signup, Signin signin) { result.set(signin.getUserProfile().getUserName()); }
            @Override public void onFailure(String status, String message, SignupExtraData extra) { extraData.set(extra); result.set(status); }
        };
        process.signup(MARIO, "Mario", "Rossi", "Password1", "", "", AppLogin.LoginMethod.B2C_CUSTOM, true, callback);
        // Signing up an e-mail that already has an account fails with ERR_REDIRECT_USER_EXISTS.
        assertEquals(AppSyncProcess.SignupCallback.ERR_REDIRECT_USER_EXISTS, await(result));
        // The reference is reused, so it is cleared to make the next value come from the new call
        // and not from the previous answer.
        result.set(null);
        process.signup("luca@example.com", "Luca", "Neri", "short", "", "", AppLogin.LoginMethod.B2C_CUSTOM, true, callback);
        // Too short a password fails the sign-up itself, and the server's detail arrives as
        // SignupExtraData.
        assertEquals(AppSyncProcess.SignupCallback.ERR_SIGNUP_FAILED, await(result));
        assertNotNull(extraData.get());
        result.set(null);
        process.signup("luca@example.com", "Luca", "Neri", "Password7", "", "", AppLogin.LoginMethod.B2C_CUSTOM, true, callback);
        // A successful sign-up also signs the new user in: onSuccess gets a Signin, and AppLogin
        // afterwards holds the user as logged.
        assertEquals("luca@example.com", await(result));
        assertTrue(login.isLogged());
        assertEquals("luca@example.com", login.getUserParams().getServerUser());
    }

    private String userStatus() {
        AtomicReference<String> result = new AtomicReference<>();
        process.getUserStatus(new AppSyncProcess.UserStatusCallback() {
            // Turns the status into "expired true" or "expired false", so one string covers both
            // success and failure.
            @Override public void onSuccess(UserStatus status) { result.set("expired " + status.getPasswordExpired()); }
            @Override public void onFailure(String status, String message) { result.set(status); }
        });
        return await(result);
    }

    private String updateProfile() {
        AtomicReference<String> result = new AtomicReference<>();
        process.updateUserProfile(new AppSyncProcess.UpdateUserProfileCallback() {
            @Override public void onSuccess() { result.set("OK"); }
            @Override public void onFailure(String status) { result.set(status); }
        });
        return await(result);
    }

    @Test
    public void theProfileReachesTheServerAndADeletedUserIsTold() {
        assertEquals("OK", signin(MARIO, "Password1", AppLogin.LoginMethod.B2C_CUSTOM));
        assertEquals("expired false", userStatus());

        login.setUserParamsExtName("Maria");
        login.setUserParamsExtSurname("Verdi");
        login.setUserParamsExtPhoto("not base64!");
        // A photo that is not Base64 makes the whole update fail, so the name change does not
        // count as delivered.
        assertEquals(AppSyncProcess.UpdateUserProfileCallback.ERR_UPDATE_USER_PROFILE, updateProfile());
        login.setUserParamsExtPhoto("");
        // With an empty photo the update goes through, and the server keeps name and surname
        // joined by a space as the description.
        assertEquals("OK", updateProfile());
        assertEquals("Maria Verdi", server.accounts().profileOf(MARIO).get("descrizione"));

        // Deleting the account on the server while the app still holds its session makes the next
        // status call report STATUS_USER_DELETED.
        server.accounts().deleteUser(MARIO);
        assertEquals(AppSyncProcess.UserStatusCallback.STATUS_USER_DELETED, userStatus());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheCodeSent() {
        AtomicReference<Object> result = new AtomicReference<>();
        AppSyncProcess.ResetPasswordMethodsCallback methods = new AppSyncProcess.ResetPasswordMethodsCallback() {
            @Override public void onSuccess(List<GOALRespContactMethod> contactMethods) { result.set(contactMethods); }
            @Override public void onFailure(String status, String message) { result.set(status); }
        };
        // An unknown e-mail gets USER_NOT_EXISTS instead of an empty list of contact methods.
        process.resetPasswordContactMethods("nobody@example.com", methods);
        assertEquals("USER_NOT_EXISTS", await(result));
        result.set(null);
        process.resetPasswordContactMethods(MARIO, methods);
        List<?> contactMethods = (List<?>) await(result);
        // The e-mail method shows the address masked, with its first two and last two characters
        // kept and the rest as stars; the server offers two methods in all.
        assertEquals("{\"id\":\"email\",\"type\":\"EMAIL\",\"value\":\"ma*******************om\"}", ((GOALRespContactMethod) contactMethods.get(0)).toJson());
        assertEquals(2, contactMethods.size());

        result.set(null);
        process.resetPasswordSendOTP(new ReqResetPasswordSendOTP(MARIO, "email"), new AppSyncProcess.ResetPasswordSendOPTCallback() {
            @Override public void onSuccess() { result.set("OK"); }
            @Override public void onFailure(String status, String message) { result.set(status); }
        });
        assertEquals("OK", await(result));
        // The code is read from the server's outbox as the last six characters of the first
        // message sent.
        String text = server.accounts().outbox().get(0).get("text");
        String code = text.substring(text.length() - 6);

        AppSyncProcess.ResetPasswordResetCallback reset = new AppSyncProcess.ResetPasswordResetCallback() {
            @Override public void onSuccess() { result.set("OK"); }
            @Override public void onFailure(String status, String message) { result.set(status); }
        };
        result.set(null);
        // A wrong code is picked so that it can never equal the real one: 000000, or 000001 when
        // the real code happens to be 000000.
        process.resetPasswordReset(new ReqResetPasswordReset(MARIO, code.equals("000000") ? "000001" : "000000", "NewPassword9"), reset);
        // A wrong code is refused as INVALID_OTP, and the password stays as it was.
        assertEquals("INVALID_OTP", await(result));
        result.set(null);
        process.resetPasswordReset(new ReqResetPasswordReset(MARIO, code, "NewPassword9"), reset);
        assertEquals("OK", await(result));
        // After the reset with the right code, the new password signs in.
        assertEquals("OK", signin(MARIO, "NewPassword9", AppLogin.LoginMethod.B2C_CUSTOM));
    }

    @Test
    public void aServerScriptFunctionAnswersTheUser() {
        assertEquals("OK", signin(MARIO, "Password1", AppLogin.LoginMethod.B2C_CUSTOM));
        AtomicReference<String> result = new AtomicReference<>();
        AppSyncProcess.CallServerScriptFunctionCallback callback = new AppSyncProcess.CallServerScriptFunctionCallback() {
            @Override public void onSuccess(int responseCode, String message) { result.set(responseCode + " " + message); }
            @Override public void onFailure(String status) { result.set(status); }
        };
        // The echo function answers 200 with the body it was sent, so the message equals the JSON
        // passed in.
        process.callServerScriptFunction("echo", "{\"a\":1}", callback);
        assertEquals("200 {\"a\":1}", await(result));
        result.set(null);
        // A function name the server does not have fails with FUNCTION_NOT_FOUND instead of giving
        // a response code.
        process.callServerScriptFunction("nothing", "", callback);
        assertEquals("FUNCTION_NOT_FOUND", await(result));
    }
}
