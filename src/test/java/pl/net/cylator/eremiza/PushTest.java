package pl.net.cylator.eremiza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.service.ERemizaFcmListenerService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static ERemizaFcmListenerService fcm() {
        return Robolectric.buildService(ERemizaFcmListenerService.class).create().get();
    }

    /**
     * The whole SyncMessage JSON travels as a string under the "message" data key, with contentId
     * 1 and syncKind 0.
     */
    static void push(String alarm) {
        fcm().onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "{\"contentId\":1,\"syncKind\":0,\"content\":" + alarm + "}")));
    }

    /** J8: a pushed alarm of the unit is saved, reported DELIVERED, shown, and its counters reach the screen. */
    @Test
    public void pushedAlarmIsShown() throws Exception {
        AlarmApi api = new AlarmApi();
        api.login();
        push(AlarmApi.alarm(41, 101, 1, 0));
        assertTrue(api.device.waitFor(() -> "A41".equals(api.shown())));
        assertTrue(api.device.waitFor(() -> "4".equals(((TextView) api.device.top().findViewById(R.id.textViewConfirmed)).getText().toString())));
        // Exactly one status report, so a second delivery or retry of the same alarm would fail
        // here.
        assertEquals(1, api.requests("Alarm/Status?bsisId=501&alarmId=41&status=1").size());
        assertEquals(7, api.stored(41).getDelivered());
    }

    /** J8 filter: another unit's alarm and a combat test are ignored; a stored alarm keeps its status and travel time. */
    @Test
    public void pushFilter() throws Exception {
        AlarmApi api = new AlarmApi();
        // Stored before login with its own status and travel time, so the re-push of 43 below must
        // not overwrite them.
        Alarm known = AlarmApi.parse(AlarmApi.alarm(43, 101, 1, 9));
        known.setStatus(AlarmNotificationStatus.CONFIRMED);
        known.setTimeCost(777L);
        api.db().saveAlarm(known);
        api.login();
        // 44 differs from a unit alarm only in 202 instead of 101; 45 only in 2 instead of 1, the
        // combat test.
        push(AlarmApi.alarm(44, 202, 1, 0));
        push(AlarmApi.alarm(45, 101, 2, 0));
        push(AlarmApi.alarm(43, 101, 1, 9));
        assertTrue(api.device.waitFor(() -> "A43".equals(api.shown())));
        assertNull(api.stored(45));
        assertFalse(api.db().isAlarmPersisted(AlarmApi.parse(AlarmApi.alarm(44, 202, 1, 0))));
        assertEquals(AlarmNotificationStatus.CONFIRMED, api.db().getAlarmNotificationStatus(43));
        assertEquals(777L, api.db().getAlarmTimeCost(43));
        // No report at all, not even for the known alarm 43 pushed again.
        assertEquals(0, api.requests("Alarm/Status").size());
    }

    /** Issue 5 and 10: the main screen keeps the unit's 5 newest alarms, and a new one drops the oldest. */
    @Test
    public void mainListKeepsFiveNewest() throws Exception {
        AlarmApi api = new AlarmApi();
        // The ids are saved out of order, so the list's order cannot come from the order of
        // saving.
        for (int id : new int[]{3, 6, 1, 5, 2, 4}) {
            api.db().saveAlarm(AlarmApi.parse(AlarmApi.alarm(id, 101, 1, 60 - id)));
        }
        // Another unit's alarm and a deleted alarm 8, whose id would otherwise be the newest, must
        // not reach the list.
        api.db().saveAlarm(AlarmApi.parse(AlarmApi.alarm(7, 202, 1, 1)));
        api.db().saveAlarm(AlarmApi.parse(AlarmApi.alarm(8, 101, 1, 1).replace("{", "{\"deleted\":true,")));
        MainActivity main = api.login();
        // The first sync's (empty) message reloads the list 500 ms after the sync: let it pass first.
        assertTrue(api.device.waitFor(() -> api.requests("RegisterGcmId").size() == 1));
        // Idling past the 500 ms reload keeps it from replacing the list after it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(6L, 5L, 4L, 3L, 2L), AlarmApi.listed(main));
        push(AlarmApi.alarm(9, 101, 1, 0));
        assertTrue(api.device.waitFor(() -> "A9".equals(api.shown())));
        // 9 enters at the top and 2, the oldest of the five, drops out.
        assertEquals(List.of(9L, 6L, 5L, 4L, 3L), AlarmApi.listed(main));
    }

    /** J9: the token goes to the API on the first resume and again when FCM hands a new one. */
    @Test
    public void pushTokenIsRegistered() throws Exception {
        AlarmApi api = new AlarmApi();
        MainActivity main = api.login();
        // An array, so the success listener's lambda can write the token.
        String[] token = {null};
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> token[0] = result.getToken());
        assertTrue(api.device.waitFor(() -> token[0] != null && api.requests("RegisterGcmId").size() == 1));
        RecordedRequest first = api.requests("RegisterGcmId").get(0);
        assertEquals("/api/Terminal/RegisterGcmId?gcmId=" + token[0], first.getPath());
        assertEquals("[0,2,4]", first.getBody().readUtf8());

        fcm().deliverNewToken("token-2");
        // Read without waiting: the new token's request must already be recorded when
        // deliverNewToken returns.
        RecordedRequest second = api.requests("RegisterGcmId").get(1);
        assertEquals("/api/Terminal/RegisterGcmId?gcmId=token-2", second.getPath());
        assertEquals("[0,2,4]", second.getBody().readUtf8());
        assertNotNull(second.getHeader("JWT"));

        // Play Services' error dialog resolved: the resume after its result sends the token again.
        Instrumentation instrumentation = new Instrumentation();
        // Pause, result, then resume: Android delivers onActivityResult before onResume, and the
        // resume after the result sends again.
        instrumentation.callActivityOnPause(main);
        main.onActivityResult(9000, Activity.RESULT_OK, null);
        instrumentation.callActivityOnResume(main);
        assertTrue(api.device.waitFor(() -> api.requests("RegisterGcmId").size() == 3));
    }
}
