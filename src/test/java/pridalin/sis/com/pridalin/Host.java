package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import pridalin.sis.com.camera.FakeCamera;
import pridalin.sis.com.ffmpeg.Flide;
import pridalin.sis.com.pridalin.network.Conf;
import pridalin.sis.com.pridalin.network.socket.EngineListener;
import pridalin.sis.com.pridalin.network.socket.SocketEngine;
import pridalin.sis.com.pridalin.util.Util;

/**
 * The host part: does what Android does for the app under Robolectric. It starts the lifecycle
 * provider, grants permissions as a user would, builds each activity and service the app starts
 * from the recorded Intents (pausing and stopping the one below, resuming it when the top one
 * finishes, handing back results), and runs the main looper while the network threads work. It
 * prints each screen reached with its visible texts. A stand-in camera is started on a temporary
 * SD root unless one already listens on the command port.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<ActivityController<?>, Intent> starts = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps' screens (system settings), which the host only records. */
    public final List<Intent> external = new ArrayList<>();
    public FakeCamera camera;
    public File sd;

    public Host() {
        // Each test is a new app process: statics that the JVM keeps from the last test start anew.
        ReflectionHelpers.setStaticField(Util.class, "lastClickTime", -1L);
        App.inConnectActivity = false;
        // The local broadcast manager would still deliver to the receivers of the last test's app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((List<?>) ReflectionHelpers.getStaticField(Flide.class, "fileArrayList")).clear();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    public Host grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        return this;
    }

    /** Starts the stand-in camera unless one already listens, the way a user turns the camera on. */
    public Host withCamera() throws Exception {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(Conf.IP, Conf.CMD_PORT), 300);
            return this;
        } catch (Exception none) {
            sd = Files.createTempDirectory("sd").toFile();
            camera = new FakeCamera(sd, new File("stubs/camera/settings.json")).start();
            return this;
        }
    }

    /** Opens the launcher activity with location granted, as a user who allows it. */
    public Host launch() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        return open(new Intent(app, MainActivity.class));
    }

    public Host open(Intent intent) {
        shadowOf(app).clearNextStartedActivities();
        startActivity(intent);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return stack.isEmpty() ? null : (T) stack.peek().get();
    }

    /** Runs the main looper in 50 ms steps of app time, with real time for the network threads. */
    public Host run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            Thread.sleep(5);
        }
        return this;
    }

    /** Runs until the condition holds, failing after timeoutMs of app time. */
    public Host until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long t = 0; !condition.getAsBoolean(); t += 50) {
            if (t > timeoutMs) throw new AssertionError("timed out on " + describe(top()));
            run(50);
        }
        return this;
    }

    public Host until(Class<? extends Activity> screen) throws InterruptedException {
        // One more step lets the screen lay out what its resume or a result changed.
        return until(() -> screen.isInstance(top()), 30000).run(100);
    }

    public Host click(int id) throws InterruptedException {
        top().findViewById(id).performClick();
        return run(100);
    }

    public Host back() throws InterruptedException {
        top().onBackPressed();
        return run(100);
    }

    private void follow() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) startService(i);
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) startActivity(i);
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) finish(c);
        }
    }

    private void startService(Intent intent) {
        ServiceController<? extends Service> c = services.get(classOf(intent));
        if (c == null) {
            c = Robolectric.buildService(classOf(intent).asSubclass(Service.class), intent).create();
            services.put(classOf(intent), c);
        }
        c.withIntent(intent).startCommand(0, 1);
    }

    private void startActivity(Intent intent) {
        Class<?> cls = intent.getComponent() == null ? null : classOf(intent);
        if (cls == null) {
            external.add(intent);
            return;
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null && !below.get().isFinishing()) below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent);
        stack.push(c);
        starts.put(c, intent);
        c.setup();
        if (below != null && !below.get().isFinishing()) below.stop();
        print(c.get());
    }

    private void finish(ActivityController<? extends Activity> c) {
        boolean wasTop = c == stack.peek();
        stack.remove(c);
        c.pause().stop().destroy();
        ActivityController<? extends Activity> next = stack.peek();
        if (wasTop && next != null && !next.get().isFinishing()) {
            Activity done = c.get();
            shadowOf(next.get()).receiveResult(starts.remove(c), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            next.restart().resume();
            print(next.get());
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The visible texts of a screen, in layout order. */
    public static String describe(Activity activity) {
        if (activity == null) return "no screen";
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + ": " + String.join(" | ", texts);
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + describe(activity));
    }

    /** Writes a tiny real MP4 clip (1 s, 64x48) at file with Debian's ffmpeg, making its folder. */
    public static File clip(File file) throws Exception {
        return clip(file, "testsrc=size=64x48:rate=10", 1);
    }

    /** A larger real MP4 clip (seconds long, 160x120, about 16 KB a second), so a transfer spans many data chunks. */
    public static File bigClip(File file, int seconds) throws Exception {
        return clip(file, "testsrc2=size=160x120:rate=25", seconds);
    }

    private static File clip(File file, String source, int seconds) throws Exception {
        file.getParentFile().mkdirs();
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source,
                "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
        if (p.waitFor() != 0) throw new AssertionError("ffmpeg could not make " + file);
        return file;
    }

    /**
     * Tells the top activity's window that it is shown, as the window manager does; Robolectric's
     * window session leaves it hidden, so views that run only while shown (Chronometer) stand still.
     */
    public Host showWindow() throws InterruptedException {
        top().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return run(50);
    }

    /**
     * A scripted camera on the command port: answers each flat request with the next reply, then
     * stays silent with the link open. Close it when done.
     */
    public static ServerSocket scriptedCamera(String... replies) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(Conf.IP, Conf.CMD_PORT));
        new Thread(() -> {
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                for (String reply : replies) {
                    for (int c; (c = in.read()) != '}'; ) if (c < 0) return;
                    s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                }
                in.readAllBytes();
            } catch (IOException ignored) {
            }
        }).start();
        return server;
    }

    /** Starts the app's command engine and waits until it is connected; stop messages go to stops. */
    public static void startEngine(Queue<String> stops) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        assertTrue(SocketEngine.getInstance().startEngine(new EngineListener() {
            public void onEnginStarted() {
                started.countDown();
            }

            public void onEngineStopped(String msg) {
                stops.add(String.valueOf(msg));
            }
        }));
        assertTrue(started.await(5, TimeUnit.SECONDS));
    }

    /** Ends what a test started: the app's engine and the stand-in camera. */
    public void close() {
        SocketEngine.getInstance().stopEngine();
        if (camera != null) camera.stop();
    }
}
