package pridalin.sis.com.pridalin.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts the camera's file times, "yyyy-MM-dd HH:mm:ss" in the camera's clock, which syncTime
 * sets from the phone's local time.
 */
public class TimeUtil {

    private static final String CAMERA_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The time as display text in the same year-first form, zero-padded, so FileInfo.timeStr
     * still sorts by time as text. Null when the text is not a valid time.
     */
    public static String convertFormatTime(String time) {
        Date date = parse(time);
        return date == null ? null : new SimpleDateFormat(CAMERA_FORMAT, Locale.US).format(date);
    }

    /**
     * The time as epoch milliseconds in the phone's time zone; 0 when the text is not a valid time.
     */
    public static long convertTime(String time) {
        Date date = parse(time);
        return date == null ? 0 : date.getTime();
    }

    private static Date parse(String time) {
        if (time == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(CAMERA_FORMAT, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(time.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
