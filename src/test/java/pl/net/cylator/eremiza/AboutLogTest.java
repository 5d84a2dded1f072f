/*
 * Drives the app under Robolectric against a MockWebServer. It logs in, lets the catalogue sync
 * fail so an entry reaches the error log file, opens the about dialog from the map menu and checks
 * its title and unit name, then sends the log twice. The first send, from the dialog, must fail
 * and keep the file. The second, an HttpFileUpload run directly against the server's /upload path,
 * must delete it. The dispatcher keeps the upload request in a field so the test thread can check
 * its header and body afterwards.
 */
package pl.net.cylator.eremiza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import pl.net.cylator.eremiza.framework.HttpFileUpload;

@RunWith(RobolectricTestRunner.class)
public class AboutLogTest {
    /**
     * Written on the server's dispatch thread and read on the test thread, hence volatile; it
     * stays null until a request to exactly /upload arrives.
     */
    private volatile RecordedRequest upload;

    @Test
    public void aboutDialogShowsUnitAndSendsErrorLog() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.contains("User/GetUser")) {
                    // The bsisOuName here is the unit name that the about dialog's message must
                    // contain further down.
                    return new MockResponse().setBody("{\"id\":5,\"login\":\"remiza\",\"authorized\":true,\"mobileAccess\":true,\"bsisKind\":3,\"orgEnabled\":true,"
                            + "\"bsisOuId\":101,\"bsisId\":501,\"bsisOuName\":\"OSP Testowo\",\"bsisOuLatitude\":52.08,\"bsisOuLongitude\":21.24}");
                }
                if (path.equals("/upload")) {
                    upload = request;
                }
                // The catalogue sync fails: a real error path that must reach the error log.
                return path.contains("GetAdmList") ? new MockResponse().setResponseCode(500) : new MockResponse().setBody("[]");
            }
        });
        server.start();
        Device device = new Device().apiPath(server.url("/api/").toString());
        File log = new File(Environment.getExternalStorageDirectory(), "Cylator/error_log.txt");
        // Deleted first so the log holds only this run's entries; read() gives an empty string for
        // a missing file, so the wait below simply polls until the entry appears.
        log.delete();
        LoginActivity login = device.launch(LoginActivity.class, null);
        LoginTest.submit(login, "remiza", "remiza123");
        assertTrue(device.waitFor(() -> device.top() instanceof MainActivity));
        MainActivity main = (MainActivity) device.top();
        assertTrue(device.waitFor(() -> read(log).contains("Synchronization/GetAdmList")));

        // Map menu → "about" (third item).
        main.findViewById(R.id.buttonSettings).performClick();
        // Index 2 is the about item; pump(0) runs the click's queued work before the newest dialog
        // is fetched.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        device.pump(0);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("eRemiza TV", shadowOf(about).getTitle().toString());
        String message = shadowOf(about).getMessage().toString();
        // The message is passed as the assertion text, so a failure prints what the dialog
        // actually said.
        assertTrue(message, message.contains("1.0") && message.contains("OSP Testowo"));

        // The log server can't be reached: the error code is shown and the file is kept.
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(device.waitFor(() -> ShadowToast.showedToast("UWAGA! Przesyłanie pliku logu błędów nie powiodło się (błąd: -1) SPRÓBUJ PONOWNIE")));
        // The failed send adds its own entry to the same file instead of losing the log.
        assertTrue(read(log).contains("Send exception log IO error"));

        // The same upload answered 200: the file goes up with the credentials, is deleted, and a toast says so.
        new HttpFileUpload(server.url("/upload").toString(), log, "remiza_error_log.txt", "remiza", "hash", main).run();
        assertTrue(device.waitFor(() -> ShadowToast.showedToast("Log błędów został przesłany poprawnie")));
        // Once the upload is answered 200, the log file must be gone.
        assertFalse(log.exists());
        assertEquals("Basic cmVtaXphOmhhc2g=", upload.getHeader("Authorization"));
        String body = upload.getBody().readUtf8();
        assertTrue(body.contains("filename=\"remiza_error_log.txt\"") && body.contains("Synchronization/GetAdmList"));
        server.shutdown();
    }

    private static String read(File file) {
        try {
            // Any failure, including a missing file, yields an empty string rather than an
            // exception, which suits the polling waits above.
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
