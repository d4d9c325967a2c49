package com.renmelin.popularacudedicatii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the part of the Android system that Robolectric leaves to its user: it runs the services the app starts
 * (an IntentService's request on this thread, other services as one running instance each), hands bound
 * AudioService to the stations, delivers the main thread's messages, and tells the media shadows about the
 * streams (every stream "plays" for a minute). The stand-in stream server runs beside it.
 */
final class Host {
    /**
     * One minute in milliseconds; tests idle for this plus 1000 to pass a track's end.
     */
    static final int TRACK_MILLIS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final List<ActivityController<?>> launched = new ArrayList<>();
    final AudioService audioService;

    Host() throws Exception {
        StreamServer.start();
        // Every source reports this duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Listed as running, so intents for AudioService reach this instance instead of a new one.
        running.put(AudioService.class, audioService);
        ShadowApplication shadowApp = shadowOf(app);
        // Binding to AudioService hands out this instance's binder.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> station, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(station, intent).setup();
        launched.add(controller);
        settle();
        return controller;
    }

    /** Closes the screens it launched, so that none is left listening to the next test's broadcasts. */
    void close() {
        // Pause, stop, destroy: the order the system uses when a screen closes.
        for (ActivityController<?> controller : launched) controller.pause().stop().destroy();
    }

    /** Runs main-thread messages and started services until neither is left. */
    void settle() {
        Intent started;
        do {
            // A service run below may post messages that start further services, so the loop
            // repeats until a pass starts none.
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            if (started != null) run(started);
        } while (started != null);
        // Delivers messages posted by the last service that ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (delivering main-thread messages and started services) until the condition holds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms sleep plus settling, about 10 s.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            settle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The running instance of a (not intent) service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return type.cast(service);
    }

    /** Runs an IntentService's request on this thread, as its worker thread would. */
    static void handle(IntentService service, Intent intent) throws ReflectiveOperationException {
        // onHandleIntent is protected in android.app, so the test reaches it by reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    void run(Intent intent) {
        try {
            // Only explicit intents work here: the component names the class to run.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // A fresh instance per request, destroyed right after, as the system's worker ends
                // once its queue is empty.
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                handle((IntentService) service, intent);
                service.onDestroy();
            } else {
                // Always flags 0 and start id 1.
                service(type.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // Unchecked, so callers of run need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
