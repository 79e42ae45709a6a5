/*
 * Drives the app through Host under Robolectric: each test opens a screen, steps the main looper
 * with Host.run and Host.until while the network threads run in real time, then checks the
 * screens, the camera's recorded session and the app's statics. Each test gets a new Host, which
 * resets app statics in its constructor, and tearDown stops the engine and the camera, so the next
 * test's withCamera probe does not find this test's camera still listening.
 */
package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import pridalin.sis.com.pridalin.service.ConnectService;

/** From the launch through ConnectActivity to the live view, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Built per test instance before any screen opens, so the statics it resets are fresh for this
     * test.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        // Runs even when a test fails, so a camera left listening cannot leak into later tests.
        host.close();
    }

    /**
     * Reads from whatever activity is on top now; it throws if there is no screen or the view is
     * not a TextView.
     */
    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    @Test
    public void connectStartsSessionSyncsClockAndOpensLiveView() throws Exception {
        host.withCamera().launch().until(ConnectActivity.class);
        assertTrue(text(R.id.tvConnectSsid).startsWith("Connecting to "));
        // The connect runs on network threads, so this polls for up to 30 s of app time until the
        // live screen is pushed.
        host.until(PlayActivity.class);
        // A token and a clock recorded by the camera show that the session was started and the
        // time was sent during the connect.
        assertNotNull(host.camera.token());
        assertNotNull(host.camera.clock());
        assertEquals("Rifle", App.typeDevice);
        assertEquals("Paper", App.typeTarget);
    }

    @Test
    public void liveViewPlaysAndHeartbeatsKeepTheSession() throws Exception {
        host.withCamera().launch().until(PlayActivity.class);
        // The type labels are filled in after the screen opens, so this polls for up to 5 s before
        // reading them.
        host.until(() -> "Rifle".equals(text(R.id.tv_device_type)), 5000);
        assertEquals("Paper", text(R.id.tv_target_type));
        PlayActivity play = host.top();
        // Reads the private player field by reflection, so renaming mMediaPlayer breaks this test.
        MediaPlayer live = ReflectionHelpers.getField(play, "mMediaPlayer");
        assertTrue(live.isPlaying());
        assertEquals("rtsp://127.0.0.1/live", live.getMedia().getUri().toString());
        for (int id : new int[] {R.id.btn_enter_settings, R.id.btn_enter_medialist, R.id.btn_enter_adjustment}) {
            View button = play.findViewById(id);
            int shown = button.getWidth();
            // A spec of 0 is UNSPECIFIED with size 0, so the measured width is the unconstrained
            // natural width that is compared with the laid-out width.
            button.measure(0, 0); // the width its label needs on one line
            assertTrue(shown >= button.getMeasuredWidth());
        }
        assertTrue(host.camera.userCommands().contains("Heart_Beat:10000"));
        // Past the camera's 10 s heartbeat time the session still stands.
        long end = System.currentTimeMillis() + 11000;
        while (System.currentTimeMillis() < end) host.run(1000);
        assertSame(play, host.top());
        assertNotNull(host.camera.token());
        host.click(R.id.close_suggestion);
        assertEquals(View.GONE, play.findViewById(R.id.suggestionView).getVisibility());
        // Home, then back: the paused player is released and a new one plays.
        host.stack.peek().pause().stop().restart().resume();
        assertTrue(live.isReleased());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(play, "mMediaPlayer")).isPlaying());
    }

    @Test
    public void withoutCameraShowsRetryAndRefreshConnects() throws Exception {
        // Counted before the test acts, so later counts are compared against this baseline.
        long others = progressThreads(); // left by other tests' screens, which stay in this JVM
        host.launch().until(ConnectActivity.class);
        // The refresh icon appears only once a connect attempt with no camera listening has
        // failed.
        host.until(() -> host.top().findViewById(R.id.ivRefresh).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.tvQuit).getVisibility());
        host.click(R.id.ivRefresh).until(() -> host.top().findViewById(R.id.ivRefresh).getVisibility() == View.VISIBLE, 10000);
        // Real sleep lets a finished progress thread exit before threads are counted.
        Thread.sleep(700);
        assertEquals("one progress thread, however many tries", others + 1, progressThreads());
        // With a camera now listening, the same refresh button reaches the live view.
        host.withCamera().click(R.id.ivRefresh).until(PlayActivity.class);
        Thread.sleep(700);
        assertEquals("none once the screen is gone", others, progressThreads());
    }

    /**
     * Counts live threads that have any frame from a class nested in ConnectActivity; the "$"
     * prefix leaves out frames of ConnectActivity itself, such as the main thread running its
     * callbacks.
     */
    private static long progressThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(ConnectActivity.class.getName() + "$"))).count();
    }

    @Test
    public void exitMessageIsToastedWithRetryState() throws Exception {
        // Opens the screen directly with an exit message and no camera, as ConnectService would
        // after a lost session.
        host.open(new Intent(host.app, ConnectActivity.class).putExtra(ConnectService.EXIT_MSG, "Device disconnected, Session lost"));
        host.run(500);
        // The message from the extra is shown unchanged.
        assertEquals("Device disconnected, Session lost", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.ivRefresh).getVisibility());
        assertNull("no connect is asked", shadowOf(host.app).getNextStartedService());
    }
}
