/*
 * Covers the session module as the main bundle calls it: the user, social info, tokens and scoped
 * tokens of a Microsoft sign-in, a token refresh near expiry, logout with and without
 * confirmation, and a guest session. The Microsoft outcomes follow the entries the test writes to
 * the "msal" preferences (email, name, consented scopes and the prompt's result), while password
 * sign-ins go through the test backend. call looks the module up again from the current app on
 * every use, so it reaches the module of whichever app launchApp last started. It returns the
 * promise's answer: the value on success and the code on rejection.
 */
package com.belsaro.mdc.android.modules;

import static com.belsaro.mdc.android.app.TestBackend.answer;
import static com.belsaro.mdc.android.app.TestBackend.await;
import static com.belsaro.mdc.android.app.TestBackend.launchApp;
import static com.belsaro.mdc.android.app.TestBackend.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.TestBackend;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.gui.FrmSingIn;
import com.belsaro.mdc.android.network.client.MdcHttpSessionCache;
import com.belsaro.mdc.android.support.msal.MsalSession;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableNativeArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class SessionModuleTest {

    private static final String MARIO = "mario.rossi@example.com";
    private static final String PAOLO = "paolo@example.com";

    private TestBackend mBackend;
    private FrmMdcApp mApp;

    @Before
    public void setUp() throws Exception {
        mBackend = new TestBackend();
        TestBackend.resetScreenGuards();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** The main bundle's SessionModule called as the bridge does: the promise's answer */
    private Object call(BiConsumer<SessionModuleMdcReact, PromiseImpl> method) {
        PromiseImpl promise = new PromiseImpl();
        method.accept(module(mApp, R.id.ll_react_native, "SessionModule"), promise);
        return answer(promise);
    }

    private Object mailToken() {
        WritableNativeArray scopes = new WritableNativeArray();
        scopes.pushString("Mail.Read");
        return call((m, p) -> m.getAuthProviderTokenWithScopes(scopes, p));
    }

    private void msal(String... keysAndValues) {
        // Keys and values alternate, and each pair is written and committed at once, so the calls
        // that follow read it.
        for (int i = 0; i < keysAndValues.length; i += 2) App.getInstance().getSharedPreferences("msal", Context.MODE_PRIVATE).edit().putString(keysAndValues[i], keysAndValues[i + 1]).commit();
    }

    @Test
    public void aMicrosoftUserGetsItsInfoItsTokensAndTokensForMoreScopes() {
        msal("email", PAOLO, "name", "Paolo Neri");
        // ANDROID_ID a1 reappears below as the user's deviceId.
        Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        // Signs in with Microsoft on the sign-in screen
        FrmSingIn signIn = Robolectric.buildActivity(FrmSingIn.class, new Intent(App.getInstance(), FrmSingIn.class)).setup().get();
        // Before the click, the terms box is ticked and Microsoft sign-in is turned on through the
        // screen's private field.
        signIn.findViewById(R.id.chkPrivacyAndTerms).performClick();
        ReflectionHelpers.setField(signIn, "mMicrosoftLoginEnabled", true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        signIn.findViewById(R.id.microsoft_login_button).performClick();
        // The sign-in screen finishes once the user is signed in, and the app is then launched
        // anew.
        await(signIn::isFinishing);
        mApp = launchApp();

        Map<?, ?> user = (Map<?, ?>) call(SessionModuleMdcReact::getUserInfo);
        // username and email both come from the stored email, and uid matches the cached session.
        assertTrue(user.entrySet().containsAll(Map.of("username", PAOLO, "email", PAOLO, "deviceId", "a1",
                "uid", MdcHttpSessionCache.getSession().getUid()).entrySet()));
        assertEquals(Map.of("socialName", "Paolo Neri", "socialEmail", PAOLO, "authProvider", "MICROSOFT"), call(SessionModuleMdcReact::getSocialInfo));

        Map<?, ?> tokens = (Map<?, ?>) call(SessionModuleMdcReact::getTokens);
        // accessToken and idToken are the cached session's, while microsoftAccessToken comes from
        // MsalSession.
        assertEquals(List.of(MdcHttpSessionCache.getSession().getAccessToken(), MdcHttpSessionCache.getSession().getIdToken(), MsalSession.getAccessToken(mApp)),
                List.of(tokens.get("accessToken"), tokens.get("idToken"), tokens.get("microsoftAccessToken")));
        // For this Microsoft user the map holds an AUTH0 key but no MICROSOFT key; the password
        // user below has MICROSOFT.
        assertEquals(List.of(true, false), List.of(tokens.containsKey("AUTH0"), tokens.containsKey("MICROSOFT")));

        Map<?, ?> scoped = (Map<?, ?>) mailToken();
        assertEquals("MICROSOFT", scoped.get("authProvider"));
        assertTrue(((String) scoped.get("accessToken")).startsWith("eyJ"));
        // Scopes not consented to take the prompt: the user declines it, or it fails
        msal("scopes", "User.Read", "result", "cancel");
        // With only User.Read consented, asking for Mail.Read goes to the prompt, and the stored
        // result decides the answer: cancel gives USER_DECLINED_REQUEST.
        assertEquals("USER_DECLINED_REQUEST", mailToken());
        msal("result", "error");
        // error gives ERROR_ACQUIRE_TOKEN_WITH_SCOPES, and an empty result lets the token through.
        assertEquals("ERROR_ACQUIRE_TOKEN_WITH_SCOPES", mailToken());
        msal("result", "");
        assertEquals("MICROSOFT", ((Map<?, ?>) mailToken()).get("authProvider"));
    }

    @Test
    public void aSessionNearItsExpiryIsRefreshedForTheTokens() {
        // A 20 s access-token lifetime puts the new session near its expiry, so getTokens
        // refreshes it.
        mBackend.server.accounts().setAccessTokenLifetimeMillis(20000);
        mBackend.signIn(MARIO, "Password1");
        mApp = launchApp();
        String old = MdcHttpSessionCache.getSession().getAccessToken();

        Map<?, ?> tokens = (Map<?, ?>) call(SessionModuleMdcReact::getTokens);
        // The answer carries the refreshed token, which is now also the cached session's.
        assertNotEquals(old, tokens.get("accessToken"));
        assertEquals(MdcHttpSessionCache.getSession().getAccessToken(), tokens.get("accessToken"));
        assertTrue(tokens.containsKey("MICROSOFT"));

        // A password user has empty social info.
        assertEquals(Map.of("socialName", "", "socialEmail", "", "authProvider", ""), call(SessionModuleMdcReact::getSocialInfo));
        assertEquals(List.of("users"), call(SessionModuleMdcReact::getGroups));
        assertEquals(Map.of("bundles", List.of("main"), "entity", List.of("read", "write")), call(SessionModuleMdcReact::getPermissions));
        // This user did not sign in with Microsoft, so a scoped token is refused with
        // ERROR_SCOPES_AUTH_PROVIDER.
        assertEquals("ERROR_SCOPES_AUTH_PROVIDER", mailToken());

        mBackend.stop();
        // With the server stopped, the refresh fails with ERROR_REFRESH_TOKEN.
        assertEquals("ERROR_REFRESH_TOKEN", call(SessionModuleMdcReact::getTokens));
    }

    @Test
    public void logoutAsksFirstSilentLogoutDoesNotAndTheBundleLearnsOfIt() {
        mBackend.signIn(MARIO, "Password1");
        mApp = launchApp();
        SessionModuleMdcReact session = module(mApp, R.id.ll_react_native, "SessionModule");
        session.about();
        // Idling the main looper lets about() show its dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog about = ShadowDialog.getLatestDialog();
        // The version line shows 4.0.0 and 10353, and the reactivation link is hidden.
        assertEquals(mApp.getString(R.string.lbl_about_version, "4.0.0", 10353L), ((TextView) about.findViewById(R.id.about_version)).getText() + "");
        assertEquals(View.GONE, about.findViewById(R.id.about_reactivation_link).getVisibility());
        about.dismiss();

        // No logout has happened yet.
        assertEquals(false, call((m, p) -> m.hasLogoutOccurred(true, p)));
        session.silentLogout();
        await(() -> !AppLogin.getInstance().isLogged());
        assertEquals(FrmSingIn.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // Signed in again, the bundle learns of the logout
        mBackend.signIn(MARIO, "Password1");
        mApp = launchApp();
        // The flag survives a call with false, is answered and cleared by a call with true, so the
        // next call with true reads false.
        assertEquals(true, call((m, p) -> m.hasLogoutOccurred(false, p)));
        assertEquals(true, call((m, p) -> m.hasLogoutOccurred(true, p)));
        assertEquals(false, call((m, p) -> m.hasLogoutOccurred(true, p)));

        session = module(mApp, R.id.ll_react_native, "SessionModule");
        session.logout();
        // logout shows a confirmation; dialog(true) returns its message and answers it, after
        // which the user is signed out.
        assertEquals(mApp.getString(R.string.msg_frm_mdc_app_logout_confirm), TestBackend.dialog(true));
        assertFalse(AppLogin.getInstance().isLogged());
        assertEquals(FrmSingIn.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSignInScreensGuestIsAGuestToTheBundleAndLogsOutWithoutConfirmation() {
        mApp = launchApp();
        // With no sign-in, logout opens the sign-in screen for a result.
        TestBackend.<SessionModuleMdcReact>module(mApp, R.id.ll_react_native, "SessionModule").logout();
        await(() -> shadowOf(mApp).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(mApp).getNextStartedActivityForResult().intent;
        FrmSingIn signIn = Robolectric.buildActivity(FrmSingIn.class, intent).setup().get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        signIn.findViewById(R.id.lblLoginAsGuest).performClick();
        await(signIn::isFinishing);
        // The screen's result is handed back to the app, as the system would do.
        shadowOf(mApp).receiveResult(intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        SessionModuleMdcReact session = module(mApp, R.id.ll_react_native, "SessionModule");
        // The bundle sees the guest through the IS_GUEST constant.
        assertEquals(true, session.getConstants().get("IS_GUEST"));
        session.logout();
        await(() -> shadowOf(mApp).peekNextStartedActivityForResult() != null);
        assertEquals(FrmSingIn.class.getName(), shadowOf(mApp).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(AppLogin.getInstance().isLogged());
        // The latest dialog isn't showing, since the guest's logout asks for no confirmation.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
