/*
 * Each test gets a new stub server as the JVM proxy and stream media info for the player shadow; a
 * subclass can swap the playlist before they are set up. Tests then move the app forward only
 * through runServices and idleUntil, which pass queued service intents to one kept service
 * instance per class and run the main looper.
 */
package com.melnedor.usefm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/**
 * The host's part around the app: the stub server behind the JVM's http proxy, the stream's media
 * info for the MediaPlayer shadow, started services run as Android runs them, and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StubbedApp {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Deleted before each test, so its lines come from that test alone.
     */
    protected final File requests = new File("target/requests.txt");
    protected StubServer stub;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * Called in startHost, so a subclass override takes effect before the stub server starts.
     */
    protected File playlist() {
        return new File("stubs/playlist.txt");
    }

    @Before
    public void startHost() throws Exception {
        requests.delete();
        stub = new StubServer(new File("stubs"), playlist(), requests).useAsProxy();
        // The duration of Integer.MAX_VALUE keeps the stream from ever completing, and
        // prepareAsync finishes after 300 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example/stream"),
                new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 300));
    }

    @After
    public void stopHost() {
        stub.stop();
    }

    /** Opens the manifest's launcher activity. */
    @SuppressWarnings("unchecked")
    protected ActivityController<MainActivity> launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Follows whatever launcher the manifest declares; the cast assumes it is MainActivity.
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(launcher, intent).setup();
        // Delivers intents the screen sent to services while being set up.
        runServices();
        return controller;
    }

    /** Hands every started service intent to its one running service. */
    @SuppressWarnings("unchecked")
    protected void runServices() throws Exception {
        Intent intent;
        // Keeps draining, so intents queued while an earlier one is handled are delivered too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A service is created once per class and kept, so later intents reach the same
            // instance and its state, each with a new start id.
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper, the clock and real time, for background tasks, until the condition holds. */
    protected void idleUntil(BooleanSupplier condition) throws Exception {
        // A 20 s real-time limit; each round sleeps 20 ms for background threads and moves the
        // looper clock 100 ms, so the 3 s reconnect delay needs about 30 rounds and a 5 s poll
        // about 50.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runServices();
        }
    }

    protected static boolean shows(ImageView view, int drawableId) {
        // Relies on drawables loaded from the same resource sharing one constant state.
        return view.getDrawable() != null && view.getDrawable().getConstantState()
                == view.getContext().getDrawable(drawableId).getConstantState();
    }
}
