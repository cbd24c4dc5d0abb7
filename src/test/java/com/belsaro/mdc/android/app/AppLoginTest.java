/*
 * Exercises the AppLogin singleton: the gate that asks for activation or login, what each kind of
 * logout keeps or clears, the session timeout, and login data passed in by another app through an
 * Intent. The signIn helper always sets the user and the connection first and only then calls
 * login, so the state being tested is that of a completed login. The tests share the singleton and
 * the app's config through App.getInstance().
 */
package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.mdc.android.network.client.MdcHttpSession;
import com.belsaro.mdc.android.network.client.MdcHttpSessionCache;
import com.belsaro.mdc.android.sync.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLoginTest {

    private final App app = App.getInstance();

    /**
     * groups is a varargs list; the second test expects a "Debug" entry to turn on isDebugEnabled.
     */
    private static void signIn(AppLogin login, String user, AppLogin.LoginMethod method, String... groups) {
        login.setUserParams(user, groups, new UserProfile.Permissions());
        login.setConnectionParams("http://127.0.0.1:9000", "dev");
        login.login(method);
    }

    @Test
    public void theActivationGateHoldsUntilARealActivationOrLogin() {
        AppLogin login = AppLogin.getInstance();
        // In a fresh state the gate asks for activation.
        assertEquals(AppLogin.ActivationOrLoginRequired.ACTIVATION, login.checkActivationOrLoginRequired());
        // Settings, a remembered user or a logout do not open it.
        AppConfig.getInstance().setValue("logged", true);
        login.setRememberMe(true);
        login.logout(app);
        // An activation of type NONE with an empty code does not count, so the gate still asks for
        // activation below.
        login.setActivated(AppLogin.ActivationType.NONE, "");
        assertEquals(AppLogin.ActivationOrLoginRequired.ACTIVATION, login.checkActivationOrLoginRequired());

        // A token activation moves the gate from ACTIVATION to LOGIN.
        login.setActivated(AppLogin.ActivationType.TOKEN, "CODE-1");
        assertEquals(AppLogin.ActivationOrLoginRequired.LOGIN, login.checkActivationOrLoginRequired());
    }

    @Test
    public void logoutForgetsTheUserOnlyWhenLoggingOff() {
        AppLogin login = AppLogin.getInstance();
        signIn(login, "anna", AppLogin.LoginMethod.B2C_CUSTOM, "staff", "Debug");
        // A session and a chat token are stored so the test can check which logout clears them.
        MdcHttpSessionCache.setSession(JSONModel.fromJson("{\"accessToken\":\"t\"}", MdcHttpSession.class));
        AppGChat.getInstance().storeUserToken(app.getAndroidDeviceId(), "chat-token");
        assertTrue(login.getUserParams().isDebugEnabled());
        assertArrayEquals(new String[]{"staff", "Debug"}, login.getUserParams().getGroups());

        // Password expired: the user must stay known for the change-password form.
        login.logout(app, false);
        assertFalse(login.isLogged());
        assertEquals("anna", login.getUserParams().getServerUser());
        assertFalse(AppConfig.getInstance().getBooleanValue("lastlogout"));
        assertFalse(AppConfig.getInstance().getStringValue("gchatusertoken").isEmpty());

        signIn(login, "anna", AppLogin.LoginMethod.B2C_CUSTOM);
        // With true the server user, the session and the chat token are cleared and lastlogout is
        // set, while the last logged user is still remembered as "anna".
        login.logout(app, true);
        assertEquals(AppLogin.ActivationOrLoginRequired.LOGIN, login.checkActivationOrLoginRequired());
        assertEquals("", login.getUserParams().getServerUser());
        assertFalse(login.isUserDefined());
        assertTrue(AppConfig.getInstance().getBooleanValue("lastlogout"));
        assertNull(MdcHttpSessionCache.getSession());
        assertEquals("", AppConfig.getInstance().getStringValue("gchatusertoken"));
        assertEquals("anna", login.getLastLoggedServerUser());
    }

    @Test
    public void theSessionExpiresAfterItsTimeoutAndZeroMeansNever() throws Exception {
        AppLogin login = AppLogin.getInstance();
        signIn(login, "anna", AppLogin.LoginMethod.B2C_CUSTOM);
        // A timeout of 0 disables the check; 1 is a one-second timeout that has not yet passed
        // right after login.
        login.setLoginSessionTimeout(0);
        assertFalse(login.isSessionTimeout());
        login.setLoginSessionTimeout(1);
        assertFalse(login.isSessionTimeout());
        // Sleeps just over the one-second timeout so that the session counts as expired.
        Thread.sleep(1100);
        assertTrue(login.isSessionTimeout());
    }

    @Test
    public void anotherAppMayStartItWithLoginParameters() {
        AppLogin login = AppLogin.getInstance();
        // A URI with no username or password query parameters is not taken as login data.
        assertFalse(login.setExternalLoginParams(new Intent(Intent.ACTION_VIEW, Uri.parse("mdcx://open"))));

        // The user name carries spaces to show that it is trimmed, and the admin-access flag is
        // passed on to the App.
        Intent extras = new Intent().putExtra(AppGlobalConstant.KEY_EXTRA_START_INTENT_USER, " anna ")
                .putExtra(AppGlobalConstant.KEY_EXTRA_START_INTENT_PWD, "secret")
                .putExtra(AppGlobalConstant.KEY_EXTRA_START_INTENT_REQUIRED_ADMIN_ACCESS, true);
        assertTrue(login.setExternalLoginParams(extras));
        assertEquals("anna", login.getExternalUser());
        assertEquals("secret", login.getExternalPwd());
        assertTrue(app.isRequiredAdminAccess());
        login.resetExternalLoginParams();
        assertFalse(login.hasExternalLoginParams());

        // Query values are URL-decoded, so "p%26w" arrives as "p&w".
        assertTrue(login.setExternalLoginParams(new Intent(Intent.ACTION_VIEW, Uri.parse("mdcx://login?username=bob&password=p%26w"))));
        assertEquals("bob", login.getExternalUser());
        assertEquals("p&w", login.getExternalPwd());
    }
}
