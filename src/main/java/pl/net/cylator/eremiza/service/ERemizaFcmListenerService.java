/*
 * Handles Firebase Cloud Messaging callbacks: incoming messages go to TerminalService as an intent
 * extra, and each new token is registered with the app's API for the current user. Registration
 * reads the API base path from default shared preferences and the user from DatabaseAdapter. It
 * then posts the notification config as JSON with a JWT header. A failure in either callback is
 * logged and not retried.
 */
package pl.net.cylator.eremiza.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.GsonBuilder;

import java.net.HttpURLConnection;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.Constants;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.HttpConnection;
import pl.net.cylator.eremiza.framework.NetworkException;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.User;

public class ERemizaFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // messages are only forwarded to an already running terminal service
        if (TerminalService.isRunning()) {
            try {
                Intent intent = new Intent(this, TerminalService.class);
                // RemoteMessage is Parcelable, so it can travel as an intent extra; if
                // TerminalService is not running, the message is dropped.
                intent.putExtra(Constants.FCM_INTENT, message);
                startService(intent);
            } catch (Exception ex) {
                Utils.log(ex);
            }
        }
    }


    @Override
    public void onNewToken(String token) {
        try {
            // A null or empty token is ignored and nothing is sent.
            if (!Utils.isStringNullOrEmpty(token)) {
                sendRegistrationToServer(token);
            }
        } catch (Exception ex) {
            Utils.log(ex);
        }
    }

    private void sendRegistrationToServer(String token) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        DatabaseAdapter dbAdapter = new DatabaseAdapter(this);
        User currentUser = dbAdapter.getCurrentUser();

        // With no connection or no stored user, registration is skipped.
        if (Connectivity.isConnected(this) && currentUser != null) {

            String apiPath = preferences.getString(getString(R.string.API_PATH_SETTING), getString(R.string.DEFAULT_API_PATH));

            // Ensures one slash before the path, e.g. base "api" and token "abc" give
            // "api/Terminal/RegisterGcmId?gcmId=abc".
            if (!apiPath.endsWith("/")) apiPath += "/";
            String url = apiPath + "Terminal/RegisterGcmId?gcmId=" + token;

            HttpConnection http = new HttpConnection();
            try {
                http.open(url, HttpConnection.RequestMethod.POST);
                http.setHeader("Content-Type", "application/json");
                http.setHeader("JWT", Utils.createJwtHeader(currentUser.getLogin(), currentUser.getPasswordHash()));

                String strContent = new GsonBuilder()
                        .setDateFormat(Constants.JSON_DATE_FORMAT)
                        .create().toJson(Utils.createUserNotificationConfig());
                http.send(strContent);
                // Only 200 and 204 count as success; any other code becomes a NetworkException
                // that the catch below logs with the request URL.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK && http.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                    String errorMessage = "Status code = " + http.getResponseCode() + ". " + http.getResponse();
                    throw new NetworkException(errorMessage, http.getResponseCode());
                }
            } catch (Exception ex) {
                Utils.log(ex, "Request: " + url);
            } finally {
                // Runs on success and on failure, so the connection is closed either way.
                http.close();
            }
        }
    }
}
