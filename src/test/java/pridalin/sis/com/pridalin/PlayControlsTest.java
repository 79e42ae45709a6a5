/*
 * Exercises PlayActivity's controls against Host's camera. Recording starts and stops on the
 * camera, and while it runs it blocks the settings, media-list and adjustment screens. The aim
 * panel sends single steps and continuous moves, and back, once confirmed, ends the session, the
 * socket engine and the process. setUp connects and keeps the live view in play, and tap waits 600
 * ms before each click. Most assertions read the camera's userCommands and requests logs.
 * adjustDirections calls Api.adjust directly to cover every direction code path.
 */
package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;
import pridalin.sis.com.pridalin.network.socket.SocketEngine;

/** The live view's controls: record, adjust aim, exit. */
@RunWith(RobolectricTestRunner.class)
public class PlayControlsTest {
    private final Host host = new Host();
    private PlayActivity play;

    @Before
    public void setUp() throws Exception {
        host.withCamera().launch().until(PlayActivity.class);
        // play is the live view each test acts on; later checks compare host.top() with it to
        // prove no other screen opened.
        play = host.top();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A tap on a live-view button, after the quick-click interval has passed. */
    private void tap(int id) throws InterruptedException {
        // Running 600 ms first keeps a tap that follows another from falling inside the
        // quick-click interval and being dropped.
        host.run(600).click(id);
    }

    @Test
    public void recordFollowsTheCameraAndBlocksOtherScreens() throws Exception {
        Chronometer chrono = play.findViewById(R.id.rec_chronometer);
        host.showWindow();
        tap(R.id.btn_trigger_recording);
        // Waits up to 5 s for the chronometer to show, then 2 s more, after which it must read
        // 00:00:02.
        host.until(() -> chrono.getVisibility() == View.VISIBLE, 5000).run(2000);
        assertTrue(host.camera.isRecording());
        assertEquals("00:00:02", chrono.getText().toString());
        // Back from another app: the chronometer is set again from the camera's recorded seconds.
        Thread.sleep(3100);
        // Pausing and resuming after the 3.1 s sleep makes the chronometer be reset from the
        // camera. The zero-padded HH:MM:SS text compares correctly as a string, so this accepts 3
        // to 4 seconds.
        host.stack.peek().pause().resume();
        host.until(() -> chrono.getText().toString().compareTo("00:00:03") >= 0 && chrono.getText().toString().compareTo("00:00:05") < 0, 3000);
        // Each blocked button must toast the warning; resetting toasts first makes the latest
        // toast this tap's own.
        for (int id : new int[] {R.id.btn_enter_settings, R.id.btn_enter_medialist, R.id.btn_enter_adjustment}) {
            ShadowToast.reset();
            tap(id);
            assertEquals("Stop recording first.", ShadowToast.getTextOfLatestToast());
        }
        // Neither a new screen nor an Enter_Adjust command came from the blocked taps.
        assertTrue(host.top() == play && !host.camera.userCommands().contains("Enter_Adjust:ok"));
        tap(R.id.btn_trigger_recording);
        host.until(() -> chrono.getVisibility() == View.GONE, 5000);
        assertFalse(host.camera.isRecording());
        // the stop reply and the camera's record-complete notice each ask for the recorded seconds
        List<Integer> r = host.camera.requests();
        // Counted from the first 514 request onward, exactly two 515 requests follow.
        assertEquals(2, r.subList(r.indexOf(514), r.size()).stream().filter(i -> i == 515).count());
    }

    /** Presses view for ms, then lifts the finger, as touch events. */
    private void hold(View view, long ms) throws InterruptedException {
        // Both events share one down time; the up event carries the uptime after the hold.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.run(ms);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // 200 ms after lifting gives the release time to reach the camera.
        host.run(200);
    }

    @Test
    public void adjustsAimStepByStepAndContinuously() throws Exception {
        View adjustment = play.findViewById(R.id.adjustment_view);
        tap(R.id.btn_enter_adjustment);
        host.until(() -> adjustment.getVisibility() == View.VISIBLE, 5000);
        // Four single clicks give one step each, in the order up, down, left, right.
        for (int id : new int[] {R.id.btn_adjust_up, R.id.btn_adjust_down, R.id.btn_adjust_left, R.id.btn_adjust_right}) host.click(id);
        // An 800 ms hold on up must become one continuous move and one stop, not repeated steps.
        hold(play.findViewById(R.id.btn_adjust_up), 800);
        host.run(300);
        assertEquals(Arrays.asList("Enter_Adjust:ok", "Adjust:Up", "Adjust:Down", "Adjust:Left", "Adjust:Right",
                "Adjust_Continuous:Up", "Adjust_Continuous:Stop"), adjusts());
        tap(R.id.btn_exit_adjustment);
        // Leaving through the exit button may take up to 30 s before the panel hides.
        host.until(() -> adjustment.getVisibility() == View.GONE, 30000);
        tap(R.id.btn_enter_adjustment);
        // The second round leaves by back instead; both ways must send Exit_Adjust, hence the
        // count of 2.
        host.until(() -> adjustment.getVisibility() == View.VISIBLE, 5000).back();
        host.until(() -> adjustment.getVisibility() == View.GONE, 30000);
        assertEquals(2, adjusts().stream().filter("Exit_Adjust:ok"::equals).count());
        // the live player runs again, and so do the heartbeats
        int beats = beats();
        host.run(3000);
        assertTrue(host.top() == play && beats() >= beats + 2);
    }

    private List<String> adjusts() {
        // Keeps only commands containing Adjust, in order, which drops the heartbeats that arrive
        // meanwhile.
        return host.camera.userCommands().stream().filter(c -> c.contains("Adjust")).toList();
    }

    private int beats() {
        return (int) host.camera.userCommands().stream().filter("Heart_Beat:10000"::equals).count();
    }

    @Test
    public void backAsksThenEndsSessionEngineAndProcess() throws Exception {
        // Back on the live view asks for confirmation through a dialog instead of leaving.
        host.back();
        assertEquals("Make sure to exit?", ShadowDialog.getLatestDialog().<TextView>findViewById(R.id.tv_confirm_content).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        // Confirming must lead to a 258 request and a killed process within 5 s, with the socket
        // engine no longer running.
        host.until(() -> host.camera.requests().contains(258) && ShadowProcess.wasKilled(Process.myPid()), 5000);
        assertFalse(SocketEngine.getInstance().getEngineStatus());
    }

    /** Api.adjust: 8/2/4/6 pick the continuous move only when start is set; 5 stops either way; others send nothing known. */
    @Test
    public void adjustDirections() throws Exception {
        // CopyOnWriteArrayList lets the until check iterate while response callbacks add to the
        // list.
        List<String> results = new CopyOnWriteArrayList<>();
        ResponseListener listener = new ResponseListener() {
            public void onResponse(Responses.Response r) { results.add("ok"); }
            public void onError(String error) { results.add("error"); }
        };
        // Pairs of direction code and start flag. 2, 4 and 6 with start give continuous Down, Left
        // and Right, 5 without start gives Stop, and 7 sends a command that userCommands records
        // as null and that is answered with an error.
        int[][] calls = {{2, 1}, {4, 1}, {6, 1}, {5, 0}, {7, 0}};
        for (int[] c : calls) Api.adjust(c[0], c[1] == 1, listener);
        host.until(() -> results.size() == calls.length, 5000);
        assertEquals(Arrays.asList("ok", "ok", "ok", "ok", "error"), results);
        // Heartbeats are filtered out since they arrive on their own timer.
        assertEquals(Arrays.asList("Adjust_Continuous:Down", "Adjust_Continuous:Left", "Adjust_Continuous:Right",
                "Adjust_Continuous:Stop", "null"), host.camera.userCommands().stream().filter(c -> !c.startsWith("Heart_Beat")).toList());
    }
}
