/*
 * Turns device commands into JSON request strings, each carrying the shared token, a numeric
 * message id from DeviceCommand and, where needed, a type and a param. Most public methods only
 * choose the message id, type and param and hand them to buildRequest, which serializes a Request
 * with Gson. A few use buildJsonRequest, which builds a JSONObject by hand, and getFile goes
 * through FileRequest to add fetch_size and offset. The static token and ip are read by every
 * call, so initToken has to run before building requests that must carry the device's token.
 */
package pridalin.sis.com.pridalin.network.cmd;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {
    /**
     * Stays zero until initToken is called; every request built afterwards reads the current
     * value, so changing it affects all later strings.
     */
    public static int token = 0;
    public static String ip = null;
    /**
     * One Gson instance serves all builders. It is created without serializeNulls, so a null type
     * or param field is left out of the JSON.
     */
    private static Gson gson = new GsonBuilder().create();

//  media control
    public static final String RECORD = "record";
    public static final String IDLE = "idle";

    public static final String APP_STATUS = "app_status";

//  setting
    public static final String REC_SPLIT = "clip_duration";
    public static final String VIDEO_RES = "video_resolution";
    public static final String VIDEO_QUALITY = "video_quality";
    public static final String GSENSOR = "event_sensitivity";
    public static final String PARKING_MODE = "parking_mode";
    public static final String VOLUME = "volume";
    public static final String MICPHONE = "micphone";
    public static final String LDWS = "LDWS";
    public static final String FCWS = "FCWS";
    public static final String MICROPHONE = "microphone";
    public static final String DATE = "camera_clock";
    public static final String DEFAULT_SETTING = "default_setting";

    /**
     * These keys match the field names of Request and FileRequest, which Gson uses as JSON keys;
     * renaming either side breaks the match.
     */
    public static final String KEY_TOKEN = "token";
    public static final String KEY_MSG_ID = "msg_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_PARAM = "param";
    public static final String KEY_FETCH_SIZE = "fetch_size";
    public static final String KEY_OFFSET = "offset";
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String deleteFile(String param) {
        return buildRequest(DeviceCommand.CMD_DEL_FILE, null, param);
    }

    public static String takePicture() {
        return buildJsonRequest(DeviceCommand.CMD_TAKE_PICTURE,null);
    }

    public static String startRecording() {
        return buildJsonRequest(DeviceCommand.CMD_START_RECORD, null);
    }

    public static String stopRecording() {
        return buildJsonRequest(DeviceCommand.CMD_STOP_RECORD, null);
    }

    public static String setParkingMode(String param) {
        return buildRequest(DeviceCommand.CMD_SET_SETTING,PARKING_MODE,param);
    }

    public static String resetVF() {
        return buildJsonRequest(DeviceCommand.CMD_RESET_VF, null);
    }

    public static String startSession() {
        return buildJsonRequest(DeviceCommand.CMD_START_SESSION, null);
    }

    public static String stopSession() {
        return buildJsonRequest(DeviceCommand.CMD_STOP_SESSION, null);
    }

    public static String stopVF() {
        return buildJsonRequest(DeviceCommand.CMD_STOP_VF, null);
    }

    /**
     * Sends ip as the param with type "TCP"; while ip is still null, Gson leaves the param key
     * out.
     */
    public static String setClientInfo() {
        return buildRequest(DeviceCommand.CMD_SET_CLIENT_INFO,"TCP",ip);
    }

    public static String getRecTime() {
        return buildJsonRequest(DeviceCommand.CMD_GET_RECORD_TIME, null);
    }

    public static String getDeviceInfo(){
        return buildJsonRequest(DeviceCommand.CMD_GET_DEVICEINFO, null);
    }

    /**
     * Passes APP_STATUS as the type, not as a param, through the JSONObject path.
     */
    public static String getRecordStatus() {
        return buildJsonRequest(DeviceCommand.CMD_GET_SETTING,
                APP_STATUS);
    }

    public static String getVideoResolution() {
        return buildRequest(DeviceCommand.CMD_GET_SETTING,VIDEO_RES,null);
    }

    public static String enterExitPreview(String param) {
        return buildRequest(DeviceCommand.CMD_ENTER_EXIT_PREVIEW, null, param);
    }

    public static String getAllSettings() {
        return buildJsonRequest(DeviceCommand.CMD_GET_ALLSETTING, null);
    }

    public static String setVideoResolution(String param) {
        return buildRequest(DeviceCommand.CMD_SET_SETTING,VIDEO_RES,param);
    }

    public static String setLoopingVideo(String param) {
        return buildRequest(DeviceCommand.CMD_SET_SETTING,REC_SPLIT,param);
    }

    public static String setVolume(String param) {
        return buildRequest(DeviceCommand.CMD_SET_SETTING,VOLUME,param);
    }

    public static String setSoundIndicator(String param) {
        return buildRequest(DeviceCommand.CMD_SET_SETTING,MICPHONE,param);
    }

    public static String setVideoQuality(String param) {
        return buildRequest(DeviceCommand.CMD_SET_SETTING,VIDEO_QUALITY ,param);
    }

    public static String setGSensor(String param) {
        return buildRequest(DeviceCommand.CMD_SET_SETTING,GSENSOR,param);
    }

    public static String setLDWS(String param) {return buildRequest(DeviceCommand.CMD_SET_SETTING,LDWS,param);}

    public static String setFCWS(String param) {
        return buildRequest(DeviceCommand.CMD_SET_SETTING, FCWS, param);
    }

    public static String setTime(String param) {
        return buildRequest(DeviceCommand.CMD_SET_SETTING,DATE,param);
    }

    public static String sdcard()
    {
        return buildRequest(DeviceCommand.CMD_SDCARD_SIZE,"all",null);
    }

    public static void initToken(int token, String ip) {
        RequestBuilder.token = token;
        RequestBuilder.ip = ip;
    }

    public static String setSettingType(final String param)
    {
        return buildRequest(DeviceCommand.CMD_SET_SETTING_TYPE,null,param);
    }

    public static String ucCMD(final String param)
    {
        return buildRequest(DeviceCommand.CMD_USER_CONTROL,null,param);
    }

    public static String getSettingOptions(final String key)
    {
        return buildRequest(DeviceCommand.CMD_GET_SETTING_OPTIONS,null,key);
    }

    public static String getSettingType(final String key)
    {
        return buildRequest(DeviceCommand.CMD_GET_DEVICE_TYPE,null,key);
    }

    public static String restoreFactory()
    {
        return buildRequest(DeviceCommand.CMD_SET_SETTING, DEFAULT_SETTING, "on");
    }

    /**
     * With token 5, setVolume("3") yields token 5, msg_id equal to CMD_SET_SETTING, type "volume"
     * and param "3". A null type, as in cd, drops the type key entirely.
     */
    private static String buildRequest(final int msgId, final String type, final String param) {
        return gson.toJson(new Request(token, msgId, type, param));
    }

    /**
     * Always asks with offset 0 and fetch_size 0. Both are primitives, so Gson writes them even
     * when zero.
     */
    private static String buildFileRequest(final int msgId, final String param) {
        return buildFileRequestWithRange(msgId, param, 0, 0);
    }

    private static String buildFileRequestWithRange(final int msgId, final String file, final long size, final long offset) {
        return gson.toJson(new FileRequest(token, msgId, file, size, offset));
    }

    /**
     * Always writes the token. A null type or msgId leaves its key out, and msgId is stored as
     * whatever object is passed. On a JSONException it prints the stack trace and returns null, so
     * callers can receive null.
     */
    private static String buildJsonRequest(final Object msgId, final String type) {
        JSONObject rq = new JSONObject();
        try {
            rq.put(KEY_TOKEN, token);
            if (type != null)
                rq.put(KEY_TYPE, type);

            if (msgId != null)
                rq.put(KEY_MSG_ID, msgId);
            return rq.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String cancelFileXfer(String param) {
        return buildRequest(DeviceCommand.CMD_CANCEL_FILE_XFER, null, param);
    }

    public static String reconnectWifi(){
        return buildJsonRequest(DeviceCommand.CMD_WIFI_RESTART, null);
    }

    public static String getThumb(String param) {
        return buildRequest(DeviceCommand.CMD_GET_THUMB,"IDR",param);
    }

    public static String getFile(String param) {
        return buildFileRequest(DeviceCommand.CMD_GET_FILE, param);
    }

    /**
     * The param is the literal prefix joined to the name, so setWifiName("cam") sends
     * "AP_SSID=cam".
     */
    public static String setWifiName(final String name)
    {
        return buildRequest(DeviceCommand.CMD_SET_WIFI,null,"AP_SSID="+name);
    }

    public static String setWifiPassword(final String pw)
    {
        return buildRequest(DeviceCommand.CMD_SET_WIFI,null,"AP_PASSWD="+pw);
    }

    public static String format()
    {
        return buildRequest(DeviceCommand.CMD_FORMAT,null,"C:");
    }

    public static String cd(String path)
    {
        return buildRequest(DeviceCommand.CMD_CD,null,path);
    }

    /**
     * TextUtils.isEmpty also covers null, so ls(null) and ls("") both send " -D -S", while
     * ls("/a") sends "/a -D -S".
     */
    public static String ls(String option)
    {
        if (TextUtils.isEmpty(option))
            option = "";
        return buildRequest(DeviceCommand.CMD_LS_FILE,null,option+" -D -S");
    }

    /**
     * path must be non-null, since endsWith is called on it.
     */
    public static String delete(String path)
    {
        // a trailing slash marks a folder, which uses its own delete command
        final int command = path.endsWith("/") ? DeviceCommand.CMD_DELETE_FOLDER : DeviceCommand.CMD_DEL_FILE;
        return buildRequest(command,null,path);
    }

    /**
     * Gson serializes these fields by name, so their names become the JSON keys of every
     * buildRequest string.
     */
    static class Request {
        int token;
        int msg_id;
        String type;
        String param;

        public Request(int t, int ci, String ty, String p)
        {
            token = t;
            msg_id = ci;
            type = ty;
            param = p;
        }
    }

    /**
     * Like Request, but with fetch_size and offset added and no type field.
     */
    static class FileRequest {
        int token;
        int msg_id;
        String param;
        long fetch_size;
        long offset;

        public FileRequest(int t, int ci, String p, long fetch_size, long offset)
        {
            token = t;
            msg_id = ci;
            param = p;
            this.fetch_size = fetch_size;
            this.offset = offset;
        }
    }
}
