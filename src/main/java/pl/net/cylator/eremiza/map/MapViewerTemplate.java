package pl.net.cylator.eremiza.map;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.labels.LabelStore;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

import pl.net.cylator.eremiza.framework.BaseFragment;

/**
 * Map viewer template.
 * <p>
 * The initial map position is read from the map file if it has one, otherwise
 * it defaults to 0°N,0°E with the default zoom level.
 */
public abstract class MapViewerTemplate extends BaseFragment {
    protected MapView mapView;
    protected List<TileCache> tileCaches = new ArrayList<>();
    protected XmlRenderThemeStyleMenu renderThemeStyleMenu;
    protected PreferencesFacade preferencesFacade;

    /**
     * Create the layers for a mapView.
     */
    protected abstract void createLayers();

    /**
     * Callback to destroy additional framework controls. {@link MapView} is destroyed automatically.
     */
    protected void destroyControls() {
    }

    /**
     * Create additional views and controls.
     *
     * @param contentView to find the views.
     */
    protected void createControls(View contentView) {
        // Runs after createLayers, so the layers exist when the start position is set.
        initializePosition(mapView.getModel().mapViewPosition);
    }

    /**
     * Create additional shared caches.
     */
    protected abstract void createTileCaches();

    /**
     * Initialize a set of {@link MapView}.
     *
     * @param contentView to find the views.
     */
    protected void createMapViews(View contentView) {
        this.mapView = getMapView(contentView);
        // Restores the saved map position and zoom from the preferences that onCreate prepared, so
        // createSharedPreferences must run before this.
        this.mapView.getModel().init(preferencesFacade);
        this.mapView.setClickable(true);
        this.mapView.getMapScaleBar().setVisible(true);
        this.mapView.setBuiltInZoomControls(hasZoomControls());
        this.mapView.getMapZoomControls().setAutoHide(isZoomControlsAutoHide());
        this.mapView.getMapZoomControls().setZoomLevelMin(getZoomLevelMin());
        this.mapView.getMapZoomControls().setZoomLevelMax(getZoomLevelMax());
    }

    /**
     * Create shared preferences for the framework.
     */
    protected void createSharedPreferences() {
        // Each fragment class keeps its map state in its own preferences file, named by
        // getPersistableId.
        this.preferencesFacade = new AndroidPreferences(getActivity().getSharedPreferences(getPersistableId(), Context.MODE_PRIVATE));
    }

    /**
     * @return the name of the map file, relative to {@link #getMapFileDirectory()}.
     */
    protected abstract String getMapFileName();

    /**
     * @return the fallback position at 0°N,0°E with the default zoom level.
     */
    protected MapPosition getDefaultInitialPosition() {
        return new MapPosition(new LatLong(0, 0), getZoomLevelDefault());
    }

    /**
     * @return the user interface layout id
     */
    protected abstract int getLayoutId();

    /**
     * @return the id of the {@link MapView}
     */
    protected abstract int getMapViewId();

    /**
     * @return the percent value if a screen side (height/width) must be covered by the text.
     */
    protected float getMaxTextWidthFactor() {
        return 0.7f;
    }

    /**
     * @return minimum zoom level (0-22)
     */
    protected byte getZoomLevelMin() {
        return 6;
    }

    /**
     * @return max zoom level (0-22)
     */
    protected byte getZoomLevelMax() {
        return 18;
    }

    /**
     * @return default zoom level (0-22)
     */
    protected byte getZoomLevelDefault() {
        return 16;
    }

    /**
     * @return the screen ratio, 1 by default.
     */
    protected float getScreenRatio() {
        return 1.0f;
    }

    protected abstract XmlRenderTheme getRenderTheme();

    /**
     * @return true if the built-in zoom controls should be visible, false otherwise.
     */
    protected boolean hasZoomControls() {
        return true;
    }

    /**
     * @return true if the built-in zoom controls should be automatically hidden, false otherwise.
     */
    protected boolean isZoomControlsAutoHide() {
        return true;
    }

    /**
     * @return the root directory for map files, the external storage directory by default.
     */
    protected File getMapFileDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * @return a new instance of the current map file.
     */
    protected MapDataStore getMapFile() {
        return new MapFile(new File(getMapFileDirectory(), getMapFileName()));
    }

    /**
     * @return true if the current map file exists, false otherwise.
     */
    protected boolean getMapFileExists() {
        return new File(getMapFileDirectory(), getMapFileName()).exists();
    }

    /**
     * @return the initial position of the MapView.
     */
    protected MapPosition getInitialPosition() {
        MapDataStore mapFile = getMapFile();
        if (mapFile.startPosition() != null) {
            Byte zoom = mapFile.startZoomLevel();
            if (zoom == null) {
                zoom = getZoomLevelDefault();
            }
            MapPosition position = new MapPosition(mapFile.startPosition(), zoom);
            mapFile.close();
            return position;
        }
        mapFile.close();
        return getDefaultInitialPosition();
    }

    /**
     * @return the name of the shared preferences in which the map state is persisted.
     */
    protected String getPersistableId() {
        // Two fragments of the same class share persisted map state.
        return this.getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createSharedPreferences();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View contentView = inflater.inflate(getLayoutId(), container, false);
        createMapViews(contentView);
        createTileCaches();
        // Tile caches are created before the layers because the layers are built on top of them.
        checkPermissionsAndCreateLayersAndControls(contentView);
        return contentView;
    }

    /**
     * Creates the layers and then the controls.
     */
    protected void checkPermissionsAndCreateLayersAndControls(View contentView) {
        createLayers();
        createControls(contentView);
    }

    @Override
    public void onPause() {
        // The map position is saved on every pause so that the next createMapViews can restore it.
        mapView.getModel().save(this.preferencesFacade);
        this.preferencesFacade.save();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        destroyControls();

        // Layers are removed while the same list is being iterated.
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            mapView.getLayerManager().getLayers().remove(layer);
            layer.onDestroy();

            if (layer instanceof TileRendererLayer) {
                LabelStore labelStore = ((TileRendererLayer) layer).getLabelStore();
                if (labelStore != null) {
                    labelStore.clear();
                }
            }
        }
        // Destroying the map view comes after layer cleanup and before clearing the caches and the
        // shared bitmap memory cache.
        mapView.destroy();

        tileCaches.clear();
        AndroidGraphicFactory.clearResourceMemoryCache();

        super.onDestroyView();
    }

    /**
     * Unlike onDestroyView, this purges each cache's contents before dropping the references.
     */
    protected void purgeTileCaches() {
        for (TileCache tc : tileCaches) {
            tc.purge();
        }
        tileCaches.clear();
    }

    protected void redrawLayers() {
        mapView.getLayerManager().redrawLayers();
    }

    protected IMapViewPosition initializePosition(IMapViewPosition mapViewPosition) {
        LatLong center = mapViewPosition.getCenter();

        // 0°N,0°E is read as "no saved position", so a position saved at exactly that point is
        // also replaced by the initial position.
        if (center.equals(new LatLong(0, 0))) {
            mapViewPosition.setMapPosition(getInitialPosition());
        }

        mapViewPosition.setZoomLevelMax(getZoomLevelMax());
        mapViewPosition.setZoomLevelMin(getZoomLevelMin());
        return mapViewPosition;
    }

    protected MapView getMapView(View contentView) {
        return contentView.findViewById(getMapViewId());
    }
}
