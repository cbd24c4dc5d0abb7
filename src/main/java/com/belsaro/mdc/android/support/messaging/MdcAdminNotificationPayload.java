package com.belsaro.mdc.android.support.messaging;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

/**
 * An administrator's command carried by a push, in its data keys: "admincommand" (the command,
 * see {@link MdcAdminNotificationProcessor}), "customnotificationmessage" (the text of the
 * notification that tells of it) and "show_notification" ("1" or "true" to show one). A push
 * without a command is no admin notification.
 */
public class MdcAdminNotificationPayload {

    private final String adminCommand;
    private final String customnotificationmessage;
    private final boolean showNotification;

    private MdcAdminNotificationPayload(Map<String, String> data) {
        adminCommand = StringUtils.trim(data.get("admincommand")).toUpperCase(Locale.ROOT);
        customnotificationmessage = StringUtils.trim(data.get("customnotificationmessage"));
        String show = StringUtils.trim(data.get("show_notification"));
        showNotification = show.equalsIgnoreCase("true") || NumberUtils.toInt(show, 0) != 0;
    }

    static MdcAdminNotificationPayload fromRemoteMessage(RemoteMessage remoteMessage) {
        return new MdcAdminNotificationPayload(remoteMessage.getData());
    }

    public boolean isAdminNotification() {
        return !adminCommand.isEmpty();
    }

    public String getAdminCommand() {
        return adminCommand;
    }

    public String getCustomnotificationmessage() {
        return customnotificationmessage;
    }

    public boolean isShowNotification() {
        return showNotification;
    }
}
