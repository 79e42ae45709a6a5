/*
 * Checks three lookups used by the picture-in-picture search. getDeviceVideoInfo works on a clip
 * without an SK3 box, getVideoFromPhone runs against an empty media store, and Sk3Util.getSK3
 * reads a path whose reads fail. Clip metadata comes from Robolectric's
 * ShadowMediaMetadataRetriever and the media store from the NoVideos provider, so no real files or
 * device media are read.
 */
package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import pridalin.sis.com.pridalin.pip.Sk3Util;
import pridalin.sis.com.pridalin.pip.VideoInfo;
import pridalin.sis.com.pridalin.pip.VideoSearchManager;

/** The clip lookups that the picture-in-picture search rests on. */
@RunWith(RobolectricTestRunner.class)
public class PipSearchTest {

    /** A media store that holds no video rows. */
    public static class NoVideos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns a cursor with only the DATA column and no rows, whatever the uri or
         * selection.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(new String[]{MediaStore.Video.Media.DATA});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void longClipWithoutSk3BoxGetsItsPlaySpeed() {
        String path = "/sdcard/clip.mp4"; // no file, so no SK3 box
        // Only duration, width and height are registered for the path; the duration is 1234567 ms.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1234567");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        VideoInfo info = VideoSearchManager.getDeviceVideoInfo(path, 5_000_000L);
        // The expected speed is 1234.57 / 30, about 41.152, so the duration 1234567 is taken as
        // 1234.57 before dividing by 30; the delta of 1e-4 tells it apart from 1234.567 / 30.
        assertEquals(1234.57f / 30, info.playSpeed, 1e-4);
        // recordTime is the passed 5000000 minus the duration: 5000000 - 1234567 = 3765433.
        assertEquals(5_000_000L - 1234567, info.recordTime);
    }

    @Test
    public void emptyMediaStoreFindsNoPhoneVideo() {
        // Registering NoVideos under MediaStore's authority makes the video query see no rows, so
        // nothing is found between the bounds 1000 and 2000.
        Robolectric.setupContentProvider(NoVideos.class, MediaStore.AUTHORITY);
        assertNull(VideoSearchManager.getVideoFromPhone(RuntimeEnvironment.getApplication(), 1000L, 2000L));
    }

    @Test
    public void readErrorEndsTheSk3Walk() throws Exception {
        // The holder's starting text differs from null, so the assertion fails both when getSK3
        // never returns and when it returns something other than null.
        Object[] sk3 = {"not returned"};
        // A daemon thread joined for at most 10 s keeps a walk that loops on the failed read from
        // hanging the test run.
        Thread walk = new Thread(() -> {
            try {
                sk3[0] = Sk3Util.getSK3("/proc/self/mem"); // every read fails with an I/O error
            } catch (Throwable ignored) {
            }
        });
        walk.setDaemon(true);
        walk.start();
        walk.join(10000);
        assertNull(sk3[0]);
    }
}
