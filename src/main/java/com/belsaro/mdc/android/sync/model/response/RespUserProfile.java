/*
 * The MDC server's user profile read from JSON. It has the same six profile fields as UserProfile
 * but no permissions; RespLogin carries those beside it.
 */
package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * The user's profile as the MDC server sends it.
 */
public final class RespUserProfile extends JSONModel {

    private String userName;
    private String descrizione;
    private String b64profilePhoto;
    private String displayUsername;
    private String verifiedEmail;
    /**
     * getGroups returns this array itself, not a copy, so changes to it change this object.
     */
    private String[] groups;

    public String getUserName() { return userName; }
    public String getDescrizione() { return descrizione; }
    public String getB64profilePhoto() { return b64profilePhoto; }
    public String getDisplayUsername() { return displayUsername; }
    public String getVerifiedEmail() { return verifiedEmail; }
    public String[] getGroups() { return groups; }
}
