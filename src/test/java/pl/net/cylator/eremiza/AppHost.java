package pl.net.cylator.eremiza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.net.cylator.eremiza.service.ERemizaFcmListenerService;

/**
 * The start, not a test: Robolectric is the host. Runs the stand-in API server, launches the
 * launcher on a TV screen and delivers the steps of the file -Dsteps=FILE as Android would,
 * printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AppHost {
    // Online map tiles can't be had here; their download errors would flood the output.
    private static final Logger TILE_LOG = Logger.getLogger("org.mapsforge.map.layer.download");
    private Device device;
    private Toast shownToast;

    @Test
    public void run() throws Exception {
        List<String> steps = Files.readAllLines(Path.of(System.getProperty("steps", "-Dsteps=FILE is missing")));
        TILE_LOG.setLevel(Level.OFF);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = startServer(port);
        try {
            device = new Device().apiPath("http://127.0.0.1:" + port + "/");
            device.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            print("start");
            for (String line : steps) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    step(line.trim().split("\\s+", 2));
                    device.pump(0);
                    print(line.trim());
                }
            }
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    private void step(String[] s) throws Exception {
        String arg = s.length > 1 ? s[1] : "";
        Activity top = device.top();
        switch (s[0]) {
            case "type":
                String[] a = arg.split(" ", 2);
                EditText edit = (EditText) view(top, a[0]);
                edit.requestFocus();
                edit.setText(a.length > 1 ? a[1] : "");
                break;
            case "click":
                view(top, arg).performClick();
                break;
            case "key":
                // The key goes to the focused window: a dialog on screen, else the activity.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                Dialog dialog = dialog();
                View window = (dialog != null ? dialog.getWindow() : top.getWindow()).getDecorView();
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "choose":
                choose(arg);
                break;
            case "boot":
                device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "fcm":
                String message = Files.readString(Path.of(arg));
                fcm(service -> service.onMessageReceived(new RemoteMessage(Map.of("message", message))));
                break;
            case "token":
                fcm(service -> service.deliverNewToken(arg));
                break;
            case "network":
                device.network(arg.equals("on"));
                break;
            case "wait":
                device.pump((long) (Double.parseDouble(arg) * 1000));
                break;
            case "screenshot":
                View decor = top.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                // The map shows its last finished frame only when drawn, and its renderer waits for
                // that before drawing the current layers: a first draw and a pump bring it up to date.
                decor.draw(new Canvas(bitmap));
                device.pump(1000);
                decor.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + String.join(" ", s));
        }
    }

    private static View view(Activity top, String idName) {
        View view = top.findViewById(top.getResources().getIdentifier(idName, "id", top.getPackageName()));
        if (view == null || !view.isShown()) {
            throw new IllegalArgumentException("No view on screen: " + idName);
        }
        return view;
    }

    /** Chooses an item of the dialog on screen, or one of its buttons, by its text. */
    private void choose(String text) {
        AlertDialog dialog = (AlertDialog) dialog();
        ListView list = dialog != null ? dialog.getListView() : null;
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        for (int which = AlertDialog.BUTTON_NEUTRAL; dialog != null && which <= AlertDialog.BUTTON_POSITIVE; which++) {
            Button button = dialog.getButton(which);
            if (button != null && button.isShown() && text.equalsIgnoreCase(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("No such item in a dialog on screen: " + text);
    }

    /** Firebase creates the messaging service and calls it on a background thread. */
    private void fcm(Consumer<ERemizaFcmListenerService> call) {
        var service = Robolectric.buildService(ERemizaFcmListenerService.class).create();
        Thread thread = new Thread(() -> call.accept(service.get()));
        thread.start();
        while (thread.isAlive()) {
            device.pump(20);
        }
        service.destroy();
    }

    private static Dialog dialog() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).reduce((older, newer) -> newer).orElse(null);
    }

    private void print(String step) {
        Activity top = device.top();
        StringBuilder out = new StringBuilder("\n> " + step + "\n");
        if (top != null) {
            Fragment fragment = top.getFragmentManager().findFragmentById(R.id.container);
            out.append(top.getClass().getSimpleName()).append(fragment != null ? " / " + fragment.getClass().getSimpleName() : "").append("\n");
            texts(top.getWindow().getDecorView(), out, "  ");
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("  dialog:\n");
            texts(dialog.getWindow().getDecorView(), out, "    ");
        }
        System.out.print(out);
    }

    /** The texts shown in the view tree, as drawn, with their view's id name. */
    private static void texts(View view, StringBuilder out, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getTransformationMethod() != null ? tv.getTransformationMethod().getTransformation(tv.getText(), tv) : tv.getText();
            if (text.length() > 0) {
                out.append(indent).append(text.toString().replace('\n', ' '));
                out.append(view.getId() >>> 24 == 0x7f ? "  (" + view.getResources().getResourceEntryName(view.getId()) + ")\n" : "\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    /** The stand-in API server in a child process; its output is passed on. */
    private static Process startServer(int port) throws Exception {
        // Robolectric's class loader gives no code source: the jar is found from the class.
        JarURLConnection gson = (JarURLConnection) com.google.gson.Gson.class.getResource("Gson.class").openConnection();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File(gson.getJarFileURL().toURI()).getPath(),
                "stubs/server/ApiServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        do {
            line = reader.readLine();
            System.out.println("  api: " + line);
        } while (line != null && !line.contains("listening"));
        if (line == null) {
            throw new IllegalStateException("The stand-in API server did not start");
        }
        Thread log = new Thread(() -> reader.lines().forEach(l -> System.out.println("  api: " + l)));
        log.setDaemon(true);
        log.start();
        return server;
    }
}
