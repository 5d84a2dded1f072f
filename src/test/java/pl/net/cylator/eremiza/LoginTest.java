/*
 * Tests logging in through the login screen and through Operations.login directly, against a local
 * API that checks each request's signed token. Api records every request path, checks the JWT
 * header's HMAC against the known password hash and answers by path fragment from a mutable map,
 * so a test can change GetUser's reply between logins. Helpers build user JSON, hash passwords,
 * fill the login form and wait for the main screen. A new Device made in the middle of a test
 * clears the app's singletons, while preferences and the database keep what earlier logins stored.
 */
package pl.net.cylator.eremiza;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import pl.net.cylator.eremiza.framework.ApiGetResponse;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Plain password typed in the form; the API signs with its SHA-256 hex (see hash) as the HMAC
     * key.
     */
    static final String PASSWORD = "remiza123";
    static final String WRONG_LOGIN = "Błąd! Nieprawidłowy login lub hasło!";
    static final String NO_API = "Błąd! Brak połączenia z API!";
    static final String CLOCK = "Błąd! Proszę ustawić poprawną datę i godzinę oraz strefę czasową!";

    /** The API: answers 401 to a token not signed with PASSWORD's hash, else by path fragment (a number is a status code). */
    static class Api extends Dispatcher {
        /**
         * The first entry whose key occurs in the path wins, and ConcurrentHashMap keeps no fixed
         * order, so keys must not overlap.
         */
        final Map<String, String> answers = new ConcurrentHashMap<>();
        /**
         * Written on the server's thread and read by the test thread.
         */
        final List<String> paths = new CopyOnWriteArrayList<>();
        final MockWebServer server = new MockWebServer();

        Api() throws Exception {
            answers.put("GetUser", user(true, true, 3, true));
            server.setDispatcher(this);
            server.start();
        }

        String url() {
            return server.url("/api/").toString();
        }

        long count(String fragment) {
            // Counts every recorded request, including those rejected with 401 or 400.
            return paths.stream().filter(p -> p.contains(fragment)).count();
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            paths.add(request.getPath());
            try {
                // A JWT has three dot-separated parts; the signature over header.payload must
                // equal the third part in unpadded base64url.
                String[] jwt = request.getHeader("JWT").split("\\.");
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(hash(PASSWORD).getBytes(UTF_8), "HmacSHA256"));
                if (!Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(UTF_8))).equals(jwt[2])) {
                    return new MockResponse().setResponseCode(401);
                }
            } catch (Exception e) {
                // A missing JWT header, too few parts or any crypto failure ends here as 400.
                return new MockResponse().setResponseCode(400);
            }
            // Paths that match no key get an empty JSON array.
            String answer = answers.entrySet().stream().filter(e -> request.getPath().contains(e.getKey())).map(Map.Entry::getValue).findFirst().orElse("[]");
            // A reply of digits only is sent as that status code, so "503" gives a 503 with no
            // body.
            return answer.matches("\\d+") ? new MockResponse().setResponseCode(Integer.parseInt(answer)) : new MockResponse().setBody(answer);
        }
    }

    static String user(boolean authorized, boolean mobileAccess, int bsisKind, boolean orgEnabled) {
        // Only the four checked flags vary; the other fields are fixed, and bsisId 501 is what
        // offlineFallback reads back.
        return String.format("{\"id\":5,\"login\":\"remiza\",\"authorized\":%s,\"mobileAccess\":%s,\"bsisKind\":%s,\"orgEnabled\":%s,\"orgAdmin\":true,"
                + "\"orgName\":\"OSP Test\",\"bsisName\":\"GBA 1\",\"bsisOuId\":101,\"bsisId\":501,\"bsisOuLatitude\":52.08,\"bsisOuLongitude\":21.24}",
                authorized, mobileAccess, bsisKind, orgEnabled);
    }

    static String hash(String password) throws Exception {
        // Lowercase hex of SHA-256 over the UTF-8 bytes, two characters per byte, 64 in all.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static void submit(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.editTextLogin)).setText(user);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        // The click returns at once; the login may finish later, so callers pump or waitFor.
        login.findViewById(R.id.buttonLogin).performClick();
    }

    /** Logs in through the login screen; returns the main screen once its first synchronization has finished. */
    static MainActivity logIn(Device device, Api api) {
        submit(device.launch(LoginActivity.class, null), "remiza", PASSWORD);
        // The RegisterGcmId request is what marks the first synchronization as finished here.
        assertTrue(device.waitFor(() -> device.top() instanceof MainActivity && api.count("RegisterGcmId") > 0));
        return (MainActivity) device.top();
    }

    /** Operations.login as LoginActivity drives it. */
    static ApiGetResponse login(Device device, String password) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        // setUp runs on every call, so the config reflects the current preferences.
        Operations.getInstance().setUp(device.app, Utils.createConfig(prefs, device.app.getResources(), null));
        return Operations.getInstance().login(prefs, "remiza", hash(password));
    }

    @Test
    public void loginScreen() throws Exception {
        Api api = new Api();
        Device device = new Device().apiPath(api.url());
        LoginActivity activity = device.launch(LoginActivity.class, null);

        // Empty login or password is refused in the app: a toast, and the API still has no request
        // after 500 ms.
        submit(activity, "", PASSWORD);
        assertEquals("Proszę podać login i hasło!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        submit(activity, "remiza", "");
        assertEquals("Proszę podać login i hasło!", ShadowToast.getTextOfLatestToast());
        device.pump(500);
        assertEquals(0, api.server.getRequestCount());

        submit(activity, "remiza", "wrong");
        assertTrue(device.waitFor(() -> WRONG_LOGIN.equals(ShadowToast.getTextOfLatestToast())));
        // A wrong password keeps the login screen on top.
        assertSame(activity, device.top());

        submit(activity, "remiza", PASSWORD);
        assertTrue(device.waitFor(() -> device.top() instanceof MainActivity));
        // A successful login finishes the login screen and makes remiza the current user.
        assertTrue(activity.isFinishing());
        assertEquals("remiza", Operations.getInstance().getCurrentUser().getLogin());
    }

    @Test
    public void offlineFallback() throws Exception {
        Api api = new Api();
        Device device = new Device().apiPath(api.url());
        device.network(false);
        // Offline with no stored user, the login reports that the API is unreachable.
        assertEquals(NO_API, login(device, PASSWORD).getError());

        device.network(true);
        // This online login stores the user, which the offline checks below rely on.
        assertEquals(ApiSendStatus.OK, login(device, PASSWORD).getResult());

        // Both devices share one application, so this network(false) takes device offline too.
        new Device().network(false);
        // Offline, the stored user is checked locally: a wrong password is refused, the right one
        // accepted, and bsisId 501 comes back from storage.
        assertEquals(WRONG_LOGIN, login(device, "wrong").getError());
        assertEquals(ApiSendStatus.OK, login(device, PASSWORD).getResult());
        assertEquals(501, Operations.getInstance().getCurrentUser().getBsisId());

        // Online, but the API does not answer.
        new Device();
        api.answers.put("GetUser", "503");
        assertEquals(ApiSendStatus.OK, login(device, PASSWORD).getResult());
        // Two lookups: the online login and this one; the offline attempts sent none.
        assertEquals(2, api.count("GetUser"));
    }

    @Test
    public void refusals() throws Exception {
        Api api = new Api();
        Device device = new Device().apiPath(api.url());
        Object[][] cases = {
                {user(false, true, 3, true), "Uwaga! Użytkownik nie został jeszcze zautoryzowany!"},
                {user(true, false, 3, true), "Uwaga! Użytkownik nie posiada dostępu mobilnego!"},
                {user(true, true, 1, true), "Uwaga! Tylko użytkownik typu \"Sprzęt\" może się logować!"},
                {user(true, true, 3, false), "Uwaga! Konto jednostki OSP Test w systemie e-Remiza jest niaktywne. Aby korzystać z systemu, należy skontaktować się z producentem w celu ponownej rejestracji!"},
                {"412", CLOCK}};
        // Each case first logs in successfully so a stored user exists, then swaps GetUser's
        // reply.
        for (Object[] c : cases) {
            api.answers.put("GetUser", user(true, true, 3, true));
            assertEquals(ApiSendStatus.OK, login(device, PASSWORD).getResult());
            assertNotNull(new DatabaseAdapter(device.app).getUser("remiza"));

            api.answers.put("GetUser", (String) c[0]);
            ApiGetResponse response = login(device, PASSWORD);
            assertNotEquals(ApiSendStatus.OK, response.getResult());
            assertEquals(c[1], response.getError());
            // Every refusal but the clock error (status 412) deletes the stored user.
            if (!"412".equals(c[0])) {
                assertNull(new DatabaseAdapter(device.app).getUser("remiza"));
            }
        }
    }

    @Test
    public void startAtBoot() throws Exception {
        Api api = new Api();
        Device device = new Device().apiPath(api.url());
        // With no stored user, the boot broadcast ends on the login screen.
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(device.waitFor(() -> device.top() instanceof LoginActivity));

        assertEquals(ApiSendStatus.OK, login(device, PASSWORD).getResult());
        // After a successful login, a new Device and a second boot broadcast go straight to the
        // main screen.
        Device booted = new Device();
        booted.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(booted.waitFor(() -> booted.top() instanceof MainActivity));
        // The broadcast was kept alive through the login, and ended after it.
        ShadowBroadcastReceiver receiver = shadowOf(shadowOf(booted.app).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0));
        // wentAsync shows the receiver called goAsync; a done future shows that it then finished
        // the pending result.
        assertTrue(receiver.wentAsync());
        assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(receiver.getOriginalPendingResult())).getFuture().isDone());
        // One lookup from the direct login and one from the login after boot.
        assertEquals(2, api.count("GetUser"));
        assertEquals("remiza", Operations.getInstance().getCurrentUser().getLogin());
    }
}
