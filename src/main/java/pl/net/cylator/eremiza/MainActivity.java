/*
 * Runs a full-screen terminal screen that switches among a map, an alarm detail and a settings
 * fragment held in a FragmentContainer, and falls back to the map after a configurable idle time.
 * onCreate registers three listeners with the Operations singleton and onDestroy removes them;
 * sync messages update an in-memory alarm list and may bring up the alarm fragment, while
 * exception and text events become toasts posted through the shared Handler. Each resume starts
 * SynchronizeStatusTask, which synchronizes alarms off the main thread and may then send the FCM
 * token. D-pad keys move between fragments and cycle through alarms. If there is no current user
 * at create, start or resume, the activity logs out and finishes.
 */
package pl.net.cylator.eremiza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.net.cylator.eremiza.events.ExceptionEventObject;
import pl.net.cylator.eremiza.events.IExceptionOccuredListener;
import pl.net.cylator.eremiza.events.IShowTextListener;
import pl.net.cylator.eremiza.events.ISyncMessageReceivedListener;
import pl.net.cylator.eremiza.events.ShowTextEventObject;
import pl.net.cylator.eremiza.events.SyncMessageEventObject;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.Constants;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.FragmentContainer;
import pl.net.cylator.eremiza.framework.HttpFileUploadResponse;
import pl.net.cylator.eremiza.framework.NetworkException;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.SyncKind;
import pl.net.cylator.eremiza.service.TerminalService;
import pl.net.cylator.eremiza.settings.SettingsFragment;

/**
 * Serves as the MapFragment callback target and receives the result of log file uploads through
 * uploadResponse.
 */
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, HttpFileUploadResponse, MapFragment.IMapCallbacks {

    /**
     * Bundle key under which selectedFragmentPosition survives activity recreation.
     */
    private static final String STATE_SELECTED_FRAGMENT = "selected_fragment_position";

    /**
     * Request code that onRequestPermissionsResult matches before inspecting the results.
     */
    private static final int PERMISSION_REQUEST = 1;

    private SharedPreferences prefs;

    private FragmentContainer<Fragment> container;
    /**
     * -1 means nothing is shown yet, so the first changeFragment call always commits a
     * transaction. The key handling treats 0, 1 and 2 as map, alarms and settings, the order in
     * which onCreate adds them.
     */
    private int selectedFragmentPosition = -1;

    /**
     * Id of the alarm the D-pad is on; it is reset to the first (newest) entry whenever the list
     * is reloaded or updated by a sync.
     */
    private Long selectedAlarmId;
    private List<Alarm> alarmList;
    private Handler handler;

    private AlertDialog dialog;
    /**
     * Set when this activity starts Operations or when Play Services becomes available after
     * resolution; the next onResume passes it to the sync task and clears it, so one setting
     * yields at most one token send.
     */
    private boolean sendFcmId;
    /**
     * Time in milliseconds of the last fragment or alarm change; dispatchKeyEvent ignores
     * navigation keys until 5000 ms have passed since it.
     */
    private long lastFragmentChangeTime;
    /**
     * One-shot timer that brings the map back; it is cancelled on pause, on destroy and by every
     * changeFragment call.
     */
    private Timer mapReturnTimer;

    /**
     * Lets the sync listener defer showing an alarm while the activity is in the background.
     */
    private boolean isPaused;

    /**
     * Latest alarm received while paused; a newer one overwrites it, and onResume shows it once
     * and clears it.
     */
    private Alarm pendingAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        handler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Without a current user, Operations is set up with this activity and a null second
        // argument, the user is logged out with this intent, and the activity finishes.
        if(Operations.getInstance().getCurrentUser() == null) {
            Utils.log("Nastąpiło automatyczne wylogowanie użytkownika z powodu wyłączenia interfejsu!");
            Operations.getInstance().setUp(this, null);
            Operations.getInstance().logout(null, getIntent());
            finish();
        }
        else {
            // Only an activity that finds Operations not yet started starts it and checks Play
            // Services; otherwise it just registers itself as the main activity.
            if(!Operations.getInstance().isStarted()) {
                Operations.getInstance().start(this);
                sendFcmId = checkPlayServices();
            }
            else {
                Operations.getInstance().setMainActivity(this);
            }
        }

        // The order of addFragment calls fixes the positions used throughout the class.
        container = new FragmentContainer<Fragment>();
        container.addFragment(MapFragment.class, getString(R.string.title_section_map));
        container.addFragment(AlarmFragment.class, getString(R.string.title_section_alarms));
        container.addFragment(SettingsFragment.class, getString(R.string.title_section_settings));

        // The listeners are field instances, so onDestroy can remove exactly the objects added
        // here.
        Operations.getInstance().addShowTextListener(showTextListener);
        Operations.getInstance().addExceptionOccuredListener(exceptionOccuredListener);
        Operations.getInstance().addSyncMessageReceivedListener(syncMessageReceivedListener);

        if(Operations.getInstance().getCurrentUser() != null) {
            // Loads up to ALARM_DOWNLOAD_COUNT alarms for the user's unit from offset 0 and
            // selects the first one.
            alarmList = new DatabaseAdapter(this).getAlarmList(Operations.getInstance().getCurrentUser().getBsisOuId(), Constants.ALARM_DOWNLOAD_COUNT, 0);
            selectedAlarmId = alarmList.size() > 0 ? alarmList.get(0).getId() : null;

            // After recreation only the position is restored, and no new transaction is made; on a
            // fresh start the map opens in single mode.
            if (savedInstanceState != null) {
                selectedFragmentPosition = savedInstanceState.getInt(STATE_SELECTED_FRAGMENT);
            }
            else {
                changeFragment(container.getFragmentPosition(getString(R.string.title_section_map)), getMapSingleModeArgs());
            }

            // Hides the soft keyboard after 200 ms, using the window token of the container view.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null) imm.hideSoftInputFromWindow(findViewById(R.id.container).getWindowToken(), 0);
                }
            }, 200);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Repeats the user check, but skips it when onCreate has already called finish, so logout
        // does not run twice.
        if(Operations.getInstance().getCurrentUser() == null && !isFinishing()) {
            Utils.log("Nastąpiło automatyczne wylogowanie użytkownika z powodu wyłączenia interfejsu!");
            Operations.getInstance().setUp(this, null);
            Operations.getInstance().logout(null, getIntent());
            finish();
        }
        else {
            // Requests missing permissions on every start until they are granted.
            checkPermissions();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_FRAGMENT, selectedFragmentPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();

        isPaused = false;

        if (Operations.getInstance().getCurrentUser() == null && !isFinishing()) {
            Utils.log("Nastąpiło automatyczne wylogowanie użytkownika z powodu wyłączenia interfejsu!");
            Operations.getInstance().setUp(this, null);
            Operations.getInstance().logout(null, getIntent());
            finish();
        }
        else {
            // Resuming resets the key guard, so D-pad navigation waits another five seconds.
            lastFragmentChangeTime = Calendar.getInstance().getTimeInMillis();
            setTitle(Operations.getInstance().getCurrentUser() != null ? Operations.getInstance().getCurrentUser().getBsisName() : getString(R.string.app_name));

            // onShowAlarm also starts the map return timer for the deferred alarm.
            if(pendingAlarm != null) {
                onShowAlarm(pendingAlarm);
                pendingAlarm = null;
            }

            // A sync runs on every resume, but only if the device is connected; the FCM flag is
            // cleared whether or not it was used.
            onSynchronizeTask(sendFcmId);
            sendFcmId = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isPaused = true;

        // The return timer is not restarted on resume; it restarts only when another alarm is
        // shown.
        if(mapReturnTimer != null) {
            mapReturnTimer.cancel();
            mapReturnTimer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        int settingsId = container.getFragmentPosition(getString(R.string.title_section_settings));

        // The result of the Play Services error dialog: once resolved, the next resume
        // sends the FCM id.
        if(requestCode == Constants.PLAY_SERVICES_RESOLUTION_REQUEST) {
            sendFcmId = checkPlayServices();
        }
        else if(selectedFragmentPosition == settingsId && container.isFragmentInstantiated(settingsId)) {
            Fragment fragment = container.getFragment(settingsId);
            if(fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Removing the listeners before super keeps Operations from calling into a destroyed
        // activity.
        Operations.getInstance().removeShowTextListener(showTextListener);
        Operations.getInstance().removeExceptionOccuredListener(exceptionOccuredListener);
        Operations.getInstance().removeSyncMessageReceivedListener(syncMessageReceivedListener);

        // A dialog still showing when the activity is destroyed would leak its window.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if(mapReturnTimer != null) {
            mapReturnTimer.cancel();
            mapReturnTimer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the activity: it always switches to the map in single mode, and on the
        // map it only resets the key guard and cancels the timer.
        changeFragment(container.getFragmentPosition(getString(R.string.title_section_map)), getMapSingleModeArgs());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Navigation reacts only to key-down events at least 5000 ms after the last change; every
        // event still reaches super at the end.
        if(Calendar.getInstance().getTimeInMillis() - lastFragmentChangeTime > 5000 && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Stays 0 when the selected id is no longer in the list, so cycling then starts from
            // the newest alarm.
            int selectedAlarmIndex = 0;

            // LEFT goes from the map to the newest alarm, from alarms to the map, and from
            // settings to the newest alarm, or to the map when there is none.
            if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {

                switch (selectedFragmentPosition) {

                    case 0:
                        if(alarmList != null && alarmList.size() > 0) {
                            onShowAlarm(alarmList.get(0));
                            selectedAlarmId = alarmList.get(0).getId();
                        }
                        break;

                    case 1:
                        changeFragment(container.getFragmentPosition(getString(R.string.title_section_map)), getMapSingleModeArgs());
                        break;

                    case 2:
                        if(alarmList != null && alarmList.size() > 0) {
                            onShowAlarm(alarmList.get(0));
                            selectedAlarmId = alarmList.get(0).getId();
                        }
                        else
                        {
                            changeFragment(container.getFragmentPosition(getString(R.string.title_section_map)), getMapSingleModeArgs());
                        }
                        break;
                }
            }
            else
            if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {

                switch (selectedFragmentPosition) {

                    case 0:
                        if(alarmList != null && alarmList.size() > 0) {
                            onShowAlarm(alarmList.get(0));
                            selectedAlarmId = alarmList.get(0).getId();
                        }
                        break;

                    case 1:
                    case 2:
                        changeFragment(container.getFragmentPosition(getString(R.string.title_section_map)), getMapSingleModeArgs());
                        break;
                }
            }
            else
            if(selectedFragmentPosition == 1) {

                if(alarmList != null && alarmList.size() > 1) {

                    for(int i = 0; i < alarmList.size(); i++) {
                        if(selectedAlarmId != null && selectedAlarmId.equals(alarmList.get(i).getId())) {
                            selectedAlarmIndex = i;
                            break;
                        }
                    }

                    if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {

                        // UP moves toward older alarms and wraps around: with five alarms, index 4
                        // becomes 0, the newest.
                        int index = alarmList.size() > selectedAlarmIndex + 1 ? selectedAlarmIndex + 1 : 0;

                        // The alarm fragment is reloaded in place, because changeFragment does
                        // nothing when the position has not changed.
                        AlarmFragment fragment = (AlarmFragment)container.getFragment(1);
                        fragment.getArguments().clear();
                        fragment.getArguments().putParcelable(Constants.ALARM_INTENT, alarmList.get(index));
                        fragment.loadFromArguments(fragment.getArguments());

                        selectedAlarmId = alarmList.get(index).getId();

                        // Resetting the guard means a second press within five seconds is ignored.
                        lastFragmentChangeTime = Calendar.getInstance().getTimeInMillis();
                    }
                    else
                    if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {

                        // DOWN moves toward newer alarms and wraps around: with five alarms, index
                        // 0 becomes 4, the oldest kept.
                        int index = selectedAlarmIndex > 0 ? selectedAlarmIndex - 1 : alarmList.size() - 1;

                        AlarmFragment fragment = (AlarmFragment)container.getFragment(1);
                        fragment.getArguments().clear();
                        fragment.getArguments().putParcelable(Constants.ALARM_INTENT, alarmList.get(index));
                        fragment.loadFromArguments(fragment.getArguments());

                        selectedAlarmId = alarmList.get(index).getId();

                        lastFragmentChangeTime = Calendar.getInstance().getTimeInMillis();
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // For each denied storage permission, a non-cancelable dialog offers the app's settings
        // page or closing the application.
        if (requestCode == PERMISSION_REQUEST) {

            for(int i = 0; i < permissions.length; i++)
            {
                if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED)
                {
                    // Any earlier dialog is dismissed first, since the field holds only one
                    // reference.
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    dialog = new AlertDialog.Builder(this).setIcon(R.drawable.marker_alarm_red_small)
                            .setCancelable(false).setTitle("Brak uprawnień")
                            .setMessage("Aplikacja wymaga uprawnienia do karty pamięci!")
                            .setNeutralButton(R.string.title_section_settings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The package URI opens the system details page of this
                                    // application.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Closing shuts down Operations and the terminal service, so
                                    // denying storage access ends the app.
                                    onCloseApplication();
                                }
                            }).show();
                }
            }
        }
    }

    @Override
    public void onShowAboutDialog() {
        // The returned dialog is kept so onDestroy can dismiss it.
        dialog = Utils.showDialogAbout(this, this);
    }

    @Override
    public void onShowSettings() {
        // Null arguments leave the settings fragment's existing bundle cleared.
        changeFragment(container.getFragmentPosition(getString(R.string.title_section_settings)), null);
    }

    @Override
    public void onShowAlarm(Alarm alarm) {
        Bundle args = new Bundle();
        args.putParcelable(Constants.ALARM_INTENT, alarm);

        // If the alarm fragment is already shown, changeFragment skips it and the new alarm is not
        // loaded, but the return timer still restarts.
        changeFragment(container.getFragmentPosition(getString(R.string.title_section_alarms)), args);

        startMapReturnTimer();
    }

    @Override
    public void onCloseApplication() {
        // Operations is closed before the terminal service is stopped and the activity finishes.
        Operations.getInstance().close(true);
        stopService(new Intent(this, TerminalService.class));
        finish();
    }

    @Override
    public void onSynchronizeTask(boolean sendFcmId) {
        // Offline, no sync runs and no dialog appears.
        if(Connectivity.isConnected(this))
        {
            // The progress dialog is stored in the shared dialog field, so the task can dismiss it
            // on completion and onDestroy can dismiss it if it is still showing.
            dialog = new ProgressDialog(this);
            dialog.setCancelable(false);
            dialog.setTitle("Aktualizacja danych");
            dialog.setMessage("Trwa pobieranie danych stanu urządzenia...");
            dialog.show();

            // The task holds the activity weakly and receives the dialog and preferences directly.
            new SynchronizeStatusTask
                    (this, prefs, dialog)
                    .execute(sendFcmId);
        }
    }

    @Override
    public void uploadResponse(final int code, File fileToDelete) {

        // Only status 200 deletes the local log file; any other code keeps it so the upload can be
        // repeated. Toasts go through the handler, so they show on the main thread whichever
        // thread reports the result.
        if(code == 200)
        {
            fileToDelete.delete();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Log błędów został przesłany poprawnie", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "UWAGA! Przesyłanie pliku logu błędów nie powiodło się (błąd: " + code + ") SPRÓBUJ PONOWNIE", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private ISyncMessageReceivedListener syncMessageReceivedListener = new ISyncMessageReceivedListener() {

        @Override
        public void onNewSyncMessageReceived(final SyncMessageEventObject syncEvent) {

            // Messages that arrive while the activity is finishing are ignored entirely.
            if(isFinishing()) {
                return;
            }

            if(syncEvent.getSyncMessage().getSyncKind() == SyncKind.ALARM && syncEvent.getSyncMessage().getAlarm() != null) {

                // While paused, the alarm is only stored; the list below is still updated.
                if(isPaused) {
                    pendingAlarm = syncEvent.getSyncMessage().getAlarm();
                }
                else {
                    // If the alarm fragment is not shown, the switch is posted to the main thread.
                    // If it is shown, only the return timer restarts and the displayed alarm stays
                    // as it is.
                    if(selectedFragmentPosition != 1) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                Bundle args = new Bundle();
                                args.putParcelable(Constants.ALARM_INTENT, syncEvent.getSyncMessage().getAlarm());
                                changeFragment(container.getFragmentPosition(getString(R.string.title_section_alarms)), args);

                                startMapReturnTimer();
                            }
                        });
                    }
                    else
                    {
                        startMapReturnTimer();
                    }
                }
            }

            // The in-memory list mirrors the five newest alarms loaded in onCreate. A known id is
            // replaced in place, and an unknown one is inserted before the first older alarm: a
            // sync's delivery messages come newest first, so prepending would reverse them.
            if(syncEvent.getSyncMessage().getAlarm() != null) {

                if (alarmList != null) {

                    boolean updated = false;
                    for (int i = 0; i < alarmList.size(); i++)
                    {
                        if (syncEvent.getSyncMessage().getAlarm().getId().equals(alarmList.get(i).getId())) {
                            alarmList.set(i, syncEvent.getSyncMessage().getAlarm());
                            updated = true;
                            break;
                        }
                    }

                    if(!updated) {
                        int index = 0;
                        // Skips every alarm acquired strictly later than the new one, which keeps
                        // the list newest first. Example: with times 10:05, 10:03 and 10:01, a new
                        // 10:04 alarm lands at index 1; an equal time stops the loop, so the new
                        // alarm goes before it.
                        while (index < alarmList.size() && alarmList.get(index).getAquired().after(syncEvent.getSyncMessage().getAlarm().getAquired())) {
                            index++;
                        }
                        alarmList.add(index, syncEvent.getSyncMessage().getAlarm());
                        // After an insert the size can be at most 6: the oldest (last) entry goes.
                        if(alarmList.size() > Constants.ALARM_DOWNLOAD_COUNT) {
                            alarmList.remove(Constants.ALARM_DOWNLOAD_COUNT);
                        }
                    }

                    // After any update the selection returns to the newest alarm.
                    selectedAlarmId = (alarmList.size() > 0 ? alarmList.get(0).getId() : null);
                }
                else
                {
                    // With no list yet, a one-element list is created from the message.
                    alarmList = new ArrayList<Alarm>();
                    alarmList.add(syncEvent.getSyncMessage().getAlarm());

                    selectedAlarmId = syncEvent.getSyncMessage().getAlarm().getId();
                }
            }
            else
            if(syncEvent.getSyncMessage().getSyncKind() == SyncKind.ALARM && Operations.getInstance().getCurrentUser() != null) {
                // An alarm-kind message without an alarm payload reloads the list from the
                // database instead.
                alarmList = new DatabaseAdapter(MainActivity.this).getAlarmList(Operations.getInstance().getCurrentUser().getBsisOuId(), Constants.ALARM_DOWNLOAD_COUNT, 0);
                selectedAlarmId = (alarmList.size() > 0 ? alarmList.get(0).getId() : null);
            }
        }
    };

    private IExceptionOccuredListener exceptionOccuredListener = new IExceptionOccuredListener() {

        @Override
        public void onExceptionOccured(final ExceptionEventObject exceptionEvent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A 401 logs out the user, and shows the toast, only if a user is still
                    // present, so repeated 401 events cause a single logout.
                    if(exceptionEvent.getException() instanceof NetworkException && ((NetworkException)exceptionEvent.getException()).getStatusCode() == 401) {
                        if(Operations.getInstance().getCurrentUser() != null) {
                            Utils.log("Nastąpiło automatyczne wylogowanie użytkownika z powodu błędu autoryzacji!");
                            Operations.getInstance().logout(true, null);
                            Toast.makeText(MainActivity.this, "Brak autoryzacji!\nUżytkownik został wylogowany", Toast.LENGTH_LONG).show();
                        }
                    }
                    else if(exceptionEvent.getException() instanceof NetworkException && ((NetworkException)exceptionEvent.getException()).getStatusCode() == 409) {

                        // A 409 also clears the user's org-admin flag locally, saves it and
                        // rebuilds the options menu.
                        Toast.makeText(MainActivity.this, "Brak uprawnień!\n\nZostały zmienione ustawienia konta zalogowanego użytkownika!\nProszę się przelogować...", Toast.LENGTH_LONG).show();

                        User user = Operations.getInstance().getCurrentUser();
                        if(user != null && user.getOrgAdmin()) {
                            user.setOrgAdmin(false);
                            new DatabaseAdapter(MainActivity.this).saveUser(user);
                            invalidateOptionsMenu();
                        }
                    }
                    else if(exceptionEvent.getException() instanceof NetworkException && ((NetworkException)exceptionEvent.getException()).getStatusCode() == 403) {
                        // A 403 only shows the same message, without changing the user.
                        Toast.makeText(MainActivity.this, "Brak uprawnień!\n\nZostały zmienione ustawienia konta zalogowanego użytkownika!\nProszę się przelogować...", Toast.LENGTH_LONG).show();
                    }
                    else if(exceptionEvent.getException() instanceof NetworkException && ((NetworkException)exceptionEvent.getException()).getStatusCode() == 412) {
                        // A 412 asks for the device date, time and time zone to be corrected.
                        Toast.makeText(MainActivity.this, "Błąd! Proszę ustawić poprawną datę i godzinę oraz strefę czasową!", Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Any other exception shows the custom message followed by the exception's
                        // text.
                        Toast.makeText(MainActivity.this, exceptionEvent.getCustomMessage() + exceptionEvent.getException().toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    };

    private IShowTextListener showTextListener = new IShowTextListener() {

        @Override
        public void onShowText(final ShowTextEventObject showTextEvent) {
            // Text events may come from any thread, so the toast is posted to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, showTextEvent.getTextToShow(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    private void changeFragment(int position, Bundle userArgs)
    {
        // Every call resets the key guard and cancels the return timer, even when the position
        // does not change.
        lastFragmentChangeTime = Calendar.getInstance().getTimeInMillis();

        if(mapReturnTimer != null)
        {
            mapReturnTimer.cancel();
            mapReturnTimer = null;
        }

        // Asking for the current position makes no transaction, and the fragment's arguments stay
        // untouched.
        if(position != selectedFragmentPosition)
        {
            selectedFragmentPosition = position;

            String tag = container.getName(position);
            Fragment fragment = container.getFragment(position);

            // New arguments apply only when the fragment already has a bundle; clearing first
            // drops keys left by the previous use.
            if(fragment.getArguments() != null)
            {
                fragment.getArguments().clear();

                if(userArgs != null)
                {
                    fragment.getArguments().putAll(userArgs);
                }
            }

            // The section name is used as the fragment tag.
            getFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
        }
    }

    private void startMapReturnTimer()
    {
        // Cancelling the old timer keeps only one pending return to the map.
        if(mapReturnTimer != null) {
            mapReturnTimer.cancel();
        }

        mapReturnTimer = new Timer();
        // The task runs on the Timer's thread, so the fragment change is posted to the handler.
        // The delay is the preference value in minutes times 60000: the default of 10 gives 600000
        // ms.
        mapReturnTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeFragment(container.getFragmentPosition(getString(R.string.title_section_map)), getMapSingleModeArgs());
                    }
                });
            }

        }, prefs.getInt(getString(R.string.MAP_RETURN_INTERVAL_SETTING), 10) * 60000);
    }

    /**
     * Builds the arguments with which every return to the map opens it in single mode.
     */
    private Bundle getMapSingleModeArgs() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(Constants.SINGLE_MAP_INTENT, true);
        return bundle;
    }

    private void checkPermissions() {

        List<String> permissions = new ArrayList<String>();
        // Only the storage permission is checked.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Runtime requests are made only on Android M and later, where permissions are granted at
        // run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    /**
     * Returns true only when Play Services is available. A resolvable error shows the system
     * dialog, whose result arrives in onActivityResult; any other error finishes the activity.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability play = GoogleApiAvailability.getInstance();
        int resultCode = play.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (play.isUserResolvableError(resultCode)) {
                play.getErrorDialog(this, resultCode, Constants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }

            return false;
        }

        return true;
    }

    /**
     * Runs the alarm sync in the background and then, on the main thread, dismisses the busy
     * dialog, reconfigures Operations and optionally sends the FCM token.
     */
    private class SynchronizeStatusTask extends AsyncTask<Boolean, Void, Void>
    {
        private SharedPreferences prefs;
        private AlertDialog busyDialog;
        /**
         * The weak reference lets onPostExecute skip its work when the activity is gone or
         * finishing.
         */
        private final WeakReference<Activity> activityWeakRef;
        private boolean sendFcmId;

        public SynchronizeStatusTask(Activity activity, SharedPreferences prefs, AlertDialog busyDialog) {
            this.prefs = prefs;
            this.busyDialog = busyDialog;

            activityWeakRef = new WeakReference<Activity>(activity);
        }

        @Override
        protected Void doInBackground(Boolean... params) {

            // A missing or empty parameter array means the token is not sent.
            sendFcmId = (params != null && params.length > 0 ? params[0] : false);
            // Runs on the AsyncTask worker thread, off the main thread.
            Operations.getInstance().synchronizeAlarms();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            if(activityWeakRef.get() != null && !activityWeakRef.get().isFinishing()) {

                if(busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }

                User user = Operations.getInstance().getCurrentUser();
                if(user != null) {
                    // Rebuilds the Operations configuration from the preferences, the resources
                    // and the current user after each sync.
                    Operations.getInstance().setUp(Utils.createConfig(prefs, getResources(), user));
                }

                if(sendFcmId) {
                    // The token is fetched asynchronously; a non-empty token is sent, and an empty
                    // one triggers another Play Services check.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            if (!Utils.isStringNullOrEmpty(instanceIdResult.getToken())) {
                                Operations.getInstance().sendFcmId(instanceIdResult.getToken());
                            }
                            else {
                                checkPlayServices();
                            }
                        }
                    });
                }
            }
        }
    }
}
