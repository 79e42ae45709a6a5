/*
 * Tests send Api commands to a camera that Host serves on loopback and check how each reply is
 * sorted. The listener puts "ok" or the error text into a blocking queue, and next() reads the
 * results in order. Disconnect checks read the next service start that Robolectric recorded and
 * take its reason extra. Each test starts the socket engine itself through Host.startEngine,
 * passing the stops queue, and tearDown closes the host after every test.
 */
package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;
import pridalin.sis.com.pridalin.network.socket.SocketEngine;
import pridalin.sis.com.pridalin.service.ConnectService;

/** The reply rules that connecting and every camera job rest on: rval 0, -4 and others, stopped engine, timeout. */
@RunWith(RobolectricTestRunner.class)
public class ApiReplyTest {
    private final Host host = new Host();
    /**
     * Each callback adds exactly one entry, so the order of entries follows the order of requests.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * Given to Host.startEngine; the closed-link test waits on it for the engine's stop notice.
     */
    private final BlockingQueue<String> stops = new LinkedBlockingQueue<>();
    private final ResponseListener listener = new ResponseListener() {
        public void onResponse(Responses.Response response) {
            results.add("ok");
        }

        public void onError(String error) {
            results.add(error);
        }
    };

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * 25 s is long enough for the unanswered-request case to reach its timeout; gives null if
     * nothing arrives.
     */
    private String next() throws InterruptedException {
        return results.poll(25, TimeUnit.SECONDS);
    }

    /**
     * Gives -1 when the started intent has no reason extra.
     */
    private int disconnectReason() {
        Intent intent = shadowOf(host.app).getNextStartedService();
        return intent.getIntExtra(ConnectService.DIS_CONNECT_WITH_REASON, -1);
    }

    @Test
    public void repliesAreSortedByRval() throws Exception {
        host.withCamera();
        Host.startEngine(stops);
        // Timed so the test can show that a loopback reply arrives well inside any request
        // timeout.
        long start = System.currentTimeMillis();
        Api.startSession(new ResponseListener() {
            public void onResponse(Responses.Response response) {
                // Takes the session token from the reply's param and binds it to loopback;
                // setToken's boolean becomes the queue entry.
                results.add(String.valueOf(Api.setToken(response.param, "127.0.0.1")));
            }

            public void onError(String error) {
                results.add(error);
            }
        });
        assertEquals("true", next());
        assertTrue("a reply on loopback takes no timeout", System.currentTimeMillis() - start < 3000);

        // The reply here carries an rval that is neither 0 nor -4, so it ends as a data error and
        // no disconnect service is started.
        Api.getRecTime(new pridalin.sis.com.pridalin.network.cmd.ResponseRecTimeListener() {
            public void onResponse(Responses.GetRecTime response) {
                results.add("recording");
            }

            public void onError(String error) {
                results.add(error);
            }
        });
        assertTrue(next().startsWith("Result data error"));
        assertEquals(null, shadowOf(host.app).getNextStartedService());

        // A token one off from the camera's is refused; the reply comes back as "Session Lost" and
        // starts a disconnect with reason 4.
        Api.setToken(String.valueOf(host.camera.token() + 1), "127.0.0.1");
        Api.heartBeat(10000L, listener);
        assertTrue(next().startsWith("Session Lost"));
        assertEquals(4, disconnectReason());
    }

    @Test
    public void stoppedEngineAndClosedLinkDisconnect() throws Exception {
        // No engine is running yet, so the error must already be queued; a poll with no wait
        // proves it arrived at once.
        Api.heartBeat(10000L, listener);
        assertEquals("Engine Stopped!", results.poll());
        assertEquals(5, disconnectReason());

        host.withCamera();
        Host.startEngine(stops);
        // Closing the camera side ends the link, and the engine reports through stops and then
        // shows as not running.
        host.camera.stop();
        assertTrue(stops.poll(5, TimeUnit.SECONDS) != null);
        assertFalse(SocketEngine.getInstance().getEngineStatus());
    }

    /** Braces and escaped quotes inside a reply's string values do not end the reply early. */
    @Test
    public void bracesInStringsStayInTheirReply() throws Exception {
        // Written with single quotes, which replace turns into JSON double quotes; the second
        // reply has a brace between escaped quotes.
        String[] replies = {"{'rval':0,'msg_id':2053,'param':'a}b'}", "{'rval':0,'msg_id':2053,'param':'say \\'{\\''}"};
        try (ServerSocket camera = Host.scriptedCamera(replies[0].replace('\'', '"'), replies[1].replace('\'', '"'))) {
            Host.startEngine(stops);
            // Each heartbeat gets the next scripted reply in turn.
            Api.heartBeat(10000L, listener);
            assertEquals("ok", next());
            Api.heartBeat(10000L, listener);
            assertEquals("ok", next());
        }
    }

    @Test
    public void unansweredRequestTimesOut() throws Exception {
        // No scripted replies, so the request is never answered and times out; the timeout is
        // reported as "Result format error".
        try (ServerSocket silent = Host.scriptedCamera()) {
            Host.startEngine(stops);
            Api.heartBeat(10000L, listener);
            assertTrue(next().startsWith("Result format error"));
        }
    }
}
