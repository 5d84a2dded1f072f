/*
 * Tests the map screen after a login through ScreensTest: which layers and markers the MapView
 * holds, the colours of alarm markers, the offset drawing of RotateMarker, which position requests
 * go out for a user's permissions, and which tile source the map picks from the WMS preferences.
 * Native graphics mode lets tests read marker bitmaps pixel by pixel. Helpers take the layers from
 * the shown fragment's MapView, filter InfoMarkers by title and read the tile source from
 * TileDownloadLayer by reflection. paths drains the requests the server has recorded, so each call
 * sees only those that came after the previous one.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.model.DisplayModel;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import pl.net.cylator.eremiza.map.InfoMarker;
import pl.net.cylator.eremiza.map.RotateMarker;
import pl.net.cylator.eremiza.map.TmsTileSource;
import pl.net.cylator.eremiza.map.WmsTileSource;

/** J4: the map screen's layers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    /**
     * JUnit makes a new instance per test method, so each test gets a fresh Device with reset
     * singletons.
     */
    private final Device device = new Device();
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        ScreensTest.close(device, server);
    }

    static List<Layer> layers(Fragment map) {
        List<Layer> layers = new ArrayList<>();
        // Any other fragment, or one without a view yet, gives an empty list.
        if (map instanceof MapFragment && map.getView() != null) {
            ((MapView) map.getView().findViewById(R.id.mapView)).getLayerManager().getLayers().forEach(layers::add);
        }
        return layers;
    }

    /** The info markers on the shown map whose title contains the text. */
    static List<InfoMarker> markers(MainActivity main, String title) {
        List<InfoMarker> markers = new ArrayList<>();
        for (Layer layer : layers(ScreensTest.shown(main))) {
            // Titles match by substring, so "GBA" also matches longer titles containing it.
            if (layer instanceof InfoMarker && ((InfoMarker) layer).getTitle().contains(title)) {
                markers.add((InfoMarker) layer);
            }
        }
        return markers;
    }

    private static int colour(InfoMarker marker) {
        android.graphics.Bitmap bitmap = AndroidGraphicFactory.getBitmap(marker.getBitmap());
        // Centre pixel of the marker's bitmap, as an ARGB int.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static Object tileSource(Fragment map) throws Exception {
        Field field = TileDownloadLayer.class.getDeclaredField("tileSource");
        field.setAccessible(true);
        // tileSource is private in TileDownloadLayer; this reads it from the first layer, so the
        // tile layer must come first and an empty layer list throws.
        return field.get(layers(map).get(0));
    }

    /** The paths of the requests received since the last look that contain the part. */
    private List<String> paths(String part) {
        List<String> paths = new ArrayList<>();
        try {
            // A zero timeout makes takeRequest return null once the queue is empty, so the loop
            // never blocks; requests that don't match are taken and dropped too.
            for (RecordedRequest request; (request = server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
                if (request.getPath().contains(part)) {
                    paths.add(request.getPath());
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return paths;
    }

    @Test
    public void mapShowsStationNewestAlarmsAndPositions() throws Exception {
        server = ScreensTest.server();
        MainActivity main = ScreensTest.login(device, server);
        assertTrue(device.waitFor(() -> markers(main, "GBA").size() == 1));
        List<Layer> layers = layers(ScreensTest.shown(main));
        assertTrue(tileSource(ScreensTest.shown(main)) instanceof TmsTileSource);
        assertTrue(layers.stream().anyMatch(l -> l.getClass() == RotateMarker.class && ((RotateMarker) l).getLatLong().equals(new LatLong(52.08, 21.24))));
        // The newest alarm red, the older ones grey.
        int newest = colour(markers(main, "Polna").get(0));
        // Red above 150 and green below 100 counts as red.
        assertTrue(Color.red(newest) > 150 && Color.green(newest) < 100);
        for (String street : new String[]{"Leśna", "Długa"}) {
            int older = colour(markers(main, street).get(0));
            // Grey means red and green within 30 of each other, and not fully transparent.
            assertTrue(Math.abs(Color.red(older) - Color.green(older)) < 30 && Color.alpha(older) > 0);
        }
        // Both permissions: both kinds asked for; vehicles and confirmed rescuers drawn.
        assertEquals(1, markers(main, "Jan").size());
        assertEquals(0, markers(main, "Adam").size());
        // With both permissions, the first position request carries no kind= parameter.
        assertFalse(paths("GetSisPosList").get(0).contains("kind="));
        // A marker made with offsets is drawn shifted by them.
        Bitmap dot = AndroidGraphicFactory.INSTANCE.createBitmap(2, 2);
        dot.setBackgroundColor(Color.RED);
        RotateMarker marker = new RotateMarker(new LatLong(0, 0), dot, 10, 20);
        marker.setDisplayModel(new DisplayModel());
        Bitmap target = AndroidGraphicFactory.INSTANCE.createBitmap(100, 100);
        Canvas canvas = AndroidGraphicFactory.INSTANCE.createCanvas();
        canvas.setBitmap(target);
        // At zoom 0 the map is 256 pixels wide: (0, 0) lies at (50, 50) of the canvas, the dot's corner at (49, 49), moved to (59, 69).
        marker.draw(null, (byte) 0, canvas, new Point(78, 78));
        assertEquals(Color.RED, AndroidGraphicFactory.getBitmap(target).getPixel(59, 69));
        // The unshifted corner stays transparent, so the dot was moved and not drawn at both
        // places.
        assertEquals(0, AndroidGraphicFactory.getBitmap(target).getPixel(49, 49));
    }

    @Test
    public void positionsFollowTheUsersPermissions() throws Exception {
        server = ScreensTest.server();
        ScreensTest.permissions = "1002";
        MainActivity main = ScreensTest.login(device, server);
        assertTrue(device.waitFor(() -> markers(main, "GBA").size() == 1));
        // Position requests made so far, before the logout.
        List<String> asked = paths("GetSisPosList");
        // Logged out from the menu, the next user may see no positions.
        ScreensTest.shown(main).getView().findViewById(R.id.buttonSettings).performClick();
        // Item 3 of the settings dialog is the logout entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertTrue(device.waitFor(() -> device.top() instanceof LoginActivity));
        ScreensTest.permissions = "5002";
        MainActivity next = ScreensTest.login(device, server);
        // Gives the second user's screen time to send any position requests.
        device.pump(500);
        // Requests of the first user may still come in; the second asks for none.
        asked.addAll(paths("GetSisPosList"));
        // At least one position request was made, and each one carried kind=2.
        assertTrue(asked.size() > 0 && asked.stream().allMatch(p -> p.contains("kind=2")));
        assertEquals(0, markers(next, "GBA").size());
    }

    @Test
    public void validWmsSettingGivesWmsTilesElseTms() throws Exception {
        server = ScreensTest.server();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        // Turning the default WMS off and giving a path and layer makes the next map use WMS
        // tiles.
        prefs.edit().putBoolean(device.app.getString(R.string.MAP_USE_DEFAULT_WMS_SETTING), false)
                .putString(device.app.getString(R.string.MAP_ALT_WMS_PATH_SETTING), server.url("/wms").toString())
                .putString(device.app.getString(R.string.MAP_ALT_WMS_LAYER_SETTING), "ortofoto").commit();
        MainActivity main = ScreensTest.login(device, server);
        assertTrue(tileSource(ScreensTest.shown(main)) instanceof WmsTileSource);
        List<String> getMap = new ArrayList<>();
        // addAll is true only when new GetMap paths arrived; the isEmpty check keeps the condition
        // true once any were collected, since paths drains the queue.
        assertTrue(device.waitFor(() -> getMap.addAll(paths("/wms?service=WMS&request=GetMap")) || !getMap.isEmpty()));
        // The layer preference is sent as the layers parameter.
        assertTrue(getMap.get(0).contains("layers=ortofoto"));
        // An invalid address falls back to TMS on the next map.
        prefs.edit().putString(device.app.getString(R.string.MAP_ALT_WMS_PATH_SETTING), "serwer wms").commit();
        // Opening the alarm screen and going back brings a new map fragment, which reads the
        // preferences again.
        ScreensTest.shown(main).getView().findViewById(R.id.buttonAlarm).performClick();
        assertTrue(ScreensTest.shown(main) instanceof AlarmFragment);
        main.onBackPressed();
        assertTrue(tileSource(ScreensTest.shown(main)) instanceof TmsTileSource);
        // An https address without a port asks on 443.
        prefs.edit().putString(device.app.getString(R.string.MAP_ALT_WMS_PATH_SETTING), "https://" + server.getHostName() + "/wms").commit();
        ScreensTest.shown(main).getView().findViewById(R.id.buttonAlarm).performClick();
        assertTrue(ScreensTest.shown(main) instanceof AlarmFragment);
        main.onBackPressed();
        // For tile (0, 0) at zoom 6, the URL's port is 443 although the address gave none.
        assertEquals(443, ((WmsTileSource) tileSource(ScreensTest.shown(main))).getTileUrl(new Tile(0, 0, (byte) 6, 256)).getPort());
    }
}
