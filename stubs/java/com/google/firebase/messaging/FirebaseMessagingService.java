/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService (Firebase can't be had here): the
 * service that push messages and new tokens are handed to; it does nothing with them itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
