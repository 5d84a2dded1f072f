/*
 * Runs as a foreground Android service that sends queued API datagrams over HTTP on its own thread
 * and hands Firebase Cloud Messaging requests to a RequestProcessorThread. The first
 * onStartCommand builds a ServiceConfiguration from shared preferences and the stored user, starts
 * both workers and posts the foreground notification. Later start requests either enqueue an FCM
 * message or refresh the notification icon from connectivity. The sender thread waits for a
 * network connection and credentials, then polls the datagram queue, sends each datagram and
 * reports the result to that datagram's listener. Bound clients use the binder to register
 * callbacks, replace the configuration and set the icon; onDestroy stops both workers through
 * close().
 */
package pl.net.cylator.eremiza.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import pl.net.cylator.eremiza.LoginActivity;
import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.ApiSendResponse;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.Constants;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Datagram;
import pl.net.cylator.eremiza.framework.HttpConnection;
import pl.net.cylator.eremiza.framework.NetworkException;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.service.ipc.ITerminalService;
import pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback;
import pl.net.cylator.eremiza.service.ipc.ServiceConfiguration;

public class TerminalService extends Service {
    // Statics
    private static boolean isRunning = false;

    private final int SERVICE_NOTIFICATION_ID = 1;
    private SharedPreferences prefs;
    /**
     * Volatile because configure() replaces it on a binder thread while the sender thread reads
     * credentials from it.
     */
    private volatile ServiceConfiguration config;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder serviceNotification;
    private RequestProcessorThread requestProcessor;

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    private Handler handler;
    private Thread senderThread = null;
    private volatile boolean shouldStop;

    /**
     * Unbounded; filled from any thread by sendDatagramToApiAsync and drained only by
     * SenderMethod.
     */
    private LinkedBlockingQueue<Datagram> datagramQueue = new LinkedBlockingQueue<Datagram>();
    /**
     * Shared with RequestProcessorThread, which takes the FCM messages that onStartCommand adds
     * here.
     */
    private LinkedBlockingQueue<RemoteMessage> requestQueue = new LinkedBlockingQueue<RemoteMessage>();
    /**
     * Handed out by getBroadcastSync; this class never synchronizes on it itself.
     */
    private Object broadcastSync = new Object();

    /**
     * Filled through the binder and passed to RequestProcessorThread, which uses it to reach bound
     * clients.
     */
    private RemoteCallbackList<ITerminalServiceCallback> callbackList = new RemoteCallbackList<ITerminalServiceCallback>();
    public static boolean isRunning() { return isRunning; }

    @Override
    public void onCreate() {
        // A static flag left over from an earlier instance in the same process would otherwise
        // make onStartCommand skip setup, leaving prefs, config and the notification null.
        isRunning = false;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        handler = new Handler();

        // notification channel is required since Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when missing: low importance, no sound, no badge,
            // visible on the lock screen.
            if (notificationManager.getNotificationChannel(Constants.DEFAULT_NOTIFICATION_CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(Constants.DEFAULT_NOTIFICATION_CHANNEL, "Główne", NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                channel.setSound(null, null);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if a service is not created yet
        if (!isRunning) {
            isRunning = true;

            // Setup runs once per running instance; a START_STICKY restart creates a new instance,
            // so onCreate's reset lets it run again.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            config = new ServiceConfiguration();
            String apiPath = prefs.getString(getString(R.string.API_PATH_SETTING), getString(R.string.DEFAULT_API_PATH));
            // Datagram URIs are presumably built on top of this path, so it is stored with a
            // trailing slash, e.g. "api" becomes "api/".
            if (!apiPath.endsWith("/")) {
                apiPath += "/";
            }
            config.setApiPath(apiPath);
            config.setShowErrors(prefs.getBoolean(getString(R.string.SHOW_ERRORS_SETTING), false));

            DatabaseAdapter db = new DatabaseAdapter(this);
            User currentUser = db.getCurrentUser();
            // initial config with user data if exists
            if (currentUser != null) {
                config.setApiPasswordHash(currentUser.getPasswordHash());
                config.setApiUserLogin(currentUser.getLogin());
                config.setUserBsisId(currentUser.getBsisId());
                config.setUserBsisOuId(currentUser.getBsisOuId());
                config.setUserBsisOuLatitude(currentUser.getBsisOuLatitude());
                config.setUserBsisOuLongitude(currentUser.getBsisOuLongitude());
            }

            start();

            // start foreground service
            Intent notificationIntent = new Intent(getApplicationContext(), LoginActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent notifyIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, notificationIntent, 0);

            serviceNotification = new NotificationCompat.Builder(getApplicationContext(), Constants.DEFAULT_NOTIFICATION_CHANNEL)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText("Uruchom program")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setShowWhen(false)
                    .setContentIntent(notifyIntent);

            startForeground(SERVICE_NOTIFICATION_ID, serviceNotification.build());
        }

        // Requests delivered by FCM arrive as a parcelable FCM_INTENT extra and are processed off
        // the main thread.
        if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey(Constants.FCM_INTENT)) {
            RemoteMessage fcmMessage = intent.getExtras().getParcelable(Constants.FCM_INTENT);
            requestQueue.add(fcmMessage);
            intent.removeExtra(Constants.FCM_INTENT);
        }else {
            // Always set notification properly
            if (Connectivity.isConnected(this))
                serviceNotification.setSmallIcon(R.drawable.palmtop_ok);
            else
                serviceNotification.setSmallIcon(R.drawable.palmtop);

            notificationManager.notify(SERVICE_NOTIFICATION_ID, serviceNotification.build());

            // Repeats the same connectivity check 100 ms later on the main handler; onDestroy
            // removes it if it is still pending.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (Connectivity.isConnected(TerminalService.this))
                        serviceNotification.setSmallIcon(R.drawable.palmtop_ok);
                    else
                        serviceNotification.setSmallIcon(R.drawable.palmtop);

                    notificationManager.notify(SERVICE_NOTIFICATION_ID, serviceNotification.build());
                }
            }, 100);
        }
        // keep the service running, restart it if it gets killed
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // service has stopped
        isRunning = false;

        // Stops the worker threads and the pending notification refresh before the foreground
        // notification is removed.
        close();
        // Also drops any toasts queued by showExceptionToUser that have not run yet.
        handler.removeCallbacksAndMessages(null);

        stopForeground(true);
    }

    public Object getBroadcastSync() {
        return broadcastSync;
    }

    public ServiceConfiguration getConfig() {
        return config;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Uses force = false, so a toast appears only when the showErrors setting is on.
     */
    public void showExceptionToUser(Exception ex, String customMessage) {
        showExceptionToUser(ex, customMessage, false);
    }

    public void showExceptionToUser(final Exception ex, final String customMessage, boolean force) {
        // Callable from worker threads because the toast is posted to the main handler; a null
        // message becomes "" and a null exception leaves just the message.
        if (isRunning && (force || config.getShowErrors())) {
            final String innerCustomMessage = (customMessage == null) ? "" : customMessage;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            getApplicationContext(),
                            innerCustomMessage + ((ex != null) ? ex.toString() : ""),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Returns null when the key is missing; prefs is set only in the first onStartCommand, so this
     * needs that to have run.
     */
    public String getPreferenceValue(int resourceId) {
        return prefs.getString(getString(resourceId), null);
    }

    private void start() {
        // Cleared before the threads start so that a sender from an earlier start() does not exit
        // at once.
        shouldStop = false;
        senderThread = new Thread(new SenderMethod());
        senderThread.start();

        requestProcessor = new RequestProcessorThread(this, requestQueue, callbackList);
        requestProcessor.start();
    }

    private void close() {
        // Set before the interrupt, because the interrupt is swallowed inside the sender loop and
        // only shouldStop ends it; datagrams still queued are not sent.
        shouldStop = true;
        // try to wait for queue to be emptied
        if (senderThread != null) {
            // wait a little bit
            try {
                // Gives the sender up to 100 ms to leave on its own before being interrupted out
                // of a sleep or poll.
                senderThread.join(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            senderThread.interrupt();
            senderThread = null;
        }
        if(requestProcessor != null) {
            requestProcessor.close();
            requestProcessor = null;
        }
    }

    private class SenderMethod implements Runnable {
        @Override
        public void run() {
            while (!shouldStop) {
                if (Thread.interrupted()) {
                    break;
                }
                Datagram datagram = null;
                try {
                    // wait for network connection
                    while (!Connectivity.isConnected(TerminalService.this) ||
                            Utils.isStringNullOrEmpty(config.getApiPasswordHash()) ||
                            Utils.isStringNullOrEmpty(config.getApiUserLogin())) {

                        Thread.sleep(1000);
                        // after changing connection state, we should wait
                        // without communication for a while
                        if (Connectivity.isConnected(TerminalService.this))
                            Thread.sleep(3000);
                    }
                    // The 500 ms timeout lets the loop notice shouldStop even when no datagrams
                    // arrive.
                    datagram = datagramQueue.poll(500, TimeUnit.MILLISECONDS);
                    if (shouldStop || (datagram == null)) {
                        continue;
                    }
                    ApiSendResponse response = sendDatagramToApiSync(datagram);
                    if (datagram.getProcessedListener() != null) {
                        datagram.getProcessedListener().onProcessed(datagram, response);
                    }
                } catch (InterruptedException e) {

                } catch (Exception e) {
                    Utils.log(e, (datagram != null) ? datagram.getErrorText() : "");
                    showExceptionToUser(e, (datagram != null) ? datagram.getErrorText() : "");
                    if ((datagram != null) && (datagram.getProcessedListener() != null)) {
                        // simulate unavailable service
                        int statusCode = 503;
                        if (e instanceof NetworkException) {
                            statusCode = ((NetworkException)e).getStatusCode();
                        }
                        ApiSendResponse failedResponse = new ApiSendResponse(statusCode, null);
                        datagram.getProcessedListener().onProcessed(datagram, failedResponse);
                    }
                }
            }
        }
    }

    public void sendDatagramToApiAsync(Datagram datagram)
    {
        datagramQueue.add(datagram);
    }

    /**
     * Blocks the calling thread; it signs each request with a JWT header built from the current
     * config login and hash.
     */
    public ApiSendResponse sendDatagramToApiSync(Datagram datagram) throws Exception {
        HttpConnection conn = new HttpConnection();
        try
        {
            conn.open(datagram.getApiUri(), datagram.getRequestMethod());
            conn.setHeader("Content-Type", "application/json");
            conn.setHeader("JWT", Utils.createJwtHeader(config.getApiUserLogin(), config.getApiPasswordHash()));

            String datagramData = datagram.getJsonData();
            // A null or empty JSON body means a request without a body, sent via execute().
            if (!Utils.isStringNullOrEmpty(datagramData)) {
                conn.send(datagramData);
            } else {
                conn.execute();
            }

            // Only 200 and 204 count as success; e.g. 201 throws a NetworkException carrying 201
            // and the response text.
            if (conn.getResponseCode() != 200 && conn.getResponseCode() != 204) {
                String message = "Status code = " + conn.getResponseCode() + ". " + conn.getResponse();
                throw new NetworkException(message, conn.getResponseCode());
            }
            JSONObject resultJson = null;
            if(conn.getResponse() != null) {
                // A body that is not a JSON object, such as an empty 204 body, leaves the result
                // null instead of failing.
                try {
                    resultJson = new JSONObject(conn.getResponse());
                } catch (Exception e) {
                    // response isnt json object
                }
            }
            return new ApiSendResponse(conn.getResponseCode(), resultJson);
        }
        finally {
            // The connection is closed on every path, including when the status check throws.
            conn.close();
        }
    }

    /**
     * Its methods run on binder threads, not the main thread.
     */
    private final ITerminalService.Stub serviceBinder = new ITerminalService.Stub() {
        @Override
        public void registerCallback(ITerminalServiceCallback cb) {
            // Null callbacks are ignored rather than registered.
            if (cb != null) {
                callbackList.register(cb);
            }
        }

        @Override
        public void unregisterCallback(ITerminalServiceCallback cb) {
            if (cb != null) {
                callbackList.unregister(cb);
            }
        }

        @Override
        public void configure(ServiceConfiguration inConfig) {
            // Replaces the whole object, so API path and showErrors from preferences are lost
            // unless the client sends them too.
            config = inConfig;
        }

        @Override
        public void setConnectionState(boolean newState) {
            // set notification appropriately
            if (serviceNotification != null && notificationManager != null) {
                if (newState)
                    serviceNotification.setSmallIcon(R.drawable.palmtop_ok);
                else
                    serviceNotification.setSmallIcon(R.drawable.palmtop);
                notificationManager.notify(SERVICE_NOTIFICATION_ID, serviceNotification.build());
            }
        }
    };
}
