/*
 * Holds the values of a login session response: access, id and refresh tokens, two expiry values,
 * API key, identity, environment, groups, language, project and a map of permission lists. No
 * constructor or setters are declared, so each field keeps its default (null or 0) unless filled
 * through JSONModel. The getters hand back the stored objects themselves, and toString prints
 * every field, tokens and API key included, as they are.
 */
package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

import java.util.Arrays;
import java.util.HashMap;

public final class GOALRespLoginSession extends JSONModel {

    // Attributes
    private String accessToken;
    private String idToken;
    private String refreshToken;
    /**
     * A long that stays 0 when not set, as does expiresIn.
     */
    private long expireTimeUtc;
    private String apiKey;
    private String[] groups;
    private String type;
    private long expiresIn;
    private String uid;
    private String envName;
    private String envType;
    /**
     * Each key maps to an array of strings; neither the map nor its arrays are copied by the
     * getter.
     */
    private HashMap<String, String[]> permissions;
    private String lang;
    private String projectId;
    private String username;


    /**
     * Getters
     */

    public String getAccessToken() {
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpireTimeUtc() {
        return expireTimeUtc;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Returns the stored array itself, so changes made by a caller alter this object.
     */
    public String[] getGroups() {
        return groups;
    }

    public String getType() {
        return type;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getUid() {
        return uid;
    }

    public String getEnvName() {
        return envName;
    }

    public String getEnvType() {
        return envType;
    }

    /**
     * Returns the stored map itself, so callers can change the permissions held here.
     */
    public HashMap<String, String[]> getPermissions() {
        return permissions;
    }

    public String getLang() {
        return lang;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        // groups goes through Arrays.toString to show its elements, but the arrays inside
        // permissions are printed by the map's own toString, which shows each String[] as its type
        // and hash, not its contents.
        return "GOALRespLoginSession{" +
                "accessToken='" + accessToken + '\'' +
                ", idToken='" + idToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expireTimeUtc=" + expireTimeUtc +
                ", apiKey='" + apiKey + '\'' +
                ", groups=" + Arrays.toString(groups) +
                ", type='" + type + '\'' +
                ", expiresIn=" + expiresIn +
                ", uid='" + uid + '\'' +
                ", envName='" + envName + '\'' +
                ", envType='" + envType + '\'' +
                ", permissions=" + permissions +
                ", lang='" + lang + '\'' +
                ", projectId='" + projectId + '\'' +
                ", username='" + username + '\'' +
                '}';
    }
}
