/*
 * Stands in for the Android host in the Robolectric tests; each test builds one Host and drives
 * the app only through it. Activities are opened with launch, and service intents go in with send
 * or start. runUntil then pumps the main looper, destroys services that stopped themselves after
 * their latest start, and feeds queued startService intents back through start, which numbers them
 * per class in startIds. Local broadcasts caught by listen pile up in broadcasts, where received
 * looks them up. serveMedia runs the local media server, and tests steer it through the static
 * hold and failing fields.
 */
package com.talrotix.djbadliar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part, under Robolectric: runs the services that the app starts (one instance
 * each, destroyed once it stopped itself after its last start), hands bindService the real
 * AudioCacheService's binder, marks external storage mounted and tells MediaPlayer the media info
 * of the files that it plays. It also records local broadcasts. Robolectric records a bindService
 * as a start too: the app binds with its START intent, which is delivered again and does nothing.
 */
class Host {
    /**
     * The Robolectric application; every startService, binding and local broadcast in the tests
     * goes through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live controller per service class. service() creates entries lazily, and runUntil
     * removes them on destroy, so a later start of that class builds a new instance.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start counts per class are never reset, so after a destroy the next start continues the
     * numbering. runUntil compares stopSelf ids against the latest value here.
     */
    final Map<Class<?>, Integer> startIds = new HashMap<>();
    /**
     * Kept in arrival order; received returns the earliest match, which is why send clears this
     * first.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    Host() {
        // a fresh LocalBroadcastManager, so nothing of an earlier test's app hears this one's
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 1000 ms duration and no preparation delay, so MediaPlayer
        // prepares at once for any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Creating AudioCacheService up front puts it in services before any test runs. Its onBind
        // result becomes the binder that any bindService for that component receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // create() runs onCreate once, on the first request for the class; later calls return the
        // same instance.
        if (!services.containsKey(cls)) {
            services.put(cls, Robolectric.buildService(cls).create());
        }
        return (T) services.get(cls).get();
    }

    void start(Intent intent) {
        try {
            // The intent must carry an explicit component; its class name is how the matching
            // controller is found or created.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls);
            // merge yields 1 for the first start of a class, 2 for the next, and so on, like the
            // rising startId Android passes.
            int id = startIds.merge(cls, 1, Integer::sum);
            services.get(cls).withIntent(intent).startCommand(0, id);
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so that start and runUntil need not declare a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Listens for these local broadcasts; what arrives is kept in broadcasts. */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so these arrive while
                // runUntil or another idle runs it.
                broadcasts.add(intent);
            }
        }, filter);
    }

    Intent received(String action) {
        for (Intent intent : broadcasts) {
            // Only the first broadcast with this action is returned; later repeats are not seen.
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the main looper and the started services until done holds; false after 10 s. */
    boolean runUntil(BooleanSupplier done) {
        // The deadline is wall-clock time, 10000 ms from the call, not Robolectric's clock.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Iterates over a copy because destroyed services are removed from the map inside the
            // loop.
            for (Class<?> cls : new ArrayList<>(services.keySet())) {
                ShadowService shadow = shadowOf(services.get(cls).get());
                // A service is destroyed only when the id it passed to stopSelf equals its latest
                // start id. For example, after two starts (id 2), stopSelf(1) leaves it running.
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == startIds.get(cls)) {
                    services.remove(cls).destroy();
                }
            }
            // One queued start is delivered per pass, and the loop repeats without testing done.
            // done is checked only once no start is pending, so runUntil(() -> true) delivers
            // every queued start and then returns.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                start(next);
            } else if (done.getAsBoolean()) {
                return true;
            } else {
                try {
                    // The short sleep gives background threads and the media server time to
                    // progress before the next pass.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait as a failure, the same as a timeout.
                    return false;
                }
            }
        }
        return false;
    }

    /** Starts the intent as the app does and returns the local broadcast that answers it. */
    Intent send(Intent intent, String answer) {
        // Cleared so that received finds the answer to this intent, not one left by an earlier
        // send.
        broadcasts.clear();
        app.startService(intent);
        // The action name is the failure message, so a timeout shows which answer never came.
        assertTrue(answer, runUntilReceived(answer));
        return received(answer);
    }

    boolean runUntilReceived(String action) {
        return runUntil(() -> received(action) != null);
    }

    <T extends Activity> T launch(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // The result of the wait is not checked; a screen that never shows rows is returned after
        // the 10 s run.
        runUntil(() -> rows(activity).size() > 0);
        return activity;
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.tracks);
    }

    /** The title and description of each row that the screen shows. */
    static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        // Measuring with 0 specs (unspecified) and laying out at a fixed 1080 x 1920 creates the
        // row views without a window. Only rows that fit in that height become children and are
        // listed.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText() + " - "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.track_description)).getText());
        }
        return rows;
    }

    /** While held, the media host answers nothing; failing, it answers 404. A *.html path is a page. */
    static volatile CountDownLatch hold = new CountDownLatch(0);
    static volatile boolean failing;

    /** Serves stubs/media on localhost:8765, as the README's media host does; stop it after. */
    static HttpServer serveMedia() throws Exception {
        // Each call reopens the latch and clears failing, so the settings of an earlier test do
        // not carry over.
        hold = new CountDownLatch(0);
        failing = false;
        // A backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            try {
                // The server's handler thread blocks here until the latch reaches zero; an
                // interrupt falls through and the request is served.
                hold.await();
            } catch (InterruptedException ignored) {
            }
            // The request path is resolved under stubs/media, relative to the working directory of
            // the test run.
            File file = new File("stubs/media", exchange.getRequestURI().getPath());
            boolean html = file.getName().endsWith(".html");
            // A .html name is served whether or not such a file exists; any other path must be an
            // existing regular file.
            if (failing || !(html || file.isFile())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The .html page body is a fixed empty document; any other file is sent byte for
                // byte.
                byte[] body = html ? "<html></html>".getBytes() : Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/wav");
                // The exact body length is sent as Content-Length before the body is written.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // For the 404 case, -1 means no body, so closing the exchange completes the response.
            exchange.close();
        });
        server.start();
        return server;
    }
}
