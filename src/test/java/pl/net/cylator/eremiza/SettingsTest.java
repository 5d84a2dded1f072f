/*
 * Tests the settings screen. It is reached by logging in with ScreensTest's server and helpers,
 * pressing the map's settings button and picking the dialog's first item; ScreensTest.close tears
 * it down. openSettings fills the server and main fields, which click, back and tearDown then use,
 * so it must run first. click finds a preference row by its key and clicks it as the remote's OK
 * does, and back sends a full BACK press. One test enters return intervals and checks the stored
 * int and the rejection toast. The other checks the theme-built style menu, the immediate tile
 * purge, and that other changes reach TerminalService only on leaving.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.Job;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockWebServer;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.service.TerminalService;
import pl.net.cylator.eremiza.settings.SettingsFragment;

/** J10: the settings screen, opened from the map's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private final Device device = new Device();
    private MockWebServer server;
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        ScreensTest.close(device, server);
    }

    private PreferenceFragment openSettings() throws Exception {
        server = ScreensTest.server();
        main = ScreensTest.login(device, server);
        ScreensTest.shown(main).getView().findViewById(R.id.buttonSettings).performClick();
        // The first item of the dialog the settings button opens leads to the settings screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        device.pump(100);
        assertTrue(ScreensTest.shown(main) instanceof SettingsFragment);
        return (PreferenceFragment) ScreensTest.shown(main);
    }

    /** Clicks the preference's row in the settings list, as the remote's OK key does. */
    private Preference click(Fragment settings, int key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Scans the list's rows for the first preference whose key equals the resource string, and
        // fails the test with an AssertionError if none matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && main.getString(key).equals(((Preference) item).getKey())) {
                // Passes no view, only the position and id, which is enough for the preference
                // list to run the row's click; the 50 ms pump lets a dialog or toggle take effect.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                device.pump(50);
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + main.getString(key));
    }

    private void back() {
        // Sends both key down and key up, then lets 100 ms run so the screen change completes.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        device.pump(100);
    }

    @Test
    public void returnIntervalIsStoredAsIntWithinItsLimits() throws Exception {
        PreferenceFragment settings = openSettings();
        // "3" is accepted. "0" is below the minimum of 1, so it is rejected with a toast and the
        // summary stays "3" after both entries.
        for (String value : new String[]{"3", "0"}) {
            EditTextPreference interval = (EditTextPreference) click(settings, R.string.MAP_RETURN_INTERVAL_SETTING);
            interval.getEditText().setText(value);
            ((AlertDialog) interval.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            device.pump(50);
            assertEquals("3", interval.getSummary());
        }
        assertEquals("Nieprawidłowa wartość! Minimalna wartość: 1", ShadowToast.getTextOfLatestToast());
        // getInt would throw if the value were stored as a string; the default 10 applies only if
        // the key were missing.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(main).getInt(main.getString(R.string.MAP_RETURN_INTERVAL_SETTING), 10));
        // The return timer reads it: 3 minutes, not at once.
        back();
        ScreensTest.shown(main).getView().findViewById(R.id.buttonAlarm).performClick();
        // Only 500 ms pass, far below 3 minutes, so the alarm screen stays; compare ScreensTest,
        // where 0 returns to the map at once.
        device.pump(500);
        assertTrue(ScreensTest.shown(main) instanceof AlarmFragment);
    }

    @Test
    public void styleMenuComesFromTheThemeAndLeavingAppliesTheChanges() throws Exception {
        PreferenceFragment settings = openSettings();
        // The category holds exactly one style list, with the single entry "standard", followed by
        // a checked buildings box.
        PreferenceCategory menu = (PreferenceCategory) settings.findPreference(main.getString(R.string.RENDERTHEME_MENU));
        ListPreference style = (ListPreference) menu.getPreference(0);
        assertEquals("rendertheme_style", style.getKey());
        assertEquals("[Standard]", Arrays.toString(style.getEntries()));
        assertEquals("[standard]", Arrays.toString(style.getEntryValues()));
        assertEquals("Standard", style.getSummary());
        assertEquals(2, menu.getPreferenceCount());
        assertEquals("buildings", menu.getPreference(1).getKey());
        assertTrue(((CheckBoxPreference) menu.getPreference(1)).isChecked());
        // A map display change purges the tiles drawn with the old settings at once.
        TileCache cache = Operations.getInstance().getMapTileCaches().get(0);
        // A tile job at x 1, y 1, zoom 6, size 256 is put in the working set and cached, so its
        // absence later comes from the purge.
        Job job = new Job(new Tile(1, 1, (byte) 6, 256), false);
        cache.setWorkingSet(java.util.Set.of(job));
        cache.put(job, AndroidGraphicFactory.INSTANCE.createTileBitmap(256, false));
        assertTrue(cache.containsKey(job));
        // Toggling the emergency map display purges the cached tile during the click itself.
        click(settings, R.string.MAP_SHOW_EMERGENCY_SETTING);
        assertFalse(cache.containsKey(job));
        // Other changes reach the service when the screen is left.
        click(settings, R.string.SHOW_ERRORS_SETTING);
        // Right after the click, the service still holds false; after back, it holds true, so the
        // change is applied only on leaving.
        assertFalse(device.service(TerminalService.class).getConfig().getShowErrors());
        back();
        assertTrue(ScreensTest.shown(main) instanceof MapFragment);
        assertTrue(device.service(TerminalService.class).getConfig().getShowErrors());
    }
}
