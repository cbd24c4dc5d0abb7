/*
 * Stand-in for the chat SDK (com.belsaro.gchat, the maker's own chat library, not served), with the
 * members the app calls. It has no chat server, screens or calls: it keeps what init is given (the
 * session and push tokens, the activity to open), its configuration and the token that
 * refreshToken brings, and answers every launch through its callback: refused with an exception
 * before init, after logout or when the configuration turns that feature off, else reported as
 * launched. Nothing is sent over the network.
 */
package com.belsaro.gchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GChat {

    private static final String TAG = "GChat";

    /** Intent extra of a chat notification: the user whose conversation it opens */
    public static final String EXTRA_MESSAGE_PARAMS = "com.belsaro.gchat.MESSAGE_PARAMS";

    public interface InitCallback {
        void onInitialized();
        void onException(Exception ex);
    }

    public interface LaunchCallback {
        void onLaunched();
        void onLogout();
        void onException(Exception ex);
    }

    public interface SyncContactsCallback {
    }

    public interface UpdateProfileCallback {
    }

    private static GChat instance = null;

    private final GChatConfig mConfig = new GChatConfig();
    private boolean mInitialized = false;
    private String mActivityClassName = null;
    private String mBaseUrl = null;
    private String mSessionToken = null;
    private String mPushToken = null;
    private String mProfileImagePath = null;
    private int mPendingMessages = 0;

    private GChat() {
    }

    public static synchronized GChat getInstance() {
        if (instance == null) {
            instance = new GChat();
        }
        return instance;
    }

    /** Fails without a session token: the chat server would refuse the user. */
    public void init(Context context, String activityClassName, String baseUrl, String sessionToken, String pushToken,
                     String extraParams, boolean debugMode, InitCallback callback) {
        if (sessionToken == null || sessionToken.trim().isEmpty()) {
            mInitialized = false;
            callback.onException(new IllegalArgumentException("GChat init without a session token"));
            return;
        }
        mActivityClassName = activityClassName;
        mBaseUrl = baseUrl;
        mSessionToken = sessionToken;
        mPushToken = pushToken;
        mInitialized = true;
        Log.d(TAG, "init for " + activityClassName);
        callback.onInitialized();
    }

    public GChatConfig getConfig() {
        return mConfig;
    }

    public void refreshToken(Context context, String sessionToken) {
        mSessionToken = sessionToken;
    }

    public void logout(Context context) {
        mInitialized = false;
        mSessionToken = null;
        mPushToken = null;
        mPendingMessages = 0;
    }

    public boolean containsMessageParams(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_MESSAGE_PARAMS);
    }

    /** A push from the chat server: one more message waits to be read */
    public void onCgmMessage(Context context) {
        mPendingMessages++;
        Log.d(TAG, "pending messages " + mPendingMessages);
    }

    public void syncContacts(SyncContactsCallback callback) {
        Log.d(TAG, "syncContacts, initialized " + mInitialized);
    }

    /** Opens the conversation a chat notification names, or the contact list */
    public void activityOnCreate(Activity activity, Intent intent, LaunchCallback callback) {
        if (containsMessageParams(intent)) {
            launchMessenger(activity, intent.getStringExtra(EXTRA_MESSAGE_PARAMS), callback);
        } else {
            launchContacts(activity, callback);
        }
    }

    public void activityOnNewIntent(Activity activity, Intent intent, LaunchCallback callback) {
        activityOnCreate(activity, intent, callback);
    }

    public void launchContacts(Activity activity, LaunchCallback callback) {
        launch("contacts", true, callback);
    }

    public void launchMessenger(Activity activity, String user, LaunchCallback callback) {
        launch("messenger " + user, user != null && !user.trim().isEmpty(), callback);
    }

    public void launchMessenger(Activity activity, int groupId, LaunchCallback callback) {
        launch("group messenger " + groupId, mConfig.enableGroupChat, callback);
    }

    public void launchAudioCall(Activity activity, String user, LaunchCallback callback) {
        launch("voice call " + user, mConfig.enableVoiceChat, callback);
    }

    public void launchVideoCall(Activity activity, String user, LaunchCallback callback) {
        launch("video call " + user, mConfig.enableVideoChat, callback);
    }

    public void launchVideoGroupCall(Activity activity, int groupId, LaunchCallback callback) {
        launch("group video call " + groupId, mConfig.enableVideoChat && mConfig.enableGroupChat, callback);
    }

    public void updateProfileImage(Activity activity, String imagePath, UpdateProfileCallback callback) {
        mProfileImagePath = imagePath;
    }

    private void launch(String what, boolean allowed, LaunchCallback callback) {
        Exception refused = null;
        if (!mInitialized) {
            refused = new IllegalStateException("GChat is not initialized: " + what);
        } else if (!allowed) {
            refused = new UnsupportedOperationException("GChat refused: " + what);
        }
        Log.d(TAG, what + (refused == null ? " launched" : " refused"));
        if (callback == null) {
            return;
        }
        if (refused == null) {
            callback.onLaunched();
        } else {
            callback.onException(refused);
        }
    }
}
