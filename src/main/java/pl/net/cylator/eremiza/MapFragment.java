/*
 * Shows a mapsforge map for the logged-in user and overlays their firehouse marker, alarm markers,
 * SIS position markers and a navigation line to an alarm. When the offline setting is off or no
 * local map file exists, three download layers fetch tiles; otherwise tiles are rendered from
 * local .map files with an asset render theme. The tile caches live in the Operations singleton
 * and are reused by every instance. SIS positions are fetched off the UI thread by
 * ShowSiSPositionsTask, which is started in onResume, on each Timer tick and on alarm sync
 * messages, and drawn in onPostExecute. The host activity must implement IMapCallbacks, which the
 * alarm and settings buttons drive.
 */
package pl.net.cylator.eremiza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.scalebar.MetricUnitAdapter;

import pl.net.cylator.eremiza.events.ISyncMessageReceivedListener;
import pl.net.cylator.eremiza.events.SyncMessageEventObject;
import pl.net.cylator.eremiza.framework.ApiGetResponse;
import pl.net.cylator.eremiza.framework.Constants;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.map.InfoMarker;
import pl.net.cylator.eremiza.map.MapViewerTemplate;
import pl.net.cylator.eremiza.map.NavigationOverlay;
import pl.net.cylator.eremiza.map.RotateMarker;
import pl.net.cylator.eremiza.map.TmsTileSource;
import pl.net.cylator.eremiza.map.WmsTileSource;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.Gps;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.Permission;
import pl.net.cylator.eremiza.model.enums.SyncKind;

/**
 * Also serves as the render-theme menu callback, so getCategories decides which theme categories
 * the offline renderer draws.
 */
public class MapFragment extends MapViewerTemplate implements XmlRenderThemeMenuCallback {

    /**
     * Marker of the alarm being navigated to; it is separate from alarmMarkerList and is removed
     * only by stopNavigation.
     */
    private InfoMarker alarmMarker;
    /**
     * Markers drawn by showAlarmPositions; each is removed from the map and destroyed before the
     * list is refilled.
     */
    private List<Layer> alarmMarkerList;
    private IMapCallbacks activityCallbacks;
    /**
     * Alarm opened by the alarm button; in single mode the sync listener replaces it with a newer
     * or updated alarm.
     */
    private Alarm alarmData;
    private Button buttonAlarm;
    private Button buttonSettings;
    private Handler handler;
    private boolean hasFiremanPositionPermission;
    private boolean hasVehiclePositionPermission;
    /**
     * Read once in onActivityCreated; onPause and onResume use it to tell whether the download
     * layers exist.
     */
    private boolean offlineMode;
    /**
     * True when the arguments contain SINGLE_MAP_INTENT; it shows the two buttons and turns on
     * alarm tracking from sync messages.
     */
    private boolean singleMode;
    private ISisPositionsChangeListener sisListener;
    /**
     * Refresh period in milliseconds, set in createControls and never below
     * MIN_SIS_REFRESH_INTERVAL seconds.
     */
    private int sisAutoRefreshInterval;
    /**
     * Non-null only from onResume, and only with a position permission, until onPause or
     * destroyControls cancels it; the sync listener treats non-null as "auto refresh running".
     */
    private Timer sisAutoRefreshTimer;
    /**
     * SIS markers currently on the map, replaced as a whole by each showSisPositions call.
     */
    private List<Layer> sisMarkerList;
    private TextView textViewAlarmDistance;
    private NavigationOverlay navigationOverlay;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
    /**
     * Kept so destroyControls can dismiss the settings menu if it is still open.
     */
    private AlertDialog dialog;

    private SharedPreferences prefs;
    /**
     * The three download layers are created only on the online path of createLayers and stay null
     * in offline mode, which is why onPause and onResume repeat the offline test before touching
     * them.
     */
    private TileDownloadLayer mainLayer;
    private TileDownloadLayer emergencyLayer;
    private TileDownloadLayer areasLayer;

    /**
     * The host activity must implement this; onAttachToContext enforces it by casting the context.
     */
    public interface IMapCallbacks {
        void onSynchronizeTask(boolean manualSync);

        void onShowSettings();

        void onShowAboutDialog();

        void onShowAlarm(Alarm alarm);

        void onCloseApplication();
    }

    /**
     * Receives the full, unfiltered position list after each non-empty SIS refresh.
     */
    public interface ISisPositionsChangeListener {
        void onSisPositionsChange(List<Gps> gpsList);
    }

    /**
     * Fetches SIS positions in the background and draws them on the UI thread; the fragment is
     * held weakly, and both steps first check that it is still attached and not being removed.
     */
    private class ShowSiSPositionsTask extends AsyncTask<Void, Void, ArrayList<Gps>> {

        private final WeakReference<Fragment> fragmentWeakRef;
        private final Context context;

        public ShowSiSPositionsTask(Fragment fragment) {
            context = fragment.getActivity();
            fragmentWeakRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<Gps> doInBackground(Void... params) {
            ApiGetResponse response = new ApiGetResponse();
            // The kind filter follows the permissions: vehicle only gives VEHICLE, fireman only
            // gives PERSON, and both or neither pass null. The distance setting is multiplied by
            // 1000, so the default 50 becomes 50000. A detached fragment yields null, which
            // onPostExecute ignores.
            return ((fragmentWeakRef.get() != null) && fragmentWeakRef.get().isAdded() && !fragmentWeakRef.get().isDetached() && !fragmentWeakRef.get().isRemoving()) ? (hasVehiclePositionPermission && !hasFiremanPositionPermission) ?
                    Operations.getInstance().getSisPosList(prefs.getInt(getString(R.string.MAP_SHOW_SIS_DISTANCE_SETTING), 50) * 1000, BsisKind.VEHICLE, response) : ((!hasVehiclePositionPermission && hasFiremanPositionPermission) ?
                    Operations.getInstance().getSisPosList(prefs.getInt(getString(R.string.MAP_SHOW_SIS_DISTANCE_SETTING), 50) * 1000, BsisKind.PERSON, response) : Operations.getInstance().getSisPosList(prefs.getInt(getString(R.string.MAP_SHOW_SIS_DISTANCE_SETTING), 50) * 1000, null, response)) : null;
        }

        @Override
        protected void onPostExecute(ArrayList<Gps> positions) {
            // Skips drawing when the fetch returned null or the fragment was detached or removed
            // while the fetch ran.
            if ((positions != null) && (context != null) && ((fragmentWeakRef.get() != null) && fragmentWeakRef.get().isAdded() && !fragmentWeakRef.get().isDetached() && !fragmentWeakRef.get().isRemoving())) {
                showSisPositions(positions);
            }
        }
    }

    /**
     * Runs on the Timer's own thread and starts one fetch task per tick.
     */
    private class RefreshSiSPositionsTask extends TimerTask {
        @Override
        public void run() {
            new ShowSiSPositionsTask(MapFragment.this).execute();
        }
    }

    /**
     * Reacts to sync messages: alarm messages trigger an immediate SIS refresh, and in single mode
     * they keep alarmData and the alarm markers current.
     */
    private ISyncMessageReceivedListener syncMessageReceivedListener = new ISyncMessageReceivedListener() {
        @Override
        public void onNewSyncMessageReceived(SyncMessageEventObject args) {
            // The refresh runs only while the auto-refresh timer exists, that is, between onResume
            // and onPause, and only with a position permission. It is posted to the handler so the
            // AsyncTask is started from the main thread.
            if (((args.getSyncMessage().getSyncKind() == SyncKind.ALARM) || (args.getSyncMessage().getSyncKind() == SyncKind.ALARM_STATUS)) && (sisAutoRefreshTimer != null) && (hasFiremanPositionPermission || hasVehiclePositionPermission)) {
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        new ShowSiSPositionsTask(MapFragment.this).execute();
                    }
                });
            }
            if (singleMode) {
                if (args.getSyncMessage().getAlarm() != null) { // nowy alarm
                    // The incoming alarm is taken when none is held, when it has the same id (an
                    // updated copy), or when it was acquired later than the held one.
                    if ((alarmData == null) || (args.getSyncMessage().getAlarm().getId().equals(alarmData.getId())) || (args.getSyncMessage().getAlarm().getAquired().after(alarmData.getAquired()))) {
                        alarmData = args.getSyncMessage().getAlarm();
                    }
                } else if ((args.getSyncMessage().getSyncKind() == SyncKind.ALARM) && Operations.getInstance().getCurrentUser() != null) {
                    final List<Alarm> alarmList = new DatabaseAdapter(getActivity()).getAlarmList(Operations.getInstance().getCurrentUser().getBsisOuId(), Constants.ALARM_DOWNLOAD_COUNT, 0);
                    if (alarmList.size() > 0) {
                        alarmData = alarmList.get(0);
                    }
                    // The markers are changed through the handler because they are map layers and
                    // must be changed on the main thread.
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            showAlarmPositions(alarmList);
                        }
                    });
                }
            }
        }
    };

    /**
     * An empty argument bundle is always present, so callers can put SINGLE_MAP_INTENT or
     * ALARM_INTENT into getArguments() before the fragment is attached.
     */
    public MapFragment() { setArguments(new Bundle()); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs on the main thread, so anything posted to this handler
        // runs there.
        handler = new Handler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs prefs, which createSharedPreferences sets.
        offlineMode = prefs.getBoolean(getString(R.string.MAP_USE_OFFLINE_SETTING), false);
        // getArguments is never null here because the constructor sets an empty bundle, but the
        // check keeps the test valid if the arguments are replaced.
        singleMode = (getArguments() != null) && getArguments().containsKey(Constants.SINGLE_MAP_INTENT);
        // Registered here and removed in destroyControls.
        Operations.getInstance().addSyncMessageReceivedListener(syncMessageReceivedListener);
        // Without a logged-in user both permission flags stay false, so onResume starts no SIS
        // polling.
        if (Operations.getInstance().getCurrentUser() != null) {
            hasFiremanPositionPermission = Operations.getInstance().getCurrentUser().hasPermission(Permission.MAP_FIREMAN_POSITION);
            hasVehiclePositionPermission = Operations.getInstance().getCurrentUser().hasPermission(Permission.MAP_VEHICLE_POSITION);
            if (singleMode) {
                final List<Alarm> alarmList = new DatabaseAdapter(getActivity()).getAlarmList(Operations.getInstance().getCurrentUser().getBsisOuId(), Constants.ALARM_DOWNLOAD_COUNT, 0);
                if (alarmList.size() > 0) {
                    alarmData = alarmList.get(0);
                    showAlarmPositions(alarmList);
                }
                // Positioning is delayed 150 ms and checks again that the fragment is attached,
                // since the runnable may fire after it has been detached.
                mapView.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        if (isAdded() && !isDetached() && !isRemoving()) {
                            mapView.getModel().mapViewPosition.setZoomLevel((byte) prefs.getInt(getString(R.string.MAP_NORMAL_ZOOM_LEVEL_SETTING), 12));
                            if ((Operations.getInstance().getCurrentUser() != null) && (Operations.getInstance().getCurrentUser().getBsisOuLatitude() != null) && (Operations.getInstance().getCurrentUser().getBsisOuLongitude() != null)) {
                                mapView.getModel().mapViewPosition.setCenter(new LatLong(Operations.getInstance().getCurrentUser().getBsisOuLatitude(), Operations.getInstance().getCurrentUser().getBsisOuLongitude()));
                            } else {
                                // Fixed fallback centre, the same one getDefaultInitialPosition
                                // uses.
                                mapView.getModel().mapViewPosition.setCenter(new LatLong(52.06916666, 19.48055555));
                            }
                        }
                    }
                }, 150);
            }
        }
        buttonAlarm.setVisibility(singleMode ? View.VISIBLE : View.GONE);
        buttonSettings.setVisibility(singleMode ? View.VISIBLE : View.GONE);

        // An alarm passed under ALARM_INTENT starts navigation as soon as the activity exists.
        if ((getArguments() != null) && getArguments().containsKey(Constants.ALARM_INTENT)) {
            startNavigation(getArguments().getParcelable(Constants.ALARM_INTENT));
        }
    }

    @Override
    protected void onAttachToContext(Context context) {
        // The ClassCastException is rethrown with a message that names the required interface.
        try {
            activityCallbacks = (IMapCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement IMapCallbacks.");
        }
    }

    public void onDetach() {
        super.onDetach();
        // Cleared so the button and menu handlers, which check for null, do nothing once the
        // fragment is detached.
        activityCallbacks = null;
    }

    /**
     * Pauses the download layers only when they exist. A cancelled Timer cannot be rescheduled, so
     * the field is set to null and onResume creates a new one.
     */
    @Override
    public void onPause() {
        if (!offlineMode || !getMapFileExists()) {
            mainLayer.onPause();
            emergencyLayer.onPause();
            areasLayer.onPause();
        }
        if (sisAutoRefreshTimer != null) {
            sisAutoRefreshTimer.cancel();
            sisAutoRefreshTimer = null;
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (prefs.getBoolean(getString(R.string.MAP_SHOW_SCALE_SETTING), false)) {
            mapView.getMapScaleBar().setVisible(true);
        } else {
            mapView.getMapScaleBar().setVisible(false);
        }
        // Emergency tiles are shown by default and operating areas are hidden by default; both
        // follow the settings on each resume.
        if (!offlineMode || !getMapFileExists()) {
            mainLayer.onResume();
            emergencyLayer.onResume();
            areasLayer.onResume();
            if (prefs.getBoolean(getString(R.string.MAP_SHOW_EMERGENCY_SETTING), true)) {
                emergencyLayer.setVisible(true);
            } else {
                emergencyLayer.setVisible(false);
            }
            if (prefs.getBoolean(getString(R.string.MAP_SHOW_OPERATING_AREAS_SETTING), false)) {
                areasLayer.setVisible(true);
            } else {
                areasLayer.setVisible(false);
            }
        }
        // One fetch runs at once, then the timer repeats it; its first tick also waits one
        // interval, so with the default 30 s refreshes come at 0, 30, 60 s and so on.
        if (hasFiremanPositionPermission || hasVehiclePositionPermission) {
            new ShowSiSPositionsTask(this).execute();
            sisAutoRefreshTimer = new Timer();
            sisAutoRefreshTimer.schedule(new RefreshSiSPositionsTask(), sisAutoRefreshInterval, sisAutoRefreshInterval);
        } else {
            // Without a permission, any SIS markers left from an earlier session are removed and
            // destroyed.
            for (final Layer layer : sisMarkerList) {
                mapView.getLayerManager().getLayers().remove(layer);
                layer.onDestroy();
            }
            sisMarkerList.clear();
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void setSisPositionsChangeListener(ISisPositionsChangeListener listener) {
        sisListener = listener;
    }

    private class ButtonAlarmOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Does nothing when no alarm is known yet or the fragment is detached.
            if ((alarmData != null) && (activityCallbacks != null)) {
                activityCallbacks.onShowAlarm(alarmData);
            }
        }
    }

    private class ButtonSettingsOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The order of these labels must match the case numbers in the switch below; change
            // both together.
            CharSequence options[] = new CharSequence[] {
                    getString(R.string.title_section_settings),
                    getString(R.string.action_synchronize_data),
                    getString(R.string.action_about),
                    getString(R.string.action_logout),
                    getString(R.string.action_close)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_option);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    if (activityCallbacks != null) {
                        switch (position) {
                            case 0:
                                activityCallbacks.onShowSettings();
                                break;
                            case 1:
                                activityCallbacks.onSynchronizeTask(true);
                                break;
                            case 2:
                                activityCallbacks.onShowAboutDialog();
                                break;
                            case 3:
                                // Logout is handled by Operations directly, not through the
                                // activity callbacks.
                                Operations.getInstance().logout(false, null);
                                break;
                            case 4:
                                activityCallbacks.onCloseApplication();
                                break;
                        }
                    }
                }
            });
            // The dialog is kept so destroyControls can dismiss it.
            dialog = builder.show();
        }
    }

    /**
     * Wires the buttons and zoom controls and sets up the SIS state; prefs must already be set by
     * createSharedPreferences.
     */
    protected void createControls(View rootView) {
        super.createControls(rootView);
        buttonAlarm = rootView.findViewById(R.id.buttonAlarm);
        buttonAlarm.setOnClickListener(new ButtonAlarmOnClickListener());
        buttonSettings = rootView.findViewById(R.id.buttonSettings);
        buttonSettings.setOnClickListener(new ButtonSettingsOnClickListener());
        textViewAlarmDistance = rootView.findViewById(R.id.textViewAlarmDistance);
        mapView.setBuiltInZoomControls(true);
        mapView.getMapZoomControls().setZoomControlsGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE, null);
        // Setting in seconds with a default of 30, raised to the minimum if lower and then
        // converted to milliseconds, so 30 becomes 30000.
        int refreshInterval = prefs.getInt(getString(R.string.MAP_SIS_REFRESH_INTERVAL_SETTING), 30);
        if (refreshInterval < Constants.MIN_SIS_REFRESH_INTERVAL) {
            refreshInterval = Constants.MIN_SIS_REFRESH_INTERVAL;
        }
        sisAutoRefreshInterval = refreshInterval * 1000;
        // Both lists are created here, and onResume and the show methods rely on them not being
        // null.
        sisMarkerList = new ArrayList<>();
        alarmMarkerList = new ArrayList<>();
    }

    /**
     * Stops everything that could call back into a destroyed view: sync messages, timer ticks and
     * the open menu dialog.
     */
    protected void destroyControls() {
        super.destroyControls();
        Operations.getInstance().removeSyncMessageReceivedListener(syncMessageReceivedListener);
        if (sisAutoRefreshTimer != null) {
            sisAutoRefreshTimer.cancel();
            sisAutoRefreshTimer = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected int getMapViewId() {
        return R.id.mapView;
    }

    /**
     * Any exception from the template's stored position falls back to the default position.
     */
    protected MapPosition getInitialPosition() {
        try {
            return super.getInitialPosition();
        } catch (Exception ex) {
            return getDefaultInitialPosition();
        }
    }

    /**
     * Centres on the user's firehouse when its coordinates are known, else on the fixed fallback
     * point, using the normal zoom setting (default 12).
     */
    protected MapPosition getDefaultInitialPosition() {
        if ((Operations.getInstance().getCurrentUser() != null) && (Operations.getInstance().getCurrentUser().getBsisOuLatitude() != null) && (Operations.getInstance().getCurrentUser().getBsisOuLongitude() != null)) {
            return new MapPosition(new LatLong(Operations.getInstance().getCurrentUser().getBsisOuLatitude(), Operations.getInstance().getCurrentUser().getBsisOuLongitude()), (byte) prefs.getInt(getString(R.string.MAP_NORMAL_ZOOM_LEVEL_SETTING), 12));
        } else {
            return new MapPosition(new LatLong(52.06916666, 19.48055555), (byte) prefs.getInt(getString(R.string.MAP_NORMAL_ZOOM_LEVEL_SETTING), 12));
        }
    }

    /**
     * Builds the layer stack in drawing order: base tiles, operating areas, emergencies, then the
     * firehouse marker on top. Cache indexes 0, 1 and 2 match the order used in createTileCaches.
     */
    @Override
    protected void createLayers() {
        if (!prefs.getBoolean(getString(R.string.MAP_USE_OFFLINE_SETTING), false) || !getMapFileExists()) {
            String wmsPath = prefs.getString(getString(R.string.MAP_ALT_WMS_PATH_SETTING), "");
            String wmsLayer = prefs.getString(getString(R.string.MAP_ALT_WMS_LAYER_SETTING), "");
            boolean wms3857Projection = prefs.getBoolean(getString(R.string.MAP_ALT_WMS_3857_PROJECTION_SETTING), true);
            // The default TMS base map is used unless the default-WMS setting is off and both a
            // WMS path that is a valid URL and a layer name are set.
            if (prefs.getBoolean(getString(R.string.MAP_USE_DEFAULT_WMS_SETTING), true) || Utils.isStringNullOrEmpty(wmsPath) || Utils.isStringNullOrEmpty(wmsLayer) || !Utils.isUrlCorrect(wmsPath)) {
                TmsTileSource tileSource = new TmsTileSource(new String[]{"tiles.example"}, 443);
                tileSource.setName("TMS_CYLATOR")
                        .setAlpha(false)
                        .setBaseUrl("/tiles/base/")
                        .setExtension("png")
                        .setParallelRequestsLimit(8)
                        .setProtocol("https")
                        .setTileSize(256)
                        .setZoomLevelMax((byte) 18)
                        .setZoomLevelMin((byte) 6);

                mainLayer = new TileDownloadLayer(Operations.getInstance().getMapTileCaches().get(0), mapView.getModel().mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE);
            } else {
                // Host, port, path and scheme of the WMS URL become the tile source's server,
                // port, base URL and protocol.
                Uri wmsUri = Uri.parse(wmsPath);
                // The scheme's default port (443 for https, else 80) is used when the WMS URL has
                // no explicit port, because Uri.getPort returns -1 in that case.
                WmsTileSource tileSource = new WmsTileSource(new String[]{wmsUri.getHost()}, wmsUri.getPort() > 0 ? wmsUri.getPort() : ("https".equalsIgnoreCase(wmsUri.getScheme()) ? 443 : 80));
                tileSource.setName(wmsLayer)
                        .setAlpha(false)
                        .setBaseUrl(wmsUri.getPath())
                        .setExtension("png")
                        .setParallelRequestsLimit(8)
                        .setProtocol(wmsUri.getScheme())
                        .setTileSize(256)
                        .setZoomLevelMax((byte) 18)
                        .setZoomLevelMin((byte) 6)
                        .setTransparent(false)
                        .setProjectionKind(wms3857Projection ? "EPSG:3857" : "EPSG:4326")
                        .setServiceName("WMS").setLayerName(wmsLayer);

                mainLayer = new TileDownloadLayer(Operations.getInstance().getMapTileCaches().get(0), mapView.getModel().mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE);
            }

            mapView.getLayerManager().getLayers().add(mainLayer);
            // The zoom range matches the 6 to 18 range of all three tile sources.
            mapView.getModel().mapViewPosition.setZoomLevelMin((byte) 6);
            mapView.getModel().mapViewPosition.setZoomLevelMax((byte) 18);

            TmsTileSource tileSourceAreas = new TmsTileSource(new String[]{"tiles.example"}, 443);
            tileSourceAreas.setName("TMS_CYLATOR_REJONY")
                    .setAlpha(true)
                    .setBaseUrl("/tiles/psp-regions/")
                    .setExtension("png")
                    .setParallelRequestsLimit(8)
                    .setProtocol("https")
                    .setTileSize(256)
                    .setZoomLevelMax((byte) 18)
                    .setZoomLevelMin((byte) 6);

            // Semi-transparent (alpha) overlay drawn above the base map, using cache index 1.
            areasLayer = new TileDownloadLayer(Operations.getInstance().getMapTileCaches().get(1), mapView.getModel().mapViewPosition, tileSourceAreas, AndroidGraphicFactory.INSTANCE);
            mapView.getLayerManager().getLayers().add(areasLayer);

            TmsTileSource tileSourceEmergencies = new TmsTileSource(new String[]{"tiles.example"}, 443);
            tileSourceEmergencies.setName("TMS_CYLATOR_EMERGENCY")
                    .setAlpha(true)
                    .setBaseUrl("/tiles/emergency/")
                    .setExtension("png")
                    .setParallelRequestsLimit(8)
                    .setProtocol("https")
                    .setTileSize(256)
                    .setZoomLevelMax((byte) 18)
                    .setZoomLevelMin((byte) 6);

            // Added after the areas layer, so emergency tiles draw above the operating areas,
            // using cache index 2.
            emergencyLayer = new TileDownloadLayer(Operations.getInstance().getMapTileCaches().get(2), mapView.getModel().mapViewPosition, tileSourceEmergencies, AndroidGraphicFactory.INSTANCE);
            mapView.getLayerManager().getLayers().add(emergencyLayer);
        } else {
            // Offline rendering from the local map files uses only cache index 0 and allows zoom 5
            // to 20.
            TileRendererLayer tileRendererLayer = new TileRendererLayer(Operations.getInstance().getMapTileCaches().get(0), getMapFile(), mapView.getModel().mapViewPosition, false, true, false, AndroidGraphicFactory.INSTANCE);
            tileRendererLayer.setXmlRenderTheme(getRenderTheme());
            mapView.getLayerManager().getLayers().add(tileRendererLayer);
            mapView.getModel().mapViewPosition.setZoomLevelMin((byte) 5);
            mapView.getModel().mapViewPosition.setZoomLevelMax((byte) 20);
        }

        // Added last, so it is the top layer when the map is built; startNavigation inserts its
        // layers just below whatever layer is last.
        if (Operations.getInstance().getCurrentUser() != null && Operations.getInstance().getCurrentUser().getBsisOuLatitude() != null && Operations.getInstance().getCurrentUser().getBsisOuLongitude() != null) {
            Bitmap firehouseMarker = AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(getActivity(), R.drawable.marker_firehouse));
            mapView.getLayerManager().getLayers().add(new RotateMarker(new LatLong(Operations.getInstance().getCurrentUser().getBsisOuLatitude(), Operations.getInstance().getCurrentUser().getBsisOuLongitude()), firehouseMarker, 0, 0));
        }
    }

    /**
     * Rebuilds the shared caches only when their count does not fit the mode, three for online and
     * one for offline. Matching counts reuse the existing caches, so tiles survive across fragment
     * instances.
     */
    @Override
    protected void createTileCaches() {
        if (!prefs.getBoolean(getString(R.string.MAP_USE_OFFLINE_SETTING), false) || !getMapFileExists()) {
            if (Operations.getInstance().getMapTileCaches().size() != 3) {
                for (TileCache tileCache : Operations.getInstance().getMapTileCaches())
                    tileCache.destroy();
                // Old caches are destroyed before the list is cleared, so switching modes releases
                // their resources.
                Operations.getInstance().getMapTileCaches().clear();
                Operations.getInstance().getMapTileCaches().add(Utils.createTileCache(getActivity(), "TMS_CYLATOR", mapView.getModel().displayModel.getTileSize(), getScreenRatio(), mapView.getModel().frameBufferModel.getOverdrawFactor()));
                Operations.getInstance().getMapTileCaches().add(Utils.createTileCache(getActivity(), "TMS_CYLATOR_REJONY", mapView.getModel().displayModel.getTileSize(), getScreenRatio(), mapView.getModel().frameBufferModel.getOverdrawFactor()));
                Operations.getInstance().getMapTileCaches().add(Utils.createTileCache(getActivity(), "TMS_CYLATOR_EMERGENCY", mapView.getModel().displayModel.getTileSize(), getScreenRatio(), mapView.getModel().frameBufferModel.getOverdrawFactor()));
            }
        } else {
            if (Operations.getInstance().getMapTileCaches().size() != 1) {
                for (TileCache tileCache : Operations.getInstance().getMapTileCaches())
                    tileCache.destroy();
                Operations.getInstance().getMapTileCaches().clear();
                Operations.getInstance().getMapTileCaches().add(Utils.createTileCache(getActivity(), getPersistableId(), mapView.getModel().displayModel.getTileSize(), getScreenRatio(), mapView.getModel().frameBufferModel.getOverdrawFactor()));
            }
        }
    }

    @Override
    protected void purgeTileCaches() {
    }

    @Override
    protected String getMapFileName() { return "poland.map"; }

    /**
     * Combines poland.map with every other .map file in the same directory; RETURN_ALL returns
     * data from all of them. Only poland.map supplies the start zoom level and start position.
     */
    protected MapDataStore getMapFile() {
        final MultiMapDataStore map = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
        map.addMapDataStore(new MapFile(new File(getMapFileDirectory(), getMapFileName())), true, true);
        FilenameFilter filefilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Excludes the main file, which is already added, so it is not read twice.
                return (!getMapFileName().equals(filename)) && (filename.endsWith(".map"));
            }
        };
        File[] providerList = getMapFileDirectory().listFiles(filefilter);
        for (final File f : providerList) {
            map.addMapDataStore(new MapFile(f), false, false);
        }
        return map;
    }

    protected File getMapFileDirectory() {
        // A fixed "Cylator" folder at the root of external storage.
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Cylator");
    }

    @Override
    protected int getLayoutId() { return R.layout.fragment_map; }

    @Override
    protected XmlRenderTheme getRenderTheme() {
        return getMapRenderTheme(getActivity(), this);
    }

    /**
     * Called by the render theme while it loads; the menu is stored for the template and the
     * categories come from the saved preferences.
     */
    public Set<String> getCategories(XmlRenderThemeStyleMenu renderThemeStyleMenu) {
        this.renderThemeStyleMenu = renderThemeStyleMenu;
        return getMapCategories(this.renderThemeStyleMenu, prefs);
    }

    /**
     * The style layer is chosen by the preference stored under the menu id, falling back to the
     * menu default, and null is returned when no layer has that id. Each overlay whose preference
     * is on (or, with no preference, is enabled by default) adds its categories.
     */
    public static Set<String> getMapCategories(XmlRenderThemeStyleMenu renderThemeStyleMenu, SharedPreferences prefs) {
        XmlRenderThemeStyleLayer renderThemeStyleLayer = renderThemeStyleMenu.getLayer(prefs.getString(renderThemeStyleMenu.getId(), renderThemeStyleMenu.getDefaultValue()));
        if (renderThemeStyleLayer == null) {
            return null;
        }
        Set<String> categories = renderThemeStyleLayer.getCategories();
        for (XmlRenderThemeStyleLayer overlay: renderThemeStyleLayer.getOverlays()) {
            if (prefs.getBoolean(overlay.getId(), overlay.isEnabled())) {
                categories.addAll(overlay.getCategories());
            }
        }
        return categories;
    }

    /**
     * Loads the theme from assets; on any failure it logs the exception and returns null.
     */
    public static XmlRenderTheme getMapRenderTheme(Context context, XmlRenderThemeMenuCallback callback) {
        try {
            return new AssetsRenderTheme(context, "", "renderthemes/rendertheme-v4.xml", callback);
        } catch (Exception ex) {
            Utils.log(ex);
            return null;
        }
    }

    @Override
    protected void createSharedPreferences() {
        super.createSharedPreferences();
        // Every setting read in this fragment comes from this default preferences file.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * False also once the view is destroyed, as the destroyed map view stays in mapView.
     */
    public boolean isViewCreated() {
        return mapView != null && getView() != null;
    }

    /**
     * Can be called when no navigation is shown; each layer is removed, destroyed and cleared, and
     * the distance text is emptied.
     */
    public void stopNavigation() {
        Layers layers = mapView.getLayerManager().getLayers();
        if (alarmMarker != null) {
            layers.remove(alarmMarker);
            alarmMarker.onDestroy();
            alarmMarker = null;
        }
        if (navigationOverlay != null) {
            layers.remove(navigationOverlay);
            navigationOverlay.onDestroy();
            navigationOverlay = null;
        }
        textViewAlarmDistance.setText("");
    }

    public void startNavigation(final Alarm alarm) {
        // Clears any previous navigation first, so at most one overlay and one alarm marker exist.
        stopNavigation();
        final LatLong alarmPosition = alarm.getLatLong();
        final Location currentLocation = Operations.getInstance().getCurrentLocation();
        if (alarmPosition == null) {
            // An alarm without coordinates only shows a long toast and adds nothing to the map.
            Toast.makeText(getActivity(), "Alarm nie posiada lokalizacji.\nNawigacja jest niemożliwa!", Toast.LENGTH_LONG).show();
        } else {
            Paint lineOverlayPaint = AndroidGraphicFactory.INSTANCE.createPaint();
            lineOverlayPaint.setColor(Color.RED);
            lineOverlayPaint.setStrokeWidth(4);
            lineOverlayPaint.setStyle(Style.STROKE);
            // The overlay writes into textViewAlarmDistance and is given the alarm's time cost
            // text.
            navigationOverlay = new NavigationOverlay(lineOverlayPaint, AndroidGraphicFactory.INSTANCE, textViewAlarmDistance, alarm.getTimeCostString());

            if (currentLocation != null) {
                navigationOverlay.setStartPoint(NavigationOverlay.locationToLatLong(currentLocation));
            } else {
                // Without a current location the line starts and ends at the alarm, so only the
                // marker is visible.
                navigationOverlay.setStartPoint(alarmPosition);
            }
            navigationOverlay.setDestinationPoint(alarmPosition);
            // Each insert goes at size minus one, just below the current top layer. With [main,
            // areas, emergency, firehouse], the overlay lands at index 3 and the marker at index
            // 4, giving [..., overlay, marker, firehouse].
            mapView.getLayerManager().getLayers().add(mapView.getLayerManager().getLayers().size() - 1, navigationOverlay);

            alarmMarker = getAlarmMarker(alarm, true);
            mapView.getLayerManager().getLayers().add(mapView.getLayerManager().getLayers().size() - 1, alarmMarker);

            // After 150 ms, if still attached, the view is fitted around both points. For an alarm
            // at (50.0, 20.0) and a location at (50.2, 19.8) the box spans 50.0 to 50.2 and 19.8
            // to 20.0, is centred at (50.1, 19.9), and zoomForBounds picks the zoom that fits it.
            mapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !isDetached() && !isRemoving()) {
                        if (currentLocation != null) {
                            BoundingBox boundingBox = new BoundingBox(
                                    Math.min(alarmPosition.getLatitude(), currentLocation.getLatitude()),
                                    Math.min(alarmPosition.getLongitude(), currentLocation.getLongitude()),
                                    Math.max(alarmPosition.getLatitude(), currentLocation.getLatitude()),
                                    Math.max(alarmPosition.getLongitude(), currentLocation.getLongitude()));

                            MapPosition mapPosition = new MapPosition(boundingBox.getCenterPoint(), LatLongUtils.zoomForBounds(mapView.getModel().mapViewDimension.getDimension(), boundingBox, mapView.getModel().displayModel.getTileSize()));
                            mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
                        } else {
                            // Without a location the view centres on the alarm at the alarm zoom
                            // setting (default 14).
                            mapView.getModel().mapViewPosition.setZoomLevel((byte) prefs.getInt(getString(R.string.MAP_ALARM_ZOOM_LEVEL_SETTING), 14));
                            mapView.getModel().mapViewPosition.setCenter(alarmMarker.getPosition());
                        }
                    }
                }
            }, 150);
        }
    }

    /**
     * The title is the address, or the name when there is no address; the description is the
     * acquire time plus " (shortcut)" when a shortcut exists, e.g. "P" becomes " (P)", with the
     * name on a second line when an address is the title. isLast picks red icons, otherwise gray
     * ones.
     */
    private InfoMarker getAlarmMarker(Alarm alarm, boolean isLast) {
        String title;
        String description;
        String address = alarm.getAddress();
        String subKindShortcut = alarm.getSubKindShortcut();
        String shortcut = !Utils.isStringNullOrEmpty(subKindShortcut) ? " (" + subKindShortcut + ")" : "";
        if (!Utils.isStringNullOrEmpty(address)) {
            title = address;
            description = sdf.format(alarm.getAquired()) + shortcut + "\n" + alarm.getBsisName();
        } else {
            title = alarm.getBsisName();
            description = sdf.format(alarm.getAquired()) + shortcut;
        }
        InfoMarker alarmMarker = new InfoMarker(getActivity());
        alarmMarker.setTitle(title);
        alarmMarker.setDescription(description);
        alarmMarker.setLatLong(alarm.getLatLong());
        alarmMarker.setMarker(ContextCompat.getDrawable(getActivity(), isLast ? R.drawable.marker_alarm_red_small : R.drawable.marker_alarm_gray_small));
        alarmMarker.setImage(ContextCompat.getDrawable(getActivity(), isLast ? R.drawable.marker_alarm_red_big : R.drawable.marker_alarm_gray_big));
        return alarmMarker;
    }

    /**
     * Synchronized, and replaces every previous SIS marker each time it runs.
     */
    private synchronized void showSisPositions(List<Gps> positions) {
        for (final Layer layer : sisMarkerList) {
            mapView.getLayerManager().getLayers().remove(layer);
            layer.onDestroy();
        }
        sisMarkerList.clear();

        Location currentLocation = Operations.getInstance().getCurrentLocation();
        Date now = Calendar.getInstance().getTime();
        for (Gps entry: positions) {
            // Vehicles are always shown; any other entry, such as a person, only with CONFIRMED
            // status.
            if ((entry.getBsisKind() == BsisKind.VEHICLE) || ((entry.getAlarmStatus() != null) && (entry.getAlarmStatus() == AlarmNotificationStatus.CONFIRMED))) {
                InfoMarker marker = new InfoMarker(getActivity());
                marker.setTitle(entry.getBsisName());
                marker.setDescription(entry.getDescription(currentLocation, now, true));
                marker.setLatLong(new LatLong(entry.getLatitude(), entry.getLongitude()));

                int markerResource = R.drawable.marker_orange_round;
                // Colour rules in order: confirmed is green, declined is red, a GPS fix older than
                // one hour is gray, anything else is orange.
                if ((entry.getAlarmStatus() != null) && (entry.getAlarmStatus() == AlarmNotificationStatus.CONFIRMED)) {
                    markerResource = R.drawable.marker_green_round;
                } else if ((entry.getAlarmStatus() != null) && (entry.getAlarmStatus() == AlarmNotificationStatus.DECLINED)) {
                    markerResource = R.drawable.marker_red_round;
                } else if (entry.getGpsTime() != null && ((Calendar.getInstance().getTimeInMillis() - entry.getGpsTime().getTime()) > (60 * 60 * 1000))) {
                    markerResource = R.drawable.marker_gray_round;
                }
                // The icon is built from the entry's course, the chosen colour and its short
                // description.
                marker.setMarker(Utils.getMarkerIcon(getResources(), entry.getCourse(), markerResource, entry.getMarkerShortDescription()));
                if (entry.getBsisKind() == BsisKind.PERSON) {
                    marker.setImage(ContextCompat.getDrawable(getActivity(), R.drawable.marker_sis_firefighter));
                } else {
                    marker.setImage(ContextCompat.getDrawable(getActivity(), R.drawable.marker_sis_lorry));
                }
                sisMarkerList.add(marker);
            }
        }
        if (sisMarkerList.size() > 0) {
            mapView.getLayerManager().getLayers().addAll(sisMarkerList);
        }
        // The listener gets every fetched position, including those filtered out above, and is not
        // called for an empty list.
        if ((sisListener != null) && (positions.size() > 0)) {
            sisListener.onSisPositionsChange(positions);
        }
    }

    /**
     * Synchronized, and replaces all alarm markers; alarms without coordinates are skipped.
     */
    private synchronized void showAlarmPositions(List<Alarm> positions) {
        for (final Layer layer : alarmMarkerList) {
            mapView.getLayerManager().getLayers().remove(layer);
            layer.onDestroy();
        }
        alarmMarkerList.clear();

        // The first alarm that has coordinates is drawn red and every later one gray, so if the
        // first alarm has no location, the next located one is red.
        boolean isLast = true;
        for (Alarm entry: positions) {
            if (entry.getLatLong() != null) {
                alarmMarkerList.add(getAlarmMarker(entry, isLast));
                isLast = false;
            }
        }
        if (alarmMarkerList.size() > 0) {
            mapView.getLayerManager().getLayers().addAll(alarmMarkerList);
        }
    }
}
