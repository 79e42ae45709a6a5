/*
 * Builds VideoInfo records for videos on the device in two ways. getDeviceVideoInfo reads one
 * file's duration and size with MediaMetadataRetriever. When Sk3Util finds an @SK3 box, it takes
 * speed, frame rate and start clock from that box; otherwise it derives values from the
 * modification time and a default frame rate. getVideoFromPhone scans MediaStore newest first for
 * a video outside the app's own directory whose recording span covers a given time. It prefers a
 * match under DCIM or Pictures and corrects that video's width and height for rotation.
 */
package pridalin.sis.com.pridalin.pip;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pridalin.sis.com.pridalin.util.FileUtil;

public class VideoSearchManager {
    private static final String VIDEO_SEARCH_TAG = "VideoSearchManager";
    private static final float DEFAULT_FPS = 30.0f;

    /**
     * Whether the video lies under the public DCIM or Pictures directory.
     */
    private static boolean isInPublicMediaDir(String videoPath) {
        // Matching is a plain string prefix test against the absolute public directory paths.
        String dcimPathStr = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath();
        String picPathStr = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath();
        if (videoPath.startsWith(dcimPathStr) || videoPath.startsWith(picPathStr)) {
            return true;
        }

        return false;
    }

    private static boolean isInAppRootDir(String videoPath) {
        // getVideoFromPhone uses this to leave out any video whose path starts with FileUtil.ROOT.
        if (videoPath.startsWith(FileUtil.ROOT)) {
            return true;
        }

        return false;
    }

    /**
     * 获取视频片段的详细参数
     */
    public static VideoInfo getDeviceVideoInfo(String path, long modifiedTime) {
        // A null or non-numeric metadata string makes the parse calls throw NumberFormatException,
        // a subclass of IllegalArgumentException, so the catch below returns null for unreadable
        // metadata as well as bad paths.
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            retriever.release();

            VideoInfo videoInfo = new VideoInfo();
            videoInfo.path = path;
            videoInfo.duration = Long.parseLong(duration);
            videoInfo.width = Integer.parseInt(videoWidth);
            videoInfo.height = Integer.parseInt(videoHeight);

            Mp4BoxSK3 sk3 = null;
            try {
                // Any failure inside getSK3 is printed and handled like a file without an @SK3
                // box.
                sk3 = Sk3Util.getSK3(path);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            if (null != sk3) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());//设置日期格式
                Date date = new Date(modifiedTime);
                String dateStr = df.format(date);
                // Joins the file's modification date with the @SK3 start clock, so a start of
                // 9:5:7 gives that day at 09:05:07 in the default time zone; unpadded numbers
                // still parse because SimpleDateFormat ignores the count of pattern letters when
                // parsing these numeric fields.
                dateStr = dateStr + " " + sk3.startHour + ":" + sk3.startMinute + ":" + sk3.startSecond;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());//设置日期格式
                // Stays 0, the epoch, if parsing fails.
                long recordTime = 0;
                try {
                    Date d = sdf.parse(dateStr);
                    recordTime = d.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Log.e("@@@@@@@ ", "getDeviceVideoInfo: " + sk3.playSpeed);
                videoInfo.playSpeed = sk3.playSpeed;
                Log.e("@@@@@@@ ", "getDeviceVideoInfo: " + sk3.playSpeed);
                videoInfo.fps = sk3.fps;
                // Example: a 10000 ms clip with playSpeed 30 gives recordDuration 300000 ms.
                videoInfo.recordDuration = (long) (videoInfo.duration * sk3.playSpeed);
                videoInfo.recordTime = recordTime;
            } else {
                videoInfo.fps = DEFAULT_FPS; //just default value
                videoInfo.recordDuration = videoInfo.duration;
                // Without @SK3 the clip is taken to end at its modification time, so the recording
                // span equals the clip duration.
                videoInfo.recordTime = modifiedTime - videoInfo.duration;
                // Seconds rounded to two decimals through a US-locale formatter, so
                // Float.parseFloat always sees a dot as the decimal point; grouping is off so a
                // value such as 1234.50 has no comma.
                float durationD = (float) (videoInfo.duration / 1000.0);
                NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
                format.setGroupingUsed(false);
                format.setMinimumFractionDigits(2);
                format.setMaximumFractionDigits(2);
                String durationS = format.format(durationD);
                float intervalSeconds = Float.parseFloat(durationS);
                // Example: 12340 ms gives 12.34 seconds, so playSpeed is 12.34 / 30, about 0.41.
                videoInfo.playSpeed = intervalSeconds / videoInfo.fps;
            }
            Log.d(VIDEO_SEARCH_TAG, "getDeviceVideoInfo videoInfo: " + videoInfo.toString());
            Log.d(VIDEO_SEARCH_TAG, "getDeviceVideoInfo recordTime: " + new Date(videoInfo.recordTime) + " timestamp: " + new Date(modifiedTime));
            return videoInfo;
        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
            Log.d(VIDEO_SEARCH_TAG, "getVideoDuration IllegalArgumentException: " + e.toString());
        }
        return null;
    }


    /**
     * Returns the chosen matching video, or null when no row qualifies or the cursor is null.
     */
    public static VideoInfo getVideoFromPhone(Context context, long saveTime, long popTime) {
        List<VideoInfo> videoInfos = new ArrayList<>();
        // Newest modification first, so the loop below can stop once rows fall before saveTime.
        Cursor query = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc");
        if (query != null) {
            boolean hasRow = query.moveToFirst();
            Log.d(VIDEO_SEARCH_TAG, "getVideoFromPhone count: " + query.getColumnCount() + " beginTime: " + saveTime + " endTime: " + popTime);
            try {
                while (hasRow) {
                    for (int i = 0; i < query.getColumnCount(); i++) {
                        Log.e("column name", "getVideoFromPhone: " + query.getColumnName(i));
                    }
                    String data = query.getString(query
                            .getColumnIndex(MediaStore.Video.Media.DATA));
                    long duration = query
                            .getLong(query.getColumnIndex(MediaStore.Video.Media.DURATION));
                    long date_modified = query.getLong(query
                            .getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                    long datetaken = query.getLong(query
                            .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                    int width = query.getInt(query
                            .getColumnIndex(MediaStore.Video.Media.WIDTH));
                    int height = query.getInt(query
                            .getColumnIndex(MediaStore.Video.Media.HEIGHT));

                    date_modified *= 1000;//毫秒
                    // DATE_MODIFIED is in seconds, hence the scaling above; the start is estimated
                    // as end minus duration, e.g. modified at 1000 s with 4000 ms duration gives
                    // recordTime 996000 ms.
                    long recordTime = date_modified - duration;

                    Log.d(VIDEO_SEARCH_TAG, "getVideoFromPhone id:  duration: " + duration +
                            " modifiedTime: " + date_modified + " " + new Date(date_modified) +
                            " dateTaken: " + datetaken + " " + new Date(datetaken) +
                            " data: " + data + ", width: " + width + " height: " + height);

                    // videos in the app's own directory are skipped
                    if (!isInAppRootDir(data)) {
                        // Keeps a video when recordTime <= saveTime < date_modified: with
                        // recordTime 996000 and date_modified 1000000, saveTime 998000 qualifies
                        // and saveTime 1000000 does not.
                        if (recordTime <= saveTime && date_modified > saveTime) { // exclude duration == 0
                            VideoInfo videoInfo = new VideoInfo();
                            videoInfo.path = data;
                            videoInfo.width = width;
                            videoInfo.height = height;
                            videoInfo.duration = duration;
                            videoInfo.recordTime = recordTime;
                            videoInfo.recordDuration = duration;
                            videoInfo.playSpeed = 1.0f;
                            videoInfo.fps = DEFAULT_FPS;
                            videoInfos.add(videoInfo);
                        }
                        // Rows are newest first, so every later row was modified no later than
                        // this one and cannot end after saveTime. This check runs only for rows
                        // outside the app directory.
                        if (date_modified < saveTime) {
                            break;
                        }
                    }
                    if (!query.moveToNext()) {
                        break;
                    }
                }
            } finally {
                query.close();
            }
        }

        VideoInfo videoInfo = null;
        // With several matches the first one under DCIM or Pictures wins, else the most recently
        // modified match, which is first in the list.
        if (videoInfos.size() == 1) {
            videoInfo = videoInfos.get(0);
        } else if (videoInfos.size() > 1) {
            videoInfo = videoInfos.get(0);
            for (VideoInfo info : videoInfos) {
                if (isInPublicMediaDir(info.path)) {
                    videoInfo = info;
                    break;
                }
            }
        }

        if (null != videoInfo) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoInfo.path);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                retriever.release();
                // A missing or non-numeric rotation throws NumberFormatException, caught below,
                // before any dimension is changed.
                int r = Integer.parseInt(rotation);

                // MediaStore can report 0 for a dimension; the retriever's values replace both in
                // that case.
                if (videoInfo.width == 0 || videoInfo.height == 0) {
                    videoInfo.width = Integer.parseInt(videoWidth);
                    videoInfo.height = Integer.parseInt(videoHeight);
                }

                // Rotations of 90 or 270 degrees swap width and height so they describe the
                // picture as displayed, e.g. 1920x1080 with rotation 90 becomes 1080x1920.
                if (r % 180 != 0) {
                    int temp = videoInfo.width;
                    videoInfo.width = videoInfo.height;
                    videoInfo.height = temp;
                }
            } catch (IllegalArgumentException | IOException e) {
                e.printStackTrace();
            }
        }

        Log.d(VIDEO_SEARCH_TAG, "getVideoFromPhone videoInfos: " + videoInfos.size() +
                " info: " + (null != videoInfo ? videoInfo.toString() : null));
        return videoInfo;
    }
}
