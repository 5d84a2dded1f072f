/*
 * Lets tests drive the app end to end under Robolectric by doing what Android would do with its
 * requests. A new Device resets the app's static singletons, grants storage permission, turns the
 * network on and wires the one service binding; apiPath then stores the API address. launch starts
 * an activity, and pump or waitFor let real and looper time pass, calling deliver each round.
 * deliver drains the intents the app queued on the shadow application: it sets up started
 * activities, creates services once through serviceFor and gives them a start command, and
 * destroys stopped services and finishing activities. top and service read the activities list and
 * services map that deliver keeps.
 */
package pl.net.cylator.eremiza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.service.TerminalService;

/**
 * Does Android's part for the tests and the start: activities the app starts are created and
 * shown, services it starts get their start command, bindings are connected, time passes.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow application is where the app's startActivity, startService and stopService calls
     * wait until deliver takes them.
     */
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Controllers in start order, newest last; top scans from the end, and deliver removes an
     * entry once its activity is torn down.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Keyed by service class name, so each service class has at most one controller; serviceFor
     * adds entries and a stop intent removes them.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** The app's singletons outlive one test in Robolectric's class loader: a new device starts clean. */
    public Device() {
        // Reflection bypasses access modifiers; if the field is renamed, setStatic throws
        // IllegalStateException and every test fails at construction.
        setStatic(Operations.class, "instance", null);
        setStatic(TerminalService.class, "isRunning", false);
        shadowApp.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Tests that need offline behaviour call network(false) after construction.
        network(true);
        // The app binds only TerminalService. Robolectric connects each binding once, with this
        // binder: Android creates the service on the bind and hands on the binder it returns.
        Intent bind = new Intent(app, TerminalService.class);
        // Nothing is built yet: the service is created only when the app first asks the binder for
        // its local interface, and serviceFor caches it, so a later startService reaches the same
        // instance.
        shadowApp.setComponentNameAndServiceForBindService(bind.getComponent(), new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // bind is the captured intent, not the caller's, and onBind runs again on every
                // lookup.
                return serviceFor(bind).get().onBind(bind).queryLocalInterface(descriptor);
            }
        });
    }

    public Device apiPath(String path) {
        // commit writes synchronously, so the path is stored before the next call reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.API_PATH_SETTING), path).commit();
        return this;
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup drives create, start, resume and visible; pump(0) then delivers whatever the
        // activity started during those callbacks before the caller gets it.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        pump(0);
        return controller.get();
    }

    /** The activity on top that is not finishing, or null. */
    public Activity top() {
        // Finishing activities stay in the list until deliver destroys them, so they are skipped
        // here.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) {
                return activities.get(i).get();
            }
        }
        return null;
    }

    /**
     * The cast is unchecked: a class other than the stored service's gives a ClassCastException
     * where the result is used. Returns null for a service never started or already stopped.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller != null ? (T) controller.get() : null;
    }

    /** Lets the given real time pass (background threads run), delivering all the app asks for. */
    public void pump(long millis) {
        // pump(0) still runs one round, because the loop is a do-while, so it sleeps at least 20
        // ms.
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            // The main looper's clock keeps pace with the real time that passed.
            long now = System.currentTimeMillis();
            // Example: rounds taking 21 ms and 22 ms advance the looper by 21 then 22 ms, so
            // delayed posts fire at about the same real time as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            deliver();
        } while (last < end);
        // A last idle runs everything already due without moving the clock, and deliver handles
        // what that started.
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
    }

    /** Pumps until the condition holds, at most 20 s. */
    public boolean waitFor(java.util.function.BooleanSupplier condition) {
        // The condition is checked before any pumping, so one already true returns at once; each
        // failed check pumps about 50 ms, so the deadline can be passed by one pump.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump(50);
        }
        return true;
    }

    public void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a Wi-Fi network as the active one, connected or disconnected, and broadcasts the
        // change to the app's connectivity receivers.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void deliver() {
        // Repeats until a round finds no new start, because setting up an activity or starting a
        // service can queue further starts.
        for (boolean more = true; more; ) {
            more = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                more = true;
                activities.add(Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent).setup());
            }
            while ((intent = shadowApp.getNextStartedService()) != null) {
                more = true;
                // No flags, and start id 1 on every start.
                serviceFor(intent).withIntent(intent).startCommand(0, 1);
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
            // Walking backwards keeps indices valid after remove(i); only activities that called
            // finish are taken through pause, stop and destroy.
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = activities.get(i);
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                    activities.remove(i);
                }
            }
            // Lifecycle callbacks may post to the main looper; idling runs those before the next
            // round looks for new starts.
            if (more) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * The first use only creates the service (onCreate); a binding and a start for the same class
     * then share this controller.
     */
    private ServiceController<? extends Service> serviceFor(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(classOf(intent).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        return controller;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // The intent must be explicit: with no component, getComponent() returns null and this
            // line throws NullPointerException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only static fields: set is given a null target. Reflection failures become
     * IllegalStateException so callers need no throws clause.
     */
    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
