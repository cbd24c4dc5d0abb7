/*
 * Converts server response objects into the business model objects used by application logic. Each
 * public static method takes one response and builds its model, handing nested parts (user
 * profile, login extra data, session) to private helpers. Two response families are handled, the
 * plain Resp types and the GOAL types; for GOAL logins the caller supplies the sync URL, because
 * the session response does not carry one. No state is shared beyond the TAG constant, so the
 * methods need no call order.
 */
package com.belsaro.mdc.android.sync.model.util;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.sync.model.LoginSession;
import com.belsaro.mdc.android.sync.model.RedirectActivation;
import com.belsaro.mdc.android.sync.model.RedirectLogin;
import com.belsaro.mdc.android.sync.model.RedirectSignup;
import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.SigninConfig;
import com.belsaro.mdc.android.sync.model.SigninExtraData;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;
import com.belsaro.mdc.android.sync.model.UserProfile;
import com.belsaro.mdc.android.sync.model.UserStatus;
import com.belsaro.mdc.android.sync.model.response.GOALRespLogin;
import com.belsaro.mdc.android.sync.model.response.GOALRespLoginExtraData;
import com.belsaro.mdc.android.sync.model.response.GOALRespLoginSession;
import com.belsaro.mdc.android.sync.model.response.GOALRespSigninConfig;
import com.belsaro.mdc.android.sync.model.response.RespLogin;
import com.belsaro.mdc.android.sync.model.response.RespLoginExtraData;
import com.belsaro.mdc.android.sync.model.response.RespLoginSession;
import com.belsaro.mdc.android.sync.model.response.RespRedirectActivation;
import com.belsaro.mdc.android.sync.model.response.RespRedirectLogin;
import com.belsaro.mdc.android.sync.model.response.RespRedirectSignup;
import com.belsaro.mdc.android.sync.model.response.RespSignup;
import com.belsaro.mdc.android.sync.model.response.RespUserProfile;
import com.belsaro.mdc.android.sync.model.response.RespUserStatus;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Utility per convertire i model di risposta dal Server in oggetti di business usati da logica applicativa
 */
public class RespModelToModel {

	public static final String TAG = "RESP_MODEL_TO_MODEL";


    /**
     * Private so the class is used only through its static methods.
     */
    private RespModelToModel() {
    }


	/**
	 * Copies fields one to one; res must not be null, or the first getter throws
	 * NullPointerException.
	 */
	public static RedirectActivation getRedirectActivationToken(RespRedirectActivation res) {
		return new RedirectActivation(res.getSyncUrl(), res.getSyncArea(), res.getAuthProvider(), res.getAuthIdToken(), res.getAppToken());
	}


	public static RedirectLogin getRedirectLogin(RespRedirectLogin res) {
		return new RedirectLogin(res.getSyncUrl(), res.getSyncArea(), res.getAppToken());
	}


	public static RedirectSignup getRedirectSignup(RespRedirectSignup res) {
		return new RedirectSignup(res.getSyncUrl(), res.getSyncArea());
	}


	/**
	 * Each nested part is converted only when present, and a missing part stays null in the
	 * Signin. Exceptions are caught, so the Signin keeps whatever parts finished before the throw:
	 * if profile conversion throws, both extra data and session stay null.
	 */
	public static Signin getLogin(RespLogin res) {
		UserProfile userProfile = null;
		SigninExtraData loginExtraData = null;
		LoginSession loginSession = null;
		try {
			if (res.getUserProfile() != null) {
				userProfile = RespModelToModel.getUserProfile(res.getPermissions(), res.getUserProfile());
			}
			if (res.getLoginExtraData() != null) {
				loginExtraData = RespModelToModel.getLoginExtraData(res.getLoginExtraData());
			}
			if (res.getRespLoginSession() != null) {
				loginSession = RespModelToModel.getLoginSession(res.getRespLoginSession());
			}
		} catch (Exception e) {
			// Ignore exception
		}
		return new Signin(userProfile, loginExtraData, loginSession);
	}

	/**
	 * For GOAL responses the username, groups and permissions all come from the session rather
	 * than from a separate profile object.
	 */
	public static Signin getLogin(String syncUrl, GOALRespLogin res) {

		UserProfile userProfile = null;
		SigninExtraData loginExtraData = null;
		LoginSession loginSession = null;
		try {
			// These defaults are what the profile gets with no session: an empty username, no
			// groups and an empty permission map.
			String username = "";
			String[] groups = new String[0];
			HashMap<String, String []> permissions = new HashMap<>();

			if (res.getSession() != null) {
				username = res.getSession().getUsername();
				// Builds the session first, so its debug log is written before groups and
				// permissions are read.
				loginSession = RespModelToModel.getLoginSession(syncUrl, res.getSession());
				groups = res.getSession().getGroups();
				permissions = res.getSession().getPermissions();
			}

			// A profile is built even without a session, using the defaults above; it stays null
			// only if an earlier step throws.
			userProfile = new UserProfile(username, groups, new UserProfile.Permissions(permissions));

			if (res.getLoginExtraData() != null) {
				loginExtraData = RespModelToModel.getLoginExtraData(res.getLoginExtraData());
			}

		} catch (Exception e) {
			// Ignore exception
		}
		return new Signin(userProfile, loginExtraData, loginSession);
	}
	

	/**
	 * Checks the three known contact methods one at a time and copies each into the model's own
	 * enum. Any other response value is dropped, and the set stays empty when none match.
	 * getActivationMethods() must not return null.
	 */
	public static SigninConfig getSigninConfig(GOALRespSigninConfig res) {
		EnumSet<SigninConfig.ContactMethodType> activationMethods = EnumSet.noneOf(SigninConfig.ContactMethodType.class);
		if (res.getActivationMethods().contains(GOALRespSigninConfig.ContactMethodType.SMS))	{
			activationMethods.add(SigninConfig.ContactMethodType.SMS);
		}
		if (res.getActivationMethods().contains(GOALRespSigninConfig.ContactMethodType.EMAIL))	{
			activationMethods.add(SigninConfig.ContactMethodType.EMAIL);
		}
		if (res.getActivationMethods().contains(GOALRespSigninConfig.ContactMethodType.SERVER))	{
			activationMethods.add(SigninConfig.ContactMethodType.SERVER);
		}
		return new SigninConfig(res.getPublicKeyType(), res.getPublicKey(), res.isSignUpEnabled(), res.isResetPasswordEnabled(), res.isRequireVerification(), activationMethods);
	}
	

	/**
	 * The extra data object is passed through unchanged, since the response already holds the
	 * model type.
	 */
	public static Signup getSignup(RespSignup res) {
		SignupExtraData signupExtraData = res.getSignupExtraData();
		boolean verificationCodeSent = res.isVerificationCodeSent();
		return new Signup(signupExtraData, verificationCodeSent);
	}
	

	public static UserStatus getUserStatus(RespUserStatus res) {
		UserProfile userProfile = null;
		if (res.getUserProfile() != null) {
			// Status responses carry no permissions, so the profile gets an empty map.
			userProfile = RespModelToModel.getUserProfile(new HashMap<String, String[]>(), res.getUserProfile());
		}
		return new UserStatus(userProfile, res.getPasswordExpirationUtc(), res.getPasswordExpired());
	}


	/////////////////////////////////////////////////////////
	// Utility methods
	/////////////////////////////////////////////////////////


	private static UserProfile getUserProfile(HashMap<String, String []> respPermissions, RespUserProfile res) {
		// Permissions come from a separate argument, because in a login response they sit next to
		// the profile rather than inside it.
		return new UserProfile(res.getUserName(),
							   res.getDescrizione(),
							   res.getB64profilePhoto(),
                               res.getDisplayUsername(),
							   res.getVerifiedEmail(),
							   res.getGroups(),
							   new UserProfile.Permissions(respPermissions));
	}


	/**
	 * Session expiration is optional; when the response has none it stays null in the result.
	 */
	private static SigninExtraData getLoginExtraData(RespLoginExtraData res) {
		SigninExtraData.SessionExpiration sessionExpiration = null;
		RespLoginExtraData.SessionExpiration respSessionExpiration = res.getSessionExpiration();
		if (respSessionExpiration != null) {
			sessionExpiration = new SigninExtraData.SessionExpiration(respSessionExpiration.getCommand(), respSessionExpiration.getDate(), respSessionExpiration.getIntervalSec());
		}
		return new SigninExtraData(res.getInfoMessage(), res.getAutoOpenUrlTitle(), res.getExtraButtonUrl(), res.getAutoOpenUrl(), res.getAutoOpenUrlTitle(), sessionExpiration);
	}

	/**
	 * Same mapping as the overload above, in the same field order, for the GOAL response type.
	 */
	private static SigninExtraData getLoginExtraData(GOALRespLoginExtraData res) {
		SigninExtraData.SessionExpiration sessionExpiration = null;
		GOALRespLoginExtraData.SessionExpiration respSessionExpiration = res.getSessionExpiration();
		if (respSessionExpiration != null) {
			sessionExpiration = new SigninExtraData.SessionExpiration(respSessionExpiration.getCommand(), respSessionExpiration.getDate(), respSessionExpiration.getIntervalSec());
		}
		return new SigninExtraData(res.getInfoMessage(), res.getAutoOpenUrlTitle(), res.getExtraButtonUrl(), res.getAutoOpenUrl(), res.getAutoOpenUrlTitle(), sessionExpiration);
	}


	private static LoginSession getLoginSession(RespLoginSession res) {
		// Plain login sessions carry no groups or permissions, so an empty array and an empty map
		// are stored.
		return new LoginSession(res.getSyncUrl(), res.getSyncArea(), res.getAppToken(), new String [] {}, new HashMap<String, String []>());
	}

	/**
	 * The caller's sync URL is used, the environment name fills the sync area, and the access
	 * token fills the app token slot.
	 */
	private static LoginSession getLoginSession(String syncUrl, GOALRespLoginSession res) {
		Logger.d(TAG, "GOALRespLoginSession: env {}, user {}", res.getEnvName(), res.getUsername());
		return new LoginSession(syncUrl, res.getEnvName(), res.getAccessToken(), res.getGroups(), res.getPermissions());
	}

}
