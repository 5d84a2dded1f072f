package pl.net.cylator.eremiza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import java.nio.file.StandardCopyOption;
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
    private String shownNotification = "";

    @Test
    public void run() throws Exception {
        // The default names no real file, so a missing property fails with this text in the error.
        List<String> steps = Files.readAllLines(Path.of(System.getProperty("steps", "-Dsteps=FILE is missing")));
        TILE_LOG.setLevel(Level.OFF);
        int port;
        // Port 0 lets the system pick a free port. The socket is closed so the server process can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = startServer(port);
        try {
            // A step's $API is this address, the one the API path setting points at.
            String api = "http://127.0.0.1:" + port + "/";
            device = new Device().apiPath(api);
            System.out.print("\n> start\n");
            // Launched as the launcher icon would launch it, with MAIN and LAUNCHER.
            device.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            print();
            for (String line : steps) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    System.out.print("\n> " + line.trim() + "\n");
                    // Splits at the first run of spaces into the command and the rest as its
                    // argument.
                    step(line.trim().replace("$API", api).split("\\s+", 2));
                    // Lets the step's posted work run before the screen is printed.
                    device.pump(0);
                    print();
                }
            }
        } finally {
            server.destroy();
            // Waits for the process to end, so the server is gone before the run returns.
            server.waitFor();
        }
    }

    private void step(String[] s) throws Exception {
        String arg = s.length > 1 ? s[1] : "";
        Activity top = device.top();
        switch (s[0]) {
            case "type":
                // The first word is the view's id name. The rest, with its spaces, is the text,
                // and no text clears the field.
                String[] a = arg.split(" ", 2);
                EditText edit = (EditText) view(a[0]);
                if (edit == null) {
                    throw new IllegalArgumentException("No view on screen: " + a[0]);
                }
                edit.requestFocus();
                edit.setText(a.length > 1 ? a[1] : "");
                break;
            case "click":
                View clicked = view(arg);
                if (clicked != null) {
                    clicked.performClick();
                } else if (!clickRow(window(), arg)) {
                    throw new IllegalArgumentException("No view or row on screen: " + arg);
                }
                break;
            case "key":
                // Both halves go to the window focused at the press, as a dialog closing on it.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                View keyWindow = window();
                keyWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                keyWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "tap":
                // The user taps what is shown: the screen is drawn first.
                draw(top);
                String[] xy = arg.split(" ");
                // Both events use one time and one point, making a tap with no movement.
                long now = SystemClock.uptimeMillis();
                View touched = window();
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    // The coordinates are in pixels of the focused window.
                    touched.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                }
                break;
            case "choose":
                choose(arg);
                break;
            case "file":
                // A file copied onto the device's external storage, as onto its card.
                String[] paths = arg.split(" ", 2);
                File copy = new File(Environment.getExternalStorageDirectory(), paths[1]);
                // Creates the parent folders so nested paths work. An existing file is replaced.
                copy.getParentFile().mkdirs();
                Files.copy(Path.of(paths[0]), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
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
                // The wait is in seconds and may have a fraction: 0.5 pumps 500 ms.
                device.pump((long) (Double.parseDouble(arg) * 1000));
                break;
            case "screenshot":
                try (OutputStream out = new FileOutputStream(arg)) {
                    // PNG is lossless and ignores the quality value.
                    draw(top).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + String.join(" ", s));
        }
    }

    /** The activity's screen as Android draws it. */
    private Bitmap draw(Activity top) {
        View decor = top.getWindow().getDecorView();
        // Sized from the laid-out decor view. A width or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The map shows its last finished frame only when drawn, and its renderer waits for that
        // before drawing the current layers: a first draw and a pump bring it up to date.
        decor.draw(new Canvas(bitmap));
        device.pump(1000);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The focused window: a dialog on screen, else the activity's. */
    private View window() {
        Dialog dialog = dialog();
        return (dialog != null ? dialog.getWindow() : device.top().getWindow()).getDecorView();
    }

    /** The view on screen with that id name, the app's or Android's, in the focused window; or null. */
    private View view(String idName) {
        int id = device.app.getResources().getIdentifier(idName, "id", device.app.getPackageName());
        // getIdentifier returns 0 for an unknown name, and then Android's own ids, such as
        // button1, are tried.
        View view = window().findViewById(id != 0 ? id : device.app.getResources().getIdentifier(idName, "id", "android"));
        return view != null && view.isShown() ? view : null;
    }

    /** Clicks the row of the list on screen with that title, scrolled to as the remote does. */
    private static boolean clickRow(View view, String title) {
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            // Walks every adapter item, not only the rows on screen.
            for (int i = 0; i < list.getCount(); i++) {
                if (title.equals(title(list.getItemAtPosition(i)))) {
                    list.setSelection(i);
                    list.performItemClick(null, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        // Depth-first, and the first list with a matching row wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickRow(((ViewGroup) view).getChildAt(i), title)) {
                return true;
            }
        }
        return false;
    }

    private static String title(Object item) {
        return String.valueOf(item instanceof Preference ? ((Preference) item).getTitle() : item);
    }

    /** Chooses an item of the dialog on screen, or one of its buttons, by its text. */
    private void choose(String text) {
        AlertDialog dialog = (AlertDialog) dialog();
        if (dialog != null && clickRow(dialog.getWindow().getDecorView(), text)) {
            return;
        }
        // BUTTON_NEUTRAL is -3 and BUTTON_POSITIVE is -1, so the buttons are tried as neutral,
        // negative, then positive.
        for (int which = AlertDialog.BUTTON_NEUTRAL; dialog != null && which <= AlertDialog.BUTTON_POSITIVE; which++) {
            Button button = dialog.getButton(which);
            // Matched without regard to case, since a button may show its text in capitals.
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
        // Runs off the main thread. The main looper is pumped meanwhile, so work that the call
        // posts or waits for there can run and the thread can end.
        Thread thread = new Thread(() -> call.accept(service.get()));
        thread.start();
        while (thread.isAlive()) {
            device.pump(20);
        }
        // Destroyed after each call, so every step gets a fresh service.
        service.destroy();
    }

    private static Dialog dialog() {
        // The last shown dialog that is still showing is taken as the one on top.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).reduce((older, newer) -> newer).orElse(null);
    }

    private void print() {
        Activity top = device.top();
        StringBuilder out = new StringBuilder();
        if (top != null) {
            Fragment fragment = top.getFragmentManager().findFragmentById(R.id.container);
            out.append(top.getClass().getSimpleName()).append(fragment != null ? " / " + fragment.getClass().getSimpleName() : "").append("\n");
            texts(top.getWindow().getDecorView(), out, "  ");
        }
        Toast toast = ShadowToast.getLatestToast();
        // The same toast object is printed only once, however many steps follow it.
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("  dialog:\n");
            texts(dialog.getWindow().getDecorView(), out, "    ");
        }
        // The foreground service's notification, when it changed.
        StringBuilder notifications = new StringBuilder();
        // Each notification is printed as title, text and the small icon's resource name.
        for (Notification n : shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            notifications.append("  notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .append(" | ").append(device.app.getResources().getResourceEntryName(n.getSmallIcon().getResId())).append("\n");
        }
        // Printed only when the list changed. When every notification has gone, the output says
        // none.
        if (!notifications.toString().equals(shownNotification)) {
            shownNotification = notifications.toString();
            out.append(notifications.length() > 0 ? notifications : "  notification: none\n");
        }
        System.out.print(out);
    }

    /** The texts shown in the view tree, as drawn, with their view's id name. */
    private static void texts(View view, StringBuilder out, String indent) {
        // GONE and INVISIBLE views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        ListView list = view instanceof ListView ? (ListView) view : null;
        if (list != null && list.getCount() > 0 && (list.getItemAtPosition(0) instanceof Preference || list.getItemAtPosition(0) instanceof CharSequence)) {
            // Every row of a settings or choice list, also those below the part on screen.
            for (int i = 0; i < list.getCount(); i++) {
                out.append(indent).append(row(list.getItemAtPosition(i))).append("\n");
            }
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Applies the view's transformation, so a password field prints its dots instead of
            // the typed text.
            CharSequence text = tv.getTransformationMethod() != null ? tv.getTransformationMethod().getTransformation(tv.getText(), tv) : tv.getText();
            if (text.length() > 0) {
                out.append(indent).append(text.toString().replace('\n', ' '));
                // Ids whose top byte is 0x7f belong to the app and are printed with their name.
                // Other ids get none.
                out.append(view.getId() >>> 24 == 0x7f ? "  (" + view.getResources().getResourceEntryName(view.getId()) + ")\n" : "\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    /** A preference's title with its summary, value or checked state; another item as it is. */
    private static String row(Object item) {
        Preference p = item instanceof Preference ? (Preference) item : null;
        // A check box or switch prints as [x] or [ ]. Other preferences print their summary, else
        // their stored value.
        Object value = p == null ? null : p instanceof TwoStatePreference ? (((TwoStatePreference) p).isChecked() ? "[x]" : "[ ]")
                : p.getSummary() != null ? p.getSummary() : p.getKey() != null ? p.getSharedPreferences().getAll().get(p.getKey()) : null;
        // An empty value prints no colon.
        return title(item) + (value != null && !"".equals(value) ? ": " + value : "");
    }

    /** The stand-in API server in a child process; its output is passed on. */
    private static Process startServer(int port) throws Exception {
        // Robolectric's class loader gives no code source: the jar is found from the class.
        JarURLConnection gson = (JarURLConnection) com.google.gson.Gson.class.getResource("Gson.class").openConnection();
        // Only Gson is on the server's class path, and java runs the source file directly.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File(gson.getJarFileURL().toURI()).getPath(),
                "stubs/server/ApiServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        // Echoes lines until the server says it is listening, so no step runs before the server
        // accepts requests.
        do {
            line = reader.readLine();
            System.out.println("  api: " + line);
        } while (line != null && !line.contains("listening"));
        // The output ended before that line, which means the server process has exited.
        if (line == null) {
            throw new IllegalStateException("The stand-in API server did not start");
        }
        // The rest of the output is drained in the background, because a full pipe would block the
        // server. The thread is a daemon so it doesn't keep the JVM alive.
        Thread log = new Thread(() -> reader.lines().forEach(l -> System.out.println("  api: " + l)));
        log.setDaemon(true);
        log.start();
        return server;
    }
}
