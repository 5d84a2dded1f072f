package pl.net.cylator.eremiza;

import android.widget.TextView;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.model.Alarm;

/**
 * The alarm service's API for the sync and push tests, answering by path and recording every
 * request, and a device logged in to it as the unit's equipment (ouId 101, bsisId 501).
 */
class AlarmApi extends Dispatcher {
    /**
     * The unit ids here, 101 and 501, are the values that stored() and the status paths in the
     * tests expect.
     */
    static final String USER = "{\"id\":5,\"login\":\"remiza\",\"authorized\":true,\"mobileAccess\":true,\"bsisKind\":3,\"orgEnabled\":true,"
            + "\"bsisOuId\":101,\"bsisId\":501,\"bsisName\":\"OSP\",\"bsisOuLatitude\":52.08,\"bsisOuLongitude\":21.24}";
    /** Each counter a different number, so a swapped field shows. */
    static final String COUNTERS = "{\"notified\":7,\"confirmed\":4,\"declined\":1,\"commanders\":2,\"drivers\":3,\"driversCatC\":1,\"firstAid\":5}";

    final MockWebServer server = new MockWebServer();
    /**
     * Filled on the server's thread while the tests iterate it, so a copy-on-write list lets both
     * run without locking.
     */
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    final Device device = new Device();
    volatile String alarms = "[]";
    volatile String adm = "[]";
    /** Milliseconds each answer's body waits. */
    volatile long delay;

    AlarmApi() throws IOException {
        server.setDispatcher(this);
        server.start();
        device.apiPath(server.url("/api/").toString());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String path = request.getPath();
        // Matched by path part in this order. A path that matches none of them gets a 404.
        String body = path.contains("User/GetUser") ? USER : path.contains("GetAlarmList") ? alarms : path.contains("GetAdmList") ? adm
                : path.contains("Alarm/Status") ? COUNTERS : path.contains("RegisterGcmId") ? "" : null;
        // The delay holds back only the body, so the status line and headers still arrive at once.
        return body != null ? new MockResponse().setBody(body).setBodyDelay(delay, TimeUnit.MILLISECONDS) : new MockResponse().setResponseCode(404);
    }

    List<RecordedRequest> requests(String pathPart) {
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest request : requests) {
            if (request.getPath().contains(pathPart)) {
                found.add(request);
            }
        }
        return found;
    }

    MainActivity login() {
        LoginActivity login = device.launch(LoginActivity.class, null);
        LoginTest.submit(login, "remiza", "remiza123");
        // Throws an error instead of returning null, so a failed login stops the test at this
        // point.
        if (!device.waitFor(() -> device.top() instanceof MainActivity)) {
            throw new AssertionError("no main screen");
        }
        return (MainActivity) device.top();
    }

    /** The dispatching unit's name of the alarm on screen, or null when no alarm is shown. */
    String shown() {
        TextView view = device.top().findViewById(R.id.textViewDispatchedBsis);
        // A view that exists but is hidden counts as no alarm.
        return view != null && view.isShown() ? view.getText().toString() : null;
    }

    /** An alarm as the API sends it, named "A" + id, acquired minutesAgo, expiring in an hour. */
    static String alarm(long id, long ouId, int kind, int minutesAgo) {
        long now = System.currentTimeMillis();
        // The L keeps the product a long: 5 minutes ago gives now minus 300000 ms.
        return "{\"id\":" + id + ",\"ouId\":" + ouId + ",\"bsisId\":900,\"bsisName\":\"A" + id + "\",\"kind\":" + kind
                + ",\"aquired\":\"" + date(now - minutesAgo * 60000L) + "\",\"expiration\":\"" + date(now + 3600000L)
                + "\",\"modified\":\"" + date(now) + "\",\"description\":\"Pożar budynku\"}";
    }

    static String date(long millis) {
        // This is the same pattern that parse uses. Z writes an offset such as +0100, so the time
        // reads back to the millisecond in any time zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(millis));
    }

    static Alarm parse(String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().fromJson(json, Alarm.class);
    }

    DatabaseAdapter db() {
        return new DatabaseAdapter(device.app);
    }

    /** The unit's stored alarm with that id, or null. */
    Alarm stored(long id) {
        for (Alarm alarm : db().getAlarmList(101, 100, 0)) {
            if (alarm.getId() == id) {
                return alarm;
            }
        }
        return null;
    }

    /** The ids in MainActivity's list of the newest alarms (it has no other view of it). */
    @SuppressWarnings("unchecked")
    static List<Long> listed(MainActivity main) {
        List<Long> ids = new ArrayList<>();
        try {
            // Reads the private field by name. If the field is renamed, this throws
            // IllegalStateException.
            Field field = MainActivity.class.getDeclaredField("alarmList");
            field.setAccessible(true);
            // Iterates a copy, because the app may change the list while it is being read.
            for (Alarm alarm : new ArrayList<>((List<Alarm>) field.get(main))) {
                ids.add(alarm.getId());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }
}
