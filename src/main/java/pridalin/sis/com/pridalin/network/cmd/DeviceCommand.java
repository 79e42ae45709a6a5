/*
 * Integer message identifiers for device commands, grouped by high byte: 0x00xx for general
 * settings and device info, 0x01xx for session and viewfinder, 0x02xx for recording, 0x03xx for
 * pictures, 0x04xx for thumbnails, 0x05xx for file operations, 0x06xx for Wi-Fi, 0x07xx for
 * session loss, and 0x08xx for settings and user control. The values, not the order of
 * declaration, are what identify each command.
 */
package pridalin.sis.com.pridalin.network.cmd;

public class DeviceCommand {
    public static final int CMD_GET_SETTING = 0x0001;
    public static final int CMD_SET_SETTING = 0x0002;
    public static final int CMD_FORMAT = 0x0004;
    public static final int CMD_SDCARD_SIZE = 0x0005;
    public static final int CMD_NOTIFICATION = 0x0007;
    public static final int CMD_GET_DEVICEINFO = 0x000B;

    public static final int CMD_WIFI_RESTART = 0x0601;
    public static final int CMD_SET_WIFI = 0x0602;

    public static final int CMD_START_SESSION = 0x0101;
    public static final int CMD_STOP_SESSION = 0x0102;
    public static final int CMD_STOP_VF = 0x0104;
    /**
     * Declared after CMD_STOP_VF even though its value is lower; only the numeric values matter.
     */
    public static final int CMD_RESET_VF = 0x0103;
    public static final int CMD_SET_CLIENT_INFO = 0x0105;
    public static final int CMD_START_RECORD = 0x0201;
    public static final int CMD_STOP_RECORD = 0x0202;
    /**
     * Identifies the request that getRecTime's reply, parsed as GetRecTime, answers.
     */
    public static final int CMD_GET_RECORD_TIME = 0x0203; //indicate how much time for recording.
    public static final int CMD_TAKE_PICTURE = 0x0301;
    public static final int CMD_GET_ALLSETTING = 0x0801;
    public static final int CMD_GET_SETTING_OPTIONS = 0x0802;
    public static final int CMD_GET_DEVICE_TYPE = 0x0803;
    public static final int CMD_SET_SETTING_TYPE = 0x0804;
    public static final int CMD_USER_CONTROL = 0x0805;
    public static final int CMD_ENTER_EXIT_PREVIEW = 0x0807;
    public static final int CMD_DELETE_FOLDER = 0x0808;

    public static final int CMD_GET_THUMB = 0x0401;

    /**
     * The file-operation group is declared out of numeric order: delete 0x0501, list 0x0502,
     * change folder 0x0503, get file 0x0505, cancel transfer 0x0507.
     */
    public static final int CMD_CD = 0x0503;
    public static final int CMD_LS_FILE = 0x0502;
    public static final int CMD_DEL_FILE = 0x0501;
    public static final int CMD_GET_FILE = 0x0505;
    public static final int CMD_CANCEL_FILE_XFER = 0x0507;

    /**
     * The only identifier in the 0x07xx group.
     */
    public static final int CMD_SESSION_LOST = 0x0701;

}
