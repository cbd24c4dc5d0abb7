package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Extra data of a sign-in answer: an info message, an extra button's link, a page to open at once
 * and when the login session ends.
 */
public class RespLoginExtraData extends JSONModel {

    public static final class SessionExpiration {
        private String command;
        private String date;
        private long intervalSec;

        public String getCommand() { return command; }
        public String getDate() { return date; }
        public long getIntervalSec() { return intervalSec; }
    }

    private String infoMessage;
    private String extraButtonUrl;
    private String autoOpenUrl;
    private String autoOpenUrlTitle;
    private SessionExpiration sessionExpiration;

    public String getInfoMessage() { return infoMessage; }
    public String getExtraButtonUrl() { return extraButtonUrl; }
    public String getAutoOpenUrl() { return autoOpenUrl; }
    public String getAutoOpenUrlTitle() { return autoOpenUrlTitle; }
    public SessionExpiration getSessionExpiration() { return sessionExpiration; }
}
