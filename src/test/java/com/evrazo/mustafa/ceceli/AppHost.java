package com.evrazo.mustafa.ceceli;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: binds the screen to the running services,
 * and hands each intent the app starts to its service's one instance, as the platform does.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Field initializers run before the constructor body, so both services exist before their
     * binders are registered. The running map must stay declared above them, or start would find
     * it null.
     */
    final AudioService audioService = start(AudioService.class, null);
    final AudioCacheService cacheService = start(AudioCacheService.class, null);

    /** The shipped tracks play for durationMs each on the MediaPlayer stand-in. */
    AppHost(int durationMs) throws IOException {
        AudioServiceTest.registerAssets(durationMs);
        // Binding either start intent yields that service's own binder, so the screen talks to the
        // same instances the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.example.ceceli.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.example.ceceli.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> type, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        // There is one controller per class. A second start reuses the instance, as Android hands
        // further intents to a running service.
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        if (intent != null) {
            controller.withIntent(intent).startCommand(0, 1);
        }
        return controller.get();
    }

    /** Stops the service, as the platform does once it is done. */
    void stop(Class<? extends Service> type) {
        // This throws if the type is not running. After it, the next start builds a fresh
        // instance.
        running.remove(type).destroy();
    }

    /** Delivers the started intents and runs the main looper until done holds, 5 s at most. */
    void run(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            Intent next;
            // Started intents are drained on every turn, since idling the looper can start more.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Done is checked before the deadline, so a condition that already holds never times
            // out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // This gives other threads, such as HTTP handlers and downloads, time to run between
            // polls.
            Thread.sleep(5);
        }
    }
}
