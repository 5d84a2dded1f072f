/*
 * Shared fixture and tests for the main and alarm screens. server answers API paths with a
 * logged-in user, three alarms, alarmed people and positions. login drives the login screen until
 * the map shows the three alarms. shown and text read the current fragment and its labels, and
 * close finishes every activity and stops the server. SettingsTest reuses server, login, shown and
 * close, so each test follows the same order: server, then login, then close in @After. The tests
 * here cover remote-key navigation with its key lock, the alarm screen's return timer, its details
 * and scrolling description, and its state after its view is rebuilt.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** J3 main screen navigation, J5 alarm screen; the login and the API answers the map and settings tests share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * Static and mutable so a test can change the permission list that User/GetUser returns; close
     * resets it, since any change would otherwise reach later tests in the same run.
     */
    static String permissions = "1002,1003";
    /**
     * Repeated 12 times for alarm 13, this gives the long description the scrolling check needs;
     * other alarms carry it once.
     */
    private static final String DESCRIPTION = "pożar budynku mieszkalnego, zagrożone osoby na drugim piętrze. ";

    /**
     * Alarms differ by id, hour and street. Times are UTC, with expiration one hour after aquired;
     * for example, hour 8 gives "08:00" and "09:00". Latitude is "52.1" followed by the id, so id
     * 13 gives 52.113. The fixed counters (confirmed 2, drivers 3, driversCatC 2, firstAid 0,
     * commanders 1) feed the alarm screen's assertions.
     */
    static String alarm(int id, int hour, String street) {
        String t = "\"2024-05-01T%02d:00:00.000+0000\"";
        return "{\"id\":" + id + ",\"ouId\":101,\"bsisId\":777,\"bsisName\":\"OSP Wola\",\"kind\":1,\"subKind\":\"Miejscowe Zagrożenie\",\"status\":1"
                + ",\"description\":\"" + DESCRIPTION.repeat(id == 13 ? 12 : 1) + "\",\"aquired\":" + String.format(t, hour) + ",\"expiration\":" + String.format(t, hour + 1)
                + ",\"modified\":" + String.format(t, hour) + ",\"latitude\":52.1" + id + ",\"longitude\":21.2,\"locality\":\"Wola\",\"street\":\"" + street
                + "\",\"addrPoint\":\"1\",\"confirmed\":2,\"drivers\":3,\"driversCatC\":2,\"firstAid\":0,\"commanders\":1}";
    }

    /** A position; the vehicle's (21) carries no time. */
    static String gps(int id, String name, int kind, int status) {
        // Id 21 leaves out gpsTime. Latitude is "52.0" followed by the id, so id 11 gives 52.011.
        return "{" + (id == 21 ? "" : "\"gpsTime\":\"2024-05-01T12:00:00.000+0000\",") + "\"latitude\":52.0" + id + ",\"longitude\":21.24,\"bsisId\":" + id + ",\"bsisName\":\"" + name
                + "\",\"bsisKind\":" + kind + ",\"alarmStatus\":" + status + ",\"bsisCryptonym\":\"301-" + id + "\"}";
    }

    /** The API as the map, alarm and settings screens need it: 3 expired alarms (13 newest), people and positions. */
    static MockWebServer server() throws Exception {
        // A Dispatcher chooses each answer from the request path, so any request order and
        // repeated syncs get consistent data.
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String p = r.getPath();
                // The first matching substring wins. The user carries station coordinates 52.08,
                // 21.24 and the current permissions. Alarms come newest first: 13, 12, 11. Of the
                // three people, the one with status 3 has no position. For GetSisPosList, kind=1
                // drops the id-21 position and kind=2 drops ids 11 and 12. The comma is added only
                // when both parts are present, so kind=1 gives "[p11,p12]", kind=2 gives "[p21]",
                // and any other query gives all three. The adm list is empty, and status and token
                // calls get "{}".
                String body = p.contains("User/GetUser") ? "{\"id\":5,\"login\":\"remiza\",\"authorized\":true,\"mobileAccess\":true,\"bsisKind\":3,\"orgEnabled\":true,"
                        + "\"bsisOuId\":101,\"bsisId\":501,\"bsisName\":\"OSP Wola\",\"bsisOuLatitude\":52.08,\"bsisOuLongitude\":21.24,\"permissionList\":[" + permissions + "]}"
                        : p.contains("GetAlarmList") ? "[" + alarm(13, 12, "Polna") + "," + alarm(12, 10, "Leśna") + "," + alarm(11, 8, "Długa") + "]"
                        : p.contains("GetAlarmedPersonList") ? "[{\"bsisId\":1,\"bsisName\":\"Jan\",\"status\":2,\"driver\":true,\"latitude\":52.09,\"longitude\":21.24},"
                                + "{\"bsisId\":2,\"bsisName\":\"Adam\",\"status\":3},{\"bsisId\":3,\"bsisName\":\"Ewa\",\"status\":2,\"commander\":true,\"latitude\":52.0845,\"longitude\":21.24}]"
                        : p.contains("GetSisPosList") ? "[" + (p.contains("kind=1") ? "" : gps(21, "GBA", 2, 1) + (p.contains("kind=2") ? "" : ","))
                                + (p.contains("kind=2") ? "" : gps(11, "Jan", 1, 2) + "," + gps(12, "Adam", 1, 1)) + "]"
                        : p.contains("GetAdmList") ? "[]" : p.contains("Alarm/Status") || p.contains("RegisterGcmId") ? "{}" : null;
                // Any other path gets 404.
                return body != null ? new MockResponse().setBody(body) : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        return server;
    }

    /** Logs in through the login screen and waits for the main screen's map with the synchronized alarms on it. */
    static MainActivity login(Device device, MockWebServer server) {
        // The API path must be set before the login screen starts, so that its requests reach the
        // mock server.
        device.apiPath(server.url("/api/").toString());
        LoginActivity login = device.launch(LoginActivity.class, null);
        LoginTest.submit(login, "remiza", "haslo");
        // The condition waits for the main screen, its MapFragment, and three markers for the
        // locality every listed alarm has. This means the alarm sync is done before the caller
        // goes on.
        assertTrue(device.waitFor(() -> device.top() instanceof MainActivity && shown((MainActivity) device.top()) instanceof MapFragment
                && MapTest.markers((MainActivity) device.top(), "Wola").size() == 3));
        return (MainActivity) device.top();
    }

    static Fragment shown(MainActivity main) {
        // Runs pending transactions first so that a just-committed fragment switch is seen by
        // findFragmentById.
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    static String text(Fragment fragment, int id) {
        // Needs a fragment whose view exists and a TextView under that id; otherwise the call
        // throws.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Finishes the screens, so that no map's position timer outlives the test and calls into the next one. */
    static void close(Device device, MockWebServer server) throws Exception {
        permissions = "1002,1003";
        // Finishes the top activity, then pumps so the finish takes effect and top moves to the
        // next one; the loop ends when no activity is left.
        for (android.app.Activity top; (top = device.top()) != null; device.pump(0)) {
            top.finish();
        }
        // The server stops only after every screen is finished.
        server.shutdown();
    }

    private final Device device = new Device();
    /**
     * Set by each test and shut down in tearDown.
     */
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        close(device, server);
    }

    /**
     * With afterLock, first advances 5100 ms so the key lock from the last screen change has
     * passed. It then sends only ACTION_DOWN, lets 100 ms run, and returns the fragment now shown.
     */
    private Fragment press(MainActivity main, int key, boolean afterLock) {
        if (afterLock) {
            device.pump(5100);
        }
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        device.pump(100);
        return shown(main);
    }

    @Test
    public void remoteControlSwitchesScreensAndAlarmsAfterTheKeyLock() throws Exception {
        server = server();
        // Per the alarm list, Polna is alarm 13 (newest) and Długa is alarm 11 (oldest).
        MainActivity main = login(device, server);
        // After the lock: RIGHT to the newest alarm; a key right after a change does nothing.
        assertEquals("Wola, Polna 1", text(press(main, KeyEvent.KEYCODE_DPAD_RIGHT, true), R.id.textViewAddress));
        // Sent inside the lock, LEFT leaves the alarm screen in place.
        assertTrue(press(main, KeyEvent.KEYCODE_DPAD_LEFT, false) instanceof AlarmFragment);
        // DOWN from the newest wraps to the oldest, UP from the oldest wraps to the newest.
        assertEquals("Wola, Długa 1", text(press(main, KeyEvent.KEYCODE_DPAD_DOWN, true), R.id.textViewAddress));
        // Still inside the lock after DOWN, so UP does not move away from the oldest alarm.
        assertEquals("Wola, Długa 1", text(press(main, KeyEvent.KEYCODE_DPAD_UP, false), R.id.textViewAddress));
        // After the lock, UP from the oldest alarm wraps to the newest.
        assertEquals("Wola, Polna 1", text(press(main, KeyEvent.KEYCODE_DPAD_UP, true), R.id.textViewAddress));
        assertTrue(press(main, KeyEvent.KEYCODE_DPAD_LEFT, true) instanceof MapFragment);
    }

    @Test
    public void alarmScreenReturnsToTheMapAfterTheSetInterval() throws Exception {
        server = server();
        MainActivity main = login(device, server);
        // Writes 0 as an int straight into the preferences. SettingsTest shows the settings screen
        // rejects values below 1.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt(main.getString(R.string.MAP_RETURN_INTERVAL_SETTING), 0).commit();
        shown(main).getView().findViewById(R.id.buttonAlarm).performClick();
        assertTrue(shown(main) instanceof AlarmFragment);
        // With interval 0, waitFor sees the map come back without any long pump.
        assertTrue(device.waitFor(() -> shown(main) instanceof MapFragment));
    }

    @Test
    public void alarmScreenShowsDetailsConfirmedRescuersAndScrollsTheDescription() throws Exception {
        server = server();
        MainActivity main = login(device, server);
        shown(main).getView().findViewById(R.id.buttonAlarm).performClick();
        Fragment alarm = shown(main);
        ListView rescuers = alarm.getView().findViewById(R.id.listViewRescuers);
        // The rescuer list gets its adapter once the person list has been loaded.
        assertTrue(device.waitFor(() -> rescuers.getAdapter() != null));
        assertEquals("OSP Wola", text(alarm, R.id.textViewDispatchedBsis));
        // The sub-kind "Miejscowe Zagrożenie" appears as its initials.
        assertEquals("MZ", text(alarm, R.id.textViewSubKind));
        assertEquals("2", text(alarm, R.id.textViewConfirmed));
        // 0xFF009600 is opaque green, for 2 confirmed.
        assertEquals(0xFF009600, ((TextView) alarm.getView().findViewById(R.id.textViewConfirmed)).getCurrentTextColor());
        // This matches drivers 3 with driversCatC 2: 3 − 2 = 1 under B and 2 under C.
        assertEquals("B: 1 C: 2", text(alarm, R.id.textViewDrivers));
        // Opaque red, for firstAid 0.
        assertEquals(0xFFFF0000, ((TextView) alarm.getView().findViewById(R.id.textViewFirstAid)).getCurrentTextColor());
        // Only the confirmed, the commander first, with their distances from the station.
        assertEquals(2, rescuers.getAdapter().getCount());
        Map<?, ?> first = (Map<?, ?>) rescuers.getAdapter().getItem(0);
        Map<?, ?> second = (Map<?, ?>) rescuers.getAdapter().getItem(1);
        // Both listed rescuers sit at the station's longitude. The first is 0.0045° of latitude
        // north of 52.08 and the second is 0.01° north. At about 111.2 km per degree, this gives
        // 501m and 1.11km. The person with status 3 and no position is not listed.
        assertEquals("Ewa (D) 501m", first.get("name") + " " + first.get("distance"));
        assertEquals("Jan (K) 1.11km", second.get("name") + " " + second.get("distance"));
        // The long description moves upward, steadily.
        TextView description = alarm.getView().findViewById(R.id.textViewDescription);
        // Scrolling starts on its own after the screen opens; a further rise 500 ms later shows it
        // continues.
        assertTrue(device.waitFor(() -> description.getScrollY() > 0));
        int scrolled = description.getScrollY();
        device.pump(500);
        assertTrue(description.getScrollY() > scrolled);
    }

    /** The alarm screen's view destroyed and made again, as on a back stack: it keeps the pushed alarm, flashing and distances. */
    @Test
    public void alarmScreenKeepsItsStateWhenItsViewIsMadeAgain() throws Exception {
        server = server();
        MainActivity main = login(device, server);
        shown(main).getView().findViewById(R.id.buttonAlarm).performClick();
        Fragment alarm = shown(main);
        // A newer alarm pushed while the screen is shown replaces the one it was opened with; extra spaces in its sub-kind are skipped.
        PushTest.push(alarm(14, 13, "Nowa").replace("Miejscowe Zagrożenie", " Miejscowe  Zagrożenie"));
        // Alarm 14 at hour 13 is newer than alarm 13, so it replaces the shown one.
        assertTrue(device.waitFor(() -> text(alarm, R.id.textViewAddress).equals("Wola, Nowa 1")));
        // A leading space and a double space in the sub-kind still give the same initials.
        assertEquals("MZ", text(alarm, R.id.textViewSubKind));
        FragmentManager manager = main.getFragmentManager();
        // Runs twice so the state must survive repeated rebuilds, not only the first one.
        for (int i = 0; i < 2; i++) {
            // Replacing with a blank Fragment on the back stack destroys the alarm fragment's
            // view; popping makes it again on the same instance.
            manager.beginTransaction().replace(R.id.container, new Fragment()).addToBackStack(null).commit();
            manager.executePendingTransactions();
            manager.popBackStackImmediate();
            assertEquals("Wola, Nowa 1", text(alarm, R.id.textViewAddress));
            TextView subKind = alarm.getView().findViewById(R.id.textViewSubKind);
            // The sub-kind flashes red again after the rebuild.
            assertTrue(device.waitFor(() -> subKind.getCurrentTextColor() == Color.RED));
            // Reads the nested map fragment's private sisListener through reflection; being
            // non-null means it was set again after the rebuild.
            Field listener = MapFragment.class.getDeclaredField("sisListener");
            listener.setAccessible(true);
            assertNotNull(listener.get(alarm.getChildFragmentManager().findFragmentById(R.id.mapLayout)));
        }
    }
}
