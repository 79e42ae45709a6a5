/*
 * Tests the download path from the media screen against a camera serving files from host.sd.
 * openFolder writes real clips into a dated folder on the card, connects, opens MediaActivity and
 * that folder, and waits for the thumbnails; tests then tap rows, pick menu entries with choose,
 * and read the progress dialog. File checks compare the card's bytes with the preview copy and,
 * for "Download & Save", with the copy under FileUtil.ROOT downloads. setTransferDelay slows the
 * camera so that a percentage or a cancel can be caught mid-transfer, and one test calls
 * Downloader directly on a session it starts itself.
 */
package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pridalin.sis.com.camera.FakeCamera;
import pridalin.sis.com.pridalin.network.cmd.Api;

import pridalin.sis.com.pridalin.network.cmd.FileInfo;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;
import pridalin.sis.com.pridalin.network.download.DownloadListener;
import pridalin.sis.com.pridalin.network.download.Downloader;
import pridalin.sis.com.pridalin.network.download.Item;
import pridalin.sis.com.pridalin.util.FileUtil;
import pridalin.sis.com.pridalin.util.Util;

/** Downloading clips from a dated folder of the media screen, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Host host = new Host();
    /**
     * Set by openFolder; item, tap and thumbsCame read it, so they can only run after openFolder.
     */
    private ListView list;

    @After
    public void tearDown() {
        host.close();
    }

    /** Launch, connect, open the media screen (storage allowed) and the dated folder, once its thumbnails have come. */
    private void openFolder(String folder, String... clips) throws Exception {
        // Must come first because it sets host.sd, where the clips below are written.
        host.withCamera();
        // Two-second clips span many data chunks, so a transfer lasts long enough to observe.
        for (String clip : clips) Host.bigClip(new File(host.sd, folder + "/" + clip), 2);
        // Granted before launch, so the media screen does not stop to prompt for storage.
        host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.launch().until(PlayActivity.class).click(R.id.btn_enter_medialist).until(MediaActivity.class);
        list = host.top().findViewById(R.id.media_list);
        // One row means the camera's root listing, holding only the dated folder, has arrived.
        host.until(() -> list.getCount() == 1, 10000);
        tap(0);
        // Done when the row count matches the clips, the first row is no longer a folder (so the
        // folder's listing has replaced the root) and every row's thumbnail is on disk.
        host.until(() -> list.getCount() == clips.length && !item(0).isFolder && thumbsCame(), 15000).run(300);
    }

    private boolean thumbsCame() {
        // Stops at the first missing thumbnail; an empty list counts as done.
        for (int i = 0; i < list.getCount(); i++) if (!new File(FileUtil.getLocalThumbFile(item(i))).exists()) return false;
        return true;
    }

    private FileInfo item(int position) {
        return (FileInfo) list.getItemAtPosition(position);
    }

    /**
     * Robolectric's item click, then 100 ms of looper so the resulting dialog or screen appears.
     */
    private void tap(int position) throws InterruptedException {
        shadowOf(list).performItemClick(position);
        host.run(100);
    }

    /** Taps a row of the open menu dialog and returns the menu's labels. */
    private List<String> choose(int row) throws InterruptedException {
        // Labels are read before the click, since the click may dismiss the dialog; only rows laid
        // out as children of the list are seen.
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) labels.add(((TextView) menu.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        menu.getChildAt(row).performClick();
        host.run(100);
        return labels;
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Path of the clip on the card; localFolder + localName must form the path below host.sd.
     */
    private File source(FileInfo info) {
        return new File(host.sd, info.localFolder + info.localName);
    }

    /**
     * Slashes in the folder become underscores: for localFolder "07-01-2023/" and localName
     * "a.mp4" this is ROOT + "downloads/07-01-2023_a.mp4".
     */
    private static File saved(FileInfo info) {
        return new File(FileUtil.ROOT + "downloads/" + info.localFolder.replace("/", "_") + info.localName);
    }

    @Test
    public void downloadsAndSavesOneClipThenPlaysIt() throws Exception {
        openFolder("07-01-2023", "a.mp4");
        host.camera.setTransferDelay(40);
        tap(0);
        // Row 1 is "Download & Save to device", which both keeps the preview copy and writes the
        // saved copy.
        assertEquals(List.of("Download", "Download & Save to device"), choose(1));
        // Matches 1% to 99%, so the dialog is caught mid-transfer rather than at 0 or 100.
        host.until(() -> dialogText(R.id.tv_content).matches("[1-9][0-9]?%"), 5000);
        host.until(NewVideoPlayActivity.class);
        FileInfo info = item(0);
        byte[] clip = Files.readAllBytes(source(info).toPath());
        assertArrayEquals(clip, Files.readAllBytes(new File(FileUtil.getPreviewPath(info)).toPath()));
        assertArrayEquals(clip, Files.readAllBytes(saved(info).toPath()));
        // The player is handed the saved copy, not the preview.
        assertEquals(saved(info).getPath(), host.top().getIntent().getStringExtra("path"));
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The media scan of the saved file is the last broadcast sent.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved(info)), scan.getData());
    }

    /** Downloads are serial: one asked for while another runs is refused without a word; cancel frees the downloader. */
    @Test
    public void refusesASecondDownloadAndCancelStopsBothSides() throws Exception {
        openFolder("07-02-2023", "b.mp4");
        // A slower transfer than the first test leaves time to press cancel before it ends.
        host.camera.setTransferDelay(100);
        tap(0);
        choose(0);
        host.until(() -> dialogText(R.id.tv_content).endsWith("%"), 5000);
        List<String> heard = new ArrayList<>();
        // Records the name of every callback; it stays empty if the refused calls below never call
        // back.
        DownloadListener listener = (DownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DownloadListener.class}, (proxy, method, args) -> heard.add(method.getName()));
        File other = new File(FileUtil.PREVIEW_FOLDER, "other");
        // While a download runs, both file and thumbnail requests return false at once.
        assertFalse(Downloader.downloadFile(new Item(item(0).name, other), listener));
        assertFalse(Downloader.downloadThumb(new Item(item(0).name, other), listener));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick();
        // A cancel can take a while to reach both sides, so this waits up to 30 s for the toast
        // and then lets the screen settle.
        host.until(() -> "Download canceled".equals(ShadowToast.getTextOfLatestToast()), 30000).run(300);
        // The cancel reached the camera as the request code asserted here.
        assertTrue(host.camera.requests().contains(1287));
        // The partly written preview is removed, not left as a broken file.
        assertFalse(new File(FileUtil.getPreviewPath(item(0))).exists());
        assertTrue(host.top() instanceof MediaActivity && heard.isEmpty());
        // With no delay, a new download goes through, showing the downloader was freed.
        host.camera.setTransferDelay(0);
        tap(0);
        choose(0);
        host.until(NewVideoPlayActivity.class);
    }

    /** A blocking download (thumbnail, then file) returns only once its cleanup is done, so that cleanup cannot cut off the next download. */
    @Test
    public void blockingDownloadsReturnAfterTheirCleanup() throws Exception {
        host.withCamera();
        Host.clip(new File(host.sd, "07-04-2023/f.mp4"));
        Host.startEngine(new LinkedBlockingQueue<>());
        CountDownLatch session = new CountDownLatch(1);
        // onError does nothing, so a failed session shows only as the latch timing out after 5 s.
        Api.startSession(new ResponseListener() {
            public void onResponse(Responses.Response r) { if (Api.setToken(r.param, "127.0.0.1")) session.countDown(); }
            public void onError(String error) { }
        });
        assertTrue(session.await(5, TimeUnit.SECONDS));
        // The cleanup starts by unregistering a receiver: holding the broadcast manager's table holds it there.
        Object receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mReceivers");
        File dir = Files.createTempDirectory("blocking").toFile();
        for (String kind : new String[]{"thumb", "file"}) {
            // succeeded marks that onSuccess was reached; held keeps the listener inside onSuccess
            // until the test holds the receiver table's lock.
            CountDownLatch succeeded = new CountDownLatch(1), held = new CountDownLatch(1);
            DownloadListener listener = (DownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{DownloadListener.class}, (proxy, method, args) -> {
                        if (method.getName().equals("onSuccess")) {
                            succeeded.countDown();
                            held.await();
                        }
                        return null;
                    });
            Item item = new Item(FakeCamera.ROOT + "/07-04-2023/f.mp4", new File(dir, kind));
            // A one-element array carries the result out of the lambda run on the worker thread.
            boolean[] ok = new boolean[1];
            Thread sync = new Thread(() -> ok[0] = kind.equals("thumb")
                    ? Downloader.downloadThumbSync(item, listener) : Downloader.downloadFileSync(item, listener));
            sync.start();
            // Polls while stepping the looper, in case the download needs the main thread to
            // progress.
            host.until(() -> succeeded.getCount() == 0, 10000);
            synchronized (receivers) {
                // Lets onSuccess return while the lock is still held, so the cleanup that follows
                // blocks on unregistering.
                held.countDown();
                sync.join(1500);
                // The call has not returned while its cleanup is blocked, so it returns only after
                // that cleanup.
                assertTrue(kind, sync.isAlive());
            }
            // With the lock released the cleanup finishes and the call should return true within 5
            // s.
            sync.join(5000);
            assertTrue(kind, ok[0]);
        }
    }

    @Test
    public void downloadsChosenClipsOneByOneAndCountsAFailure() throws Exception {
        openFolder("07-03-2023", "c.mp4", "d.mp4", "e.mp4");
        host.camera.setTransferDelay(30);
        // Enters selection mode, in which taps mark rows instead of opening the menu.
        host.click(R.id.selectFiles);
        for (int i = 0; i < 3; i++) tap(i);
        // The third clip vanishes from the card after the listing, so its turn fails while the
        // others succeed.
        assertTrue(source(item(2)).delete()); // gone from the card before its turn
        host.click(R.id.download);
        // The menu for several files labels its second row "Device" with a capital D.
        assertEquals(List.of("Download", "Download & Save to Device"), choose(1));
        // The title counts which of the chosen files is being transferred.
        host.until(() -> dialogText(R.id.dialog_title).equals("(2/3) Downloading"), 10000);
        // The final toast counts one failed file out of three.
        host.until(() -> "Download complete, 1 file error.".equals(ShadowToast.getTextOfLatestToast()), 20000);
        for (int i = 0; i < 2; i++) {
            byte[] clip = Files.readAllBytes(source(item(i)).toPath());
            assertArrayEquals(clip, Files.readAllBytes(new File(FileUtil.getPreviewPath(item(i))).toPath()));
            assertArrayEquals(clip, Files.readAllBytes(saved(item(i)).toPath()));
        }
        // The failed clip leaves no preview file behind.
        assertFalse(new File(FileUtil.getPreviewPath(item(2))).exists());
    }
}
