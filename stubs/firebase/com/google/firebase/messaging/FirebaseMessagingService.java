/*
 * Stand-in for Firebase Messaging's service (com.google.firebase:firebase-messaging; FCM's servers
 * cannot be reached from here). The host hands a push to the app by creating the app's subclass,
 * declared in the manifest with the MESSAGING_EVENT intent filter, and calling onMessageReceived;
 * a new registration token by onNewToken. Both do nothing unless the app overrides them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
