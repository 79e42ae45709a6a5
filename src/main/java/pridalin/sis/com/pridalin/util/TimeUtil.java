package pridalin.sis.com.pridalin.util;

import android.util.Log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts the camera's file times, "yyyy-MM-dd HH:mm:ss" in the camera's clock, which syncTime
 * sets from the phone's local time.
 */
public class TimeUtil {
    private static final String TAG = "TimeUtil";

    private static final String CAMERA_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The time as display text in the same year-first form, normalised (zero-padded, e.g.
     * "2020-1-5 3:04:05" gives "2020-01-05 03:04:05"), so FileInfo.timeStr still sorts by time
     * as text. Null when the text is not a valid time.
     */
    public static String convertFormatTime(String time) {
        // UTC on both sides: this only rewrites the text, so daylight-saving gaps must not
        // reject a wall-clock time.
        Date date = parse(time, TimeZone.getTimeZone("UTC"), false);
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(CAMERA_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * The time as epoch milliseconds, read in the phone's time zone; 0 when the text is not a
     * valid time.
     */
    public static long convertTime(String time) {
        if (convertFormatTime(time) == null) {
            return 0;
        }
        // Lenient here so a time inside a daylight-saving gap still maps to an instant.
        Date date = parse(time, TimeZone.getDefault(), true);
        return date == null ? 0 : date.getTime();
    }

    /**
     * Parses the whole text (trailing characters make it fail), or returns null.
     */
    private static Date parse(String time, TimeZone zone, boolean lenient) {
        if (time == null) {
            return null;
        }
        String text = time.trim();
        SimpleDateFormat format = new SimpleDateFormat(CAMERA_FORMAT, Locale.US);
        format.setTimeZone(zone);
        format.setLenient(lenient);
        ParsePosition position = new ParsePosition(0);
        Date date;
        try {
            date = format.parse(text, position);
        } catch (Exception e) {
            Log.d(TAG, "parse failed: " + time);
            return null;
        }
        if (date == null || position.getIndex() != text.length()) {
            Log.d(TAG, "not a camera time: " + time);
            return null;
        }
        return date;
    }
}
