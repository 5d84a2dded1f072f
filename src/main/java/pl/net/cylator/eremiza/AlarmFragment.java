/*
 * Shows one alarm: it fills the header views from an Alarm, lists the rescuers who confirmed with
 * their distance from the current location, and hosts a child MapFragment that navigates to the
 * alarm. The first alarm comes from saved state or from the fragment arguments in
 * onActivityCreated, which runs after the views and the map exist; later alarms arrive as sync
 * messages and are posted to the handler before loadAlarm runs. loadAlarm starts
 * GetAlarmedPeopleTask to build the rescuer list, and the map's position callback later rewrites
 * that list's distance column. A timer created with each view flashes the sub-kind label once per
 * second while the alarm has a sub-kind.
 */
package pl.net.cylator.eremiza;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.core.model.LatLong;

import pl.net.cylator.eremiza.controls.VerticalMarqueeTextView;
import pl.net.cylator.eremiza.events.ISyncMessageReceivedListener;
import pl.net.cylator.eremiza.events.SyncMessageEventObject;
import pl.net.cylator.eremiza.framework.BaseFragment;
import pl.net.cylator.eremiza.framework.Constants;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.AlarmedPerson;
import pl.net.cylator.eremiza.model.Gps;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.SyncKind;

public class AlarmFragment extends BaseFragment {

     private TextView textViewDispatchedBsis;
     private TextView textViewAquired;
     private TextView textViewSubKind;
     private TextView textViewConfirmed;
     private TextView textViewDrivers;
     private TextView textViewFirstAid;
     private ImageView imageViewCommander;
     private VerticalMarqueeTextView textViewDescription;
     private TextView textViewAddress;
     private ListView listViewRescuers;

     /**
      * Child map fragment. It is kept across view recreation, and loadAlarm skips all map work
      * while it is still null.
      */
     private MapFragment map;

     /**
      * Alarm currently shown. It is read by the timer task on the timer's own thread and replaced
      * on the handler's thread by the sync listener.
      */
     private Alarm alarmData;

     /**
      * Created in onViewCreated and cancelled in onDestroyView, so it exists only while the view
      * does.
      */
     private Timer subKindFlashTimer;

     /**
      * Bound to the thread that runs onCreate. Sync callbacks and timer ticks post their view
      * updates through it.
      */
     private Handler handler;

     /**
      * Formats the acquisition time as day-month-year followed by 24-hour hours and minutes.
      */
     private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());

     /**
      * Starting with an empty bundle keeps getArguments() non-null, which loadFromArguments and
      * the sync listener rely on when they read or put the alarm.
      */
     public AlarmFragment() {
          // Required empty public constructor
          setArguments(new Bundle());
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          handler = new Handler();

     }

     @Override
     public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);

          // Registered here and removed in onDestroyView, so sync messages are handled only while
          // a view exists.
          Operations.getInstance().addSyncMessageReceivedListener(syncMessageReceivedListener);

          // A saved alarm takes precedence over the arguments, so a recreated fragment shows the
          // alarm it last displayed, including one that came from a sync message.
          if (savedInstanceState != null && savedInstanceState.containsKey(Constants.ALARM_INTENT)) {
               alarmData = savedInstanceState.getParcelable(Constants.ALARM_INTENT);
               loadAlarm(alarmData, true, true);
          } else {
               loadFromArguments(getArguments());
          }
     }

     @Override
     public void onSaveInstanceState(Bundle outState) {
          super.onSaveInstanceState(outState);


          // Nothing is saved when no alarm is shown, and the restore then falls back to the
          // arguments.
          if (alarmData != null)
               outState.putParcelable(Constants.ALARM_INTENT, alarmData);
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          // Inflate the layout for this fragment
          View view = inflater.inflate(R.layout.fragment_alarm, container, false);

          textViewDispatchedBsis = view.findViewById(R.id.textViewDispatchedBsis);
          textViewAquired = view.findViewById(R.id.textViewAquired);
          textViewSubKind = view.findViewById(R.id.textViewSubKind);
          textViewAddress = view.findViewById(R.id.textViewAddress);
          textViewConfirmed = view.findViewById(R.id.textViewConfirmed);
          textViewDrivers = view.findViewById(R.id.textViewDrivers);
          textViewFirstAid = view.findViewById(R.id.textViewFirstAid);
          textViewDescription = view.findViewById(R.id.textViewDescription);
          imageViewCommander = view.findViewById(R.id.imageViewCommander);
          listViewRescuers = view.findViewById(R.id.listViewRescuers);

          return view;
     }

     @Override
     public void onViewCreated(View view, Bundle savedInstanceState) {

          subKindFlashTimer = new Timer();
          // First tick after one second, then every second, on the Timer's background thread.
          subKindFlashTimer.schedule(new FlashSubKindTimerTask(this), 1000, 1000);

          // The field survives view recreation. When it is empty, an existing child restored by
          // the child fragment manager is looked up first, and a new map is added only if none
          // exists, so two maps are never stacked in mapLayout.
          if (map == null) {
               map = (MapFragment) getChildFragmentManager().findFragmentById(R.id.mapLayout);

               if (map == null) {
                    map = new MapFragment();
                    getChildFragmentManager().beginTransaction().replace(R.id.mapLayout, map).commit();
               }
          }

          // Set for every view, as onDestroyView clears it.
          map.setSisPositionsChangeListener(sisPositionsChangeListener);
     }

     @Override
     public void onDestroyView() {

          // Unregistering first stops posted sync work from being scheduled against views that are
          // about to go away.
          Operations.getInstance().removeSyncMessageReceivedListener(syncMessageReceivedListener);

          if (map != null)
               map.setSisPositionsChangeListener(null);

          // The timer is created with each view in onViewCreated and cancelled with it here.
          subKindFlashTimer.cancel();
          subKindFlashTimer = null;

          super.onDestroyView();
     }

     /**
      * Clears the current alarm first, so a bundle without ALARM_INTENT leaves alarmData null.
      * Returns true only when a non-null alarm was found and loaded.
      */
     public boolean loadFromArguments(Bundle bundle) {

          alarmData = null;

          if (bundle != null && bundle.containsKey(Constants.ALARM_INTENT)) {
               alarmData = bundle.getParcelable(Constants.ALARM_INTENT);
               loadAlarm(alarmData, true, true);
          }

          return (alarmData != null);
     }

     /**
      * Fills every header view from the alarm. showAlarmedPeople decides whether the rescuer list
      * is fetched again, and updateNavigation decides whether the map is pointed at the alarm.
      * Expects the views from onCreateView to exist.
      */
     private void loadAlarm(Alarm alarm, boolean showAlarmedPeople, boolean updateNavigation) {

          // Falls back to the alarm's own unit name when the dispatched unit name is null or
          // empty.
          textViewDispatchedBsis.setText(Utils.isStringNullOrEmpty(alarm.getDispatchedBsisName()) ? alarm.getBsisName() : alarm.getDispatchedBsisName());
          textViewAquired.setText(sdf.format(alarm.getAquired()));
          textViewSubKind.setText(alarm.getSubKindShortcut());
          // Visibility depends on getSubKind, while the text shows getSubKind's shortcut.
          // FlashSubKindTimerTask checks the same field.
          textViewSubKind.setVisibility((Utils.isStringNullOrEmpty(alarm.getSubKind()) ? View.GONE : View.VISIBLE));
          textViewConfirmed.setText(String.valueOf(alarm.getConfirmed()));
          // Dark green for at least one confirmation, red for none. The first-aid count below uses
          // the same rule.
          textViewConfirmed.setTextColor((alarm.getConfirmed() > 0 ? Color.rgb(0, 150, 0) : Color.RED));
          textViewFirstAid.setText(String.valueOf(alarm.getFirstAid()));
          textViewFirstAid.setTextColor((alarm.getFirstAid() > 0 ? Color.rgb(0, 150, 0) : Color.RED));

          // getDrivers counts all drivers and getDriversCatC counts those with category C. For
          // example, 5 and 2 give "B: 3 C: 2", 3 and 3 give "C: 3", and 4 and 0 give "B: 4".
          if (alarm.getDrivers() > 0) {
               if (alarm.getDrivers() == alarm.getDriversCatC()) {
                    textViewDrivers.setText(String.format("C: %s", String.valueOf(alarm.getDriversCatC())));
               } else if (alarm.getDriversCatC() == 0) {
                    textViewDrivers.setText(String.format("B: %s", String.valueOf(alarm.getDrivers())));
               } else {
                    textViewDrivers.setText(String.format("B: %s C: %s", String.valueOf(alarm.getDrivers() - alarm.getDriversCatC()), String.valueOf(alarm.getDriversCatC())));
               }

               textViewDrivers.setTextColor(Color.rgb(0, 150, 0));
          } else {
               textViewDrivers.setText("0");
               textViewDrivers.setTextColor(Color.RED);
          }

          if (!Utils.isStringNullOrEmpty(alarm.getAddress())) {
               textViewAddress.setVisibility(View.VISIBLE);
               textViewAddress.setText(alarm.getAddress());
          } else {
               textViewAddress.setVisibility(View.GONE);
          }

          if (!Utils.isStringNullOrEmpty(alarm.getDescription())) {
               // The marquee is stopped before the text changes. It is restarted below after a
               // delay only if scrolling is enabled.
               textViewDescription.stopMarquee();
               textViewDescription.setVisibility(View.VISIBLE);
               // Every line-break style (CRLF, CR and LF) becomes a single space, so the
               // description scrolls as one line before it is passed to capitalizeFully with '.'
               // as the delimiter.
               textViewDescription.setText(Utils.capitalizeFully(
                            alarm.getDescription().replace("\r\n", "\n").replace("\r", "\n").replace("\n", " "),
                                    '.'));
          } else {
               textViewDescription.setVisibility(View.GONE);
          }

          imageViewCommander.setImageResource((alarm.getCommanders() > 0 ? R.drawable.apply : R.drawable.error));

          if (showAlarmedPeople)
               new GetAlarmedPeopleTask(this).execute(alarm.getId());

          if (map != null && updateNavigation) {
               // When the map's view exists, navigation starts at once. Otherwise the map's
               // arguments are cleared and the alarm is stored there in place of anything held
               // before.
               if (map.isViewCreated()) {
                    map.startNavigation(alarm);
               } else {
                    map.getArguments().clear();
                    map.getArguments().putParcelable(Constants.ALARM_INTENT, alarm);
               }
          }

          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
          // Scrolling is on by default, with a default speed of 15. The start is posted one second
          // later on the description view.
          if (prefs.getBoolean(getString(R.string.ALARM_SCROLL_DESCRIPTION_SETTING), true)) {
               textViewDescription.setMarqueeSpeed(prefs.getInt(getString(R.string.ALARM_SCROLL_DESCRIPTION_SPEED_SETTING), 15));
               textViewDescription.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                         textViewDescription.startMarquee();
                    }
               }, 1000);
          }
     }

     /**
      * When the map reports unit positions, each rescuer row is matched by its "id" against a
      * position's bsis id, and its distance to the current location is recomputed. Rows without a
      * match keep their old distance. Nothing happens without an adapter or a current location.
      */
     private MapFragment.ISisPositionsChangeListener sisPositionsChangeListener = new MapFragment.ISisPositionsChangeListener() {

          @Override
          public void onSisPositionsChange(List<Gps> positions) {

               if (listViewRescuers.getAdapter() != null && Operations.getInstance().getCurrentLocation() != null) {
                    for (int i = 0; i < listViewRescuers.getAdapter().getCount(); i++) {
                         Map<String, Object> item = (Map<String, Object>) listViewRescuers.getAdapter().getItem(i);

                         for (Gps g : positions) {
                              if (g.getBsisId() != null && g.getBsisId().equals(item.get("id"))) {
                                   int d = Utils.calculateDistance(new LatLong(g.getLatitude(), g.getLongitude()), new LatLong(Operations.getInstance().getCurrentLocation().getLatitude(), Operations.getInstance().getCurrentLocation().getLongitude()));

                                   // Distances above 1000 are shown in kilometres with two
                                   // decimals in the default locale, so 1534 becomes "1.53km"
                                   // while 1000 stays "1000m". The task below uses the same rule.
                                   if (d > 1000)
                                        item.put("distance", String.format(Locale.getDefault(), "%.2f", ((float)d / 1000)) + "km");
                                   else
                                        item.put("distance", Integer.toString(d) + "m");

                                   // Only the first matching position updates a row.
                                   break;
                              }
                         }
                    }

                    ((SimpleAdapter) listViewRescuers.getAdapter()).notifyDataSetChanged();
               }
          }
     };

     /**
      * Accepts any sync message that carries an alarm and defers the decision to the handler's
      * thread, where alarmData and the views are touched.
      */
     private ISyncMessageReceivedListener syncMessageReceivedListener = new ISyncMessageReceivedListener() {

          @Override
          public void onNewSyncMessageReceived(final SyncMessageEventObject e) {

               if (e.getSyncMessage().getAlarm() != null) {

                    handler.post(new Runnable() {
                         @Override
                         public void run() {
                              // Replaces the shown alarm when nothing is shown, when the message
                              // updates the same alarm id, or when the incoming alarm was acquired
                              // later. An older, different alarm is ignored.
                              if (alarmData == null || e.getSyncMessage().getAlarm().getId().equals(alarmData.getId()) ||
                                      e.getSyncMessage().getAlarm().getAquired().after(alarmData.getAquired())) {

                                   alarmData = e.getSyncMessage().getAlarm();
                                   // A view created again from the arguments shows this alarm too.
                                   getArguments().putParcelable(Constants.ALARM_INTENT, alarmData);

                                   // A message of kind ALARM_DELIVERY refreshes the header without
                                   // refetching rescuers. Only kind ALARM restarts navigation.
                                   loadAlarm(alarmData, e.getSyncMessage().getSyncKind() != SyncKind.ALARM_DELIVERY, e.getSyncMessage().getSyncKind() == SyncKind.ALARM);
                              }
                         }
                    });

               }
          }
     };

     /**
      * Loads the alarmed-person list off the main thread and builds the rescuer list adapter in
      * onPostExecute. The fragment is held weakly, while the activity context is captured when the
      * task is created.
      */
     private class GetAlarmedPeopleTask extends AsyncTask<Long, Void, List<AlarmedPerson>> {

          private final Context context;
          private final AlarmedPersonComparator comparator;
          private final WeakReference<Fragment> fragmentWeakRef;

          public GetAlarmedPeopleTask(Fragment fragment) {
               this.context = fragment.getActivity();
               this.comparator = new AlarmedPersonComparator();
               this.fragmentWeakRef = new WeakReference<>(fragment);
          }

          @Override
          protected List<AlarmedPerson> doInBackground(Long... alarmId) {

               // A null id yields a null result, which clears the list in onPostExecute.
               if (alarmId[0] != null) {
                    return Operations.getInstance().getAlarmedPersonList(alarmId[0]);
               }

               return null;
          }

          @Override
          protected void onPostExecute(List<AlarmedPerson> result) {

               // Results are dropped when the context is missing or the fragment is gone, detached
               // or being removed, so a finished task never fills a list that is no longer shown.
               if (context == null || fragmentWeakRef.get() == null || !fragmentWeakRef.get().isAdded() || fragmentWeakRef.get().isDetached() || fragmentWeakRef.get().isRemoving())
                    return;

               SimpleAdapter adapter;

               // A null or empty result removes the adapter, which also makes the map position
               // callback skip distance updates.
               if (result != null && result.size() > 0) {

                    // commanders first, then drivers, then the other firemen
                    Collections.sort(result, comparator);

                    List<Map<String, Object>> dataList = new ArrayList<>();
                    Map<String, Object> data;
                    // Numbers count only the people listed, starting at 1, so they stay
                    // consecutive after skipped entries.
                    int index = 1;
                    for (AlarmedPerson person : result) {
                         // Only people with CONFIRMED status get a row. The others still take part
                         // in the sort.
                         if (person.getStatus() != AlarmNotificationStatus.CONFIRMED)
                              continue;

                         data = new HashMap<>();

                         String displayName = person.getBsisName();
                         // Suffixes mark someone as both driver and commander (KD), as commander
                         // only (D), or as driver only (K).
                         if (person.isDriver() && person.isCommander()) {
                              displayName += " (KD)";
                         } else if (person.isCommander()) {
                              displayName += " (D)";
                         } else if (person.isDriver()) {
                              displayName += " (K)";
                         }

                         // "id" is used only for matching positions and is not bound to a view.
                         // The three displayed keys match the from/to arrays below.
                         data.put("id", person.getBsisId());
                         data.put("number", index++);
                         data.put("name", displayName);

                         // Without the person's coordinates or a current location, the distance
                         // column stays blank until a position update fills it.
                         if (person.getLatitude() != null && person.getLongitude() != null && Operations.getInstance().getCurrentLocation() != null) {
                              int d = Utils.calculateDistance(new LatLong(person.getLatitude(), person.getLongitude()), new LatLong(Operations.getInstance().getCurrentLocation().getLatitude(), Operations.getInstance().getCurrentLocation().getLongitude()));

                              if (d > 1000)
                                   data.put("distance", String.format(Locale.getDefault(), "%.2f", ((float)d / 1000)) + "km");
                              else
                                   data.put("distance", Integer.toString(d) + "m");
                         } else {
                              data.put("distance", "");
                         }

                         dataList.add(data);
                    }

                    adapter = new SimpleAdapter(context, dataList, R.layout.alarmed_person_list_item,
                            new String[]{"number", "name", "distance"}, new int[]{R.id.textNumber, R.id.textName, R.id.textDistance});

                    listViewRescuers.setAdapter(adapter);
               } else {
                    listViewRescuers.setAdapter(null);
               }

          }

          /**
           * Ties fall through commander flag, driver flag, status order and then acquisition time,
           * earliest first. If either time is null, the comparison falls back to unit name.
           */
          private class AlarmedPersonComparator implements Comparator<AlarmedPerson> {

               @Override
               public int compare(AlarmedPerson lhs, AlarmedPerson rhs) {

                    Boolean lhsCommander = lhs.isCommander();
                    Boolean rhsCommander = rhs.isCommander();
                    // Boolean orders false before true. Comparing rhs to lhs therefore puts true
                    // first: a commander lhs against a non-commander rhs gives
                    // false.compareTo(true), a negative value, so lhs sorts earlier.
                    if (rhsCommander.compareTo(lhsCommander) == 0) {
                         Boolean lhsDriver = lhs.isDriver();
                         Boolean rhsDriver = rhs.isDriver();
                         if (rhsDriver.compareTo(lhsDriver) == 0) {
                              AlarmNotificationStatus lhsStatus = lhs.getStatus();
                              AlarmNotificationStatus rhsStatus = rhs.getStatus();
                              if (lhsStatus.compareTo(rhsStatus) == 0) {
                                   if (lhs.getAquired() != null && rhs.getAquired() != null) {
                                        return lhs.getAquired().compareTo(rhs.getAquired());
                                   } else {
                                        return lhs.getBsisName().compareTo(rhs.getBsisName());
                                   }
                              } else {
                                   return lhsStatus.compareTo(rhsStatus);
                              }
                         } else {
                              return rhsDriver.compareTo(lhsDriver);
                         }
                    } else {
                         return rhsCommander.compareTo(lhsCommander);
                    }
               }
          }
     }


     /**
      * Runs on the Timer thread each second and alternates the sub-kind label between red text on
      * a filled cell and black text on an outlined cell. Each change is posted to the handler.
      */
     private class FlashSubKindTimerTask extends TimerTask {

          private boolean state = false;
          private final WeakReference<Fragment> fragmentWeakRef;

          public FlashSubKindTimerTask(Fragment fragment) {
               this.fragmentWeakRef = new WeakReference<>(fragment);
          }

          @Override
          public void run() {

               // A tick with no alarm, no sub-kind or no live fragment changes nothing, and the
               // phase is not toggled.
               if (alarmData == null || Utils.isStringNullOrEmpty(alarmData.getSubKind()) || fragmentWeakRef.get() == null || !fragmentWeakRef.get().isAdded() ||
                       fragmentWeakRef.get().isDetached() || fragmentWeakRef.get().isRemoving())
                    return;

               if (state) {
                    handler.post(new Runnable() {
                         @Override
                         public void run() {
                              textViewSubKind.setTextColor(Color.RED);
                              textViewSubKind.setBackgroundResource(R.drawable.cell_shape_black_fill);
                         }
                    });
               } else {
                    handler.post(new Runnable() {
                         @Override
                         public void run() {
                              textViewSubKind.setTextColor(Color.BLACK);
                              textViewSubKind.setBackgroundResource(R.drawable.cell_shape_black);
                         }
                    });
               }

               // Flipping after posting makes consecutive live ticks alternate between the two
               // styles.
               state = !state;
          }
     }
}
