package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Answer of the auth service's sign-in: the session, and what the login screen must show. A
 * refused sign-in may carry the extra data alone.
 */
public final class GOALRespLogin extends JSONModel {

    private GOALRespLoginSession session;
    private GOALRespLoginExtraData loginExtraData;

    public GOALRespLoginSession getSession() { return session; }
    public GOALRespLoginExtraData getLoginExtraData() { return loginExtraData; }
}
