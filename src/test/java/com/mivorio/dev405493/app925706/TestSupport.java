/*
 * Helpers that start the app the way Android does. startApp resolves the launcher from the package
 * manager, then settles. openFromHome taps a home entry and builds the requested activity from the
 * intent that tap recorded. settle alternates main-looper idles with short sleeps, so work on
 * other threads can post its results. ServiceHost creates one AudioService and one
 * AudioCacheService, hands out their binders to bind calls, and run keeps delivering started
 * intents until none is left.
 */
package com.mivorio.dev405493.app925706;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app as Android does, plays Android's part for its services, and lets its background
 * work (Glide, Palette, tasks) finish and its results reach the main thread.
 */
final class TestSupport {

    private TestSupport() {
    }

    /** Starts the manifest's launcher activity as Android does. */
    static Activity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the launch intent's component; asSubclass throws if it is not
        // an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();
        return activity;
    }

    /** Taps the home screen's entry and starts the activity it asks for. */
    static <T extends Activity> ActivityController<T> openFromHome(Activity home, int entry, Class<T> screen) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        // The entry is a child index, so that row must already be laid out.
        list.getChildAt(entry).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static void settle() throws InterruptedException {
        // Fifty rounds of 20 ms give background threads about a second. The last idle picks up
        // anything they posted after the final sleep.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays Android's part for the app's services: the player and the cache run while the test
     * runs, bind calls connect to them, and what the app starts is delivered to them or run.
     */
    static final class ServiceHost {

        final ServiceController<AudioService> audio;
        final ServiceController<AudioCacheService> cache;
        private final Application app = RuntimeEnvironment.getApplication();
        /**
         * Start ids go up across all services, starting at 1.
         */
        private int startId;

        ServiceHost() throws ReflectiveOperationException {
            // Each test is a new process: the broadcast manager, a process-wide singleton, and the
            // cache's map registry start empty, so an earlier test's screens, services and cache
            // entries stay out of it.
            for (Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("cacheMaps") }) {
                field.setAccessible(true);
                field.set(null, null);
            }
            audio = Robolectric.buildService(AudioService.class).create();
            cache = Robolectric.buildService(AudioCacheService.class).create();
            ShadowApplication shadow = shadowOf(app);
            ComponentName player = new ComponentName(app, AudioService.class);
            // Each action is registered on its own, so a bind with either action connects to the
            // same player binder.
            for (String action : new String[] { "com.mivorio.dev405493.app925706.audio.action.START", AudioService.ACTION_PLAY }) {
                shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
                        player, audio.get().onBind(null));
            }
            shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        }

        /** Runs the services the app started, as Android would, until none is left. */
        @SuppressWarnings("unchecked")
        void run() throws ClassNotFoundException, InterruptedException {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Services started while one is being handled join the queue, so the loop ends only
            // once nothing new has been started.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    // The id is incremented before use, so the first command gets 1.
                    audio.withIntent(intent).startCommand(0, ++startId);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    // Robolectric lists bind requests among the started services; binding starts
                    // no command.
                    if (intent.getAction() != null) {
                        cache.withIntent(intent).startCommand(0, ++startId);
                    }
                } else {
                    // An IntentService handles the intent on its worker thread, then stops itself.
                    ServiceController<? extends IntentService> service = Robolectric.buildService(
                            (Class<? extends IntentService>) Class.forName(name), intent).create().startCommand(0, ++startId);
                    // Waits up to 1000 × 5 ms, about five seconds, for the service to stop itself.
                    // After that the loop moves on whether or not it stopped.
                    for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                        Thread.sleep(5);
                    }
                }
                // Idling after each service lets its main-thread results arrive, and any services
                // they start are queued before the next poll.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        void stop() {
            // Tests call this from tearDown; it destroys both controllers, the cache first.
            cache.destroy();
            audio.destroy();
        }
    }
}
