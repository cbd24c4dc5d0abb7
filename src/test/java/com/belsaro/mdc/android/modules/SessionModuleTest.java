package com.belsaro.mdc.android.modules;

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
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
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

    /** Calls the main bundle's SessionModule as the bridge does and waits for the promise */
    private Object call(BiConsumer<SessionModuleMdcReact, PromiseImpl> method) {
        PromiseImpl promise = new PromiseImpl();
        method.accept(module(mApp, R.id.ll_react_native, "SessionModule"), promise);
        await(promise::isSettled);
        Object value = promise.getValue();
        return promise.isRejected() ? promise.getCode()
                : value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
    }

    private static WritableNativeArray scopes(String scope) {
        WritableNativeArray scopes = new WritableNativeArray();
        scopes.pushString(scope);
        return scopes;
    }

    private void msal(String key, String value) {
        App.getInstance().getSharedPreferences("msal", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    @Test
    public void aMicrosoftUserGetsItsInfoItsTokensAndTokensForMoreScopes() {
        msal("email", PAOLO);
        msal("name", "Paolo Neri");
        // Signs in with Microsoft on the sign-in screen, as the user would
        FrmSingIn signIn = Robolectric.buildActivity(FrmSingIn.class, new Intent(App.getInstance(), FrmSingIn.class)).setup().get();
        signIn.findViewById(R.id.chkPrivacyAndTerms).performClick();
        ReflectionHelpers.setField(signIn, "mMicrosoftLoginEnabled", true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        signIn.findViewById(R.id.microsoft_login_button).performClick();
        await(signIn::isFinishing);
        mApp = launchApp(R.id.ll_react_native);

        Map<?, ?> user = (Map<?, ?>) call(SessionModuleMdcReact::getUserInfo);
        assertEquals(PAOLO, user.get("username"));
        assertEquals(PAOLO, user.get("email"));
        assertEquals(App.getInstance().getAndroidDeviceId(), user.get("deviceId"));
        assertEquals(MdcHttpSessionCache.getSession().getUid(), user.get("uid"));
        assertEquals(Map.of("socialName", "Paolo Neri", "socialEmail", PAOLO, "authProvider", "MICROSOFT"), call(SessionModuleMdcReact::getSocialInfo));

        Map<?, ?> tokens = (Map<?, ?>) call(SessionModuleMdcReact::getTokens);
        assertEquals(MdcHttpSessionCache.getSession().getAccessToken(), tokens.get("accessToken"));
        assertEquals(MdcHttpSessionCache.getSession().getIdToken(), tokens.get("idToken"));
        assertEquals(MsalSession.getAccessToken(mApp), tokens.get("microsoftAccessToken"));
        assertTrue(tokens.containsKey("AUTH0"));
        assertFalse(tokens.containsKey("MICROSOFT"));

        Map<?, ?> scoped = (Map<?, ?>) call((m, p) -> m.getAuthProviderTokenWithScopes(scopes("Mail.Read"), p));
        assertEquals("MICROSOFT", scoped.get("authProvider"));
        assertTrue(((String) scoped.get("accessToken")).startsWith("eyJ"));
        // Scopes not consented to take the prompt: the user declines it, or it fails
        msal("scopes", "User.Read");
        msal("result", "cancel");
        assertEquals("USER_DECLINED_REQUEST", call((m, p) -> m.getAuthProviderTokenWithScopes(scopes("Mail.Read"), p)));
        msal("result", "error");
        assertEquals("ERROR_ACQUIRE_TOKEN_WITH_SCOPES", call((m, p) -> m.getAuthProviderTokenWithScopes(scopes("Mail.Read"), p)));
        msal("result", "");
        assertEquals("MICROSOFT", ((Map<?, ?>) call((m, p) -> m.getAuthProviderTokenWithScopes(scopes("Mail.Read"), p))).get("authProvider"));
    }

    @Test
    public void aSessionNearItsExpiryIsRefreshedForTheTokens() {
        mBackend.server.accounts().setAccessTokenLifetimeMillis(20000);
        mBackend.signIn(MARIO, "Password1");
        mApp = launchApp(R.id.ll_react_native);
        String old = MdcHttpSessionCache.getSession().getAccessToken();

        Map<?, ?> tokens = (Map<?, ?>) call(SessionModuleMdcReact::getTokens);
        assertNotEquals(old, tokens.get("accessToken"));
        assertEquals(MdcHttpSessionCache.getSession().getAccessToken(), tokens.get("accessToken"));
        assertTrue(tokens.containsKey("MICROSOFT"));

        assertEquals(Map.of("socialName", "", "socialEmail", "", "authProvider", ""), call(SessionModuleMdcReact::getSocialInfo));
        assertEquals(List.of("users"), call(SessionModuleMdcReact::getGroups));
        assertEquals(Map.of("bundles", List.of("main"), "entity", List.of("read", "write")), call(SessionModuleMdcReact::getPermissions));
        assertEquals("ERROR_SCOPES_AUTH_PROVIDER", call((m, p) -> m.getAuthProviderTokenWithScopes(scopes("Mail.Read"), p)));

        mBackend.stop();
        assertEquals("ERROR_REFRESH_TOKEN", call(SessionModuleMdcReact::getTokens));
    }

    @Test
    public void logoutAsksFirstSilentLogoutDoesNotAndTheBundleLearnsOfIt() {
        mBackend.signIn(MARIO, "Password1");
        mApp = launchApp(R.id.ll_react_native);
        SessionModuleMdcReact session = module(mApp, R.id.ll_react_native, "SessionModule");
        session.about();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.lbl_about_version, "4.0.0", 10353L), ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.about_reactivation_link).getVisibility());
        about.dismiss();

        assertEquals(false, call((m, p) -> m.hasLogoutOccurred(true, p)));
        session.silentLogout();
        await(() -> !AppLogin.getInstance().isLogged());
        assertEquals(FrmSingIn.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // Signed in again, the bundle learns that a logout occurred, once when it resets the flag
        mBackend.signIn(MARIO, "Password1");
        mApp = launchApp(R.id.ll_react_native);
        assertEquals(true, call((m, p) -> m.hasLogoutOccurred(false, p)));
        assertEquals(true, call((m, p) -> m.hasLogoutOccurred(true, p)));
        assertEquals(false, call((m, p) -> m.hasLogoutOccurred(true, p)));

        session = module(mApp, R.id.ll_react_native, "SessionModule");
        session.logout();
        assertEquals(mApp.getString(R.string.msg_frm_mdc_app_logout_confirm), TestBackend.dialog(true));
        assertFalse(AppLogin.getInstance().isLogged());
        assertEquals(FrmSingIn.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }
}
