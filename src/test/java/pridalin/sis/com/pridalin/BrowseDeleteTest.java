/*
 * Tests the media screen opened from PlayActivity: the storage prompt, the dated folder list, clip
 * lists with ffmpeg thumbnails, choosing and deleting with a mid-way cancel, and the refusal
 * paths. connect fills the card under host.sd with three clips in two date folders, then launches
 * until PlayActivity. openMedia answers the permission prompt. settle, tap and rows drive the
 * ListView and read it back as text. The last two tests check Api.ls's FileInfo fields and
 * FileUtil's path helpers directly.
 */
package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pridalin.sis.com.camera.FakeCamera;
import pridalin.sis.com.ffmpeg.Flide;
import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.FileInfo;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;
import pridalin.sis.com.pridalin.util.FileUtil;
import pridalin.sis.com.pridalin.util.Util;

/** The media screen from PlayActivity's media button, browsing and deleting on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class BrowseDeleteTest {
    /**
     * Uses the same pattern as the camera's file times, so row() builds exactly the time text that
     * the list shows.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private final Host host = new Host();
    /**
     * Clips in 03-10-2024, kept so rows can be compared and so a delete can be checked for which
     * files survive.
     */
    private File b, c;

    @After
    public void tearDown() {
        host.close();
    }

    /** The camera's card: 01-05-2024 with A.mp4, 03-10-2024 with B.mp4 (09:00) and C.mp4 (10:00); then launch and connect. */
    private void connect() throws Exception {
        host.withCamera();
        Host.clip(new File(host.sd, "01-05-2024/A.mp4"));
        b = Host.clip(new File(host.sd, "03-10-2024/B.mp4"));
        c = Host.clip(new File(host.sd, "03-10-2024/C.mp4"));
        // Separate modification times fix the order: C at 10:00 lists above B at 09:00.
        b.setLastModified(TIME.parse("2024-03-10 09:00:00").getTime());
        c.setLastModified(TIME.parse("2024-03-10 10:00:00").getTime());
        host.launch().until(PlayActivity.class);
    }

    /** Media button; the screen asks for storage and the user allows it, as the system reports back. */
    private MediaActivity openMedia(boolean allow) throws Exception {
        host.click(R.id.btn_enter_medialist).until(MediaActivity.class);
        MediaActivity media = host.top();
        // The screen must request WRITE_EXTERNAL_STORAGE by itself; the test then replays the
        // system's answer with the same request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(media).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        if (allow) host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        media.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Two rows, one per date folder; a denial shows a note instead, and
        // refusalsShowTheirMessages handles that case.
        if (allow) settle(media, 2);
        return media;
    }

    /** Runs until the list shows n rows and the loading dialog is gone. */
    private void settle(MediaActivity media, int n) throws InterruptedException {
        // Both checks are needed because the folder list and the 03-10-2024 list each have two
        // rows, so the count alone could match the old list while the new one is still loading.
        host.until(() -> list(media).getChildCount() == n && !ShadowDialog.getLatestDialog().isShowing(), 15000);
    }

    private static ListView list(MediaActivity media) {
        return media.findViewById(R.id.media_list);
    }

    /** Each row's visible texts: name, then file count or size and time. */
    private static List<String> rows(MediaActivity media) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(media).getChildCount(); i++) {
            StringBuilder s = new StringBuilder();
            // Hidden views are skipped, so a folder row reads "name count" and a clip row reads
            // "name Size:… Time:…".
            for (int id : new int[]{R.id.item_name, R.id.item_count, R.id.item_size, R.id.item_time}) {
                TextView t = list(media).getChildAt(i).findViewById(id);
                if (t.isShown()) s.append(s.length() > 0 ? " " : "").append(t.getText());
            }
            rows.add(s.toString());
        }
        return rows;
    }

    private static FileInfo item(MediaActivity media, int position) {
        return (FileInfo) list(media).getItemAtPosition(position);
    }

    private static Bitmap icon(MediaActivity media, int position) {
        Drawable d = ((ImageView) list(media).getChildAt(position).findViewById(R.id.item_icon)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** A row's thumbnail is in when it shows a picture other than the 48 px default clip icon. */
    private static boolean thumbShown(MediaActivity media, int position) {
        Bitmap bitmap = icon(media, position);
        // A missing drawable, or one that is not a bitmap, also counts as no thumbnail.
        return bitmap != null && bitmap.getWidth() != 48;
    }

    private void tap(MediaActivity media, int position) throws InterruptedException {
        ListView list = list(media);
        // Goes through the list's item click listener as a real tap would, then lets the host run
        // for 100 ms.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        host.run(100);
    }

    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private static String row(File clip) {
        // Builds a clip row's text from Util.formatFileSize of the file length and its
        // modification time in TIME's pattern.
        return clip.getName() + " Size:" + Util.formatFileSize(clip.length()) + " Time:" + TIME.format(clip.lastModified());
    }

    @Test
    public void browsesDatedFoldersAndClipsWithFfmpegThumbnails() throws Exception {
        connect();
        MediaActivity media = openMedia(true);
        // Opening the screen sends FolderList_Enter and a request with id 261 to the camera.
        assertTrue(host.camera.userCommands().contains("FolderList_Enter"));
        assertTrue(host.camera.requests().contains(261));
        assertEquals("Dated Folder", ((TextView) media.findViewById(R.id.title)).getText().toString());
        // Folders are listed newest date first, each with its file count.
        assertEquals(List.of("03-10-2024 2 files", "01-05-2024 1 files"), rows(media));

        tap(media, 0);
        settle(media, 2);
        assertEquals("03-10-2024", ((TextView) media.findViewById(R.id.title)).getText().toString());
        assertEquals(List.of(row(c), row(b)), rows(media));
        // Thumbnails arrive after the rows, so the test waits for both of them.
        host.until(() -> thumbShown(media, 0) && thumbShown(media, 1), 15000);
        for (int i = 0; i < 2; i++) {
            // the clip came over the data port into the idr folder; ffmpeg made a 320 px JPEG of its first frame
            String thumb = FileUtil.getLocalThumbFile(item(media, i));
            // Index 0 is C and index 1 is B, matching the row order asserted above.
            assertArrayEquals(Files.readAllBytes((i == 0 ? c : b).toPath()), Files.readAllBytes(new File(thumb).toPath()));
            File jpeg = new File(Flide.getCacheDirPath(), thumb.replace("/", "_") + ".jpg"); // inside the cache folder
            assertEquals(320, ImageIO.read(jpeg).getWidth());
        }

        host.back();
        settle(media, 2);
        assertEquals("Dated Folder", ((TextView) media.findViewById(R.id.title)).getText().toString());
        // A snapshot taken before entering the folder again; the count of 1025 requests must not
        // grow, so the second visit fetches no clip.
        List<Integer> fetched = host.camera.requests();
        tap(media, 0);
        settle(media, 2);
        host.until(() -> thumbShown(media, 0) && thumbShown(media, 1), 15000); // again, from the cached JPEGs
        assertEquals(fetched.stream().filter(id -> id == 1025).count(), host.camera.requests().stream().filter(id -> id == 1025).count());
        host.back();
        settle(media, 2);
        // Back from the folder list leaves the screen, which sends FolderList_Exit.
        host.back().until(PlayActivity.class);
        assertTrue(host.camera.userCommands().contains("FolderList_Exit"));
    }

    @Test
    public void deletesChosenFoldersAndClipsAndStopsOnCancel() throws Exception {
        connect();
        MediaActivity media = openMedia(true);
        // Pressing delete with nothing chosen only shows a hint.
        host.click(R.id.selectDelete).click(R.id.delete);
        assertEquals("Select files, then delete.", ShadowToast.getTextOfLatestToast());
        // Row 1 is 01-05-2024; deleting the folder removes it from the card together with its
        // clip.
        tap(media, 1);
        host.click(R.id.delete);
        clickInDialog(R.id.btn_dialog_confirm);
        host.until(() -> "Delete success".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(new File(host.sd, "01-05-2024").exists());
        assertEquals(List.of("03-10-2024 2 files"), rows(media));

        tap(media, 0);
        settle(media, 2);
        // Kept so the test can check that its local thumbnail is removed along with the clip.
        FileInfo first = item(media, 0);
        host.click(R.id.selectFiles);
        tap(media, 0);
        tap(media, 1);
        host.click(R.id.delete);
        clickInDialog(R.id.btn_dialog_confirm);
        clickInDialog(R.id.btn_dialog_cancel); // on the progress dialog, while the first delete is on its way
        // The cancel stops after the delete already in progress: C and its thumbnail are gone, B
        // stays, and only B's row is left.
        host.until(() -> "Delete canceled".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(c.exists());
        assertTrue(b.exists());
        assertFalse(new File(FileUtil.getLocalThumbFile(first)).exists());
        assertEquals(List.of(row(b)), rows(media));
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception {
        connect();
        MediaActivity refused = openMedia(false);
        host.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // the storage note's Cancel
        host.until(PlayActivity.class).run(1000); // the media button ignores a tap within half a second of the last
        // Cancelling the storage note closes the refused media screen.
        assertTrue(refused.isFinishing());

        MediaActivity media = openMedia(true);
        for (File f : new File(host.sd, "01-05-2024").listFiles()) f.delete();
        new File(host.sd, "01-05-2024").delete(); // the folder goes from the card while it is listed
        tap(media, 1);
        // refused, and so is the screen's one fallback to the card's parent folder
        host.until(() -> host.camera.requests().stream().filter(id -> id == 1283).count() == 3
                && !ShadowDialog.getLatestDialog().isShowing(), 5000).run(200);
        // The toast carries the camera's data error, and the list keeps both rows as they were.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Enter folder failed:Result data error:"));
        assertEquals(List.of("03-10-2024 2 files", "01-05-2024 1 files"), rows(media));

        // Both folders are chosen while 01-05-2024 is gone from the card: 03-10-2024 is deleted,
        // the other fails and stays listed.
        host.click(R.id.selectDelete);
        tap(media, 0);
        tap(media, 1);
        host.click(R.id.delete);
        clickInDialog(R.id.btn_dialog_confirm);
        host.until(() -> " Deleted:1 failed:1".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(List.of("01-05-2024 1 files"), rows(media));
    }

    @Test
    public void lsTurnsTheListingIntoFileInfo() throws Exception {
        connect();
        Files.writeString(new File(host.sd, "03-10-2024/notes.txt").toPath(), "x");
        new File(host.sd, "03-10-2024/sub").mkdir();
        // Lets the callback add entries while the polling condition reads the size.
        List<FileInfo> infos = new CopyOnWriteArrayList<>();
        Api.ls(FakeCamera.ROOT + "/03-10-2024", new ResponseListener() {
            public void onResponse(Responses.Response r) { infos.addAll(((Responses.LSFiles) r).fileInfos); }
            public void onError(String message) { throw new AssertionError(message); }
        });
        host.until(() -> infos.size() == 4, 5000);
        // Entries 0, 2 and 3 are B.mp4, notes.txt and sub/ in listing order.
        FileInfo clip = infos.get(0), text = infos.get(2), folder = infos.get(3);
        assertEquals("B.mp4", clip.name);
        assertTrue(clip.isVideo && !clip.isFolder);
        assertEquals("03-10-2024/", clip.localFolder);
        // Local names flatten the full camera path, turning slashes into underscores and adding
        // .idr for the thumbnail and .tmp for the preview.
        assertEquals(FakeCamera.ROOT.replace("/", "_") + "_03-10-2024_B.mp4.idr", clip.localIconName);
        assertEquals(FakeCamera.ROOT.replace("/", "_") + "_03-10-2024_B.mp4.tmp", clip.localPreviewName);
        assertEquals((int) b.length(), clip.size);
        // timeStr keeps the "Time:" prefix in front of the camera's time text.
        assertEquals("Time:2024-03-10 09:00:00", clip.timeStr);
        assertEquals(b.lastModified(), clip.timestamp);
        assertEquals("notes.txt", text.name);
        assertFalse(text.isVideo);
        assertNull(text.localIconName);
        assertEquals("Size:1 B", text.sizeStr);
        // Folder names keep a trailing slash and get no local name.
        assertEquals("sub/", folder.name);
        assertTrue(folder.isFolder);
        assertNull(folder.localName);

        infos.clear();
        Api.ls("03-10-2024", new ResponseListener() { // a path without the card root: no local folder
            public void onResponse(Responses.Response r) { infos.addAll(((Responses.LSFiles) r).fileInfos); }
            public void onError(String message) { throw new AssertionError(message); }
        });
        host.until(() -> infos.size() == 4, 5000);
        // Without the card root in the path, localFolder is empty.
        assertEquals("", infos.get(0).localFolder);

        infos.clear();
        Files.writeString(new File(host.sd, "card.txt").toPath(), "x");
        Api.ls(new ResponseListener() { // no folder: the camera's current one, the card root
            public void onResponse(Responses.Response r) { infos.addAll(((Responses.LSFiles) r).fileInfos); }
            public void onError(String message) { throw new AssertionError(message); }
        });
        host.until(() -> infos.size() == 3, 5000);
        // card.txt comes third, after the two date folders.
        assertEquals("card.txt", infos.get(2).name);
        assertEquals("", infos.get(2).localFolder);
    }

    @Test
    public void fileUtilNamesAndFolders() {
        assertTrue(FileUtil.ROOT.endsWith("/"));
        assertTrue(FileUtil.initFolder());
        assertTrue(new File(FileUtil.PREVIEW_FOLDER, ".nomedia").isFile());
        assertTrue(new File(FileUtil.IDR, ".nomedia").isFile());
        FileInfo info = new FileInfo();
        // A FileInfo with no local names gives empty paths, and null for the preview.
        assertEquals("", FileUtil.getLocalThumbFile(info));
        assertNull(FileUtil.getPreviewPath(info));
        assertEquals("", FileUtil.getDownloadFolder(info));
        info.localIconName = "_x_B.mp4.idr";
        info.localPreviewName = "_x_B.mp4.tmp";
        info.localFolder = "";
        // With names set, each path is ROOT plus idr/, watch_now/ or downloads/ and then the local
        // name or folder.
        assertEquals(FileUtil.ROOT + "idr/_x_B.mp4.idr", FileUtil.getLocalThumbFile(info));
        assertEquals(FileUtil.ROOT + "watch_now/_x_B.mp4.tmp", FileUtil.getPreviewPath(info));
        assertEquals(FileUtil.ROOT + "downloads/", FileUtil.getDownloadFolder(info));
        // isVideo matches by file extension, ignoring case; "mp4" with no dot does not count.
        assertTrue(FileUtil.isVideo("A.MP4") && FileUtil.isVideo("a.mov") && FileUtil.isVideo("a.ts") && FileUtil.isVideo("a.avi"));
        assertFalse(FileUtil.isVideo("a.jpg") || FileUtil.isVideo("mp4"));
    }
}
