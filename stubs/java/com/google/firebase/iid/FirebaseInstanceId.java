// Stand-in for com.google.firebase.iid.FirebaseInstanceId from Firebase: the push token is a
// random UUID made once per install and kept in the app's SharedPreferences, until the host
// hands the messaging service a new one (FirebaseMessagingService.deliverNewToken).
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "com.google.firebase.iid";
    private static final String TOKEN_KEY = "token";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    /**
     * Works without FirebaseApp initialized, where Firebase throws IllegalStateException.
     */
    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>(new InstanceIdResult(getToken()));
    }

    // Stores the token the host hands the messaging service.
    public synchronized void setToken(String token) {
        getPreferences().edit().putString(TOKEN_KEY, token).commit();
    }

    private synchronized String getToken() {
        SharedPreferences prefs = getPreferences();
        String token = prefs.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(TOKEN_KEY, token).commit();
        }
        return token;
    }

    // Firebase finds the application without being given a context; so does the stand-in.
    private SharedPreferences getPreferences() {
        return ActivityThread.currentApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
