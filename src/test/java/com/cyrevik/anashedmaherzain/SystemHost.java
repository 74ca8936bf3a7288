package com.cyrevik.anashedmaherzain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android system's part under Robolectric: it binds the app's services with the real
 * service's own binder, runs every intent the app starts through that service, and idles the
 * main looper. Every track decodes, as on a device, and lasts TRACK_MS.
 */
final class SystemHost {
    static final int TRACK_MS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the intents run so far, in order. */
    final List<String> actions = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    SystemHost() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        this.bindable(AudioService.class, "com.cyrevik.anashedmaherzain.audio.action.START",
                "com.cyrevik.anashedmaherzain.audio.action.PLAY");
    }

    private ServiceController<?> controller(Class<? extends Service> type) {
        return this.services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) this.controller(type).get();
    }

    /** Answers a bind with these actions with the service's own binder. */
    void bindable(Class<? extends Service> type, String... actions) {
        Service service = this.service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, this.app, type);
            shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(this.app, type), service.onBind(intent));
        }
    }

    ActivityController<Audio524329> launch() {
        ActivityController<Audio524329> controller = Robolectric.buildActivity(Audio524329.class).setup();
        this.run();
        return controller;
    }

    /** Runs started intents and posted work until nothing is left. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            this.actions.add(intent.getAction());
            try {
                Class type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
                } else {
                    this.controller(type).withIntent(intent).startCommand(0, ++this.startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets time pass, as playback does. */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        this.run();
    }
}
