/*
 * Reads the JSON held under the "mdcx" key of a Firebase message into a typed payload, keeping the
 * original JSON alongside it. The payload is made of a banner to display, an operation with its
 * parameters, and a set of tags. fromRemoteMessage() lets Gson fill the private fields by name
 * through reflection. Any failure or missing key yields null, so callers must check the result.
 */
package com.belsaro.mdc.android.support.messaging;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.belsaro.android.lib.log.Logger;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Payload di una notifica MDCx ricevuta da Firebase.
 */
public class MdcxNotificationPayload implements Serializable {

    public static final String TAG = "MDCX_NOT_PAYLOAD";

    private Banner banner;
    private Op op;
    private Tags tags;
    /**
     * Set only after a successful parse in fromRemoteMessage(), and otherwise stays empty.
     */
    private String rawData = "";


    /**
     * Produce una nuova istanza del Payload in base ad un {@link RemoteMessage} fornito da
     * Fireabase.
     * @param remoteMessage il {@link RemoteMessage} ricevuto da Firebase.
     * @return il {@link MdcxNotificationPayload} valorizzato.
     */
    static MdcxNotificationPayload fromRemoteMessage(RemoteMessage remoteMessage) {
        MdcxNotificationPayload returnPayload;

        try {
            Gson gson = new Gson();
            // A message without the "mdcx" key gives null here, which Gson turns into a null
            // payload rather than an exception.
            String payload = remoteMessage.getData().get("mdcx");
            Type typeOutput = new TypeToken<MdcxNotificationPayload>(){}.getType();
            // Keys absent from the JSON keep the field initializers, because Gson uses the
            // no-argument constructor when one exists; explicit JSON nulls overwrite them.
            returnPayload = gson.<MdcxNotificationPayload>fromJson(payload, typeOutput);
            if(returnPayload != null) {
                returnPayload.setRawData(payload);
            }
        }
        catch (Exception ex) {
            // Malformed JSON, a type mismatch and a null message all end here with a null result.
            returnPayload = null;
            Logger.e(TAG, ex, "fromRemoteMessage()");
        }

        // Return the payload object
        return returnPayload;
    }


    // *********************************************************************************************
    // Getter/setter globali
    // *********************************************************************************************


    /**
     * Set the raw data from original JSON notification.
     * @param value the original JSON string
     */
    private void setRawData(String value) {
        rawData = value;
    }

    /**
     * Get the raw data notification as original JSON.
     * @return la stringa JSON
     */
    public String getRawData() {
        return rawData;
    }


    /**
     * Get the {@link Banner} of the payload.
     * @return the banner.
     * */
    public Banner getBanner() {
        return banner;
    }

    /**
     * Get the {@link Op} of the payload.
     * @return the operation.
     * */
    public Op getOp() {
        return op;
    }

    /**
     * Get the {@link Tags} of the payload.
     * @return the tags.
     * */
    public Tags getTags() {
        return tags;
    }


    // *********************************************************************************************
    // Override Methods
    // *********************************************************************************************
    @Override
    public String toString() {
        // The output includes rawData, so the JSON appears both parsed and as an escaped string.
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }


    // *********************************************************************************************
    // INNER CLASSES
    // *********************************************************************************************

    static class Banner implements Serializable {

        private String title = "";
        private String body = "";
        private Sound sound;

        /**
         * Get the notification title to be displayed
         * @return the notification title
         * */
        public String getTitle() {
            return title;
        }

        /**
         * Get the notification body text to be displayed
         * @return the notification body text
         * */
        public String getBody() {
            return body;
        }

        /**
         * Get the sound object.
         * @return the sound
         */
        public Sound getSound() {
            return sound;
        }



        /**
         * Filled only by Gson from the sound object of the banner, since it has no accessors.
         */
        static class Sound implements Serializable {
            private String name;
            private int volume;
            private boolean critical;
        }
    }


    static class Op implements Serializable {

        private String name;
        /**
         * Gson turns nested values into its own types: numbers become Double, objects become maps
         * and arrays become lists.
         */
        private HashMap<String, Object> params;

        /**
         * The name of the action to be performed.
         * @return the action name.
         */
        public String getName() {
            return name;
        }

        /**
         * Rappresenta la struttura JSON interna dela notifica MDCx.
         * @return un'istanza di {@link HashMap}
         */
        public HashMap<String, Object> getParams() {
            return params;
        }
    }


    /**
     * Has no getters, so its values can be seen only through toString().
     */
    static class Tags implements Serializable {
        private String identifier;
        private String group;
        private String category;
    }
}
