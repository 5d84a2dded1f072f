/*
 * Operations is a lazily created single instance that connects the app's screens to a background
 * terminal service and to a REST API. start launches and binds the service and the sender thread,
 * and registers a connectivity receiver. GET requests such as login, alarm, catalog and position
 * queries run synchronously on the caller's thread. Requests sent with sendDataToApiAsync are
 * queued and sent one by one by the sender thread. Results reach registered listeners through the
 * listener list, and SyncMessage events come both from alarm synchronization and from the service
 * callback. login sets currentUser, which most requests and the sender thread need. close and
 * logout undo the setup.
 */
package pl.net.cylator.eremiza.framework;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.mapsforge.map.layer.cache.TileCache;

import pl.net.cylator.eremiza.LoginActivity;
import pl.net.cylator.eremiza.events.ExceptionEventObject;
import pl.net.cylator.eremiza.events.IExceptionOccuredListener;
import pl.net.cylator.eremiza.events.IShowTextListener;
import pl.net.cylator.eremiza.events.ISyncMessageReceivedListener;
import pl.net.cylator.eremiza.events.ShowTextEventObject;
import pl.net.cylator.eremiza.events.SyncMessageEventObject;
import pl.net.cylator.eremiza.map.GeocoderCylator;
import pl.net.cylator.eremiza.model.Adm;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.AlarmedPerson;
import pl.net.cylator.eremiza.model.Gps;
import pl.net.cylator.eremiza.model.SyncMessage;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.AlarmKind;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.SyncKind;
import pl.net.cylator.eremiza.service.TerminalService;
import pl.net.cylator.eremiza.service.ipc.ITerminalService;
import pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback;
import pl.net.cylator.eremiza.service.ipc.ServiceConfiguration;

public class Operations {
    /**
     * Created on the first getInstance call and kept for the life of the process, so every caller
     * shares the same state.
     */
    private static Operations instance;

    /**
     * Read by the sender thread and the broadcast receiver as well as the caller, hence volatile.
     * It is true until start runs, so a fresh instance reports isStarted() as false.
     */
    private volatile boolean shouldStop = true;
    private User currentUser;
    /**
     * Filled from any thread by sendDataToApiAsync and drained only by SenderMethod. close clears
     * it, so queued requests that were never sent are dropped.
     */
    private LinkedBlockingQueue<Datagram> datagramQueue = new LinkedBlockingQueue<>();
    /**
     * At most one sender thread is kept here. start creates one only when this is null, and close
     * joins it, interrupts it and clears the field.
     */
    private Thread senderThread;
    /**
     * Last known connectivity. setConnectionStateChanged compares against it so that repeated
     * broadcasts with the same state do nothing.
     */
    private boolean connected;
    /**
     * Holds listener type and listener pairs. The on... dispatch methods read them as even and odd
     * entries of one array.
     */
    private EventListenerList listenerList = new EventListenerList();
    private Activity mainActivity;
    private Context mainContext;
    private String apiPath;
    private boolean showErrors;
    /**
     * Posts work to the main looper. It is null after logout or close(true), and synchronizeAlarms
     * then delivers its event on the calling thread.
     */
    private Handler mainHandler;
    /**
     * Set in this class only by start, from the user's unit coordinates. It is used for nearby
     * position queries, alarm travel time and the location sent with alarm status.
     */
    private Location currentLocation;
    /**
     * The same list object is handed out by getMapTileCaches. close destroys every cache in it and
     * empties it.
     */
    private final List<TileCache> mapTileCaches = new ArrayList<>();
    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or close.
     */
    private ITerminalService serviceInterface;
    /**
     * Holds the last configuration given to setUp while no service interface was bound. A later
     * setUp overwrites it, and onServiceConnected sends it once and clears it.
     */
    private ServiceConfiguration pendingConfig;

    /**
     * Uses the same pattern Gson is given for response dates. Here it only formats the
     * lastModified filter in getAdmList.
     */
    private SimpleDateFormat jsonDateFormat = new SimpleDateFormat(Constants.JSON_DATE_FORMAT, Locale.getDefault());

    private Operations() {}

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static Operations getInstance() {
        if (instance == null) {
            instance = new Operations();
        }
        return instance;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public List<TileCache> getMapTileCaches() {
        return mapTileCaches;
    }

    public boolean isStarted() {
        return !shouldStop;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Applies only the configuration and keeps the context and handler from an earlier call.
     */
    public void setUp(ServiceConfiguration config) {
        setUp(null, config);
    }

    /**
     * A null context keeps the current context and handler. A non-null config updates the local
     * API path and error mode first, so requests use it even if forwarding to the service fails.
     * If the service is not yet bound, the config is held in pendingConfig. When forwarding fails,
     * showErrors chooses between a full exception event and a short text event.
     */
    public void setUp(Context context, ServiceConfiguration config) {
        if (context != null) {
            mainContext = context;
            mainHandler = new Handler(mainContext.getMainLooper());
        }

        if (config != null) {
            apiPath = config.getApiPath();
            showErrors = config.getShowErrors();
            if (serviceInterface != null) {
                try {
                    serviceInterface.configure(config);
                } catch (Exception e) {
                    Utils.log(e, "Błąd przesyłania konfiguracji usługi: ");
                    if (showErrors) {
                        onExceptionOccured(new ExceptionEventObject(this, e, "Błąd przesyłania konfiguracji usługi: "));
                    }
                    else {
                        onShowText(new ShowTextEventObject(this, "Błąd przesyłania konfiguracji usługi"));
                    }
                }
            }
            else {
                pendingConfig = config;
            }
        }
    }

    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    /**
     * Keeps the activity so logout can start the login screen from it and finish it. The service
     * and receiver are tied to the application context instead.
     */
    public void start(Activity activity) {
        mainActivity = activity;
        start(activity.getApplicationContext());
    }

    /**
     * Steps run in this order: mark started, refresh context and handler, read current
     * connectivity, start the sender thread once, start the service if needed, bind if no
     * interface, set a default location, and register the connectivity receiver. Reading
     * connectivity here means the first broadcast changes state only if it differs from the real
     * state.
     */
    public void start(Context context) {
        shouldStop = false;

        mainContext = context;
        mainHandler = new Handler(mainContext.getMainLooper());

        connected = Connectivity.isConnected(mainContext);

        // A second start while the thread exists reuses it, so the queue never has two consumers.
        if (senderThread == null) {
            senderThread = new Thread(new SenderMethod());
            senderThread.start();
        }

        // Uruchamianie usługi terminala
        Intent intent = new Intent(mainContext, TerminalService.class);
        // The service is started only if it reports itself as not running, so repeated start calls
        // do not send it extra start commands.
        if (!TerminalService.isRunning()) {
            // From Android 8 (API 26), starting a service while the app may be in the background
            // needs startForegroundService. The service must then call startForeground promptly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mainContext.startForegroundService(intent);
            }
            else {
                mainContext.startService(intent);
            }
        }

        // Binding happens only when no interface is held. After a disconnect or close, the next
        // start binds again.
        if (serviceInterface == null) {
            // Uzyskiwanie interfejsu komunikacji z usługą
            mainContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Tworzenie lokalizacji domyślnej na podstawie danych ostatnio zalogowanego użytkownika
        if (currentUser != null && currentUser.getBsisOuLatitude() != null && currentUser.getBsisOuLongitude() != null) {
            currentLocation = new Location(LocationManager.GPS_PROVIDER);

            currentLocation.setLatitude(currentUser.getBsisOuLatitude());
            currentLocation.setLongitude(currentUser.getBsisOuLongitude());
        }

        // Registered on mainContext, so close must run while that context is still set to
        // unregister it.
        mainContext.registerReceiver(networkStateBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Each teardown step catches its own exception so later steps still run. With declareUser
     * false the user, context, activity and handler survive, which logout depends on. With true
     * they are all dropped.
     */
    public void close(boolean declareUser) {
        shouldStop = true;

        if (mainContext != null) {
            try {
                mainContext.unregisterReceiver(networkStateBroadcastReceiver);
            }
            catch (Exception e) { Utils.log(e); }
        }

        if (serviceInterface != null) {
            try {
                serviceInterface.unregisterCallback(serviceCallback);
            }
            catch (Exception e) { Utils.log(e); }

            serviceInterface = null;
        }

        // The binding is released also when it has not connected yet or was disconnected.
        try {
            if (mainContext != null) {
                mainContext.unbindService(serviceConnection);
            }
        }
        catch (Exception e) { }

        if (senderThread != null) {
            try {
                // Waits up to 1 s so the loop can notice shouldStop, which it checks at least
                // every 500 ms while polling. The interrupt then breaks any longer sleep, such as
                // the 5 s pause after a network error.
                senderThread.join(1000);
            } catch (Exception ex) { ex.printStackTrace(); }
            senderThread.interrupt();
            senderThread = null;
        }

        for (TileCache cache : mapTileCaches) {
            cache.destroy();
        }
        mapTileCaches.clear();

        datagramQueue.clear();

        if (declareUser) {
            currentUser = null;
            mainContext = null;
            mainActivity = null;
            mainHandler = null;
        }
    }

    /**
     * Calls close(false) first so mainContext is still available to stop the service, open the
     * database and launch the login screen. Everything is cleared at the end. mainContext must
     * have been set by start or setUp. A null clearData leaves the database untouched, true
     * removes the user's data and false only marks the user as logged out.
     */
    public void logout(Boolean clearData, Intent extras) {
        close(false);

        mainContext.stopService(new Intent(mainContext, TerminalService.class));

        if (currentUser != null && clearData != null) {
            if(clearData) {
                DatabaseAdapter dbAdapter = new DatabaseAdapter(mainContext);
                dbAdapter.clearUser(currentUser.getId());
            }
            else {
                DatabaseAdapter dbAdapter = new DatabaseAdapter(mainContext);
                dbAdapter.logoutUser(currentUser.getId());
            }
        }

        currentUser = null;

        // Starting from an activity only clears the stack above the login screen and finishes the
        // current activity. Starting from a plain context needs FLAG_ACTIVITY_NEW_TASK.
        if (mainActivity != null) {
            Intent loginIntent = new Intent(mainActivity, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (extras != null) {
                loginIntent.putExtras(extras);
            }

            mainActivity.startActivity(loginIntent);
            mainActivity.finish();
        }
        else {
            Intent loginIntent = new Intent(mainContext, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            if (extras != null) {
                loginIntent.putExtras(extras);
            }

            mainContext.startActivity(loginIntent);
        }

        mainContext = null;
        mainActivity = null;
        mainHandler = null;
    }

    /**
     * Tries an online login with the given credentials, falls back to the local database when
     * offline or on a network error, then checks the account before saving it and configuring the
     * service. A server rejection that is not a network error never reaches the offline check. In
     * that case the result becomes an invalid login message, or a clock message for
     * API_PRECON_FAILED.
     */
    public ApiGetResponse login(SharedPreferences sharedPreferences, String login, String passwordHash) {
        boolean connected = Connectivity.isConnected(mainContext);

        ApiGetResponse getResponse = new ApiGetResponse();

        DatabaseAdapter dbAdapter = new DatabaseAdapter(mainContext);

        boolean saveUser = false;

        // Logowanie online z pobraniem profilu użytkownika z API
        if (connected) {
            // The credentials are passed in explicitly because currentUser is not set yet.
            // currentUser is overwritten here, with null on failure.
            currentUser = getDataFromApiSync("User/GetUser?isTV=true", "", new TypeToken<User>(){}, login, passwordHash, getResponse);

            if (currentUser != null) {
                currentUser.setLoggedIn(true);
                currentUser.setPasswordHash(passwordHash);
            }
            // A user from a successful online call is always saved again, which refreshes the
            // stored profile.
            if (getResponse.getResult() == ApiSendStatus.OK) {
                saveUser = true;
            }
        }

        // Logowanie offline z weryfikacją danych w lokalnej bazie danych
        if (!connected || getResponse.getResult() == ApiSendStatus.NETWORK_ERROR) {
            // Reset so that a wrong offline password leaves no user.
            currentUser = null;

            User dbUser = dbAdapter.getUser(login);
            if (dbUser != null) {
                // The stored hash must match exactly. On a match the user is saved only if the
                // stored record was marked logged out, so its flag gets updated.
                if (passwordHash.equals(dbUser.getPasswordHash())) {
                    currentUser = dbUser;

                    saveUser = !currentUser.getLoggedIn();
                    currentUser.setLoggedIn(true);
                }
            }
            else {
                // Reached with no stored user. If the online attempt did not already report
                // NETWORK_ERROR, for example because the device was offline from the start, a
                // network error response is built here. Otherwise the user-null branch below
                // returns the existing response.
                if (getResponse.getResult() != ApiSendStatus.NETWORK_ERROR) {
                    return new ApiGetResponse(ApiSendStatus.NETWORK_ERROR, "Błąd! Brak połączenia z API!");
                }
            }
        }

        // Maps the failure to a message: network error as reported by the request, precondition
        // failure as a clock problem, and anything else as a bad login or password.
        if (currentUser == null) {
            if (getResponse.getResult() == ApiSendStatus.NETWORK_ERROR) {
                return getResponse;
            }
            if (getResponse.getResult() == ApiSendStatus.API_PRECON_FAILED) {
                return new ApiGetResponse(ApiSendStatus.API_PRECON_FAILED, "Błąd! Proszę ustawić poprawną datę i godzinę oraz strefę czasową!");
            }
            return new ApiGetResponse(ApiSendStatus.API_ERROR, "Błąd! Nieprawidłowy login lub hasło!");
        }

        // Checks run in this order: authorized, mobile access, kind EQUIPMENT or LOGISTIC,
        // organisation enabled. The first failure removes the stored user record and is the only
        // one reported.
        if (!currentUser.getAuthorized()) {
            dbAdapter.clearUser(currentUser.getId());

            return new ApiGetResponse(ApiSendStatus.API_ERROR, "Uwaga! Użytkownik nie został jeszcze zautoryzowany!");
        }
        if (!currentUser.getMobileAccess()) {
            dbAdapter.clearUser(currentUser.getId());

            return new ApiGetResponse(ApiSendStatus.API_ERROR, "Uwaga! Użytkownik nie posiada dostępu mobilnego!");
        }
        if (currentUser.getBsisKind() != BsisKind.EQUIPMENT && currentUser.getBsisKind() != BsisKind.LOGISTIC) {
            dbAdapter.clearUser(currentUser.getId());

            return new ApiGetResponse(ApiSendStatus.API_ERROR, "Uwaga! Tylko użytkownik typu \"Sprzęt\" może się logować!");
        }
        if (!currentUser.getOrgEnabled()) {
            dbAdapter.clearUser(currentUser.getId());

            return new ApiGetResponse(ApiSendStatus.API_ERROR, "Uwaga! Konto jednostki " + currentUser.getOrgName() + " w systemie e-Remiza jest niaktywne. Aby korzystać z systemu, należy skontaktować się z producentem w celu ponownej rejestracji!");
        }

        // Saving happens only after every account check has passed, so a rejected account is never
        // written.
        if (saveUser) {
            dbAdapter.saveUser(currentUser);
        }

        // Konfigurujemy usługę
        setUp(Utils.createConfig(sharedPreferences, mainContext.getResources(), currentUser));

        // Reached only when a user is set and all checks passed, right after the service was
        // configured from preferences, resources and that user.
        return new ApiGetResponse(ApiSendStatus.OK);
    }

    /**
     * Without a date the query has no lastModified filter. With one, the formatted date is
     * URL-encoded before it is appended.
     */
    public List<Adm> getAdmList(Date lastModified) {
        String uri = "Synchronization/GetAdmList";

        try {
            if (lastModified != null) {
                uri += "?lastModified=" + URLEncoder.encode(jsonDateFormat.format(lastModified), "UTF-8");
            }
        }
        catch (UnsupportedEncodingException e) {
            Utils.log(e);
        }

        // Because the target type is an ArrayList, failure returns an empty list instead of null.
        // See the generic getDataFromApiSync.
        return getDataFromApiSync(uri, "Błąd pobierania listy ADM", new TypeToken<ArrayList<Adm>>(){});
    }

    /**
     * Pages the alarm list with count and start as offset. It returns an empty list without
     * calling the API when nobody is logged in.
     */
    public List<Alarm> getAlarmList(int count, int start) {
        if (currentUser == null) {
            return new ArrayList<>();
        }

        return getDataFromApiSync("Alarm/GetAlarmList?ouId=" + currentUser.getBsisOuId() +
                "&bsisId=" + currentUser.getBsisId() +
                "&count=" + count +
                "&offset=" + start, "Błąd pobierania listy alarmów", new TypeToken<ArrayList<Alarm>>(){});
    }

    /**
     * With no user the credentials are null, so the request is skipped and an empty list is
     * returned.
     */
    public List<AlarmedPerson> getAlarmedPersonList(long id) {
        return getDataFromApiSync("Alarm/GetAlarmedPersonList?alarmId=" + id, "Błąd pobierania listy zaalarmowanych osób", new TypeToken<ArrayList<AlarmedPerson>>(){});
    }

    /**
     * Queries positions within radius of currentLocation and optionally filters by kind.
     * getResponse receives the request status, except when this method returns early because there
     * is no user or location.
     */
    public ArrayList<Gps> getSisPosList(int radius, BsisKind bsisKind, ApiGetResponse getResponse) {
        if (currentUser == null || currentLocation == null) {
            return new ArrayList<>();
        }

        String request = "Terminal/GetSisPosList?distance=" + radius +
                "&longitude=" + currentLocation.getLongitude() +
                "&latitude=" + currentLocation.getLatitude();
        if (bsisKind != null) {
            request += "&kind=" + bsisKind.getNumber();
        }

        return getDataFromApiSync(request, "Błąd pobierania lokalizacji SiS", new TypeToken<ArrayList<Gps>>(){}, getResponse);
    }

    /**
     * Shares this instance's lock with synchronizeAlarms, so the two never run at once. Each
     * catalog entry is saved on its own, so one failing entry does not stop the rest.
     */
    public synchronized void synchronizeCatalogs() {
        if (mainContext == null) {
            return;
        }

        DatabaseAdapter dbAdapter = new DatabaseAdapter(mainContext);

        List<Adm> admList = getAdmList(dbAdapter.getLastAdmModified());
        if (admList.size() > 0) {
            for (Adm adm : admList) {
                try {
                    dbAdapter.saveAdm(adm);
                }
                catch (Exception e) {
                    Utils.log(e);
                }
            }
        }
    }

    /**
     * Fetches the newest alarms and stores every valid one. New alarms are reported to the API as
     * DELIVERED. At most one alarm is picked to show: the first in list order that is not deleted,
     * not a combat test, not from this user's own unit, not expired and not stored before. The
     * one-element array lets the delayed Runnable read that choice.
     */
    public synchronized void synchronizeAlarms() {
        if (currentUser == null || mainContext == null) {
            return;
        }

        DatabaseAdapter dbAdapter = new DatabaseAdapter(mainContext);

        final Alarm[] alarmToShow = {null};

        // Only the newest alarms are fetched, from offset 0.
        List<Alarm> alarmList = getAlarmList(Constants.ALARM_DOWNLOAD_COUNT, 0);

        for (Alarm alarm : alarmList) {
            try {
                if (!alarm.isValid()) {
                    continue;
                }

                boolean isPersisted = dbAdapter.isAlarmPersisted(alarm);

                boolean showAlarm = alarmToShow[0] == null && !alarm.isDeleted() && alarm.getKind() != AlarmKind.COMBAT_TEST && (alarm.getBsisId() == null || alarm.getBsisId() != currentUser.getBsisId()) &&
                        System.currentTimeMillis() < alarm.getExpiration().getTime() && !isPersisted;
                // Stored alarms keep the travel time saved earlier. Only a new alarm that will be
                // shown, with coordinates and a known location, gets a fresh estimate from the
                // geocoder.
                if (isPersisted) {
                    long timeCost = dbAdapter.getAlarmTimeCost(alarm.getId());
                    alarm.setTimeCost(timeCost);
                }
                else if (showAlarm && alarm.getLatLong() != null && currentLocation != null) {
                    try {
                        long timeCost = new GeocoderCylator().getTimeCost(alarm.getLatitude(), alarm.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude());
                        alarm.setTimeCost(timeCost);
                    }
                    catch (Exception e) { Utils.log(e); }
                }

                // Saved before the status is queued. The status listener later saves the same
                // object again with the server's counters.
                dbAdapter.saveAlarm(alarm);
                if (!isPersisted) {
                    sendAlarmStatus(alarm, AlarmNotificationStatus.DELIVERED);
                }
                if (showAlarm) {
                    alarmToShow[0] = alarm;
                }
            } catch (Exception e) {
                Utils.log(e);
            }
        }

        // The event is always sent, even when no alarm was chosen. In that case the SyncMessage
        // carries a null alarm. With a handler it is delayed 500 ms and runs on the main thread,
        // otherwise it runs at once on this thread.
        if (mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSyncMessageReceived(new SyncMessageEventObject(Operations.this, new SyncMessage(alarmToShow[0])));
                }
            }, 500);
        }
        else {
            onSyncMessageReceived(new SyncMessageEventObject(this, new SyncMessage(alarmToShow[0])));
        }
    }

    /**
     * Listeners are stored per interface type, and each on... method notifies only the matching
     * type.
     */
    public void addExceptionOccuredListener(IExceptionOccuredListener listener) {
        listenerList.add(IExceptionOccuredListener.class, listener);
    }

    public void removeExceptionOccuredListener(IExceptionOccuredListener listener) {
        listenerList.remove(IExceptionOccuredListener.class, listener);
    }

    public void addShowTextListener(IShowTextListener listener) {
        listenerList.add(IShowTextListener.class, listener);
    }

    public void removeShowTextListener(IShowTextListener listener) {
        listenerList.remove(IShowTextListener.class, listener);
    }

    public void addSyncMessageReceivedListener(ISyncMessageReceivedListener listener) {
        listenerList.add(ISyncMessageReceivedListener.class, listener);
    }

    public void removeSyncMessageReceivedListener(ISyncMessageReceivedListener listener) {
        listenerList.remove(ISyncMessageReceivedListener.class, listener);
    }

    /**
     * Acts only on a real change of state. On reconnect, alarms are synchronized on a new thread,
     * because this is called from a broadcast receiver on the main thread, where network I/O is
     * not allowed. It does not take the lock of the synchronizations, so a running one does not
     * hold up the main thread.
     */
    public void setConnectionStateChanged(boolean connected) {
        if (connected != this.connected) {
            this.connected = connected;

            if (serviceInterface != null) {
                try {
                    serviceInterface.setConnectionState(connected);
                }
                catch (Exception e) {
                    Utils.log(e, "Błąd zmiany stanu połączenia: ");
                }
            }

            // Only a switch to connected starts a sync and re-sends the FCM token. The token is
            // queued, so the sender thread delivers it after a user is logged in.
            if (this.connected && mainContext != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Operations.this.synchronizeAlarms();
                    }
                }).start();

                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        if (!Utils.isStringNullOrEmpty(instanceIdResult.getToken())) {
                            Operations.this.sendFcmId(instanceIdResult.getToken());
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing without a user. The location is appended only when known. The request is
     * queued, and on success AlarmStatusProcessedListener copies the server's counts into the
     * alarm. The error text names either an alarm or a readiness test.
     */
    public void sendAlarmStatus(Alarm alarm, AlarmNotificationStatus status) {
        if (currentUser == null) {
            return;
        }

        String uri = "Alarm/Status?bsisId=" + currentUser.getBsisId() + "&alarmId=" + alarm.getId() + "&status=" + status.getNumber();

        if (currentLocation != null) {
            uri += "&latitude=" + currentLocation.getLatitude() + "&longitude=" + currentLocation.getLongitude();
        }

        sendDataToApiAsync(null, uri, HttpConnection.RequestMethod.POST, "", "Błąd wysyłyłania statusu " + (alarm.getKind() != AlarmKind.COMBAT_TEST ? "alarmu" : "testu gotowości"), new AlarmStatusProcessedListener(alarm, status));
    }

    /**
     * The body comes from the user notification config, and no listener is attached, so the result
     * is only logged or shown.
     */
    public void sendFcmId(String fcmId) {
        String uri = "Terminal/RegisterGcmId?gcmId=" + fcmId;
        sendDataToApiAsync(Utils.createUserNotificationConfig(), uri, HttpConnection.RequestMethod.POST, "", "Błąd wysyłania identyfikatora FCM", null);
    }

    /**
     * apiPath is added when the request is queued, so changing the path later through setUp does
     * not affect requests already in the queue.
     */
    private void sendDataToApiAsync(Object data, String uri, HttpConnection.RequestMethod requestMethod, String successText, String errorText, Datagram.OnProcessedListener onProcessedListener) {
        uri = apiPath + uri;
        datagramQueue.add(new Datagram(requestMethod, uri, data, successText, errorText, onProcessedListener));
    }

    /**
     * Runs on the sender thread. It returns code 503 without logging when offline or logged out.
     * Only 200 and 204 count as success. The body is sent only when the datagram has JSON. Codes
     * 401, 403, 409 and 412 are always reported as exceptions, while others are reported that way
     * only when showErrors is on, and otherwise as short text if there is an error text.
     */
    private ApiSendResponse sendDataToApiSync(Datagram datagram) {
        boolean connected = Connectivity.isConnected(mainContext);

        if (!connected || currentUser == null) {
            return new ApiSendResponse(503, null);
        }

        HttpConnection connection = new HttpConnection();
        try {
            connection.open(datagram.getApiUri(), datagram.getRequestMethod());
            connection.setHeader("Content-Type", "application/json");
            connection.setHeader("JWT", Utils.createJwtHeader(currentUser.getLogin(), currentUser.getPasswordHash()));

            String jsonData = datagram.getJsonData();
            if (!Utils.isStringNullOrEmpty(jsonData)) {
                connection.send(jsonData);
            }
            else {
                connection.execute();
            }

            if (connection.getResponseCode() != 200 && connection.getResponseCode() != 204) {
                throw new NetworkException("Status code = " + connection.getResponseCode() + ". " + connection.getResponse(), connection.getResponseCode());
            }

            if (!Utils.isStringNullOrEmpty(datagram.getSuccessText())) {
                onShowText(new ShowTextEventObject(this, datagram.getSuccessText()));
            }

            // A response that is not a JSON object, or no response at all, gives a null JSON in
            // the result. Callers reading counters must cope with that.
            JSONObject jsonObject = null;
            if (connection.getResponse() != null) {
                try {
                    jsonObject = new JSONObject(connection.getResponse());
                } catch (Exception e) { /* nothing to do */ }
            }

            return new ApiSendResponse(connection.getResponseCode(), jsonObject);
        }
        catch (Exception e) {
            // Failures that are not NetworkException, such as timeouts or I/O errors, are reported
            // as 503.
            int errorCode = 503;
            if (e instanceof NetworkException) {
                errorCode = ((NetworkException) e).getStatusCode();
            }

            Utils.log(e, !Utils.isStringNullOrEmpty(datagram.getErrorText()) ?
                    (datagram.getErrorText() + " (request: " + datagram.getApiUri() + "): ") :
                    ("Request: " + datagram.getApiUri()));
            if (showErrors || errorCode == 401 || errorCode == 409 ||
                    errorCode == 403 || errorCode == 412) {
                onExceptionOccured(new ExceptionEventObject(this, e, datagram.getErrorText() + ": "));
            }
            else if (!Utils.isStringNullOrEmpty(datagram.getErrorText())) {
                onShowText(new ShowTextEventObject(this, datagram.getErrorText()));
            }

            return new ApiSendResponse(errorCode, null);
        }
        finally {
            connection.close();
        }
    }

    /**
     * Both overloads take credentials from currentUser. With no user they pass nulls, which makes
     * the request return at once.
     */
    private <T> T getDataFromApiSync(String uri, String errorText, TypeToken<T> type) {
        return getDataFromApiSync(uri, errorText, type, currentUser != null ? currentUser.getLogin() : null, currentUser != null ? currentUser.getPasswordHash() : null, null);
    }

    private <T> T getDataFromApiSync(String uri, String errorText, TypeToken<T> type, ApiGetResponse getResponse) {
        return getDataFromApiSync(uri, errorText, type, currentUser != null ? currentUser.getLogin() : null, currentUser != null ? currentUser.getPasswordHash() : null, getResponse);
    }

    /**
     * For collection or map types, an empty instance is created first through the no-arg
     * constructor, so failure returns that instead of null. For example,
     * TypeToken<ArrayList<Alarm>> gives an empty ArrayList, while TypeToken<User> leaves null.
     * Offline or missing credentials set NETWORK_ERROR and skip the request. A non-empty body sets
     * OK and is parsed with the shared date pattern. An empty body changes neither the result nor
     * the data.
     */
    private <T> T getDataFromApiSync(String uri, String errorText, TypeToken<T> type, String login, String passwordHash, ApiGetResponse getResponse) {
        T data = null;
        // Instancjonowanie kontenerów
        if (Collection.class.isAssignableFrom(type.getRawType()) || Map.class.isAssignableFrom(type.getRawType())) {
            try {
                //noinspection unchecked
                data = (T) type.getRawType().newInstance();
            } catch (Exception ex) { /* nothing to do */ }
        }

        boolean connected = Connectivity.isConnected(mainContext);

        if (!connected || Utils.isStringNullOrEmpty(login) || Utils.isStringNullOrEmpty(passwordHash)) {
            if (getResponse != null) {
                getResponse.setResult(ApiSendStatus.NETWORK_ERROR);
            }

            return data;
        }

        HttpConnection connection = new HttpConnection();
        try {
            connection.open(apiPath + uri, HttpConnection.RequestMethod.GET);
            connection.setHeader("Content-Type", "application/json");
            connection.setHeader("JWT", Utils.createJwtHeader(login, passwordHash));
            if (!connection.execute()) {
                throw new NetworkException("Status code = " + connection.getResponseCode() + ". " + connection.getResponse(), connection.getResponseCode());
            }

            if (!Utils.isStringNullOrEmpty(connection.getResponse())) {
                if (getResponse != null) {
                    getResponse.setResult(ApiSendStatus.OK);
                }

                Gson gson = new GsonBuilder().setDateFormat(Constants.JSON_DATE_FORMAT).create();
                data = gson.fromJson(connection.getResponse(), type.getType());
            }
        } catch (Exception e) {
            // The caught status code goes into getResponse. If it maps to NETWORK_ERROR, the same
            // message login shows when there is no connection is attached.
            int errorCode = 503;
            if (e instanceof NetworkException) {
                errorCode = ((NetworkException) e).getStatusCode();
            }
            if (getResponse != null) {
                getResponse.setResult(errorCode);
                if (getResponse.getResult() == ApiSendStatus.NETWORK_ERROR) {
                    getResponse.setError("Błąd! Brak połączenia z API!");
                }
            }

            Utils.log(e, !Utils.isStringNullOrEmpty(errorText) ? (errorText + " (request: " + uri + "): ") : ("Request: " + uri));
            // Same reporting rule as for queued sends: the four auth and conflict codes always
            // raise an exception event, and other codes do so only when showErrors is on.
            if (showErrors || errorCode == 401 || errorCode == 409 ||
                    errorCode == 403 || errorCode == 412) {
                onExceptionOccured(new ExceptionEventObject(this, e, errorText + ": "));
            }
            else if (!Utils.isStringNullOrEmpty(errorText)) {
                onShowText(new ShowTextEventObject(this, errorText));
            }
        }
        finally {
            connection.close();
        }

        return data;
    }

    /**
     * Listeners run on whichever thread raised the event, which may be the caller, the sender
     * thread, a sync thread or the binder thread, so they must switch threads themselves before
     * touching UI.
     */
    private void onExceptionOccured(ExceptionEventObject e) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == IExceptionOccuredListener.class) {
                ((IExceptionOccuredListener) listeners[i + 1]).onExceptionOccured(e);
            }
        }
    }

    private void onShowText(ShowTextEventObject e) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == IShowTextListener.class) {
                ((IShowTextListener) listeners[i + 1]).onShowText(e);
            }
        }
    }

    private void onSyncMessageReceived(SyncMessageEventObject e) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ISyncMessageReceivedListener.class) {
                ((ISyncMessageReceivedListener) listeners[i + 1]).onNewSyncMessageReceived(e);
            }
        }
    }

    /**
     * Waits while offline or logged out, checking every second and pausing 3 s more once the
     * network is back. It then polls for 500 ms so that stop requests are noticed. A failed
     * datagram is not put back in the queue, though its listener still gets the response. A
     * NETWORK_ERROR result pauses sending for 5 s.
     */
    private class SenderMethod implements Runnable {
        @Override
        public void run() {
            // Interrupting a sleep clears the interrupt flag, so after close the loop stops
            // because shouldStop is set.
            while (!shouldStop && !Thread.interrupted()) {
                try {
                    while (!Connectivity.isConnected(mainContext) || currentUser == null) {
                        Thread.sleep(1000);

                        if (Connectivity.isConnected(mainContext)) {
                            Thread.sleep(3000);
                        }
                    }

                    Datagram datagram = datagramQueue.poll(500, TimeUnit.MILLISECONDS);
                    if (shouldStop || datagram == null) {
                        continue;
                    }

                    ApiSendResponse sendResponse = sendDataToApiSync(datagram);
                    if (datagram.getProcessedListener() != null) {
                        datagram.getProcessedListener().onProcessed(datagram, sendResponse);
                    }

                    if (sendResponse.getSendStatus() == ApiSendStatus.NETWORK_ERROR) {
                        Thread.sleep(5000);
                    }
                }
                catch (InterruptedException ignore) { }
                catch (Exception e) { Utils.log(e); }
            }
        }
    }

    /**
     * On connect, the callback is registered before the pending config is sent. Any failure is
     * only logged, and the interface stays set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceInterface = ITerminalService.Stub.asInterface(service);

            try {
                serviceInterface.registerCallback(serviceCallback);

                if (pendingConfig != null) {
                    serviceInterface.configure(pendingConfig);
                    pendingConfig = null;
                }
            }
            catch (Exception e) {
                Utils.log(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the interface makes setUp store configs as pending again and lets the next
            // start bind again.
            serviceInterface = null;
        }
    };

    /**
     * Called on a binder thread by the service and forwards each message unchanged to the sync
     * listeners.
     */
    private ITerminalServiceCallback serviceCallback = new ITerminalServiceCallback.Stub() {
        @Override
        public void handleNewSyncMessage(SyncMessage message) {
            onSyncMessageReceived(new SyncMessageEventObject(Operations.this, message));
        }
    };

    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while stopped are ignored, so the connected flag is not
            // updated until start reads it again.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && isStarted()) {
                setConnectionStateChanged(Connectivity.isConnected(context));
            }
        }
    };

    /**
     * Runs on the sender thread after an alarm status request. It acts only on an OK result.
     */
    private class AlarmStatusProcessedListener implements Datagram.OnProcessedListener {
        private Alarm alarm;
        private AlarmNotificationStatus alarmStatus;

        public AlarmStatusProcessedListener(Alarm alarm, AlarmNotificationStatus alarmStatus) {
            this.alarm = alarm;
            this.alarmStatus = alarmStatus;
        }

        @Override
        public void onProcessed(Datagram datagram, ApiSendResponse sendResponse) {
            // Each counter is read in its own try, so a missing field skips only that counter. A
            // null response JSON makes every read fail and be logged, leaving the counters
            // unchanged.
            if (alarm != null && sendResponse.getSendStatus() == ApiSendStatus.OK) {
                alarm.setStatus(alarmStatus);

                try {
                    alarm.setDelivered(sendResponse.getResponseJson().getInt("notified"));
                } catch (Exception e) { Utils.log(e); }
                try {
                    alarm.setConfirmed(sendResponse.getResponseJson().getInt("confirmed"));
                } catch (Exception e) { Utils.log(e); }
                try {
                    alarm.setDeclined(sendResponse.getResponseJson().getInt("declined"));
                } catch (Exception e) { Utils.log(e); }
                try {
                    alarm.setCommanders(sendResponse.getResponseJson().getInt("commanders"));
                } catch (Exception e) { Utils.log(e); }
                try {
                    alarm.setDrivers(sendResponse.getResponseJson().getInt("drivers"));
                } catch (Exception e) { Utils.log(e); }
                try {
                    alarm.setDriversCatC(sendResponse.getResponseJson().getInt("driversCatC"));
                } catch (Exception e) { Utils.log(e); }
                try {
                    alarm.setFirstAid(sendResponse.getResponseJson().getInt("firstAid"));
                } catch (Exception e) { Utils.log(e); }

                // Saves the updated alarm and then sends an ALARM_DELIVERY event so screens can
                // refresh the counts.
                try {
                    DatabaseAdapter dbAdapter = new DatabaseAdapter(mainContext);
                    dbAdapter.saveAlarm(alarm);
                }
                catch (Exception e) { Utils.log(e); }

                onSyncMessageReceived(new SyncMessageEventObject(Operations.this, new SyncMessage(alarm, SyncKind.ALARM_DELIVERY)));
            }
        }
    }
}
