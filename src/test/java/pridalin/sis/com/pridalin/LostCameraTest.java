/*
 * Tests what happens when the camera connection ends. Each of three camera-side losses (session
 * lost, link stopped, token changed) must bring back ConnectActivity alone, with one toast naming
 * the reason. Pausing the live view for long enough must send request 258 and kill the process.
 * Each test drives one Host's camera, activity stack and clock through run and until, and tearDown
 * closes it. The last two tests call ConnectService and WatchDog directly, to pin down the
 * once-only reopening and the paused-activity count.
 */
package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import pridalin.sis.com.pridalin.service.ConnectService;

/** Losing the camera while connected, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LostCameraTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own Host, stack and
     * camera.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private void connect() throws Exception {
        // Launches with a camera and waits for PlayActivity, the connected state every loss test
        // starts from.
        host.withCamera().launch().until(PlayActivity.class);
    }

    /** ConnectActivity alone is open, in its retry state, with message toasted once. */
    private void reopensConnect(String message) throws InterruptedException {
        // After ConnectActivity shows, two more seconds run so that a duplicate reopen or a second
        // toast would have time to appear before the counts are checked.
        host.until(ConnectActivity.class).run(2000);
        assertEquals(1, host.stack.size());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // The refresh icon being shown marks the retry state rather than a first connect.
        assertTrue(host.top().findViewById(R.id.ivRefresh).isShown());
    }

    @Test
    public void sessionLostNotice() throws Exception {
        connect();
        host.camera.loseSession();
        reopensConnect("Device disconnected, Session lost");
    }

    @Test
    public void linkDropped() throws Exception {
        connect();
        host.camera.stop();
        reopensConnect("Device disconnected, Network disconnected");
    }

    @Test
    public void wrongToken() throws Exception {
        connect();
        host.camera.changeToken();
        reopensConnect("Device disconnected, Wrong Token");
    }

    @Test
    public void backgroundPastWatchdogEndsSessionAndProcess() throws Exception {
        connect();
        // Pausing the top activity leaves none resumed, which starts the watchdog's interval.
        host.stack.peek().pause();
        host.run(900);
        // No 258 request after 900 ms; watchDogCount shows the default interval ends between 900
        // and 1100 ms of full pause.
        assertFalse(host.camera.requests().contains(258));
        // Within 3 s the request is sent and the process is killed.
        host.until(() -> host.camera.requests().contains(258) && ShadowProcess.wasKilled(Process.myPid()), 3000);
    }

    /** A reason arriving while ConnectActivity is up opens no second one; once it is left, the next opens it again. */
    @Test
    public void disconnectReasonsOpenConnectOnlyOnce() throws Exception {
        // Starts with no activity open; the engine-stopped reason opens ConnectActivity with the
        // network message.
        ConnectService.disConnectEngineStopped(host.app);
        host.until(ConnectActivity.class);
        // A second reason while ConnectActivity is up: 500 ms later there is still one activity,
        // and the latest toast is still the first reason's.
        ConnectService.disConnectToken(host.app);
        host.run(500);
        assertEquals(1, host.stack.size());
        assertEquals("Device disconnected, Network disconnected", ShadowToast.getTextOfLatestToast());
        // Quitting empties the stack, so the next reason may open ConnectActivity again with its
        // own message.
        host.click(R.id.tvQuit);
        assertEquals(0, host.stack.size());
        ConnectService.disConnectToken(host.app);
        host.until(ConnectActivity.class);
        assertEquals("Device disconnected, Wrong Token", ShadowToast.getTextOfLatestToast());
    }

    /** WatchDog counts resumed minus paused activities: it runs once all stay paused for its interval. */
    @Test
    public void watchDogCount() {
        AtomicInteger runs = new AtomicInteger();
        // The counter records each time the watchdog's action fires.
        WatchDog dog = WatchDog.load(host.app).start(runs::incrementAndGet);
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).setup();
        // A 500 ms pause followed by resume cancels the wait, so 2000 ms resumed gives no run.
        a.pause();
        idle(500);
        a.resume();
        idle(2000);
        assertEquals("resumed within the interval", 0, runs.get());
        a.pause();
        // b is set up right after a pauses, so one activity stays resumed and 2000 ms pass with no
        // run.
        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).setup();
        idle(2000);
        assertEquals("one activity replaced by another", 0, runs.get());
        b.pause();
        // With b paused nothing is resumed: no run at 900 ms, one by 1100 ms.
        idle(900);
        assertEquals(0, runs.get());
        idle(200);
        assertEquals(1, runs.get());
        // update(3000) changes the interval for the next pause: nothing at 2900 ms, a second run
        // by 3100 ms.
        dog.update(3000);
        b.resume().pause();
        idle(2900);
        assertEquals(1, runs.get());
        idle(200);
        assertEquals(2, runs.get());
        // After stop, 5000 ms of full pause fire nothing.
        dog.stop();
        b.resume().pause();
        idle(5000);
        assertEquals("stopped", 2, runs.get());
    }

    private static void idle(long ms) {
        // Advances Robolectric's main-looper clock by ms, running every task due in that span.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
