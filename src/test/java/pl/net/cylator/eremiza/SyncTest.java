/*
 * Robolectric tests that each build a fresh AlarmApi, fill its alarm or catalogue data, log in,
 * and then poll with api.device.waitFor until the requests the API recorded and the app's stored
 * or shown state match. The data fields are set before login because the first sync after login
 * already needs them. Syncs started outside login run on their own threads and are joined.
 * api.requests counts each endpoint's calls, which tells how many syncs and reports took place.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.service.TerminalService;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** J6: the sync on the first resume saves, reports DELIVERED once per alarm, stores the counters, shows the newest. */
    @Test
    public void synchronizeAlarmsOnResume() throws Exception {
        AlarmApi api = new AlarmApi();
        api.alarms = "[" + AlarmApi.alarm(21, 101, 1, 1) + "," + AlarmApi.alarm(22, 101, 1, 5) + "]";
        MainActivity main = api.login();
        // The FCM id goes after the sync's status reports, through the same queue.
        assertTrue(api.device.waitFor(() -> api.requests("RegisterGcmId").size() == 1 && "A21".equals(api.shown())));
        // One status report per alarm, and the first one is for alarm 21.
        assertEquals(2, api.requests("Alarm/Status").size());
        assertTrue(api.requests("Alarm/Status").get(0).getPath().contains("bsisId=501&alarmId=21&status=1"));
        // Alarm 21 is read below without a wait of its own, so this relies on 21's counters being
        // stored once 22's are.
        assertTrue(api.device.waitFor(() -> api.stored(22) != null && api.stored(22).getFirstAid() == 5));
        Alarm a = api.stored(21);
        // Expected values in getter order: delivered 7, confirmed 4, declined 1, commanders 2,
        // drivers 3, drivers cat. C 1, first aid 5.
        assertArrayEquals(new int[]{7, 4, 1, 2, 3, 1, 5}, new int[]{a.getDelivered(), a.getConfirmed(), a.getDeclined(),
                a.getCommanders(), a.getDrivers(), a.getDriversCatC(), a.getFirstAid()});
        assertTrue(api.device.waitFor(() -> AlarmApi.listed(main).size() == 2));
        // The list holds the ids in ascending order.
        assertEquals(List.of(21L, 22L), AlarmApi.listed(main));

        // The menu's sync: the same alarms again are not reported again.
        main.onSynchronizeTask(true);
        // The RegisterGcmId call is queued after any status reports, so a second one marks the end
        // of the menu's sync before the counts below are read.
        assertTrue(api.device.waitFor(() -> api.requests("RegisterGcmId").size() == 2));
        assertEquals(2, api.requests("GetAlarmList").size());
        assertEquals(2, api.requests("Alarm/Status").size());
    }

    /** Only the first new alarm that is not a combat test, not the unit's own, not expired, is shown. */
    @Test
    public void synchronizeShowsFirstNewRealAlarm() throws Exception {
        AlarmApi api = new AlarmApi();
        // Alarm 34 is stored before login, so the sync does not treat it as new and never reports
        // it.
        api.db().saveAlarm(AlarmApi.parse(AlarmApi.alarm(34, 101, 1, 4)));
        // Moves alarm 33's expiration to a minute in the past.
        String expired = AlarmApi.alarm(33, 101, 1, 3).replaceFirst("\"expiration\":\"[^\"]+\"",
                "\"expiration\":\"" + AlarmApi.date(System.currentTimeMillis() - 60000) + "\"");
        // Alarm 32's bsisId goes from 900 to 501, the bsisId the status reports carry.
        api.alarms = "[" + AlarmApi.alarm(31, 101, 2, 1) + "," + AlarmApi.alarm(32, 101, 1, 2).replace("\"bsisId\":900", "\"bsisId\":501")
                + "," + expired + "," + AlarmApi.alarm(34, 101, 1, 4) + "," + AlarmApi.alarm(35, 101, 1, 5) + "]";
        api.login();
        // Alarms 31, 32 and 33 are excluded and 34 is already stored, which leaves 35 as the first
        // one shown.
        assertTrue(api.device.waitFor(() -> "A35".equals(api.shown())));
        assertTrue(api.device.waitFor(() -> api.requests("RegisterGcmId").size() == 1));
        // Four reports, for 31, 32, 33 and 35: every new alarm is reported, including the ones
        // that are not shown.
        assertEquals(4, api.requests("Alarm/Status").size());
        assertFalse(api.requests("Alarm/Status").toString().contains("alarmId=34"));
    }

    /** J7: the catalogue is stored, and the next sync asks only for what changed since the newest entry. */
    @Test
    public void synchronizeCatalogsAsksSinceNewest() throws Exception {
        AlarmApi api = new AlarmApi();
        // The newest entry is one day old, and the second entry is one day older.
        long newest = System.currentTimeMillis() - 86400000L;
        api.adm = "[{\"teryt\":\"1465011\",\"name\":\"Warszawa\",\"modified\":\"" + AlarmApi.date(newest) + "\"},"
                + "{\"teryt\":\"1412011\",\"name\":\"Otwock\",\"modified\":\"" + AlarmApi.date(newest - 86400000L) + "\"}]";
        api.login();
        // The first request has no query, because nothing is stored yet.
        assertEquals("/api/Synchronization/GetAdmList", api.requests("GetAdmList").get(0).getPath());

        Thread sync = new Thread(() -> Operations.getInstance().synchronizeCatalogs());
        sync.start();
        // Waits at most 10 seconds for the second catalogue sync.
        sync.join(10000);
        String since = api.requests("GetAdmList").get(1).getRequestUrl().queryParameter("lastModified");
        // Exact millisecond equality shows lastModified is the newest entry's time, not the older
        // entry's time or the current time.
        assertEquals(newest, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(since).getTime());
    }

    /** J14: the service runs in the foreground, its icon follows the connectivity. */
    @Test
    public void foregroundServiceShowsConnectivity() throws Exception {
        AlarmApi api = new AlarmApi();
        api.login();
        TerminalService service = api.device.service(TerminalService.class);
        ShadowService shadow = shadowOf(service);
        // Id 1 is also the notification that icon() reads from the NotificationManager.
        assertEquals(1, shadow.getLastForegroundNotificationId());
        assertFalse(shadow.isForegroundStopped());
        assertEquals("Uruchom program", shadow.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationManager manager = (NotificationManager) api.device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // palmtop_ok while the network is up, palmtop while it is down.
        assertTrue(api.device.waitFor(() -> icon(manager) == R.drawable.palmtop_ok));
        api.device.network(false);
        assertTrue(api.device.waitFor(() -> icon(manager) == R.drawable.palmtop));
        api.device.network(true);
        assertTrue(api.device.waitFor(() -> icon(manager) == R.drawable.palmtop_ok));

        // A synchronization waiting for the API does not hold up the switch on the main thread.
        int asked = api.requests("GetAlarmList").size();
        // The 2000 ms bound below is under this 3000, so a network switch that waited for the
        // pending answer would fail it.
        api.delay = 3000;
        Thread sync = new Thread(() -> Operations.getInstance().synchronizeAlarms());
        sync.start();
        assertTrue(api.device.waitFor(() -> api.requests("GetAlarmList").size() > asked));
        long start = System.currentTimeMillis();
        api.device.network(false);
        // Runs the main looper's queued work, so the switch is handled before the elapsed time is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 2000);
        // Lets the delayed sync finish before the test ends.
        sync.join();
    }

    private static int icon(NotificationManager manager) {
        return shadowOf(manager).getNotification(1).getSmallIcon().getResId();
    }
}
