/*
 * Posts to a local BackendServer's account endpoints, reads each JSON answer into its response
 * model with JSONModel.fromJson, and converts it with RespModelToModel as the app does. The tests
 * check the fields the app relies on: profile and groups, sync URL and area, session expiration,
 * user status, activation redirect and signup. They also check that the refresh token never shows
 * up in the log, that an activation's OAuth token signs in only once, and that a second signup
 * under the same username is refused. Each test starts its own server in @Before and stops it in
 * @After.
 */
package com.belsaro.mdc.android.sync.model.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.mdc.android.sync.model.RedirectActivation;
import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.response.GOALRespLogin;
import com.belsaro.mdc.android.sync.model.response.RespRedirectActivation;
import com.belsaro.mdc.android.sync.model.response.RespSignup;
import com.belsaro.mdc.android.sync.model.response.RespUserStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The server's account answers, read into the response models and converted as the app does. */
@RunWith(RobolectricTestRunner.class)
public class RespModelToModelTest {

    private BackendServer server;

    @Before
    public void startServer() throws IOException {
        server = BackendServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signinAnswerBecomesTheUsersSigninAndStatus() throws IOException {
        String body = post("/auth/v0/user/signin", "{\"username\":\"mario.rossi@example.com\",\"password\":\"Password1\"}", null);
        GOALRespLogin login = JSONModel.fromJson(body, GOALRespLogin.class);
        // The base URL passed here becomes the session's sync URL, as the assertion further down
        // shows.
        Signin signin = RespModelToModel.getLogin(server.getBaseUrl(), login);

        assertEquals("mario.rossi@example.com", signin.getUserProfile().getUserName());
        assertArrayEquals(new String[]{"users"}, signin.getUserProfile().getGroups());
        assertEquals(server.getBaseUrl(), signin.getLoginSession().getSyncUrl());
        assertEquals("dev", signin.getLoginSession().getSyncArea());
        // The session expiration is read as an interval of 28800 seconds, which is eight hours.
        assertEquals(28800, signin.getLoginExtraData().getSessionExpiration().getIntervalSec());
        // ShadowLog captures android.util.Log output; no message logged so far may contain the
        // refresh token from the sign-in answer.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(login.getSession().getRefreshToken())));

        // The status endpoint takes the access token from the sign-in answer's session as a bearer
        // header.
        RespUserStatus status = JSONModel.fromJson(post("/mdc/v0/syncserver/user/status", "{}", login.getSession().getAccessToken()), RespUserStatus.class);
        assertEquals("Mario Rossi", status.getUserProfile().getDescrizione());
        assertEquals("mario.rossi@example.com", status.getUserProfile().getVerifiedEmail());
        assertFalse(RespModelToModel.getUserStatus(status).getPasswordExpired());
    }

    @Test
    public void activationAndSignupAnswersPointAtTheServer() throws IOException {
        // Exchanging the activation token yields the auth provider and ID token used below, plus
        // the server URL and area checked next.
        RespRedirectActivation redirect = JSONModel.fromJson(post("/redirect/token", "{\"activationToken\":\"ACT-1001\"}", null), RespRedirectActivation.class);
        RedirectActivation activation = RespModelToModel.getRedirectActivationToken(redirect);
        assertEquals(server.getBaseUrl(), activation.getServerUrl());
        assertEquals("dev", activation.getServerArea());

        // The activation's one-time token signs the device in once.
        String oauth = "{\"authProvider\":\"" + redirect.getAuthProvider() + "\",\"authIdToken\":\"" + redirect.getAuthIdToken() + "\"}";
        // The OAuth body is built by string concatenation, so the provider and ID token values are
        // placed into it unescaped.
        Signin signin = RespModelToModel.getLogin(server.getBaseUrl(), JSONModel.fromJson(post("/auth/v0/user/signin/oauth", oauth, null), GOALRespLogin.class));
        assertEquals("mario.rossi@example.com", signin.getUserProfile().getUserName());
        // Posting the same token again gives an answer without a session, because the token has
        // already been used.
        assertNull(JSONModel.fromJson(post("/auth/v0/user/signin/oauth", oauth, null), GOALRespLogin.class).getSession());

        Signup signup = RespModelToModel.getSignup(JSONModel.fromJson(post("/auth/v0/user/signup",
                "{\"username\":\"luca@example.com\",\"password\":\"Password9\",\"name\":\"Luca\"}", null), RespSignup.class));
        // For this new account the server reports that no verification code was sent.
        assertFalse(signup.isVerificationCodeSent());
        // Signing up again with the same username returns the error code string the server sends
        // for an existing user.
        assertTrue(post("/auth/v0/user/signup", "{\"username\":\"luca@example.com\",\"password\":\"Password9\"}", null).contains("USER_ALREAY_EXISTS"));
    }

    /**
     * The access token is optional; when it is null the request goes without an Authorization
     * header.
     */
    private String post(String path, String json, String accessToken) throws IOException {
        Request.Builder request = new Request.Builder().url(server.getBaseUrl() + path)
                .post(RequestBody.create(json, MediaType.parse("application/json")));
        if (accessToken != null) request.header("Authorization", "Bearer " + accessToken);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }
}
