package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of Android that starts an app and runs its services, for the app under
 * Robolectric. It starts the app as a new process (the app's cache folder as java.io.tmpdir, no
 * local broadcast receivers left from before), hands each intent that the app starts a service with
 * to that service's running instance (creating it first), and binds bindService() calls to it.
 * Its media player plays whatever it is given for a second, as Robolectric's MediaPlayer does.
 * IntentServices do their work on their own worker threads, as on a device.
 */
public final class AndroidHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    public AndroidHost() {
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The device's media player plays anything it is given, for a second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * The running instance of a service, created, and made bindable, if none is.
     */
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            Intent bind = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        }
        return type.cast(service);
    }

    /**
     * Hands each service intent started so far, and those that they start, to its service.
     * Robolectric lists bindService() intents among them: the app starts the services that it
     * binds with an action only, so an intent without one, to a service that is no IntentService,
     * is taken for a bind and passed over.
     */
    public void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (intent.getAction() != null || IntentService.class.isAssignableFrom(type)) {
                    service(type).onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the app (its main looper, its started services and their worker threads) until the
     * condition holds, for ten seconds at most.
     */
    public void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in ten seconds");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
