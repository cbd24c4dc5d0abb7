/*
 * Turns the data map of a Firebase RemoteMessage into a flat key/value store of notification
 * fields and exposes them through typed getters. fromRemoteMessage() picks the protocol: 1 by
 * default or from the "protocol" key, and 0 when "title" holds a JSON object. Protocol 0 parses a
 * JSON message into the map and fills in title, text and flags with app defaults, while protocol 1
 * copies the received map as it is. Getters read the map through helpers that accept strings or
 * the Boolean, Integer or Double values Gson can put in it, and fall back to a default when the
 * key is missing.
 */
package com.belsaro.mdc.android.support.messaging;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDateTimeFormat;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Payload di una notifica MDC ricevuta da Firebase.
 */
public class MdcNotificationPayload implements Serializable {

    public static final String TAG = "NOTIFICATION_PAYLOAD";

    /**
     * Declared with String values, but Gson fills it through a HashMap<String, Object> type, so
     * entries can hold Double, Boolean or nested objects; the getAs* helpers check the runtime
     * type for this reason.
     */
    private Map<String, String> data = new HashMap<>();
    private final String messageId;
    /**
     * Epoch milliseconds taken when the instance is built, not a time carried by the message.
     */
    private final long receivedMillis;


    // *********************************************************************************************
    // Costruttori
    // *********************************************************************************************

    private MdcNotificationPayload(RemoteMessage message) {
        this.messageId = message.getMessageId();
        this.receivedMillis = System.currentTimeMillis();
    }

    /**
     * Produce una nuova istanza del Payload in base ad un {@link RemoteMessage} fornito da
     * Fireabase.
     * @param remoteMessage il {@link RemoteMessage} ricevuto da Firebase.
     * @return il {@link MdcNotificationPayload} valorizzato.
     */
    static MdcNotificationPayload fromRemoteMessage(RemoteMessage remoteMessage) {
        // Starts with an empty map; a protocol other than 0 or 1 leaves it empty apart from the
        // protocol key.
        MdcNotificationPayload returnPayload = new MdcNotificationPayload(remoteMessage);

        if(remoteMessage != null) {
            Gson gson = new GsonBuilder().create();
            Map<String, String> invDatas = remoteMessage.getData();

            // Definisce la versione del protocollo
            int protocol = 1;
            {
                // The second argument is the value used when "protocol" yields no number.
                protocol = NumberUtils.toInt(invDatas.get("protocol"), 1);

                // Se il campo "title" contiene un oggetto JSON il protocollo è 0
                if(!StringUtils.trim(invDatas.get("title")).isEmpty()) {
                    try {
                        // Example: a title of {"text":"Hi"} parses to a JsonObject and selects
                        // protocol 0 whatever "protocol" said; a plain title such as Hello either
                        // fails to parse or yields a non-object, leaving the protocol unchanged.
                        JsonElement jsonElement = gson.fromJson(invDatas.get("title"), JsonElement.class);
                        if(jsonElement.isJsonObject()) protocol = 0; // JsonObject
                    }
                    catch (Exception ex) {
                        // Il campo "title" non è un JSON
                    }
                }
            }

            // Protocol 0
            if(protocol == 0) {

                // Il contenuto della notifica è in "displaymessage"; se vuoto si usa "title"
                String displayMessage = StringUtils.trim(invDatas.get("displaymessage"));
                String title = StringUtils.trim(invDatas.get("title"));
                try {
                    // The message takes priority, and the title, which holds the JSON object that
                    // selected protocol 0, is the fallback.
                    displayMessage = displayMessage.isEmpty() ? title : displayMessage;
                }
                catch (Exception ex) {
                    // Il campo "title" potrebbe essere vuoto
                }

                // Costruisce i dati della notifica
                try {
                    Type typeOutput = new TypeToken<HashMap<String, Object>>(){}.getType();
                    // On success the map holds the top-level keys of the JSON object; an empty
                    // string makes Gson return null, which leaves data null until set() rebuilds
                    // it below.
                    returnPayload.data = gson.fromJson(displayMessage, typeOutput);
                }

                // Il contenuto non è un JSON: viene usato come testo della notifica
                catch(Exception ex) {
                    // A fresh instance discards any partial state, with a new receivedMillis, and
                    // stores the raw text, so a plain-text message still produces a notification.
                    returnPayload = new MdcNotificationPayload(remoteMessage);
                    returnPayload.setText(displayMessage);
                }

                // Valori di default della notifica
                {

                    // Se non è presente il messaggio di notifica viene definito quello standard
                    if(StringUtils.trim(returnPayload.getText()).isEmpty()) {
                        // The fallback body is the msg_last_update_notification string followed by
                        // today's date in the app's date view format.
                        returnPayload.setText(
                                App.getInstance().getString(R.string.msg_last_update_notification) + " " +
                                AppDateTimeFormat.viewFormat(AppDateTimeFormat.Type.DATE, new Date())
                        );
                    }

                    // Indica il titolo della notifica
                    returnPayload.setTitle(App.getInstance().getString(R.string.app_name));

                    // Indica che è necessario mostrare la notifica
                    returnPayload.setShowNotification(true);

                    // Indica che è necessario aggiornare l'home
                    returnPayload.setRefreshUi(true);
                }
            }

            // Protocol 1
            else if(protocol == 1) {
                try {
                    // RemoteMessage data is a String map, so the round trip through JSON yields a
                    // HashMap whose values are all strings, including numeric ones such as "1".
                    String payload = gson.toJson(remoteMessage.getData());
                    Type typeOutput = new TypeToken<HashMap<String, Object>>(){}.getType();
                    returnPayload.data = gson.fromJson(payload, typeOutput);
                }
                catch(Exception ex) {
                    // On failure the payload keeps only an empty map plus the protocol key set
                    // below.
                    returnPayload = new MdcNotificationPayload(remoteMessage);
                    Logger.e(ex);
                }
            }
            // Indica il tipo di protocollo
            returnPayload.setProtocol(protocol);
        }

        // Return the payload object
        return returnPayload;
    }


    // *********************************************************************************************
    // Getter/setter globali
    // *********************************************************************************************

    /**
     * [CORE]: Get the message ID.
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * [CORE]: Get the timestamp at which this message was received.
     * Use the standard {@link System#currentTimeMillis()}. The time is measured in milliseconds, between the current time and midnight, January 1, 1970 UTC
     */
    public long getReceivedMillis() {
        return receivedMillis;
    }

    /**
     * [CORE]: Get the protocol version.
     */
    public int getProtocol() {
        // Reads the string stored by setProtocol(), and gives 0 only when the factory never stored
        // one.
        return getAsInteger("protocol", 0);
    }

    /**
     * [CORE]: Set the protocol version.
     */
    private void setProtocol(int protocol) {
        // Stored as text, such as "1", and written after parsing, so it replaces any "protocol"
        // value that came with the payload.
        data.put("protocol", String.valueOf(protocol));
    }

    /**
     * [PROTOCOL 0|1]: Gets the notification Id, internal key
     */
    public String getNotificationId() {
        return get("notification_id");
    }

    /**
     * [PROTOCOL 0|1]: Gets the notification title, shown on status bar
     */
    public String getTitle() {
        return get("title");
    }

    /**
     * [PROTOCOL 0]: Sets the notification title, shown on status bar
     */
    private void setTitle(String value) {
        set("title", value);
    }

    /**
     * [PROTOCOL 0|1]: Gets a flag to indicate if the notification need to be shown or not
     */
    public boolean isShowNotification() {
        // True only when the stored value converts to a non-zero number or to Boolean true, such
        // as "1"; an absent key gives false.
        return getAsBoolean("show_notification");
    }

    /**
     * [PROTOCOL 0]: Sets a flag to indicate if the notification need to be shown or not
     */
    private void setShowNotification(boolean flg) {
        set("show_notification", String.valueOf(flg ? 1 : 0));
    }

    /**
     * [PROTOCOL 1]: Gets a flag to indicate if you get a duplicate notification id you
     * need to logically skip that notification.
     */
    public boolean isSkipDuplicateId() {
        return getAsBoolean("skip_duplicate_id");
    }

    /**
     * [PROTOCOL 0|1]: Gets a flag to indicate if you need to refresh the main UI
     */
    public boolean isRefreshUi() {
        return getAsBoolean("refresh_ui");
    }

    /**
     * [PROTOCOL 0]: Sets a flag to indicate if you need to refresh the main UI
     */
    private void setRefreshUi(boolean flg) {
        set("refresh_ui", String.valueOf(flg ? 1 : 0));
    }

    /**
     * [PROTOCOL 1]: Get the notification layout type to display
     */
    public int getLayoutType() {
        // Defaults to layout 1 when the key is absent.
        return getAsInteger("layout_type", 1);
    }

    /**
     * [PROTOCOL 1]: Get the optional images to show.
     */
    public String[] getLayoutImages() {
        // The value is expected to be a JSON array string such as ["a.png","b.png"]; a parse error
        // gives an empty array, while a missing key makes Gson return null, which hasImages()
        // checks.
        try {
            String value = get("layout_images");
            return new Gson().fromJson(value, String[].class);
        }
        catch(Exception ex) {
            return new String[] {};
        }
    }

    /**
     * [PROTOCOL 1]: Return a flag to indicate if a notification has images or not.
     */
    public boolean hasImages() {
        String[] images = getLayoutImages();
        return images != null && images.length > 0;
    }

    /**
     * [PROTOCOL 1]: Set the notification layout images
     */
    private void setLayoutImages(String[] layoutImages) {
        set("layout_images", new Gson().toJson(layoutImages));
    }

    /**
     * [PROTOCOL 0]: Gets the notification text
     */
    public String getText() {
        return get("text");
    }

    /**
     * [PROTOCOL 0]: Sets the notification text
     */
    private void setText(String value) {
        set("text", value);
    }

    /**
     * [PROTOCOL 1]: Get the {@code appbar idq} used to separate app instances
     * by offline storage.
     */
    public int getAppbarIdq() {
        // -1 is returned when "appbar_idq" is missing.
        return getAsInteger("appbar_idq", -1);
    }

    public boolean isPlayNotificationSound() {
        return getAsBoolean("play_notification_sound");
    }

    public boolean isSync() {
        return getAsBoolean("sync");
    }

    /**
     * [PROTOCOL 1]: Gets optional payload to add metadata to the notification beeing computed
     */
    public String getPayload() {
        return get("payload");
    }

    /**
     * Get an instance of the internal mappped data.
     * @return a {@link Map} of the notification data.
     */
    public Map<String, String> getData() {
        // Returns the live map, not a copy, so changes made by callers affect every getter.
        return data;
    }

    /**
     * Get the raw data notification as original JSON.
     * @return la stringa JSON
     */
    public String getRawData() {
        String returnStr;
        try {
            // Serializes the current map, so the result includes the protocol key and any protocol
            // 0 defaults, not just the received fields.
            returnStr = new Gson().toJson(getData());
        }
        catch (Exception ex) {
            returnStr = "";
            Logger.e(TAG, "getRawData error: {}", ex.getMessage());
        }
        return returnStr;
    }

    // *********************************************************************************************
    // Metodi privati
    // *********************************************************************************************


    private boolean getAsBoolean(String key) {
        return getAsBoolean(key, false);
    }

    private boolean getAsBoolean(String key, boolean defaultValue) {
        Object value;
        // The assignment inside the condition fetches the value once; a null map or a missing key
        // keeps the default.
        if(this.data != null && (value = data.get(key)) != null) {
            if(value instanceof Boolean) {
                defaultValue = (Boolean) value;
            }
            else if(value instanceof Integer) {
                int valueAsNum = (Integer) value;
                defaultValue = valueAsNum != 0;
            }
            else if(value instanceof Double) {
                // Gson parses JSON numbers, such as a protocol 0 flag of 1, into Double
                defaultValue = (Double) value != 0;
            }
            else if(value instanceof String) {
                // Strings go through NumberUtils.toInt with 0 as the fallback, so "1" gives true
                // and "0" gives false.
                int valueAsNum = NumberUtils.toInt((String) value, 0);
                defaultValue = valueAsNum != 0;
            }
        }
        return defaultValue;
    }

    private Integer getAsInteger(String key, Integer defaultValue) {
        Object value;
        if(this.data != null && (value = data.get(key)) != null) {
            // Gson parses JSON numbers into Double, so 3.0 becomes 3 and 2.9 is truncated to 2.
            if(value instanceof Double) {
                defaultValue = ((Double) value).intValue();
            }
            else if(value instanceof Integer) {
                defaultValue = (Integer) value;
            }
            else if(value instanceof String) {
                defaultValue = NumberUtils.toInt((String) value);
            }
        }
        return defaultValue;
    }

    /**
     * Applies the same conversions as getAsInteger and also accepts Long values.
     */
    private Long getAsLong(String key, Long defaultValue) {
        Object value;
        if(this.data != null && (value = data.get(key)) != null) {
            if(value instanceof Double) {
                defaultValue = ((Double) value).longValue();
            }
            else if(value instanceof Integer) {
                defaultValue = ((Integer) value).longValue();
            }
            else if(value instanceof Long) {
                defaultValue = (Long) value;
            }
            else if(value instanceof String) {
                defaultValue = NumberUtils.toLong((String) value);
            }
        }
        return defaultValue;
    }

    private String get(String key) {
        // A null map answers every key with null rather than throwing.
        return data != null ? data.get(key) : null;
    }

    private void set(String key, String value) {
        // Recreates the map when protocol 0 parsing left it null, so the defaults can still be
        // stored.
        if(data == null) data = new HashMap<>();
        data.put(key, value);
    }

    // *********************************************************************************************
    // Override Methods
    // *********************************************************************************************
    @Override
    public String toString() {
        // Serializes the whole object through Gson reflection, including messageId and
        // receivedMillis as well as the map.
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }
}
