package com.veltedor.ringtonayam;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The device's part that Robolectric leaves to the caller. */
public final class Host {
    private Host() {
    }

    /** The worker thread's looper of a started IntentService. */
    public static Looper worker(IntentService service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Hands the intents the app started to that service, as the system would, and waits for its worker. */
    public static void runStarted(IntentService service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 0);
        }
        shadowOf(worker(service)).idle();
    }
}
