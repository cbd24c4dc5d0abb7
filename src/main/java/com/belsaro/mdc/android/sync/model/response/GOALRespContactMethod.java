package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * One way to reach the user with a password reset code: its id, its type (EMAIL, SMS) and the
 * address partly hidden.
 */
public final class GOALRespContactMethod extends JSONModel {

    private String id;
    private String type;
    private String value;

    public String getId() { return id; }
    public String getType() { return type; }
    public String getValue() { return value; }
}
