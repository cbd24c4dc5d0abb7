/*
 * Holds the tokens and account details of a signed-in session. The client fills it from JSON
 * replies through JSONModel and stores it in MdcHttpSessionCache. It has no setters, so a new
 * session always arrives as a whole new object rather than through field updates.
 */
package com.belsaro.mdc.android.network.client;

import com.belsaro.android.lib.model.JSONModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

public class MdcHttpSession extends JSONModel implements Serializable {
	private String accessToken;
	private String idToken;
	private String refreshToken;
	private String syncUrl;
	private String syncArea;
	private String appToken;
	private String authProvider;
	private String authIdToken;
	/**
	 * Two expiry fields are kept, and getExpireTimeUtc decides which one counts.
	 */
	private long expireTs;
	private long expireTimeUtc;
	private String apiKey;
	private String[] groups;
	private String  type;
	private long 	expiresIn;
	private String uid;
	
	private String envName;
	private String envType;
	
	private HashMap<String, String[]> permissions;
	private String lang;
	
	private String projectId;
	private String username;
	
	public String getAccessToken() {	return accessToken; }
	public String getIdToken() { return idToken; }
	public String getRefreshToken() { return refreshToken; }
	public String getSyncUrl() { return syncUrl; }
	public String getSyncArea() { return syncArea; }
	public String getAppToken() { return appToken; }
	public String getAuthProvider() { return authProvider; }
	public String getAuthIdToken() { return authIdToken; }
	/**
	 * expireTimeUtc wins when it is positive; otherwise expireTs is returned. With expireTimeUtc 0
	 * and expireTs 500 the result is 500, and with both at zero it is 0.
	 */
	public long getExpireTimeUtc() { return expireTimeUtc > 0 ? expireTimeUtc : expireTs; }
	public String getApiKey() { return apiKey; }
	/**
	 * Returns the stored array itself, just as getPermissions returns the stored map, so changes
	 * made by a caller alter this session.
	 */
	public String[] getGroups() { return groups; }
	public String getType() { return type; }
	public long getExpiresIn() { return expiresIn; }
	public String getUid() { return uid; }	
	public String getEnvName() { return envName; }
	public String getEnvType() { return envType; }
	public HashMap<String, String[]> getPermissions() { return permissions; }
	public String getLang() { return lang; } 
	public String getProjectId() { return projectId; }
	public String getUsername() { return username; }
	@Override
	public String toString() {
		// Lists every field, tokens included. groups is expanded by Arrays.toString, and null
		// fields print as null.
		final StringBuilder sb = new StringBuilder("MdcHttpSession{");
		sb.append("accessToken='").append(accessToken).append('\'');
		sb.append(", idToken='").append(idToken).append('\'');
		sb.append(", refreshToken='").append(refreshToken).append('\'');
		sb.append(", syncUrl='").append(syncUrl).append('\'');
		sb.append(", syncArea='").append(syncArea).append('\'');
		sb.append(", appToken='").append(appToken).append('\'');
		sb.append(", authProvider='").append(authProvider).append('\'');
		sb.append(", authIdToken='").append(authIdToken).append('\'');
		sb.append(", expireTs=").append(expireTs);
		sb.append(", expireTimeUtc=").append(expireTimeUtc);
		sb.append(", apiKey='").append(apiKey).append('\'');
		sb.append(", groups=").append(Arrays.toString(groups));
		sb.append(", type='").append(type).append('\'');
		sb.append(", expiresIn=").append(expiresIn);
		sb.append(", uid='").append(uid).append('\'');
		sb.append(", envName='").append(envName).append('\'');
		sb.append(", envType='").append(envType).append('\'');
		sb.append(", permissions=").append(permissions);
		sb.append(", lang='").append(lang).append('\'');
		sb.append(", projectId='").append(projectId).append('\'');
		sb.append(", username='").append(username).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
