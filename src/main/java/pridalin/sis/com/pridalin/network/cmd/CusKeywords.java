/*
 * String constants shared across the network command layer: JSON field names, status and event
 * values, setting keys, and the user-control keywords that Api sends through RequestBuilder.ucCMD.
 * In the shown code, Api uses the adjust, enter/exit adjust and heartbeat keywords, the two
 * setting-type values and the date format.
 */
package pridalin.sis.com.pridalin.network.cmd;

public class CusKeywords {
    public static final String TYPE = "type";
    public static final String IDLE = "idle";
    public static final String FCWS = "FCWS";
    public static final String LDWS = "LDWS";
    public static final String RECORD = "record";
    public static final String APP_STATUS = "app_status";
    public static final String EVENT_RECORD_COMPLETE = "event_record_complete";
    public static final String VIDEO_RECORD_COMPLETE = "video_record_complete";
    public static final String GET_FILE_COMPLETE = "get_file_complete";
    public static final String STARTING_VIDEO_RECORD = "starting_video_record";
    public static final String DEFAULT_SETTING = "default_setting";
    public static final String PARKING_MODE = "parking_mode";
    public static final String REC_SPLIT = "clip_duration";
    public static final String DATE = "camera_clock";
    /**
     * Pattern syncTime uses to format the date string sent with the set-time request.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String VIDEO_QUALITY = "video_quality";
    public static final String MICROPHONE = "microphone";
    public static final String VIDEO_RES = "video_resolution";
    public static final String VOLUME = "volume";
    public static final String GSENSOR = "event_sensitivity";
    /**
     * The trailing colon lets heartBeat append the id directly, producing Heart_Beat:<id>.
     */
    public static final String HEART_BEAT_ = "Heart_Beat:";
    /**
     * MICPHONE and MICROPHONE hold different strings, so the two are not interchangeable.
     */
    public static final String MICPHONE = "micphone";
    public static final String TOKEN = "token";
    public static final String PARAM = "param";
    public static final String MSG_ID = "msg_id";
    /**
     * Single-step keywords use the Adjust: prefix and continuous ones use Adjust_Continuous:;
     * adjust picks between them with its start flag and always uses the continuous stop for
     * direction 5.
     */
    public static final String ADJUST_UP = "Adjust:Up";
    public static final String ADJUST_DOWN = "Adjust:Down";
    public static final String ADJUST_LEFT = "Adjust:Left";
    public static final String ADJUST_RIGHT = "Adjust:Right";
    public static final String ADJUST_CONTINUOUS_UP = "Adjust_Continuous:Up";
    public static final String ADJUST_CONTINUOUS_DOWN = "Adjust_Continuous:Down";
    public static final String ADJUST_CONTINUOUS_LEFT = "Adjust_Continuous:Left";
    public static final String ADJUST_CONTINUOUS_RIGHT = "Adjust_Continuous:Right";
    public static final String ADJUST_CONTINUOUS_STOP = "Adjust_Continuous:Stop";
    /**
     * These must stay compile-time constants because getSettingType uses them as switch case
     * labels, mapping them to the names actually sent.
     */
    public static final String SETTING_TYPE_DEVICE = "Device";
    public static final String SETTING_TYPE_TARGET = "Target";
    /**
     * Sent as user-control keywords by enterAdjust and exitAdjust.
     */
    public static final String ENTER_ADJUST = "Enter_Adjust:ok";
    public static final String EXIT_ADJUST = "Exit_Adjust:ok";

}
