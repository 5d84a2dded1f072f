/*
 * Tests the geocoder's travel-time, geocode and reverse-geocode calls against a local
 * MockWebServer. setUp starts the server, points the app's API path at it, logs in through
 * Operations so a user id is known, then directs the geocoder to the same server. The dispatcher
 * answers the login's user lookup itself and returns the test's canned answer to every other
 * request, recording its path. Each test sets answer, makes a call and checks both the parsed
 * result and the exact request path.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.location.Address;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.map.GeocoderCylator;

/** The service URL is a constant; setService is the seam that points the client at the local server. */
@RunWith(RobolectricTestRunner.class)
public class GeocoderTest {
    private final MockWebServer server = new MockWebServer();
    private final GeocoderCylator geocoder = new GeocoderCylator();
    /**
     * volatile because the dispatcher runs on the server's thread while the test thread writes
     * answer and reads lastPath.
     */
    private volatile String answer, lastPath;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The user lookup returns before lastPath is set, so login requests never
                // overwrite the last geocoder path.
                if (request.getPath().contains("User/GetUser")) {
                    // Id 5 is the value that appears as ounr=5 in the expected paths.
                    return new MockResponse().setBody("{\"id\":5,\"login\":\"remiza\",\"authorized\":true,\"mobileAccess\":true,\"bsisKind\":3,\"orgEnabled\":true}");
                }
                lastPath = request.getPath();
                return new MockResponse().setBody(answer);
            }
        });
        server.start();
        // The user's id goes into every request: logged in as LoginActivity does.
        Device device = new Device().apiPath(server.url("/api/").toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        Operations.getInstance().setUp(device.app, Utils.createConfig(prefs, device.app.getResources(), null));
        assertEquals(ApiSendStatus.OK, Operations.getInstance().login(prefs, "remiza", "hash").getResult());
        geocoder.setService(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        // Releases the server's port and threads after each test.
        server.shutdown();
    }

    @Test
    public void travelTime() throws Exception {
        answer = "<response><quickestRoute><row><time_cost>0.25</time_cost></row></quickestRoute></response>";
        // time_cost 0.25 becomes 900 seconds (0.25 × 3600); coordinates go out with six decimals,
        // so 52.2297 is sent as 52.229700.
        assertEquals(Long.valueOf(900), geocoder.getTimeCost(52.2297, 21.0122, 52.08, 21.24));
        assertEquals("/geoapi/quickestroute?ounr=5&ctx=eRemiza&start_lat=52.229700&start_lon=21.012200&stop_lat=52.080000&stop_lon=21.240000&epsg=4326&way=0", lastPath);
        answer = "<response><quickestRoute/></response>";
        // A route without rows gives null, not an exception.
        assertNull(geocoder.getTimeCost(1, 2, 3, 4));
        answer = "<response><error>ERROR: brak trasy</error></response>";
        // The error element's text becomes the IOException message without its ERROR: prefix.
        assertError(() -> geocoder.getTimeCost(1, 2, 3, 4), "brak trasy");
        answer = "<response><error/></response>";
        // An empty error element gives a fixed message instead.
        assertError(() -> geocoder.getTimeCost(1, 2, 3, 4), "Błąd wyszukiwania czasu dojazdu");
    }

    @Test
    public void geocodeAndReverseGeocode() throws Exception {
        answer = "<response><geocode><row><country>PL</country><district>warszawski</district><borough>Warszawa</borough><city>Warszawa</city>"
                + "<postcode>00-001</postcode><street>Polna</street><housenumber>10</housenumber><latitude>52.2297</latitude><longitude>21.0122</longitude></row>"
                + "<row><country>Polska</country><city>Wola</city><housenumber>7</housenumber></row></geocode></response>";
        // The first answer row is filled in fully; the second has no coordinates and gives its
        // country as a name.
        List<Address> list = geocoder.getFromLocationName("mazowieckie", "warszawski", "Warszawa", "Warszawa", "Polna", "10");
        assertEquals(2, list.size());
        Address a = list.get(0);
        // A city that is its own commune is not repeated.
        assertEquals("PL Polska 52.2297 21.0122 Polna 10|00-001|Warszawa|warszawski",
                a.getCountryCode() + " " + a.getCountryName() + " " + a.getLatitude() + " " + a.getLongitude() + " " + lines(a));
        a = list.get(1);
        // A row that names the country still gets code PL, and hasLatitude is false when the row
        // has no latitude.
        assertEquals("PL false Wola 7", a.getCountryCode() + " " + a.hasLatitude() + " " + lines(a));
        // Names with spaces and '&' reach the service whole.
        geocoder.getFromLocationName("mazowieckie", "pruszkowski", "Nadarzyn", "Wólka Leśna", "Jana & Marii", "1");
        // A made-up host turns the recorded path into a full URL, so HttpUrl can decode its query
        // parameters.
        HttpUrl url = HttpUrl.get("http://geo" + lastPath);
        assertEquals("Wólka Leśna|Jana & Marii|1", url.queryParameter("city") + "|" + url.queryParameter("street") + "|" + url.queryParameter("number"));

        answer = "<response><revgeocode><row><city>Wola</city><borough>Nadarzyn</borough><district>pruszkowski</district></row></revgeocode></response>";
        // Reverse-geocode lines are city, borough, district in that order; the third argument is
        // sent as distance=100.
        assertEquals("Wola|Nadarzyn|pruszkowski", lines(geocoder.getFromLocation(52.2297, 21.0122, 100).get(0)));
        assertEquals("/geoapi/revgeocode?ounr=5&ctx=eRemiza&lat=52.229700&lon=21.012200&distance=100", lastPath);
        answer = "<response><error>ERROR: poza zasięgiem</error></response>";
        assertError(() -> geocoder.getFromLocation(52.2297, 21.0122, 100), "poza zasięgiem");
    }

    private static String lines(Address address) {
        // Joins every line from index 0 to getMaxAddressLineIndex with '|'.
        String text = address.getAddressLine(0);
        for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
            text += "|" + address.getAddressLine(i);
        }
        return text;
    }

    private static void assertError(ThrowingRunnable call, String message) {
        // Passes only if the call throws IOException whose message contains the expected text and
        // no ERROR: prefix; the message is shown on failure.
        String error = assertThrows(IOException.class, call).getMessage();
        assertTrue(error, error.contains(message) && !error.contains("ERROR:"));
    }
}
