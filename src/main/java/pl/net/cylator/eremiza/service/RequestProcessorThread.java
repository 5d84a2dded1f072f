/*
 * Takes push messages from a shared queue on a background thread and parses the "message" data
 * entry as a JSON SyncMessage. For alarm kinds it stores the alarm, plays the matching sound,
 * reports first delivery to the API and then broadcasts the message to every registered callback.
 * start() creates the worker thread; close() asks it to stop, waits briefly, interrupts it and
 * silences any alarm sound. The alarmRingtone field is shared by the worker, close() and a delayed
 * handler task that stops the sound after 30 s. The API answers the delivery report later through
 * AlarmStatusProcessedListener, which updates the alarm's counts, saves it and broadcasts an
 * ALARM_DELIVERY message.
 */
package pl.net.cylator.eremiza.service;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteCallbackList;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.ApiSendResponse;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.Constants;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Datagram;
import pl.net.cylator.eremiza.framework.HttpConnection;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.map.GeocoderCylator;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.SyncMessage;
import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.SyncKind;
import pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback;

public class RequestProcessorThread implements Runnable {

    /**
     * Key in the push message's data map whose value holds the JSON-encoded SyncMessage.
     */
    private final static String MESSAGE = "message";
    private TerminalService service;
    private LinkedBlockingQueue<RemoteMessage> requestQueue;
    private RemoteCallbackList<ITerminalServiceCallback> callbackList;
    private Thread requestProcessThread;
    /**
     * Volatile so that a stop requested by close() on another thread is seen by the loop in run()
     * at its next check.
     */
    private volatile boolean shouldStop;
    /**
     * Sound of the latest new alarm, kept so that a newer alarm or close() can stop it and the
     * delayed stop task can tell whether it has been replaced.
     */
    private Ringtone alarmRingtone;

    public RequestProcessorThread(TerminalService service, LinkedBlockingQueue<RemoteMessage> requestQueue, RemoteCallbackList<ITerminalServiceCallback> callbackList) {
        this.service = service;
        this.requestQueue = requestQueue;
        this.callbackList = callbackList;
    }

    public void start() {
        // The flag is reset before starting, so a processor that was closed can be started again
        // on a fresh thread.
        shouldStop = false;
        requestProcessThread = new Thread(this);
        requestProcessThread.start();
    }

    public void close() {
        // The flag is set first so the loop exits after its current poll (at most 500 ms); the
        // join waits up to 100 ms for that, and the interrupt then breaks a poll that is still
        // blocking.
        shouldStop = true;
        if (requestProcessThread != null) {
            try {
                requestProcessThread.join(100);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            requestProcessThread.interrupt();
            requestProcessThread = null;
        }
        if (alarmRingtone != null && alarmRingtone.isPlaying()) {
            alarmRingtone.stop();
            alarmRingtone = null;
        }
    }

    @Override
    public void run() {
        // An interrupt that arrives during poll is caught below rather than seen here; the loop
        // still ends because close() sets shouldStop before it interrupts.
        while (!shouldStop && !Thread.interrupted()) {
            try {
                // The 500 ms timeout makes the loop recheck the stop flag at least that often,
                // even when no messages arrive.
                RemoteMessage msg = requestQueue.poll(500, TimeUnit.MILLISECONDS);
                // shouldStop is checked again because close() may have been called during the
                // wait, in which case the polled message is dropped.
                if (shouldStop || msg == null || msg.getData() == null) {
                    continue;
                }
                // Payload dates use the app's shared JSON date format; a new Gson instance is
                // built for each message.
                Gson gson = new GsonBuilder().setDateFormat(Constants.JSON_DATE_FORMAT).create();
                // A data map with no "message" entry gives null from fromJson, which the next
                // check skips.
                SyncMessage syncMessage = gson.fromJson(msg.getData().get(MESSAGE), SyncMessage.class);
                if (syncMessage == null || syncMessage.getSyncKind() == null) {
                    continue;
                }
                // Only the three alarm kinds are processed; any other kind leaves handled false
                // and is never broadcast.
                boolean handled = false;
                switch (syncMessage.getSyncKind()) {
                    case ALARM:
                    case ALARM_STATUS:
                    case ALARM_DELIVERY:
                        handled = processAlarmRequest(syncMessage);
                        break;
                }
                if (!handled) {
                    continue;
                }
                // Each beginBroadcast must be paired with finishBroadcast and must not be nested;
                // the service's shared lock keeps this broadcast from overlapping the one in
                // AlarmStatusProcessedListener on the same list.
                synchronized (service.getBroadcastSync()) {
                    int n = callbackList.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        ITerminalServiceCallback callback = callbackList.getBroadcastItem(i);
                        try {
                            // A failing callback is logged and shown to the user, but delivery to
                            // the remaining callbacks continues.
                            callback.handleNewSyncMessage(syncMessage);
                        } catch (Exception ex) {
                            Utils.log(ex, "Błąd pobierania wiadomości synchronizacyjnej: ");
                            service.showExceptionToUser(ex, "Błąd pobierania wiadomości synchronizacyjnej: ");
                        }
                    }
                    callbackList.finishBroadcast();
                }
            } catch (InterruptedException ex) {
                // ignore
            } catch (Exception ex) {
                // Any other error from parsing or processing is logged and shown, and the loop
                // goes on to the next message.
                Utils.log(ex, "Błąd przetwarzania żądania API: ");
                service.showExceptionToUser(ex, "Błąd przetwarzania żądania API: ");
            }
        }
    }

    /**
     * Returns false, so nothing is broadcast, when the alarm is missing, invalid, a combat test,
     * or belongs to a unit other than the configured user's. An alarm that is already stored keeps
     * its saved status and time cost, so a repeated ALARM message neither replays the sound nor
     * resends the delivery report.
     */
    private synchronized boolean processAlarmRequest(SyncMessage syncMessage) {
        final Alarm alarm = syncMessage.getAlarm();
        if (alarm == null || !alarm.isValid() || alarm.getKind() == AlarmKind.COMBAT_TEST || !Utils.equals(alarm.getOuId(), service.getConfig().getUserBsisOuId())) {
            return false;
        }
        final DatabaseAdapter da = new DatabaseAdapter(service);
        // Whether the alarm was stored before marks its first arrival; only then is the alarm
        // sound played and delivery reported.
        boolean isPersisted = da.isAlarmPersisted(alarm);
        try {
            if (isPersisted) {
                // restore previously stored status and time cost
                alarm.setStatus(da.getAlarmNotificationStatus(alarm.getId()));
                alarm.setTimeCost(da.getAlarmTimeCost(alarm.getId()));
            } else {
                // First arrival is marked DELIVERED locally. The time cost is computed from the
                // alarm's position to the unit's coordinates only when all of them are known; a
                // geocoder failure just leaves it unset.
                alarm.setStatus(AlarmNotificationStatus.DELIVERED);
                if (alarm.getLatLong() != null
                        && service.getConfig().getUserBsisOuLatitude() != null && service.getConfig().getUserBsisOuLongitude() != null) {
                    try {
                        GeocoderCylator geocoder = new GeocoderCylator();
                        alarm.setTimeCost(geocoder.getTimeCost(alarm.getLatitude(), alarm.getLongitude(), service.getConfig().getUserBsisOuLatitude(), service.getConfig().getUserBsisOuLongitude()));
                    } catch (Exception ex) {
                        Utils.log(ex);
                    }
                }
            }
            // A save failure is only logged; the sound and the report below still use the
            // in-memory alarm.
            da.saveAlarm(alarm);
        } catch (Exception ex) {
            Utils.log(ex);
        }
        // Status updates play a sound every time, even for stored alarms, through a local Ringtone
        // not kept in alarmRingtone, so they never cut off a running alarm sound.
        if (syncMessage.getSyncKind() == SyncKind.ALARM_STATUS) {
            try {
                Uri uri = null;
                String value = service.getPreferenceValue(R.string.ALARM_STATUS_NOTIFICATION_SETTING);
                // When the preference holds one of the system default sound URIs, the bundled raw
                // sound plays instead; an empty or missing preference plays nothing, and any other
                // value is parsed as a ringtone URI.
                if (Settings.System.DEFAULT_ALARM_ALERT_URI.toString().equals(value)
                        || Settings.System.DEFAULT_NOTIFICATION_URI.toString().equals(value)) {
                    uri = Uri.parse("android.resource://pl.net.cylator.eremiza.tv/" + R.raw.alarm_status);
                } else if (!Utils.isStringNullOrEmpty(value)) {
                    uri = Uri.parse(value);
                }
                if (uri != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone(service, uri);
                    // AudioAttributes exist only from Lollipop on, so older versions fall back to
                    // a stream type; status sounds use the notification usage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ringtone.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    } else {
                        ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                    }
                    ringtone.play();
                }
            } catch (Exception ex) {
                Utils.log(ex, "Błąd odtwarzania powiadomienia o statusie alarmu: ");
            }
        } else if (syncMessage.getSyncKind() == SyncKind.ALARM && !isPersisted) {
            try {
                Uri uri = null;
                String value = service.getPreferenceValue(R.string.ALARM_NOTIFICATION_SETTING);
                if (Settings.System.DEFAULT_ALARM_ALERT_URI.toString().equals(value)
                        || Settings.System.DEFAULT_NOTIFICATION_URI.toString().equals(value)) {
                    uri = Uri.parse("android.resource://pl.net.cylator.eremiza.tv/" + R.raw.alarm);
                } else if (!Utils.isStringNullOrEmpty(value)) {
                    uri = Uri.parse(value);
                }
                if (uri != null) {
                    // Stops the previous alarm's sound before replacing it, so only one alarm
                    // sound plays at a time.
                    if (alarmRingtone != null && alarmRingtone.isPlaying()) {
                        alarmRingtone.stop();
                    }
                    alarmRingtone = RingtoneManager.getRingtone(service, uri);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // New alarms use the alarm usage or stream, unlike status updates, which
                        // use notification.
                        alarmRingtone.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());
                    } else {
                        alarmRingtone.setStreamType(AudioManager.STREAM_ALARM);
                    }
                    alarmRingtone.play();
                    // Stops this alarm's sound after 30 s, unless a newer alarm's sound has
                    // replaced it in between.
                    final Ringtone ringtone = alarmRingtone;
                    service.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The check compares references: a newer alarm puts a different
                            // Ringtone into the field and close() sets it to null, and either
                            // makes the check fail.
                            if (alarmRingtone == ringtone && ringtone.isPlaying()) {
                                alarmRingtone.stop();
                                alarmRingtone = null;
                            }
                        }
                    }, 30000);
                }
            } catch (Exception ex) {
                Utils.log(ex, "Błąd odtwarzania powiadomienia o alarmie: ");
            }
        }
        // Delivery is reported only on an alarm's first arrival, and only when a user id and an
        // API path are configured.
        if (syncMessage.getSyncKind() == SyncKind.ALARM && !isPersisted && service.getConfig().getUserBsisId() != null && !Utils.isStringNullOrEmpty(service.getConfig().getApiPath())) {
            // Example: API path P, user id 7 and alarm 42 give P +
            // "Alarm/Status?bsisId=7&alarmId=42&status=" followed by DELIVERED's number, with
            // latitude and longitude appended when both are configured.
            String path = service.getConfig().getApiPath() + "Alarm/Status?bsisId=" + service.getConfig().getUserBsisId() + "&alarmId=" + alarm.getId() + "&status=" + AlarmNotificationStatus.DELIVERED.getNumber();
            if (service.getConfig().getUserBsisOuLatitude() != null && service.getConfig().getUserBsisOuLongitude() != null) {
                path += "&latitude=" + service.getConfig().getUserBsisOuLatitude() + "&longitude=" + service.getConfig().getUserBsisOuLongitude();
            }
            Datagram alarmDatagram = new Datagram(HttpConnection.RequestMethod.POST, path, null, "", "Błąd wysłyłania statusu " + (alarm.getKind() != AlarmKind.COMBAT_TEST ? "alarmu" : "testu gotowości"), new AlarmStatusProcessedListener(alarm, AlarmNotificationStatus.DELIVERED));
            // The request is sent asynchronously; the listener gets the response after this method
            // has returned and applies it to this same Alarm object.
            service.sendDatagramToApiAsync(alarmDatagram);
        }
        // Returns true even if saving or the sound failed, so the message is still broadcast.
        return true;
    }

    /**
     * Applies the server's answer to a delivery report by setting the status, reading the counts,
     * saving the alarm and broadcasting it as ALARM_DELIVERY.
     */
    private class AlarmStatusProcessedListener implements Datagram.OnProcessedListener {

        private Alarm alarm;
        private AlarmNotificationStatus status;

        public AlarmStatusProcessedListener(Alarm alarm, AlarmNotificationStatus status) {
            this.alarm = alarm;
            this.status = status;
        }

        @Override
        public void onProcessed(Datagram datagram, ApiSendResponse response) {
            // A non-OK answer leaves the alarm unchanged and broadcasts nothing.
            if (alarm == null || response.getSendStatus() != ApiSendStatus.OK) {
                return;
            }
            alarm.setStatus(status);
            try {
                // Each count is read in its own try, so a missing or non-integer field skips only
                // that count; the "notified" field fills the delivered count.
                alarm.setDelivered(response.getResponseJson().getInt("notified"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                alarm.setConfirmed(response.getResponseJson().getInt("confirmed"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                alarm.setDeclined(response.getResponseJson().getInt("declined"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                alarm.setCommanders(response.getResponseJson().getInt("commanders"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                alarm.setDrivers(response.getResponseJson().getInt("drivers"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                alarm.setDriversCatC(response.getResponseJson().getInt("driversCatC"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                alarm.setFirstAid(response.getResponseJson().getInt("firstAid"));
            } catch (Exception ex) {
                Utils.log(ex);
            }
            try {
                DatabaseAdapter da = new DatabaseAdapter(service);
                da.saveAlarm(alarm);
            } catch (Exception ex) {
                Utils.log(ex);
            }
            // Uses the same lock as the broadcast in run(), because both use the same callback
            // list.
            synchronized (service.getBroadcastSync()) {
                int n = callbackList.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    ITerminalServiceCallback callback = callbackList.getBroadcastItem(i);
                    try {
                        // A new SyncMessage wrapping the updated alarm is built for each callback.
                        callback.handleNewSyncMessage(new SyncMessage(alarm, SyncKind.ALARM_DELIVERY));
                    } catch (Exception ex) {
                        Utils.log(ex, "Błąd pobierania wiadomości synchronizacyjnej: ");
                        service.showExceptionToUser(ex, "Błąd pobierania wiadomości synchronizacyjnej: ");
                    }
                }
                callbackList.finishBroadcast();
            }
        }
    }
}
