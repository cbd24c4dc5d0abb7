/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming message into EventBus
 * events, status-bar notifications or local data changes. onMessageReceived first posts the raw
 * data to everyone, then picks one branch: internal topic messages become a MessageTopicEvent,
 * messages whose data is only a "uid" key go to GChat on the UI thread, messages with an "mdcx"
 * key show an optional banner and run one named operation, and the rest are either admin commands
 * (driven by a processor that takes and releases a wake lock) or default notifications with
 * duplicate filtering and a JSON cache on disk. Operation events that nobody subscribes to come
 * back through NoSubscriberEvent and are written as pending notifications by
 * MdcNotificationManager. The service must be registered on EventBus, which happens in onCreate
 * and ends in onDestroy, for that fallback to work.
 */
package com.belsaro.mdc.android.support.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.support.os.OSUiThread;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.gchat.GChat;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.eventbus.MessageTopicEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationAdminAccessEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationAdminResetDataEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationAppLogoutEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationOpenBundleEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationRootEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationSyncEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationSyncOpenBundleEvent;
import com.belsaro.mdc.android.gui.FrmAdminAccess;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.store.entities.EntityManager;
import com.belsaro.mdc.android.support.notification.MdcNotificationManager;
import com.belsaro.mdc.android.support.notification.MdcNotificationManager.MdcNotificationBuilder;
import com.belsaro.mdc.android.support.notification.MdcNotificationManager.NotificationType;
import com.belsaro.mdc.android.util.HashmapUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;

/**
 * The same instance is both the FCM receiver and an EventBus subscriber, so onEvent below only
 * catches unhandled events while the service sits between onCreate and onDestroy.
 */
@SuppressWarnings("unused")
public class FrBaseMessagingService extends FirebaseMessagingService implements AppConfig.ParamsKeys {

    public static final String TAG = "FR_BASE_MESSAGING_SERVICE";
    /**
     * Default notification id shared by admin notifications, mdcx banners and default payloads
     * with protocol 0 or less; only showNotification(MdcNotificationPayload) replaces it, and only
     * when the protocol is above 0.
     */
    private static final int NOTIFICATION_ID               = 85764;
    /**
     * Ten minutes; acquiring with a timeout lets the system drop the lock after that even if
     * onReleaseWakeLock is never called.
     */
    private static final long WAKE_LOCK_TIMEOUT            = TimeUnit.MINUTES.toMillis(10);
    private static final long DELAY_ADMIN_ACCESS_ACTIVITY  = TimeUnit.SECONDS.toMillis(20);

    /**
     * Two hours (7,200,000 ms): how long a notification id is remembered for duplicate detection.
     */
    private static final long MAX_LAST_MESSAGE_AGE_MILLIS  = TimeUnit.HOURS.toMillis(2);
    /**
     * Notification id to the time it was last seen, in epoch millis. Static, so it is shared by
     * every instance of the service in the process and lost when the process ends.
     */
    private static HashMap<String,Long> mHmNotificationIds = new HashMap<>();

    private PowerManager mPowerManager;
    /**
     * Created once in onCreate and taken or released only by the admin processor callbacks.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * A partial wake lock keeps the CPU running while the screen may be off; registering here is
     * what lets onEvent(NoSubscriberEvent) receive events.
     */
    public void onCreate() {
        super.onCreate();
        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Mdcx::FrBaseMessagingService");
        EventBus.getDefault().register(this);
    }

    public void onDestroy() {
        // Unregistered before super.onDestroy so no event reaches a service that is being torn
        // down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //--- Firebase Cloud Message Callback --------------------------------------------------------------

    @Override
    public void onNewToken(String registrationId) {
        // Called whenever FCM issues a new token; the token is saved before registration starts,
        // and every call starts registration again.
        Logger.d(TAG, "FrBaseMessagingService.onTokenRefresh: {}", registrationId);
        AppConfig.getInstance().setValue("cmregisterid", registrationId);
        FrBaseRegistration.getInstance(getApplicationContext()).startRegistration();
    }

    /**
     * Expiry is applied only inside addLastMessageId, so an entry older than two hours still
     * counts here until the next id is added.
     */
    private boolean isMessageDuplicate(String messageId) {
        return mHmNotificationIds.containsKey(messageId);
    }

    /**
     * Records or refreshes the id, then purges old entries through the iterator, since removing
     * from the map inside a key-set loop would throw ConcurrentModificationException. Example: ids
     * added at 0 h and 1 h; adding a third at 2 h 30 m removes the first (age 2 h 30 m > 2 h) and
     * keeps the second (age 1 h 30 m).
     */
    private void addLastMessageId(String messageId) {
        mHmNotificationIds.put(messageId, System.currentTimeMillis());
        Iterator<String> it = mHmNotificationIds.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Unboxing is safe because the key was just read from the map's own key set.
            long value = mHmNotificationIds.get(key);
            if (System.currentTimeMillis() - value > MAX_LAST_MESSAGE_AGE_MILLIS) {
                it.remove();
            }
        }
    }


    /**
     * Dispatches a message received from Firebase: internal topic messages, GChat messages,
     * MDCX messages, admin commands and plain MDC notifications.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Uses the private toString overload below, which lists every data entry.
        Logger.d(TAG,"onMessageReceived: "+FrBaseMessagingService.this.toString(remoteMessage));
        // -- First save all data received and notify all, who want to know.
        EventBus.getDefault().post(new PushNotificationRootEvent(remoteMessage.getData()));

        // -- App subscribed topic
        if (FrBaseTopics.isInternal(remoteMessage.getFrom())) {
            // Topic messages are tested first and stop here, so a topic message is never treated
            // as GChat, mdcx or admin.
            postMessageTopicEvent(remoteMessage.getFrom(), remoteMessage.getData());

            /* ################################ */
            /* General RemoteMessage */
            /* ################################ */

        } else if (isGChatMessage(remoteMessage)) {
            // Poiché l'app in foreground non riceve GChatService allora confermo la disponibilità di nuovi messaggi (non letti)
            OSUiThread.run(()-> GChat.getInstance().onCgmMessage(getApplication()));

        } else if (isMdcxMessage(remoteMessage)) {

            // A null payload ends handling for this message; only the root event has been posted.
            MdcxNotificationPayload mdcxPayload = MdcxNotificationPayload.fromRemoteMessage(remoteMessage);
            if (mdcxPayload != null) {
                Logger.d(TAG, "MdcxNotificationPayload: {}", mdcxPayload.toString());
                MdcxNotificationPayload.Banner banner = mdcxPayload.getBanner();
                if (banner != null) {
                    // banner  --- banner notification on the status bar
                    String bannerTitle = StringUtils.trim(banner.getTitle());
                    // A blank banner title falls back to the app's default notification title
                    // string.
                    if (bannerTitle.isEmpty()) {
                        bannerTitle = getString(R.string.app_default_notification_title);
                    }
                    // The banner keeps the default NOTIFICATION_ID and an empty subtitle, so each
                    // banner uses the same id.
                    NotificationData nd = new NotificationData();
                    nd.rawData = mdcxPayload.getRawData();
                    nd.title = bannerTitle;
                    nd.subTitle = "";
                    nd.contentText = banner.getBody();
                    // Sound is played whenever the banner has a sound field at all; its value is
                    // not read.
                    nd.playSound = banner.getSound() != null;
                    showNotification(nd);
                }

                // Each case reads its params with defaults: a missing string becomes "" and a
                // missing boolean false. Op names not listed fall to the empty default and do
                // nothing.
                MdcxNotificationPayload.Op op = mdcxPayload.getOp();
                if (op != null) {
                    switch (op.getName()) {
                        // The nested "params" map is passed on as a string produced by
                        // getHashMapAsString.
                        case "APP.OPEN_BUNDLE" -> opAppOpenBundle(
                                HashmapUtil.getString(op.getParams(),"bundleId",""),
                                HashmapUtil.getString(op.getParams(),"buttonId",""),
                                HashmapUtil.getHashMapAsString(op.getParams(),"params",""),
                                HashmapUtil.getBool(op.getParams(),"userInteractionRequired",false));

                        // The fixed tag marks the sync as coming from an mdcx push.
                        case "APP.SYNC" -> opAppSync(
                                "MDCX.PUSH_NOTIFICATION",
                                HashmapUtil.getBool(op.getParams(),"blocking",false),
                                HashmapUtil.getBool(op.getParams(),"sendAll",false));

                        case "APP.SYNC_OPEN_BUNDLE" -> opAppSyncOpenBundle(
                                "MDCX.PUSH_NOTIFICATION",
                                HashmapUtil.getBool(op.getParams(),"blocking",false),
                                HashmapUtil.getBool(op.getParams(),"sendAll",false),
                                HashmapUtil.getString(op.getParams(),"bundleId",""),
                                HashmapUtil.getString(op.getParams(),"buttonId",""),
                                HashmapUtil.getHashMapAsString(op.getParams(),"params",""),
                                HashmapUtil.getBool(op.getParams(),"userInteractionRequired",false));

                        case "APP.LOGOUT" -> opAppLogout();
                        // "data" must hold a JSON array text; see opAppData for what happens when
                        // it does not.
                        case "APP.DATA" -> opAppData(
                                HashmapUtil.getString(op.getParams(),"op",""),
                                HashmapUtil.getString(op.getParams(),"entity",""),
                                HashmapUtil.getString(op.getParams(),"data","")
                        );
                        case "ADMIN.RESET_DATA" -> opAdminResetData();
                        default -> { }
                    }
                }
            }
        } else {
                /* ################################ */
                /* Admin RemoteMessage */
                /* ################################ */

            MdcAdminNotificationPayload adminPayload = MdcAdminNotificationPayload.fromRemoteMessage(remoteMessage);
            if (adminPayload.isAdminNotification()) {
                // Held in an AtomicBoolean so the anonymous callback below can read it; the same
                // value is passed to the launch intent as an extra.
                AtomicBoolean mdcJustStarted = new AtomicBoolean(true);
                // FrmMdcApp is launched before the processor starts running the command.
                startMdcFromAdminNotification(mdcJustStarted.get());
                MdcAdminNotificationProcessor processor = new MdcAdminNotificationProcessor();
                processor.process(adminPayload, new MdcAdminNotificationProcessor.MdcAdminNotificationProcessorCallback() {
                    @Override
                    public void onAcquireWakeLock() {
                        try {
                            if (!mdcJustStarted.get()) {
                                // Nel caso il modulo MDC è già stato avviato, senza il comando EXIT,
                                // allora eseguo il comando per far entrare l'utente nell'app pde
                                showAdminAccessActivity();
                            }
                            EventBus.getDefault().post(new PushNotificationAdminAccessEvent(true));
                            mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }

                    @Override
                    public void onReleaseWakeLock() {
                        // WakeLock.release throws a RuntimeException when the lock is no longer
                        // held, for example after the ten-minute timeout has already released it;
                        // the catch only logs it.
                        try {
                            EventBus.getDefault().post(new PushNotificationAdminAccessEvent(false));
                            mWakeLock.release();
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }
                });

                // When the custom message is blank, the text names the command instead, e.g.
                // "Received administrator command: " followed by getAdminCommand().
                if (adminPayload.isShowNotification()) {
                    String commandMessage = StringUtils.trim(adminPayload.getCustomnotificationmessage());
                    if (commandMessage.isEmpty()) {
                        commandMessage = "Received administrator command: " + adminPayload.getAdminCommand();
                    }
                    showAdminNotification(commandMessage);
                }
            } else {

                /* ################################ */
                /* Default Notification */
                /* ################################ */

                // --- First we try to create a MdcNotification Payload object to set data.
                MdcNotificationPayload notificationPayload = MdcNotificationPayload.fromRemoteMessage(remoteMessage);
                Logger.d(TAG,"Notification onMessageReceived: "+notificationPayload);

                // The trimmed id is the duplicate key; showNotification hashes the untrimmed id,
                // so " a" and "a" count as one duplicate key but give different notification ids.
                String notificationId = StringUtils.trim(notificationPayload.getNotificationId());
                boolean isNewMessage = true;
                // A message is dropped as already seen only when all hold: non-empty id, protocol
                // above 0, id seen inside the window, and the payload asks to skip duplicates.
                // Otherwise it is shown and stored again.
                if ((!notificationId.isEmpty()) && (notificationPayload.getProtocol() > 0) && isMessageDuplicate(notificationId)) {
                    if (notificationPayload.isSkipDuplicateId()) {
                        Logger.d(TAG,"Skip dublicate Notification ID: "+notificationId);
                        // Questo messaggio è già stato ricevuto: non viene mostrato né salvato di nuovo.
                        isNewMessage = false;
                    }
                }
                // Called for every default message, skipped duplicates and empty ids included, so
                // each repeat resets the id's timestamp and extends its two-hour window.
                addLastMessageId(notificationId);
                Logger.d(TAG,"MdcNotificationPayload Notification ID: "+notificationId);
                Logger.d(TAG,"remoteMessage Message ID: "+remoteMessage.getMessageId());

                // --- A new message is notified (if requested by the payload) and its payload is saved,
                // so that a complex message can be replayed later.
                if (isNewMessage) {
                    // showNotification checks isShowNotification itself, so a payload that does
                    // not ask for a notification is still stored.
                    showNotification(notificationPayload);
                    storeNotificationPayload(notificationPayload);
                }

                // --- Notifica ricevuta anche in foreground quando c'è almeno una pagina
                // che deve gestire il messaggio.
                if (hasSubscriberForPushNotificationMessage()) {
                    showNotification(notificationPayload);
                }
            }
        }
    }

    /**
     * Each op method maps one mdcx operation to one EventBus post; if nothing subscribes, onEvent
     * below writes it as a pending notification.
     */
    private void opAppSync(String tag, boolean blocking, boolean sendAll) {
        postPushNotificationSyncEvent(tag ,blocking, sendAll);
    }

    /**
     * The JSON text is parsed first. An empty array does nothing, an op other than UPSERT or
     * DELETE (case ignored) does nothing, and any failure, including new JSONArray("") throwing
     * for the default value, is only logged with all three arguments.
     */
    private void opAppData(String op, String entity, String data) {
        try {
            JSONArray array = new JSONArray(data);
            if (array.length() > 0) {
                if (op.equalsIgnoreCase("UPSERT")) {
                    EntityManager.upsert(entity, array);
                } else if (op.equalsIgnoreCase("DELETE")) {
                    EntityManager.delete(entity, array);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG,e,"opAppData({},{},{})",op, entity, data);
        }
    }

    private void opAppOpenBundle(String bundleId, String buttonId, String params, boolean userInteractionRequired) {
        postPushNotificationOpenBundleEvent(bundleId, buttonId, params, userInteractionRequired);
    }

    private void opAppSyncOpenBundle(String tag, boolean blocking, boolean sendAll, String bundleId, String buttonId, String params, boolean userInteractionRequired) {
        postPushNotificationSyncOpenBundleEvent(tag, blocking, sendAll, bundleId, buttonId, params, userInteractionRequired);
    }

    private void opAppLogout() {
        postPushNotificationLogoutEvent();
    }

    private void opAdminResetData() {
        postPushNotificationResetDataEvent();
    }

    // ################################################# //
    // ################################################# //
    /**
     * Checks whether a remote message is a simple notification: it carries a notification
     * object but is not an MDC notification message.
     *
     * @param remoteMessage Object representing the message received from the Firebase Remote service
     * @return true if the message is a simple notification
     */
    private boolean isSimpleNotification(RemoteMessage remoteMessage) {
        return remoteMessage.getNotification() != null &&
                MdcNotificationPayload.fromRemoteMessage(remoteMessage) == null;
    }


    // #################################### //
    // #################################### //
    //    NOTIFICATION CACHE                
    // #################################### //
    // #################################### //
    private void storeNotificationPayload(MdcNotificationPayload payload) {
        // Read-modify-write of mdcnotcache.json in the app cache dir: load the stored list, drop
        // entries older than two days, append the new item and rewrite the whole file. If the read
        // fails, the list stays empty and the rewrite keeps only the new item, losing earlier
        // entries.
        Gson gson = new Gson();
        String jsonMdcNotificationPayload = gson.toJson(payload, MdcNotificationPayload.class);
        Logger.d(TAG,"storeNotificationPayload: "+jsonMdcNotificationPayload);
        StoreMdcNotificationPayload item = new StoreMdcNotificationPayload();
        item.messageId = payload.getMessageId();
        item.jsonMdcNotificationPayload = jsonMdcNotificationPayload;
        File file = new File(getCacheDir(), "mdcnotcache.json");
        ArrayList<StoreMdcNotificationPayload> oldStoredArray = new ArrayList<>();
        if (file.exists()) {
            try {
                // The TypeToken carries the generic element type, which Gson cannot recover from
                // ArrayList.class alone.
                oldStoredArray = gson.fromJson(FileUtils.readFileToString(file, Charset.defaultCharset()),new TypeToken<ArrayList<StoreMdcNotificationPayload>>(){}.getType());
            } catch (Exception e) {
                Logger.e(TAG,e,"storeNotificationPayload read cache file");
            }
            // An empty cache file reads as null
            if (oldStoredArray == null) {
                oldStoredArray = new ArrayList<>();
            }
        }
        if (oldStoredArray.size()>0) {
            Iterator<StoreMdcNotificationPayload> it = oldStoredArray.iterator();
            while (it.hasNext()) {
                StoreMdcNotificationPayload element = it.next();
                try  {
                    MdcNotificationPayload notificationPayload = gson.fromJson(element.jsonMdcNotificationPayload, MdcNotificationPayload.class);
                    // Two days is 172,800,000 ms; an entry received three days ago is removed. An
                    // entry that fails to parse is logged and kept.
                    if (System.currentTimeMillis()-notificationPayload.getReceivedMillis() > TimeUnit.DAYS.toMillis(2)) {
                        it.remove();
                    }
                } catch (Exception e) {
                    Logger.e(TAG,e,"storeNotificationPayload clear old stored data");
                }
            }
        }
        try {

            // Appended after pruning, so the new item is never pruned by this call; its key is the
            // payload's message id, not the notification id used for duplicates.
            oldStoredArray.add(item);
            // Written with the same default charset used for the read, so the file round-trips on
            // the same device.
            FileUtils.writeStringToFile(file, gson.toJson(oldStoredArray, new TypeToken<ArrayList<StoreMdcNotificationPayload>>(){}.getType()), Charset.defaultCharset());
            Logger.d(TAG,"storeNotificationPayload recordCount: "+oldStoredArray.size());
            Logger.d(TAG,"storeNotificationPayload done");
        } catch (Exception e) {
            Logger.e(TAG,e,"storeNotificationPayload store cache file");
        }
    }
    /**
     * Gson maps this holder by field names, so renaming a field changes the file format and older
     * cache entries would read back as null. The payload is kept as a nested JSON string and
     * parsed again when pruning.
     */
    private static final class StoreMdcNotificationPayload {
        private String jsonMdcNotificationPayload;
        private String messageId;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context, not
     * from an activity.
     */
    private void showAdminAccessActivity() {
        try {
            Intent i = new Intent(FrBaseMessagingService.this, FrmAdminAccess.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    /**
     * Started as a launcher entry (ACTION_MAIN with CATEGORY_LAUNCHER); the admin flag travels in
     * the "mdcintentextraadminaccess" extra. Any failure to start is logged, not thrown.
     */
    private void startMdcFromAdminNotification(boolean justStarted) {
        try {
            // -- Comando AVVIA
            Intent intent = new Intent(FrBaseMessagingService.this, FrmMdcApp.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("mdcintentextraadminaccess", justStarted);
            startActivity(intent);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    //########################################################
    //##################   PUSH NOTIFICATION EVENT  ##################
    //########################################################
    // A GChat message carries only the "uid" data key.
    private boolean isGChatMessage(RemoteMessage remoteMessage) {
        // True only when the data is non-empty and every key is "uid", which for a map means
        // exactly one key. Example: {uid} gives true, {uid, title} gives false, and empty data
        // gives false because the loop never runs.
        boolean isGChatMessage = false;
        if (remoteMessage != null && remoteMessage.getData() != null) {
            Set<String> keys = remoteMessage.getData().keySet();
            for (String key : keys) {
                if (key.equals("uid")) {
                    isGChatMessage=true;
                } else {
                    isGChatMessage = false;
                    break;
                }
            }
        }
        return isGChatMessage;
    }

    /**
     * Only the presence of the "mdcx" key matters; its value is parsed later by
     * MdcxNotificationPayload.
     */
    private boolean isMdcxMessage(RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            return false;
        }
        Map<String, String> data = remoteMessage.getData();
        return data.containsKey("mdcx");
    }

    private boolean isATopicMessage(String from) {
        return StringUtils.trim(from).startsWith("/topics/");
    }

    /*
    RemoteMessage
  ├── from              Indirizzo inbox (google) di provenienza
  ├── to                Indirizzo inbox (google) della destinazione
  ├── sentTime          Ora di invio del messaggio
  ├── messageType       Tipo di messaggio
  ├── data              Oggetto di chiavi/valori con il dato personalizzato, per default null
  └── notification      Oggetto di chiavi/valori con la notifica: (titolo in, corpo, suono), per default null

     */

    /**
     * Restituisce il contenuto del messaggio ricevuto come testo per il log
     *
     * @param remoteMessage Oggetto rappresentante la notifica ricevuta dal gateway
     * @return descrizione testuale del messaggio
     */
    private String toString(RemoteMessage remoteMessage) {
        // A null message gives an empty string. Otherwise every data value is written in full, one
        // tab-indented line per key.
        StringBuilder sb = new StringBuilder();

        if (remoteMessage != null) {
            sb.append("\n\t\tRemoteMessage");
            sb.append("\n\t\t\tfrom: ").append(remoteMessage.getFrom());
            sb.append("\n\t\t\tmessageId: ").append(remoteMessage.getMessageId());
            sb.append("\n\t\t\tmessageType: ").append(remoteMessage.getMessageType());
            sb.append("\n\t\t\tsentTime: ").append(remoteMessage.getSentTime());
            sb.append("\n\t\t\tto: ").append(remoteMessage.getTo());
            if (remoteMessage.getData() != null) {
                for (String key : remoteMessage.getData().keySet()) {
                    sb.append("\n\t\t\tdata [").append(key).append("]: ").append(remoteMessage.getData().get(key));
                }
            }
        }

        return sb.toString();
    }

    // Topic message handler without any processing.
    private void onRemoteMessage(String s, Map<String, String> data) {
    }

    /**
     * Common input for showNotification(NotificationData). notificationId stays NOTIFICATION_ID
     * unless a caller overwrites it; subTitle stays null for default payloads, while banners set
     * it to "".
     */
    @SuppressWarnings("all")
    private static final class NotificationData {
        private String rawData                = null;
        private int notificationId            = NOTIFICATION_ID;
        private String title                  = null;
        private String subTitle               = null;
        private String contentText            = null;
        private boolean playSound             = false;
    }


    private void showAdminNotification(String message) {
        // --- creazione builder
        MdcNotificationBuilder notificationBuilder = MdcNotificationBuilder.create(this, NOTIFICATION_ID, NotificationType.SERVER);

        // --- Impostazione dei valori della notifica
        int icon = R.drawable.mdc_notification_icon;
        notificationBuilder.setSmallIcon(icon)
                .setContentTitle(getResources().getString(R.string.app_default_notification_title))
                .setContentText(message)
                .setStore(true);
        // --- Lancio
        MdcNotificationManager.getInstance().showNotification(notificationBuilder.build());
    }



    /**
     * Id rule: protocol 0 or less keeps NOTIFICATION_ID; protocol above 0 with a null id gets a
     * random int, so each such message shows separately; otherwise String.hashCode of the id is
     * used, so the same id always updates the same notification. Example: id "a" gives 97, and an
     * empty id gives 0.
     */
    private void showNotification(MdcNotificationPayload notificationPayload) {
        if (notificationPayload.isShowNotification()) {

            // --- Ricavo l'ID dal payload, se impostato allora cambio quello di default (utile per non variare la notifica)
            int notificationId = NOTIFICATION_ID;
            if (notificationPayload.getProtocol() > 0) {
                if (notificationPayload.getNotificationId() == null) {
                    notificationId = new Random().nextInt();
                } else {
                    // Leggo il messaggio ID e lo converto in numero (con corrispondenza su 32 bit)
                    notificationId = notificationPayload.getNotificationId().hashCode();
                }
            }

            // --- Imposto l'oggetto
            NotificationData nd = new NotificationData();
            nd.rawData = notificationPayload.getPayload();
            nd.notificationId = notificationId;
            nd.title = notificationPayload.getTitle();
            nd.contentText = notificationPayload.getText();
            nd.playSound = notificationPayload.isPlayNotificationSound();
            showNotification(nd);
        }
    }


    private void showNotification(NotificationData nd) {
        // --- creazione builder
        MdcNotificationBuilder notificationBuilder = MdcNotificationBuilder.create(this, nd.notificationId, NotificationType.SERVER);

        // --- Impostazione su valori eventuali contenuti nel payload
        int icon = R.drawable.mdc_notification_icon;
        notificationBuilder.setSmallIcon(icon)
                .setContentTitle(nd.title)
                .setSubText(nd.subTitle)
                .setContentText(nd.contentText)
                .setStore(true)
                .setPlaySound(nd.playSound)
                .setRawData(nd.rawData);

        // --- Lancio
        MdcNotificationManager.getInstance().showNotification(notificationBuilder.build());
    }

    private boolean hasSubscriberForPushNotificationMessage() {
        // Only PushNotificationSyncEvent is checked; subscribers of the other push events are not
        // considered.
        return EventBus.getDefault().hasSubscriberForEvent(PushNotificationSyncEvent.class);
    }

    // Comando Sync
    private void postPushNotificationSyncEvent(String tag, boolean blocking, boolean sendAll) {
        Logger.d(TAG,"PushNotificationSyncEvent");
        // If no subscriber exists, EventBus posts a NoSubscriberEvent instead, which this service
        // receives in onEvent. Subscribing to NoSubscriberEvent does not count as subscribing to
        // the push events.
        PushNotificationSyncEvent event = new PushNotificationSyncEvent(tag, blocking, sendAll);
        EventBus.getDefault().post(event);
    }

    // Comando Apri Bundle
    private void postPushNotificationOpenBundleEvent(String bundleId, String buttonId, String params, boolean userInteractionRequired) {
        Logger.d(TAG,"PushNotificationOpenBundleEvent");
        EventBus.getDefault().post(new PushNotificationOpenBundleEvent(bundleId,buttonId, params, userInteractionRequired));
    }

    // Comando Sync e Apri Bundle
    private void postPushNotificationSyncOpenBundleEvent(String tag, boolean blocking, boolean sendAll, String bundleId, String buttonId, String params, boolean userInteractionRequired) {
        Logger.d(TAG,"PushNotificationSyncOpenBundleEvent");
        EventBus.getDefault().post(new PushNotificationSyncOpenBundleEvent(tag, blocking, sendAll, bundleId,buttonId, params, userInteractionRequired));
    }

    // Comando Logout Utente
    private void postPushNotificationLogoutEvent() {
        Logger.d(TAG,"PushNotificationLogoutEvent");
        EventBus.getDefault().post(new PushNotificationAppLogoutEvent(true));
    }

    // Comando pulizia dati locali
    private void postPushNotificationResetDataEvent() {
        Logger.d(TAG,"PushNotificationResetDataEvent");
        EventBus.getDefault().post(new PushNotificationAdminResetDataEvent(true));
    }

    private void postMessageTopicEvent(String topic, Map<String,String> data) {
        Logger.d(TAG,"MessageTopicEvent");
        // MessageTopicEvent is not among the classes handled in onEvent, so it is only logged when
        // nobody listens.
        EventBus.getDefault().post(new MessageTopicEvent(topic, data));
    }

    // ######################################################## //
    // ######################################################## //
    // Events nobody subscribed to are written as pending notifications.
    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(NoSubscriberEvent event) {
        // Runs on the posting thread, i.e. inside the post call made from onMessageReceived.
        // Classes are compared exactly, so subclasses of these events and any other event type are
        // only logged.
        Logger.d(TAG,"default EventBus handler: {}",event.originalEvent.getClass().getName());
        if (event.originalEvent.getClass() == PushNotificationSyncEvent.class) {
            MdcNotificationManager.getInstance().writePendingNotificationSync((PushNotificationSyncEvent)event.originalEvent);
        }  else if (event.originalEvent.getClass() == PushNotificationAdminResetDataEvent.class) {
            MdcNotificationManager.getInstance().writePendingNotificationResetData((PushNotificationAdminResetDataEvent)event.originalEvent);
        }  else if (event.originalEvent.getClass() == PushNotificationAppLogoutEvent.class) {
            MdcNotificationManager.getInstance().writePendingNotificationLogout((PushNotificationAppLogoutEvent)event.originalEvent);
        } else if (event.originalEvent.getClass() == PushNotificationOpenBundleEvent.class) {
            MdcNotificationManager.getInstance().writePendingNotificationOpenBundle((PushNotificationOpenBundleEvent)event.originalEvent);
        } else if (event.originalEvent.getClass() == PushNotificationSyncOpenBundleEvent.class) {
            MdcNotificationManager.getInstance().writePendingNotificationSyncOpenBundle((PushNotificationSyncOpenBundleEvent)event.originalEvent);
        }
    }



    //-------------------------------------------------------------------------------------

    // Sync silenzioso dei dati. NON USATO
    private void runSilentSync() {
        AppSyncProcess.getInstance().syncDataSilent(FrBaseMessagingService.this);
    }

}
