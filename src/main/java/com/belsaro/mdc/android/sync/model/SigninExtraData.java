/*
 * Holder for the login screen's extras from a sign-in answer. Every field is set once in the
 * constructor and read through getters. The nested SessionExpiration holds a command, a date text
 * and an interval in seconds.
 */
package com.belsaro.mdc.android.sync.model;

/**
 * What the login screen shows beside a sign-in result: an info message, an extra button, a page to
 * open at once, and when the login session ends.
 */
public class SigninExtraData {

    public static class SessionExpiration {
        private final String command;
        private final String date;
        /**
         * A long count of seconds; nothing here converts it to other units.
         */
        private final long intervalSec;

        public SessionExpiration(String command, String date, long intervalSec) {
            this.command = command;
            this.date = date;
            this.intervalSec = intervalSec;
        }

        /**
         * Only the interval has a getter; command and date are only set in the constructor.
         */
        public long getIntervalSec() { return intervalSec; }
    }

    private final String infoMessage;
    /**
     * RespLoginExtraData has a button URL but no title field, so converting from it gives no title
     * to copy.
     */
    private final String extraButtonTitle;
    private final String extraButtonUrl;
    private final String autoOpenUrl;
    private final String autoOpenUrlTitle;
    private final SessionExpiration sessionExpiration;

    /**
     * Values are stored as given, with no null checks or defaults, so callers must null-check each
     * one, sessionExpiration included, before reading from it.
     */
    public SigninExtraData(String infoMessage, String extraButtonTitle, String extraButtonUrl, String autoOpenUrl,
                           String autoOpenUrlTitle, SessionExpiration sessionExpiration) {
        this.infoMessage = infoMessage;
        this.extraButtonTitle = extraButtonTitle;
        this.extraButtonUrl = extraButtonUrl;
        this.autoOpenUrl = autoOpenUrl;
        this.autoOpenUrlTitle = autoOpenUrlTitle;
        this.sessionExpiration = sessionExpiration;
    }

    public String getInfoMessage() { return infoMessage; }
    public String getExtraButtonTitle() { return extraButtonTitle; }
    public String getExtraButtonUrl() { return extraButtonUrl; }
    public String getAutoOpenUrl() { return autoOpenUrl; }
    public String getAutoOpenUrlTitle() { return autoOpenUrlTitle; }
    public SessionExpiration getSessionExpiration() { return sessionExpiration; }
}
