/*
 * Checks how the app reacts to failing API calls, using LoginTest's Api, whose answers map makes a
 * path reply with a chosen HTTP status. One test logs out through the map menu, logs in again,
 * then closes the app, checking that TerminalService and Operations stop. Another runs the alarm
 * list sync against statuses 403, 412, 500, 409 and 401, checking each toast and what happens to
 * the stored user. A third checks that an alarm status sent while offline is held and sent once
 * the network returns.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.service.TerminalService;

@RunWith(RobolectricTestRunner.class)
public class ApiErrorsTest {
    private static final String NO_RIGHTS = "Brak uprawnień!\n\nZostały zmienione ustawienia konta zalogowanego użytkownika!\nProszę się przelogować...";

    /** Chooses an item of the map screen's menu. */
    private static void choose(Device device, MainActivity main, int item) {
        main.findViewById(R.id.buttonSettings).performClick();
        // Opens the menu dialog and clicks the item by its index; pump(0) lets the resulting work
        // run before the caller checks the screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        device.pump(0);
    }

    /** Synchronizes with the alarm list answering the given status; returns the toast shown. */
    private static String sync(Device device, MainActivity main, LoginTest.Api api, String status) {
        api.answers.put("GetAlarmList", status);
        // Clearing the toasts first makes the latest toast the one from this sync, not an earlier
        // one.
        ShadowToast.reset();
        main.onSynchronizeTask(false);
        assertTrue(device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logoutAndClose() throws Exception {
        LoginTest.Api api = new LoginTest.Api();
        Device device = new Device().apiPath(api.url());
        // Item 3 logs out; the wait needs both the login screen on top and the service stopped.
        choose(device, LoginTest.logIn(device, api), 3);
        assertTrue(device.waitFor(() -> device.top() instanceof LoginActivity && device.service(TerminalService.class) == null));
        assertNull(Operations.getInstance().getCurrentUser());
        DatabaseAdapter db = new DatabaseAdapter(device.app);
        assertNull(db.getCurrentUser());
        // Logout clears the current user in Operations and in the database but keeps the user's
        // record.
        assertNotNull(db.getUser("remiza"));

        // Logging in again works from the kept record.
        LoginTest.submit(device.top(), "remiza", LoginTest.PASSWORD);
        assertTrue(device.waitFor(() -> device.top() instanceof MainActivity && TerminalService.isRunning()));
        MainActivity main = (MainActivity) device.top();
        // Item 4 closes the app: the main screen finishes, the service stops and Operations is no
        // longer started.
        choose(device, main, 4);
        assertTrue(device.waitFor(() -> main.isFinishing() && device.service(TerminalService.class) == null));
        assertFalse(TerminalService.isRunning());
        assertFalse(Operations.getInstance().isStarted());
    }

    @Test
    public void apiErrors() throws Exception {
        LoginTest.Api api = new LoginTest.Api();
        Device device = new Device().apiPath(api.url());
        MainActivity main = LoginTest.logIn(device, api);
        assertEquals(NO_RIGHTS, sync(device, main, api, "403"));
        assertEquals(LoginTest.CLOCK, sync(device, main, api, "412"));
        assertEquals("Błąd pobierania listy alarmów", sync(device, main, api, "500"));

        // The settings screen applies the setting on leaving.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        // The preference is written directly, so the config is rebuilt by hand; with errors shown,
        // the 500 toast gains the exception text.
        prefs.edit().putBoolean(main.getString(R.string.SHOW_ERRORS_SETTING), true).commit();
        Operations.getInstance().setUp(Utils.createConfig(prefs, main.getResources(), Operations.getInstance().getCurrentUser()));
        assertTrue(sync(device, main, api, "500").startsWith("Błąd pobierania listy alarmów: pl.net.cylator.eremiza.framework.NetworkException: Status code = 500"));

        assertTrue(Operations.getInstance().getCurrentUser().getOrgAdmin());
        // 409 gives the same toast as 403 but also clears orgAdmin, both in memory and in the
        // stored user.
        assertEquals(NO_RIGHTS, sync(device, main, api, "409"));
        assertFalse(Operations.getInstance().getCurrentUser().getOrgAdmin());
        assertFalse(new DatabaseAdapter(device.app).getUser("remiza").getOrgAdmin());

        // Unlike logout from the menu, 401 also deletes the stored user record.
        assertEquals("Brak autoryzacji!\nUżytkownik został wylogowany", sync(device, main, api, "401"));
        assertTrue(device.waitFor(() -> device.top() instanceof LoginActivity && device.service(TerminalService.class) == null));
        assertNull(Operations.getInstance().getCurrentUser());
        assertNull(new DatabaseAdapter(device.app).getUser("remiza"));
    }

    @Test
    public void datagramWaitsForNetwork() throws Exception {
        LoginTest.Api api = new LoginTest.Api();
        Device device = new Device().apiPath(api.url());
        LoginTest.logIn(device, api);
        device.network(false);
        // The sender notices the lost network within a second and holds the queue from then on.
        device.pump(1500);
        Alarm alarm = new Alarm();
        alarm.setId(9L);
        alarm.setAquired(new Date());
        Operations.getInstance().sendAlarmStatus(alarm, AlarmNotificationStatus.DELIVERED);
        device.pump(1500);
        assertEquals(0, api.count("Alarm/Status"));

        device.network(true);
        // After the first request arrives, another second of pumping catches any repeat; exactly
        // one must go out, carrying bsisId 501, alarm 9 and DELIVERED's number 1.
        assertTrue(device.waitFor(() -> api.count("Alarm/Status") > 0));
        device.pump(1000);
        assertEquals(1, api.count("Alarm/Status?bsisId=501&alarmId=9&status=1"));
        assertEquals(1, api.count("Alarm/Status"));
    }
}
