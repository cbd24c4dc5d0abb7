/*
 * Builds, posts, cancels and records the app's Android notifications, and keeps deferred push
 * events in app settings. A caller gets a MdcNotificationBuilder from create, which on Android O
 * and later also registers a channel for the type. The caller chains setters that mostly forward
 * to a NotificationCompat.Builder while keeping copies of the values needed later, then calls
 * build to get an MdcNotification that pairs the builder with the finished Notification. The
 * singleton manager posts it with showNotification, which reads the id, priority, sound and store
 * flags back from that builder and may write a history row. Get, write and clear methods serialize
 * five kinds of push events to JSON under fixed AppConfig keys.
 */
package com.belsaro.mdc.android.support.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.eventbus.PushNotificationAdminResetDataEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationAppLogoutEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationOpenBundleEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationSyncEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationSyncOpenBundleEvent;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.store.dao.sql.AExtDAONotificationHistory;
import com.belsaro.mdc.android.store.datamodelext.NotificationHistoryExt;
import com.belsaro.mdc.android.util.BeepUtil;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MdcNotificationManager {
    /**
     * Log tag passed to the manager's tagged warning and error log calls.
     */
    public static final String TAG = "NOTIFICATION_MANAGER";

    /**
     * Extra keys on the intent that a tap opens; the builder constructor sets the first to "true"
     * and the second to an empty JSON object, and no setter changes them.
     */
    public static final String INTENT_EXTRA_KEY_FROM_MDC_NOTIFICATION = "FROM_MDC_NOTIFICATION";
    public static final String INTENT_EXTRA_KEY_FROM_MDC_NOTIFICATION_PAYLOAD = "FROM_MDC_NOTIFICATION_PAYLOAD";

    /**
     * Created lazily by getInstance; the manager has no other fields, so each method works only
     * from its arguments, AppConfig and AppDb.
     */
    private static MdcNotificationManager instance = null;

    /**
     * The type picks the channel on Android O and later, and the priority: ALARM_BUTTON and SERVER
     * get high priority, all others low.
     */
    public enum NotificationType {
        SERVER,
        LOCATION_SERVICE,
        BEACON_MONITOR,
        BEACON_ALARM_MONITOR,
        ALARM_BUTTON,
        LOCAL
    }

    /**
     * Pairs a built Notification with the builder that made it and has no setters; the private
     * constructor lets only build create one, and showNotification reads the id, priority and
     * flags from the builder half.
     */
    public static class MdcNotification {

        /**
         * The builder's mPriority only ever holds one of these two values, and it decides the
         * channel importance and whether showNotification may beep.
         */
        public static final int PRIORITY_HIGHT = NotificationCompat.PRIORITY_HIGH;
        public static final int PRIORITY_LOW = NotificationCompat.PRIORITY_LOW;

        private MdcNotificationBuilder mMdcBuilder;
        private Notification mNotification;

        private MdcNotification(MdcNotificationBuilder builder, Notification notification) {
            this.mMdcBuilder = builder;
            this.mNotification = notification;
        }

        public MdcNotificationBuilder getBuilder() {
            return mMdcBuilder;
        }

        public Notification getNotification() {
            return mNotification;
        }

        public String toString() {
            return "MdcNotification{" +
                    "mMdcBuilder=" + mMdcBuilder +
                    ", mNotification=" + mNotification +
                    '}';
        }
    }

    public static class MdcNotificationBuilder {
        /**
         * Kept so that build can take the application context for the PendingIntent and
         * showNotification can reach NotificationManagerCompat.
         */
        private Context mContext;
        /**
         * Passed to notify and cancel, where posting again with the same id replaces the
         * notification on screen; writeNotification stores it as text.
         */
        private int mNotificationId;
        private NotificationType mNotificationType;
        /**
         * Created in the constructor, so every setter can forward to it straight away.
         */
        private NotificationCompat.Builder mBuilder = null;
        /**
         * Copied because build reuses it as the icon of the wear action; it stays 0 when
         * setSmallIcon is never called.
         */
        private int mSmallIconRedId = 0;
        private String mContentTitle = "";
        private String mContentText = "";
        private String mBigText= "";
        private Intent mNotificationIntent = null;
        /**
         * Read by showNotification; when true the posted notification is also inserted into the
         * history table.
         */
        private boolean mStore = false;
        private boolean mPlaySound = false;
        /**
         * Set only in the constructor, from the type; no setter changes it.
         */
        private int mPriority;
        /**
         * Stored unchanged in the history row and never shown in the notification.
         */
        private String mRawData = "";

        /*************************************/
        /** Constructors and interface methods
        ********************************************/

        public static MdcNotificationBuilder create(Context context, int notificationId, NotificationType notificationType) {
            // The only way to get a builder, since the constructor is private; the type given here
            // fixes the channel and priority for the builder's whole life.
            return new MdcNotificationBuilder(context, notificationId, notificationType);
        }

        private MdcNotificationBuilder(Context context, int notificationId, NotificationType notificationType) {
            this.mContext = context;
            this.mNotificationId = notificationId;
            this.mNotificationType = notificationType;
            this.mPriority = MdcNotification.PRIORITY_LOW;

            // Worked case: SERVER gives PRIORITY_HIGHT, hence an IMPORTANCE_HIGH channel and
            // compat priority PRIORITY_HIGH; LOCATION_SERVICE keeps PRIORITY_LOW, an
            // IMPORTANCE_LOW channel and compat priority PRIORITY_DEFAULT.
            if ((mNotificationType == NotificationType.ALARM_BUTTON) || (mNotificationType == NotificationType.SERVER)) {
                this.mPriority = MdcNotification.PRIORITY_HIGHT;
            }
            // Stays empty below Android O, where the compat builder does not use channels.
            String channelId = "";
            // This method must be called before building the Notification.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The returned id must exist before the compat builder is constructed on the next
                // line, because that constructor takes it.
                channelId = createNotificationChannel(context, mNotificationType, mPriority);
            }
            mBuilder = new NotificationCompat.Builder(context, channelId);
            // Tapping dismisses the notification unless setOngoing(true) turns this off later.
            mBuilder.setAutoCancel(true);
            // Low-priority types are left at PRIORITY_DEFAULT on the compat builder rather than
            // PRIORITY_LOW, while mPriority still reads low.
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            if (mPriority == MdcNotification.PRIORITY_HIGHT) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            // Every tap opens FrmMdcApp with the two marker extras set here.
            this.mNotificationIntent = new Intent(mContext, FrmMdcApp.class);
            this.mNotificationIntent.putExtra(INTENT_EXTRA_KEY_FROM_MDC_NOTIFICATION, "true");
            this.mNotificationIntent.putExtra(INTENT_EXTRA_KEY_FROM_MDC_NOTIFICATION_PAYLOAD, "{}"); // Empty JSON

        }

        public MdcNotificationBuilder setWhen(long when) {
            mBuilder.setWhen(when);
            return this;
        }

        public MdcNotificationBuilder setContentTitle(String contentTitle) {
            mContentTitle = contentTitle;
            // The title is kept raw for the wear action and getContentTitle, but it is shown
            // parsed as HTML.
            mBuilder.setContentTitle(Html.fromHtml(contentTitle));
            return this;
        }

        public  MdcNotificationBuilder setRawData(String rawData) {
            mRawData = rawData;
            return this;
        }

        public MdcNotificationBuilder setBigText(String bigText) {
            // Only stored here; build turns a non-empty value into an HTML-parsed BigTextStyle
            // that replaces the style set by setContentText.
            mBigText = bigText;
            return this;
        }

        public MdcNotificationBuilder setContentText(String contentText) {
            mContentText = contentText;
            mBuilder.setContentText(contentText);
            // Expands to the full plain text unless a non-empty big text is set, in which case
            // build overrides this style.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
            return this;
        }

        public MdcNotificationBuilder setSmallIcon(int iconRedId) {
            mSmallIconRedId = iconRedId;
            mBuilder.setSmallIcon(iconRedId);
            return this;
        }

        public MdcNotificationBuilder setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
            // An ongoing notification is not auto-cancelled on tap, and setting ongoing back to
            // false restores the auto-cancel from the constructor.
            mBuilder.setAutoCancel(!ongoing);
            return this;
        }

        public MdcNotificationBuilder setSubText(String subText) {
            mBuilder.setSubText(subText);
            return this;
        }

        public MdcNotificationBuilder setStore(boolean store) {
            this.mStore = store;
            return this;
        }

        /**
         * The default sound is played only for low priority notifications
         */
        public MdcNotificationBuilder setPlaySound(boolean playSound) {
            // The flag is read by showNotification, which beeps with BeepUtil after notify; for
            // ALARM_BUTTON and SERVER builders it has no effect, since those are never
            // PRIORITY_LOW.
            this.mPlaySound = playSound;
            return this;
        }

        public MdcNotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
            mBuilder.setProgress(max, progress, indeterminate);
            return this;
        }

        public MdcNotificationBuilder addAction(int icon, CharSequence title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
            return this;
        }

        public MdcNotificationBuilder clearActions() {
            // Empties the compat builder's action list directly, dropping every action added with
            // addAction so far.
            mBuilder.mActions.clear();
            return this;
        }

        public MdcNotificationBuilder setGroupId(String id) {
            mBuilder.setGroup(id);
            return this;
        }

        public MdcNotificationBuilder setLargeIcon(Bitmap bitmap) {
            mBuilder.setLargeIcon(bitmap);
            return this;
        }

        /*************************************/
        /** Notification creation
         ********************************************/

        public MdcNotification build() {

            // Wires the tap intent, then adds a wearable action and the optional big-text style;
            // if either of those steps throws, the error is logged and the notification is still
            // built without them.
            Context appContext = mContext.getApplicationContext();
            // Request code 0 and the same target activity are used for every notification, so
            // Android treats them as one PendingIntent (extras do not count in that match) and
            // FLAG_UPDATE_CURRENT rewrites its extras, while FLAG_IMMUTABLE stops receivers from
            // filling in the intent.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(appContext, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(pendingNotificationIntent);
            try {
                // Add action for Wear Device
                NotificationCompat.Action wearAction = new NotificationCompat.Action.Builder (mSmallIconRedId, mContentTitle, pendingNotificationIntent).build();
                // The wear action reuses the small icon id, the raw title and the same tap intent.
                mBuilder.extend (new NotificationCompat.WearableExtender().addAction (wearAction));
                // Big Text
                if (mBigText!= null && !mBigText.isEmpty()) {
                    // Null is checked too because setBigText accepts it; a null or empty value
                    // leaves the setContentText style in place.
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(mBigText)));
                }
            } catch (Exception e) {

                Logger.e(e);
            }

            // Each call builds a new Notification from the same compat builder, so calling build
            // twice gives two MdcNotification objects that share one builder.
            Notification notification = mBuilder.build();
            return new MdcNotification(this, notification);
        }

        /*************************************/
        /** Getters
         ********************************************/

        private Context getContext() {
            // Private, yet reachable from the enclosing manager, which is how showNotification
            // gets the context.
            return mContext;
        }

        public int getPriority() {
            return mPriority;
        }

        public int getNotificationId() {
            return mNotificationId;
        }

        public String getContentTitle() {
            return mContentTitle;
        }

        public String getContentText() {
            return mContentText;
        }

        public String getRawData() {
            return mRawData;
        }

        public boolean isPlaySound() {
            return mPlaySound;
        }

        public boolean isStore() {
            return mStore;
        }

        @Override
        public String toString() {
            // Lists every field except mBigText and mRawData.
            return "MdcNotificationBuilder{" +
                    "mContext=" + mContext +
                    ", mNotificationId=" + mNotificationId +
                    ", mNotificationType=" + mNotificationType +
                    ", mBuilder=" + mBuilder +
                    ", mSmallIconRedId=" + mSmallIconRedId +
                    ", mContentTitle='" + mContentTitle + '\'' +
                    ", mContentText='" + mContentText + '\'' +
                    ", mNotificationIntent=" + mNotificationIntent +
                    ", mStore=" + mStore +
                    ", mPlaySound=" + mPlaySound +
                    ", mPriority=" + mPriority +
                    '}';
        }

        /*************************************/
        /** Private helper methods
         ********************************************/

        /**
         * Creates the notification channel for the given type and returns its ID.
         */
        @RequiresApi(api = Build.VERSION_CODES.O)
        private String createNotificationChannel(Context context, NotificationType notificationType, int priority) {

            // Maps the type to a fixed channel id and a localized name, sets lights, badge and
            // lock screen visibility, registers the channel and returns its id. Because ids are
            // fixed per type and priority follows from the type, each channel is always registered
            // with the same importance. A new NotificationType needs its own case, since chan and
            // channelId are set only inside the switch.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel chan = null;
            String channelId = "";
            int chImportance = NotificationManager.IMPORTANCE_LOW;

            // For example, ALARM_BUTTON arrives with PRIORITY_HIGHT and gets IMPORTANCE_HIGH,
            // while BEACON_MONITOR stays at IMPORTANCE_LOW.
            if (priority == MdcNotification.PRIORITY_HIGHT) {
                chImportance = NotificationManager.IMPORTANCE_HIGH;
            }
            // LOCATION_SERVICE, BEACON_MONITOR and BEACON_ALARM_MONITOR hide the badge and turn
            // off lights; ALARM_BUTTON, LOCAL and SERVER show the badge and turn lights on. All
            // six set public lock screen visibility and the primary GUI color as the light color.
            switch (notificationType) {
                case LOCATION_SERVICE:
                    channelId = "mdc_channel_foreground_location_service";
                    String chName_L = context.getResources().getString(R.string.msg_notification_channel_location);
                    chan = new NotificationChannel(channelId, chName_L, chImportance);
                    chan.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
                    // Set the action to take on the users lock screen when this notification is visible for visibility for lock screen
                    chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    chan.setShowBadge(false);
                    chan.enableLights(false);
                    break;
                case BEACON_MONITOR:
                    channelId = "mdc_channel_foreground_beacon_service";
                    String chName_B = context.getResources().getString(R.string.msg_notification_channel_beacon_monitor);
                    chan = new NotificationChannel(channelId, chName_B, chImportance);
                    chan.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
                    // Set the action to take on the users lock screen when this notification is visible for visibility for lock screen
                    chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    chan.setShowBadge(false);
                    chan.enableLights(false);
                    break;
                case BEACON_ALARM_MONITOR:
                    channelId = "mdc_channel_foreground_alarm_button_monitor_service";
                    String chName_M = context.getResources().getString(R.string.msg_notification_channel_alarm_button_monitor);
                    chan = new NotificationChannel(channelId, chName_M, chImportance);
                    chan.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
                    // Set the action to take on the users lock screen when this notification is visible for visibility for lock screen
                    chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    chan.setShowBadge(false);
                    chan.enableLights(false);
                    break;
                case ALARM_BUTTON:
                    channelId = "mdc_channel_foreground_alarm_button_service";
                    String chName_A = context.getResources().getString(R.string.msg_notification_channel_alarm_button);
                    chan = new NotificationChannel(channelId, chName_A, chImportance);
                    chan.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
                    // Set the action to take on the users lock screen when this notification is visible for visibility for lock screen
                    chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    chan.setShowBadge(true);
                    chan.enableLights(true);
                    break;
                case LOCAL:
                    channelId = "mdc_channel_local";
                    String chName_O = context.getResources().getString(R.string.msg_notification_channel_local);
                    chan = new NotificationChannel(channelId, chName_O, chImportance);
                    chan.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
                    chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    chan.setShowBadge(true);;
                    chan.enableLights(true);
                    break;
                case SERVER:
                    // Notify Server on HIGH priority
                    channelId = "mdc_channel_server";
                    String chName_S = context.getResources().getString(R.string.msg_notification_channel_server);
                    chan = new NotificationChannel(channelId, chName_S, chImportance);
                    chan.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
                    chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    chan.setShowBadge(true);;
                    chan.enableLights(true);
                    break;
            }
            // If the system service is null, no channel is registered, but the id is still
            // returned to the builder.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(chan);
            }
            // return
            return channelId;
        }
    }


    /*************************************/
    /** Main class
    ********************************************/

    private MdcNotificationManager() {
    }

    /**
     * Creates the single manager on the first call and returns that same object on every later
     * call.
     */
    public static MdcNotificationManager getInstance() {
        if (MdcNotificationManager.instance == null) {
            MdcNotificationManager.instance = new MdcNotificationManager();
        }
        return MdcNotificationManager.instance;
    }

    /**
     * Posts under the builder's id, so a later post with the same id replaces it, then beeps for
     * low-priority notifications that asked for sound and records the ones marked for storing. It
     * returns its argument unchanged, so calls can be chained.
     */
    public MdcNotification showNotification(MdcNotification notification) {

        // Uses the context the builder was created with, so the caller passes nothing else here.
        Context context = notification.getBuilder().getContext();
        // Create Manager
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        // Check for permission to show notification
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // A missing POST_NOTIFICATIONS grant is only logged; notify below is still called.
            Logger.w(TAG, "showNotification, POST_NOTIFICATIONS not granted");
        }
        // Notify
        mNotificationManager.notify(notification.getBuilder().getNotificationId(), notification.getNotification());

        // Play default notification sound for low priority notifications
        if ((notification.getBuilder().getPriority() == MdcNotification.PRIORITY_LOW) && notification.getBuilder().isPlaySound()) {
            // Only PRIORITY_LOW with the sound flag reaches this beep; high-priority notifications
            // rely on their IMPORTANCE_HIGH channel.
            new BeepUtil(context).beep(BeepUtil.BeepType.NOTIFICATION);
        }
        // Store
        if (notification.getBuilder().isStore()) {
            // Runs after notify, so a history row is written only when posting did not throw.
            writeNotification(notification);
        }

        Logger.d("MdcNotification.showNotification: " + notification);
        return notification;
    }

    /**
     * Removes the posted notification with that id; it takes a context because only an id is known
     * here.
     */
    public void cancelNotification(Context context, int notificationId) {
        // Create Manager
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        // Delete Notification
        mNotificationManager.cancel(notificationId);

        Logger.d("MdcNotification.cancelNotification: " + notificationId);
    }

    /**
     * Removes every notification this app has posted, whatever its channel or type.
     */
    public void cancelAll(Context context) {
        // Create Manager
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        // Delete all Notifications
        mNotificationManager.cancelAll();
    }

    /**
     *
     * Sync On Resume Operations
     *
    ********************************************/

    public PushNotificationSyncEvent getPendingNotificationSync() {
        // Reads the JSON saved by writePendingNotificationSync, and any exception while reading or
        // parsing yields null, so callers must check for null. The other four event kinds below
        // repeat this pattern under their own keys.
        String resultStr = "";
        try {
            resultStr = AppConfig.getInstance().getStringValue("synconresume");
            Gson gson = new Gson();
            return gson.fromJson(resultStr, PushNotificationSyncEvent.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites any earlier pending sync event, so only the latest one is kept.
     */
    public void writePendingNotificationSync(PushNotificationSyncEvent notificationEvent) {
        Gson gson = new Gson();
        AppConfig.getInstance().setValue("synconresume", gson.toJson(notificationEvent));
    }

    public void clearPendingNotificationSync() {
        AppConfig.getInstance().setValue("synconresume", "");
    }

    /**
     *
     * Logout On Resume Operations
     *
     ********************************************/

    public PushNotificationAppLogoutEvent getPendingNotificationLogout() {
        // Same pattern under the logoutonresume key; any exception gives null.
        String resultStr = "";
        try {
            resultStr = AppConfig.getInstance().getStringValue("logoutonresume");
            Gson gson = new Gson();
            return gson.fromJson(resultStr, PushNotificationAppLogoutEvent.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces any pending logout event with this one.
     */
    public void writePendingNotificationLogout(PushNotificationAppLogoutEvent notificationEvent) {
        Gson gson = new Gson();
        AppConfig.getInstance().setValue("logoutonresume", gson.toJson(notificationEvent));
    }

    public void clearPendingNotificationLogout() {
        AppConfig.getInstance().setValue("logoutonresume", "");
    }

    /**
     *
     * Reset Data On Resume Operations
     *
     ********************************************/

    public PushNotificationAdminResetDataEvent getPendingNotificationResetData() {
        // Same pattern under the resetdataonresume key; any exception gives null.
        String resultStr = "";
        try {
            resultStr = AppConfig.getInstance().getStringValue("resetdataonresume");
            Gson gson = new Gson();
            return gson.fromJson(resultStr, PushNotificationAdminResetDataEvent.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces any pending reset-data event with this one.
     */
    public void writePendingNotificationResetData(PushNotificationAdminResetDataEvent notificationEvent) {
        Gson gson = new Gson();
        AppConfig.getInstance().setValue("resetdataonresume", gson.toJson(notificationEvent));
    }

    public void clearPendingNotificationResetData() {
        AppConfig.getInstance().setValue("resetdataonresume", "");
    }

    /**
     *
     * Open Bundle On Resume Operations
     *
     ********************************************/

    public PushNotificationOpenBundleEvent getPendingNotificationOpenBundle() {
        // Same pattern under the openbundleonresume key; any exception gives null.
        String resultStr = "";
        try {
            resultStr = AppConfig.getInstance().getStringValue("openbundleonresume");
            Gson gson = new Gson();
            return gson.fromJson(resultStr, PushNotificationOpenBundleEvent.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces any pending open-bundle event with this one.
     */
    public void writePendingNotificationOpenBundle(PushNotificationOpenBundleEvent notificationEvent) {
        Gson gson = new Gson();
        AppConfig.getInstance().setValue("openbundleonresume", gson.toJson(notificationEvent));
    }

    public void clearPendingNotificationOpenBundle() {
        AppConfig.getInstance().setValue("openbundleonresume", "");
    }

    /**
     *
     * Synchronize and Open Bundle On Resume Operations
     *
     ********************************************/

    public PushNotificationSyncOpenBundleEvent getPendingNotificationSyncOpenBundle() {
        // Same pattern under the syncopenbundleonresume key; any exception gives null.
        String resultStr = "";
        try {
            resultStr = AppConfig.getInstance().getStringValue("syncopenbundleonresume");
            Gson gson = new Gson();
            return gson.fromJson(resultStr, PushNotificationSyncOpenBundleEvent.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces any pending sync-and-open-bundle event with this one.
     */
    public void writePendingNotificationSyncOpenBundle(PushNotificationSyncOpenBundleEvent notificationEvent) {
        Gson gson = new Gson();
        AppConfig.getInstance().setValue("syncopenbundleonresume", gson.toJson(notificationEvent));
    }

    public void clearPendingNotificationSyncOpenBundle() {
        AppConfig.getInstance().setValue("syncopenbundleonresume", "");
    }

    /**
    *
    * Clear ALL Pending Execution
    *
    ********************************************/

    public void clearAllPendingNotifications() {
        // Clear stored data
        clearPendingNotificationSync();
        // Together with the sync clear above, these blank all five keys that the write methods
        // fill.
        clearPendingNotificationOpenBundle();
        clearPendingNotificationLogout();
        clearPendingNotificationResetData();
        clearPendingNotificationSyncOpenBundle();
    }

    public ArrayList<NotificationHistoryExt> getRecentNotificationList() {
        ArrayList<NotificationHistoryExt> notifications = null;
        // Returns the DAO's history list; on any exception it logs and returns a new empty list
        // instead.
        try {
            // get list
            notifications = AppDb.getInstance().getDAOFactory().getDAONotificationHistory().getNotificationHistoryList();
        } catch (Exception e) {
            Logger.e(TAG, e, "getRecentNotificationList");
            notifications = new ArrayList<NotificationHistoryExt>();
        }
        return notifications;
    }

    /*************************************/
    /** Helper Methods
    ********************************************/

    /**
     * Write Notification into the history table
     */
    private void writeNotification(MdcNotification mdcNotification) {
        // Inserts one history row for the notification just shown, then deletes rows older than
        // one month. Any exception is logged and swallowed, so showNotification still returns
        // normally.
        try {
            // Build NotificationHistoryExt
            Date now = new Date();
            String content = mdcNotification.getBuilder().getContentText();
            String notificationId = String.valueOf(mdcNotification.getBuilder().getNotificationId());
            String rawData = mdcNotification.getBuilder().getRawData();
            // now is read once, so the date and time strings come from the same instant.
            String processedDate = DateTimeUtil.convertDateToString(now, DateTimeUtil.DATE_YYYYMMDD);
            String processedTime = DateTimeUtil.convertTimeToString(now, DateTimeUtil.TIME_HHMMSS);
            // The date and time strings are joined with no separator: the DATE_YYYYMMDD text comes
            // first, then the TIME_HHMMSS text.
            String localReceivedDateTime = processedDate + processedTime;
            // create and insert
            NotificationHistoryExt notificationHistoryExt = new NotificationHistoryExt(notificationId, rawData, processedDate, processedTime, localReceivedDateTime, content);
            // insert
            AExtDAONotificationHistory daoNotificationHistory = AppDb.getInstance().getDAOFactory().getDAONotificationHistory();
            // Pruning runs after every stored notification, not on a schedule, and always after
            // the insert.
            daoNotificationHistory.insertRecord(notificationHistoryExt);
            // delete old data
            Calendar calendarPastTime = Calendar.getInstance();
            // The cutoff is the current moment minus one calendar month, and Calendar clamps the
            // day, so on day 31 of a month that follows a 30-day month the cutoff falls on day 30
            // of that previous month.
            calendarPastTime.add(Calendar.MONTH, -1);
            daoNotificationHistory.deleteRecordBefore(calendarPastTime.getTime());
        } catch (Exception e) {
            Logger.e(e);
        }
    }

}
