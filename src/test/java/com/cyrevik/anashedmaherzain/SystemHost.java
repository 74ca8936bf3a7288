package com.cyrevik.anashedmaherzain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays the Android system's part under Robolectric: it binds the app's services with the real
 * service's own binder, runs every intent the app starts through that service, and idles the
 * main looper. Every track decodes, as on a device, and lasts TRACK_MS. As a rule it ends the
 * services after each test, since their receivers stay in the process-wide broadcast manager, and
 * the web servers it started.
 */
public final class SystemHost extends ExternalResource {
    /**
     * Every data source reports this length, in milliseconds.
     */
    static final int TRACK_MS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the intents run so far, in order. */
    final List<String> actions = new ArrayList<>();
    private final Map<Class<? extends Service>, ServiceController<?>> services = new HashMap<>();
    private final Map<Class<? extends Service>, Integer> lastStartIds = new HashMap<>();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final List<HttpServer> servers = new ArrayList<>();
    private int startId;

    SystemHost() {
        // A single background thread runs AsyncTasks in order, so run can wait for all of them
        // with one empty task.
        ShadowPausedAsyncTask.overrideExecutor(this.background);
        // The zero is the preparation delay, so every source is prepared at once. The source
        // itself is ignored.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        this.bindable(AudioService.class, "com.cyrevik.anashedmaherzain.audio.action.START",
                "com.cyrevik.anashedmaherzain.audio.action.PLAY");
        this.bindable(AudioCacheService.class, "com.cyrevik.anashedmaherzain.AudioCache.action.START");
    }

    private ServiceController<?> controller(Class<? extends Service> type) {
        // One controller per type, created and given onCreate on first use. A destroyed service is
        // built anew on its next start.
        return this.services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The cast holds because each controller is built from its own key.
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

    /**
     * Runs started intents and posted work until nothing is left. As on a device, each start
     * reaches its service's onStartCommand at once, an IntentService works on its own thread and
     * ends when it has stopped itself, and AsyncTasks run on one background thread.
     */
    void run() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
                this.actions.add(intent.getAction());
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Start ids grow across all services, as the system's do.
                    this.controller(type).withIntent(intent).startCommand(0, ++this.startId);
                    // Kept so an IntentService counts as done only once it stops itself with its
                    // latest id.
                    this.lastStartIds.put(type, this.startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                busy = true;
            }
            for (ServiceController<?> controller : this.services.values()) {
                if (controller.get() instanceof IntentService) {
                    // The worker looper sits in a private field of IntentService.
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                }
            }
            try {
                // The empty task ends only after every task submitted before it.
                this.background.submit(() -> { }).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new AssertionError(e);
            }
            // Iterates over a copy, since finished services are removed inside the loop.
            for (Class<? extends Service> type : new ArrayList<>(this.lastStartIds.keySet())) {
                Service service = this.service(type);
                if (service instanceof IntentService && shadowOf(service).getStopSelfId() == this.lastStartIds.get(type)) {
                    this.services.remove(type).destroy();
                    this.lastStartIds.remove(type);
                }
            }
            // Work posted by the services or tasks calls for another pass.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** Ends a service, as the system does when the app's process goes. */
    void end(Class<? extends Service> type) {
        this.services.remove(type).destroy();
        this.lastStartIds.remove(type);
    }

    /** Plays the web: the handler answers on the loopback address. Gives the server's base uri. */
    String serve(HttpHandler handler) {
        try {
            // Port 0 picks a free port, and a backlog of 0 leaves the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", handler);
            server.start();
            this.servers.add(server);
            // The base uri has no trailing slash.
            return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    protected void after() {
        // Iterates over a copy, since end removes from the map.
        for (Class<? extends Service> type : new ArrayList<>(this.services.keySet())) {
            this.end(type);
        }
        // Stops at once, without waiting for open exchanges.
        this.servers.forEach(server -> server.stop(0));
    }

    /** Lets time pass, as playback does. */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Runs what the passed time set off, such as a track's end.
        this.run();
    }
}
