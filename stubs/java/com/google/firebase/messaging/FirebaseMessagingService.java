// Stand-in for com.google.firebase.messaging.FirebaseMessagingService from Firebase: a plain
// Service. The host delivers a push by calling onMessageReceived, and a new token by calling
// deliverNewToken, which stores it for FirebaseInstanceId and then calls onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public final void deliverNewToken(String token) {
        FirebaseInstanceId.getInstance().setToken(token);
        onNewToken(token);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Firebase's service returns its own binder here.
        return null;
    }
}
