/*
 * Checks Streamer and FileUtil.createDest without a camera. Each stream test binds a local
 * ServerSocket on Conf.IP and Conf.DATA_PORT to act as the data port that Streamer.connect
 * reaches. stream sends a set number of bytes and returns the listener's outcome. A whole file is
 * kept, a short one is removed with a size error, and a file already of the expected size is kept
 * as it is. The late-ending test holds the first download inside onCancel until a second has
 * started, and checks that the second still completes. createDest suffixes __N one past the
 * highest existing number, and returns null for a name without a dot.
 */
package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridalin.sis.com.pridalin.network.Conf;
import pridalin.sis.com.pridalin.network.stream.StreamListener;
import pridalin.sis.com.pridalin.network.stream.Streamer;
import pridalin.sis.com.pridalin.util.FileUtil;

/** The rules the downloads rest on: Streamer keeps only whole files, saved copies get unique names. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {

    /** Streams size bytes into file from a data port that sends only `sent` bytes, then closes; returns the outcome. */
    private static String stream(File file, long size, int sent) throws Exception {
        try (ServerSocket data = new ServerSocket()) {
            // Reuse lets the next call bind the same port right after this socket closes.
            data.setReuseAddress(true);
            data.bind(new InetSocketAddress(InetAddress.getByName(Conf.IP), Conf.DATA_PORT));
            // connect must succeed before accept, which takes Streamer's connection.
            assertTrue(Streamer.connect());
            // All sent bytes are written and the socket is closed before the stream starts, so
            // Streamer reads exactly that many bytes and then the end of the stream.
            try (Socket s = data.accept(); OutputStream out = s.getOutputStream()) {
                out.write(new byte[sent]);
            }
            // A one-slot array so the anonymous listener can record the outcome.
            String[] outcome = {"none"};
            CountDownLatch after = new CountDownLatch(1);
            Streamer.startStream(file, size, new StreamListener() {
                public void onBefore() { }
                public void onAfter() { after.countDown(); }
                public void onSuccess(File f) { outcome[0] = "success"; }
                public void onError(String message) { outcome[0] = message; }
                public void onProgress(long current) { }
                public void onCancel(File f) { outcome[0] = "cancel"; }
            });
            // onAfter marks the end of each download; waiting at most 5 s keeps a stuck one from
            // hanging the test.
            assertTrue(after.await(5, TimeUnit.SECONDS));
            // Disconnecting lets the next call connect afresh.
            Streamer.disConnect();
            return outcome[0];
        }
    }

    @Test
    public void streamerRenamesOnlyAWholeFile() throws Exception {
        File dir = Files.createTempDirectory("preview").toFile();
        File whole = new File(dir, "a.tmp"), cut = new File(dir, "b.tmp");
        // 2500 of 2500 bytes: success, a 2500-byte file, and no leftover file named after it plus
        // .tmp.
        assertEquals("success", stream(whole, 2500, 2500));
        assertEquals(2500, whole.length());
        assertFalse(new File(whole + ".tmp").exists());
        // Only 1000 of 2500 bytes: a size error, and no file is left at b.tmp.
        assertTrue(stream(cut, 2500, 1000).startsWith("File Size not matched"));
        assertFalse(cut.exists());
        // A file already there with the expected size counts as downloaded: nothing is read.
        assertEquals("success", stream(whole, 2500, 0));
        // The 0-byte send changed nothing: the file still holds its 2500 bytes.
        assertEquals(2500, whole.length());
    }

    private static StreamListener listener(InvocationHandler handler) {
        // Routes every StreamListener callback to handler; returning null suits these void
        // methods.
        return (StreamListener) Proxy.newProxyInstance(StreamListener.class.getClassLoader(), new Class<?>[]{StreamListener.class}, handler);
    }

    /** A download stopped on a blocked read may end after the next one started; it leaves that one alone. */
    @Test
    public void aStoppedDownloadEndingLateLeavesTheNextOneRunning() throws Exception {
        File dir = Files.createTempDirectory("late").toFile();
        try (ServerSocket data = new ServerSocket()) {
            data.setReuseAddress(true);
            data.bind(new InetSocketAddress(InetAddress.getByName(Conf.IP), Conf.DATA_PORT));
            assertTrue(Streamer.connect());
            // cancelled marks the first download's onCancel, goOn lets that callback return, and
            // ended marks the first's onAfter.
            CountDownLatch cancelled = new CountDownLatch(1), goOn = new CountDownLatch(1), ended = new CountDownLatch(1);
            List<String> next = new CopyOnWriteArrayList<>();
            try (Socket first = data.accept()) {
                // the camera sends nothing: the first download waits in its read
                assertTrue(Streamer.startStream(new File(dir, "a"), 100, listener((proxy, method, args) -> {
                    if (method.getName().equals("onCancel")) {
                        cancelled.countDown();
                        goOn.await(); // the first download is slow to end
                    }
                    if (method.getName().equals("onAfter")) ended.countDown();
                    return null;
                })));
                // Disconnecting while the first download is blocked in its read leads to its
                // onCancel.
                Streamer.disConnect();
                assertTrue(cancelled.await(5, TimeUnit.SECONDS));
                // Reconnects while the first download is still held inside onCancel.
                assertTrue(Streamer.connect());
                try (Socket second = data.accept()) {
                    assertTrue(Streamer.startStream(new File(dir, "b"), 2500, listener((proxy, method, args) -> next.add(method.getName()))));
                    // The first download is released only after the second has started, so its end
                    // comes late.
                    goOn.countDown();
                    assertTrue(ended.await(5, TimeUnit.SECONDS));
                    // The data is sent after the first has ended, so the second's success shows
                    // that the late end left it running.
                    second.getOutputStream().write(new byte[2500]);
                    // Polls up to 5 s for the second download's onAfter.
                    for (int i = 0; i < 50 && !next.contains("onAfter"); i++) Thread.sleep(100);
                }
            }
            Streamer.disConnect();
            // On failure the message lists the second download's callbacks.
            assertTrue(next.toString(), next.contains("onSuccess"));
            assertEquals(2500, new File(dir, "b").length());
        }
    }

    @Test
    public void savedCopiesGetUniqueNames() throws Exception {
        String dir = Files.createTempDirectory("downloads").toString() + "/";
        // With no file there yet, the name comes back unchanged.
        assertEquals(dir + "07-01-2023_a.mp4", FileUtil.createDest(dir, "07-01-2023_a.mp4"));
        new File(dir + "07-01-2023_a.mp4").createNewFile();
        // With the name taken, __1 goes before the extension.
        assertEquals(dir + "07-01-2023_a__1.mp4", FileUtil.createDest(dir, "07-01-2023_a.mp4"));
        new File(dir + "07-01-2023_a__1.mp4").createNewFile();
        new File(dir + "07-01-2023_a__4.mp4").createNewFile();
        // With __1 and __4 taken, the next is __5, one past the highest, not the gap at __2.
        assertEquals(dir + "07-01-2023_a__5.mp4", FileUtil.createDest(dir, "07-01-2023_a.mp4"));
        // A name with no dot gives null.
        assertNull(FileUtil.createDest(dir, "no-suffix"));
    }
}
