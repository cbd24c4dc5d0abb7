package com.belsaro.mdc.android.sync.model;

import java.util.HashMap;

/**
 * The signed-in user: names, photo, verified e-mail, groups and permissions.
 */
public class UserProfile {

    /** The user's rights: permission name to the values granted (its JSON is that map, as JavaScript reads it). */
    public static class Permissions extends HashMap<String, String[]> {

        public Permissions() {
        }

        public Permissions(HashMap<String, String[]> permissions) {
            super(permissions != null ? permissions : new HashMap<>());
        }
    }

    /** Name and surname kept apart from the description. */
    public static class ExtraInfo {
        private String name;
        private String surname;

        public String getName() { return name; }
        public String getSurname() { return surname; }
    }

    private final String userName;
    private final String descrizione;
    private final String b64profilePhoto;
    private final String displayUsername;
    private final String verifiedEmail;
    private final String[] groups;
    private final Permissions permissions;
    // Neither converter in this code fills it, so the callers fall back to getDescrizione().
    private ExtraInfo extraInfo;

    /** A profile known only from its session: no description, photo or e-mail. */
    public UserProfile(String userName, String[] groups, Permissions permissions) {
        this(userName, "", "", "", "", groups, permissions);
    }

    public UserProfile(String userName, String descrizione, String b64profilePhoto, String displayUsername,
                       String verifiedEmail, String[] groups, Permissions permissions) {
        this.userName = userName;
        this.descrizione = descrizione;
        this.b64profilePhoto = b64profilePhoto;
        this.displayUsername = displayUsername;
        this.verifiedEmail = verifiedEmail;
        this.groups = groups;
        this.permissions = permissions;
    }

    public String getUserName() { return userName; }
    public String getDescrizione() { return descrizione; }
    public String getB64profilePhoto() { return b64profilePhoto; }
    public String getDisplayUsername() { return displayUsername; }
    public String getVerifiedEmail() { return verifiedEmail; }
    public String[] getGroups() { return groups; }
    public Permissions getPermissions() { return permissions; }
    public ExtraInfo getExtraInfo() { return extraInfo; }
}
