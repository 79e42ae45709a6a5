/*
 * Sends camera commands through the shared SocketEngine singleton and hands each reply to a
 * caller-supplied listener. Each public method builds its request with RequestBuilder, sends it,
 * and in the callback parses the raw reply with ResponseParser, sometimes into a specific response
 * class. Most callbacks then go through notifyResultHandlingSession, which checks for a stopped
 * engine, an unparsable reply, a lost session (rval -4) and other nonzero rval values, and makes
 * exactly one onResponse or onError call. getAllSettings, getRecTime, getSettingOptions and
 * getDeviceInfo judge success themselves, so they skip the engine-stopped and session-lost steps.
 * setToken is synchronous and passes token state into RequestBuilder.initToken.
 */
package pridalin.sis.com.pridalin.network.cmd;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pridalin.sis.com.pridalin.App;
import pridalin.sis.com.pridalin.network.cmd.Responses.CDFolder;
import pridalin.sis.com.pridalin.network.cmd.Responses.GetFile;
import pridalin.sis.com.pridalin.network.cmd.Responses.GetRecTime;
import pridalin.sis.com.pridalin.network.cmd.Responses.GetSetting;
import pridalin.sis.com.pridalin.network.cmd.Responses.GetThumb;
import pridalin.sis.com.pridalin.network.cmd.Responses.LSFiles;
import pridalin.sis.com.pridalin.network.cmd.Responses.Option;
import pridalin.sis.com.pridalin.network.cmd.Responses.Response;
import pridalin.sis.com.pridalin.network.cmd.Responses.SettingOptions;
import pridalin.sis.com.pridalin.network.cmd.Responses.Settings;
import pridalin.sis.com.pridalin.network.socket.RawResponse;
import pridalin.sis.com.pridalin.network.socket.RequestCallback;
import pridalin.sis.com.pridalin.network.socket.SocketEngine;
import pridalin.sis.com.pridalin.service.ConnectService;
import pridalin.sis.com.pridalin.util.FileUtil;
import pridalin.sis.com.pridalin.util.TimeUtil;
import pridalin.sis.com.pridalin.util.Util;

public class Api {

    private static final String TAG = "Api";

    /**
     * Shared by the folder-list and menu enter/exit calls: the keyword goes out as an
     * enter/exit-preview request, and when isExit is true the callback waits before reporting, so
     * the listener hears about an exit about 1.5 seconds after the reply arrives.
     */
    private static void sendEnterExitPreview(String keyword, final ResponseListener responseListener, final boolean isExit) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.enterExitPreview(keyword), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Log.d(TAG, "enterExitPreview onResponse: " + rawResponse.toString());
                Response responses = ResponseParser.parse(rawResponse);
                if(isExit) {
                    try {
                        // Blocks whichever thread runs this callback for 1.5 seconds; if
                        // interrupted, the trace is printed and the result is still delivered.
                        Thread.sleep(1500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                notifyResult(rawResponse, responses, responseListener);
            }
        });
    }

    /**
     * Maps a keypad digit to a user-control keyword, with start choosing the continuous variant:
     * adjust(4, true) sends ADJUST_CONTINUOUS_LEFT and adjust(4, false) sends ADJUST_LEFT, while 5
     * always sends the stop keyword whatever start is. Any other direction leaves keyword null,
     * and that null is still passed to RequestBuilder.ucCMD.
     */
    public static void adjust(int direction, boolean start, final ResponseListener responseListener) {
        String keyword = null;
        // Directions follow the numeric keypad layout
        switch(direction) {
            case 8:
                keyword = start? CusKeywords.ADJUST_CONTINUOUS_UP:CusKeywords.ADJUST_UP;
                break;
            case 2:
                keyword = start? CusKeywords.ADJUST_CONTINUOUS_DOWN:CusKeywords.ADJUST_DOWN;
                break;
            case 4:
                keyword = start? CusKeywords.ADJUST_CONTINUOUS_LEFT:CusKeywords.ADJUST_LEFT;
                break;
            case 6:
                keyword = start? CusKeywords.ADJUST_CONTINUOUS_RIGHT:CusKeywords.ADJUST_RIGHT;
                break;
            case 5:
                keyword = CusKeywords.ADJUST_CONTINUOUS_STOP;
                break;
        }
        SocketEngine.getInstance().sendRequest(RequestBuilder.ucCMD(keyword), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    /**
     * Returns the text after the colon only when the param splits into exactly two parts:
     * "key:value" gives "value", but "a:b:c", a value with no colon, null or an empty string all
     * give "N/A".
     */
    private static String extractOptionValue(String param) {
        if(!TextUtils.isEmpty(param)) {
            String[] params = param.split(":");
            if (params != null && params.length == 2) {
                return params[1];
            }
        }
        return "N/A";
    }

    /**
     * Pulls every double-quoted item out of the options text, in order. For ["a","b"] the first
     * search finds quotes at 1 and 3 and yields a; start then becomes 3, the next pair is found at
     * 5 and 7 and yields b; with start at 7 no further quote exists, so the loop stops. When
     * haveIcon is set, each item is read as option:icon and must contain at least one colon.
     */
    private static List<Option> parseOptionList(String optionVal, boolean haveIcon) {
        List<Option> options = new ArrayList<>();
        // Removing backslashes turns escaped quotes into plain ones, so they also count as item
        // delimiters in the scan below.
        optionVal  = optionVal.replace("\\","");

        int start = 0;
        int openQuote;
        int end;
        while (true) {
            // Searching from start + 1 keeps the previous closing quote, stored in start, from
            // being reused as an opening quote; on the first pass it also means a quote at index 0
            // is never taken as an opener.
            openQuote = optionVal.indexOf('"', start + 1);
            end = optionVal.indexOf('"', openQuote + 1);
            if(openQuote == -1 || end == -1) {
                break;
            }
            // Extract the string between two quotes
            String opStr = optionVal.substring(openQuote + 1, end);
            if(haveIcon) {
                String[] val = opStr.split(":");
                Option option = new Option();
                option.option = val[0];
                option.icon = val[1];
                options.add(option);
            }
            else {
                Option option = new Option();
                option.option = opStr;
                option.icon = null;
                options.add(option);
            }

            // Moving start to the closing quote makes the next search begin just after it.
            start = end;
        }
        return options;
    }

    /**
     * Default result path: a session-lost reply also triggers ConnectService.disConnectToken.
     */
    private static void notifyResult(RawResponse rawResponse, Response response, ResponseListener responseListener) {
        notifyResultHandlingSession(rawResponse, response, responseListener, false);
    }

    /**
     * The order of checks matters: a stopped engine is reported first, even when the reply parsed,
     * and triggers ConnectService.disConnectEngineStopped. A null parse result comes next, and
     * only then is rval looked at: 0 means success, -4 means session lost, and anything else is a
     * data error.
     */
    private static void notifyResultHandlingSession(RawResponse rawResponse, Response response, ResponseListener responseListener, boolean skipTokenDisconnect) {
        if(rawResponse.isStopped()) {
            ConnectService.disConnectEngineStopped(App.context);
            responseListener.onError("Engine Stopped!");
            return;
        }

        if(response == null) {
            responseListener.onError("Result format error:" + rawResponse);
            return;
        }

        // Only rval 0 reaches onResponse; every other outcome ends in a single onError.
        if(response.rval == 0) {
            responseListener.onResponse(response);
        }
        else if(response.rval == -4) {
            // When skipTokenDisconnect is true, as stopSession passes, rval -4 is still reported but
            // disConnectToken is not called.
            if(!skipTokenDisconnect) {
                ConnectService.disConnectToken(App.context);
            }
            responseListener.onError("Session Lost:" + rawResponse);
        }
        else {
            responseListener.onError("Result data error:" + rawResponse);
        }
    }

    public static void cancelFileXfer(String fileName, final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.cancelFileXfer(fileName), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse);
                Log.d("TAG", "Response:" + response);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    /**
     * The reply is parsed as CDFolder, so listeners can cast the Response they receive to that
     * type.
     */
    public static void cd(String folder, final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.cd(folder), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse, CDFolder.class);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    public static void delete(String fileName, final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.delete(fileName), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse);
                Log.d("TAG", "Response:" + response);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    /**
     * Unlike exitAdjust, the result is delivered as soon as it is parsed, with no delay.
     */
    public static void enterAdjust(final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.ucCMD(CusKeywords.ENTER_ADJUST), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    public static void enterFolderList(final ResponseListener responseListener) {
        sendEnterExitPreview("FolderList_Enter", responseListener, false);
    }

    public static void enterMenu(final ResponseListener responseListener) {
        sendEnterExitPreview("Menu_Enter", responseListener, false);
    }

    /**
     * Sleeps 1.5 seconds after parsing, on the callback thread, before reporting, like the
     * exit-preview calls.
     */
    public static void exitAdjust(final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.ucCMD(CusKeywords.EXIT_ADJUST), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse);
                try {
                    Thread.sleep(1500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    public static void exitFolderList(final ResponseListener responseListener) {
        sendEnterExitPreview("FolderList_Exit", responseListener, true);
    }

    public static void exitMenu(final ResponseListener responseListener) {
        sendEnterExitPreview("Menu_Exit", responseListener, true);
    }

    /**
     * Checks the parsed Settings directly instead of using notifyResult, so a stopped engine is
     * not handled as such and rval -4 is reported as an ordinary data error with no
     * disConnectToken call.
     */
    public static void getAllSettings(final ResponseSetListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.getAllSettings(), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Log.d(TAG, "getAllSettings onResponse: " + rawResponse.toString());
                Settings settings = ResponseParser.parse(rawResponse, Settings.class);
                if(settings == null) {
                    responseListener.onError("Result format error:" + rawResponse);
                }
                else if(settings.rval == 0) {
                    responseListener.onResponse(settings);
                }
                else {
                    responseListener.onError("Result data error:" + rawResponse);
                }
            }
        });
    }


    /**
     * isAdvanced is true only when the reply's advanced_app field equals "yes" in any letter case.
     * Unparsable JSON leaves it false. Success is decided by isOK alone, and a null listener drops
     * the reply without a call.
     */
    public static void getDeviceInfo(final ResponseDeviceInfoListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.getDeviceInfo(), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Log.d("TAG", "getDeviceInfo RawResponse:" + rawResponse);
                boolean isAdvanced = false;
                try {
                    // Parses rawString directly with org.json instead of ResponseParser.
                    // isAdvanced is worked out even when the reply is not OK, but it is only
                    // passed on in the success call.
                    JSONObject val = new JSONObject(rawResponse.rawString);
                    if(val.has("advanced_app") && "yes".equalsIgnoreCase(val.getString("advanced_app"))) {
                        isAdvanced = true;
                    }
                }  catch (JSONException e) {
                    e.printStackTrace();
                }
                if(responseListener == null) {
                    //do nothing
                }
                else if(rawResponse.isOK()) {
                    responseListener.onResponse(rawResponse.rawString, isAdvanced);
                } else {
                    responseListener.onError("Result error:" + rawResponse);
                }
            }
        });
    }

    /**
     * The reply is parsed as GetFile; completion of the transfer itself is not reported here.
     */
    public static void getFile(String fileName, final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.getFile(fileName), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse, GetFile.class);
                Log.d("TAG", "Response:" + response);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    /**
     * Handles the result the same way as getAllSettings: a null parse result is a format error,
     * rval 0 is success, and everything else is a data error, with no engine-stopped or
     * session-lost handling.
     */
    public static void getRecTime(final ResponseRecTimeListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.getRecTime(), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                GetRecTime response = ResponseParser.parse(rawResponse, GetRecTime.class);
                Log.d("TAG", "Response:" + response);
                if(response == null) {
                    responseListener.onError("Result format error:" + rawResponse);
                }
                else if(response.rval == 0) {
                    responseListener.onResponse(response);
                }
                else {
                    responseListener.onError("Result data error:" + rawResponse);
                }
            }
        });
    }

    /**
     * Builds SettingOptions by hand from the reply JSON. Absent fields keep the values
     * SettingOptions starts with, and a JSONException stops filling partway through. Success is
     * decided only by the rval gathered here.
     */
    public static void getSettingOptions(final String settingType, final ResponseSetOptionListener responseSetOptionListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.getSettingOptions(settingType), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Log.d(TAG, "getSettingOptions onResponse: " + rawResponse.toString());
                SettingOptions setOptionCmd = new SettingOptions();
                try {
                    JSONObject val = new JSONObject(rawResponse.rawString);
                    if (val.has("rval")) {
                        setOptionCmd.rval = val.getInt("rval");
                    }
                    if (val.has("param")) {
                        setOptionCmd.param = val.getString("param");
                    }
                    // Read before options because parseOptionList needs it to choose the item
                    // format. The match against "yes" is case-sensitive, unlike advanced_app in
                    // getDeviceInfo.
                    if (val.has("have_icon")) {
                        if(val.getString("have_icon").equals("yes"))
                            setOptionCmd.haveIcon = true;
                        else
                            setOptionCmd.haveIcon = false;
                    }
                    if (val.has("options")) {
                        // The options value is read as text and scanned for quoted items, instead
                        // of being walked as a JSON array.
                        setOptionCmd.options = parseOptionList(val.getString("options"), setOptionCmd.haveIcon);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(setOptionCmd.rval == 0) {
                    responseSetOptionListener.onResponse(setOptionCmd);
                }
                else {
                    responseSetOptionListener.onError("Result data error:" + rawResponse);
                }
            }
        });
    }

    /**
     * Maps SETTING_TYPE_DEVICE to "Shooting Device" and SETTING_TYPE_TARGET to "Target" before
     * sending; any other value sends a null type. settingType must not be null, because a switch
     * on a null String throws NullPointerException.
     */
    public static void getSettingType(String settingType, final ResponseListener responseListener) {
        String type = null;
        switch (settingType) {
            case CusKeywords.SETTING_TYPE_DEVICE:
                type = "Shooting Device";
                break;
            case CusKeywords.SETTING_TYPE_TARGET:
                type = "Target";
                break;
        }
        SocketEngine.getInstance().sendRequest(RequestBuilder.getSettingType(type), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                GetSetting response = ResponseParser.parse(rawResponse, GetSetting.class);
                Log.d("TAG", "Response:" + response);
                if(response != null) {
                    // Fills option with the part of param after its colon, or "N/A" when param is
                    // not a single key:value pair.
                    response.option = extractOptionValue(response.param);
                }
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }


    public static void getThumb(String fileName, final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.getThumb(fileName), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse, GetThumb.class);
                Log.d("TAG", "Response:" + response);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    public static void heartBeat(long id, final ResponseListener responseListener) {
        // Appends the id to the "Heart_Beat:" prefix, so id 7 sends the keyword Heart_Beat:7.
        SocketEngine.getInstance().sendRequest(RequestBuilder.ucCMD(CusKeywords.HEART_BEAT_ + id), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                // Heartbeat replies are parsed with CDFolder, the same class cd uses.
                CDFolder response = ResponseParser.parse(rawResponse, CDFolder.class);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    /**
     * True only for a non-null, OK reply with non-empty rawString that ResponseParser turns into a
     * non-null Response. rval is not checked, so a reply carrying rval -4 still counts as success
     * here. An exception thrown while parsing gives false.
     */
    public static boolean isCmdSuccess(RawResponse rawResponse) {
        if(rawResponse == null) return false;

        if(rawResponse.isOK()) {
            if(!TextUtils.isEmpty(rawResponse.rawString)) {
                try {
                    Response response = ResponseParser.parse(rawResponse);
                    if (response != null) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
//This command lists the files the current folder.
    public static void ls(final ResponseListener responseListener) {
        ls(null, responseListener);
    }

    public static void ls(String requestedFolder, final ResponseListener responseListener) {
        // No folder lists the camera's current one, which then counts as outside DR_ROOT.
        final String folder = requestedFolder == null ? "" : requestedFolder;
        Log.d("TAG","api.java"+" : oolsoo"+ folder);
        SocketEngine.getInstance().sendRequest(RequestBuilder.ls(folder), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse, LSFiles.class);
                Log.d("TAG","api.java"+" Response: pp" + response);
                Log.d("TAG","api.java"+" Response:qq" + response);
                if(response != null) {
                    LSFiles lsFiles = (LSFiles)response;
                    if(lsFiles.listing != null) {
                        // Convert the listing entries to FileInfo items
                        lsFiles.fileInfos = new ArrayList<>();
                        // Each listing entry maps a name to text of the form "<size>
                        // bytes|<time>". A name ending in "/" becomes a folder item that has only
                        // name and isFolder set.
                        for(HashMap<String, String> listingEntry : lsFiles.listing) {
                            for(Map.Entry<String, String> e : listingEntry.entrySet()) {
                                FileInfo item = new FileInfo();
                                String fileName = e.getKey();
                                if(fileName.endsWith("/")) {
                                    item.isFolder = true;
                                }
                                else {
                                    item.localName = fileName;
                                    // The part of folder after the length of DR_ROOT becomes
                                    // localFolder with a trailing slash: for folder DR_ROOT + "X",
                                    // localFolder is "X/". This assumes DR_ROOT sits at the start
                                    // of folder.
                                    if(folder.contains(FileUtil.DR_ROOT)) {
                                        item.localFolder = folder.substring(FileUtil.DR_ROOT.length()) + "/";
                                    }
                                    else {
                                        item.localFolder = "";
                                    }
                                    item.isFolder = false;
                                    item.isVideo = FileUtil.isVideo(fileName);
                                    if(item.isVideo) {
                                        //For Video Icon file
                                        item.localIconName = folder.replaceAll("/", "_") + "_" + item.localName + ".idr";
                                        item.localPreviewName = folder.replaceAll("/", "_") + "_" + item.localName + ".tmp";
                                    }
                                    // Value format: "<size> bytes|<time>"
                                    String[] otherInfo = e.getValue().split("bytes\\|");
                                    try {
                                        // A size that is not a number, or that does not fit in an
                                        // int, leaves size unchanged and sets sizeStr to
                                        // "Size:N/a".
                                        item.size = Integer.parseInt(otherInfo[0].trim());
                                        item.sizeStr = "Size:" + Util.formatFileSize(item.size);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                        item.sizeStr = "Size:N/a";
                                    }
                                    String time = otherInfo[1].trim();
                                    String formattedTime = TimeUtil.convertFormatTime(time);
                                    // When the time cannot be reformatted, item.time keeps its
                                    // previous value, and timeStr is built from that value.
                                    if(formattedTime != null) {
                                        item.time = formattedTime;
                                    }
                                    item.timestamp = TimeUtil.convertTime(time);
                                    item.timeStr = "Time:" + item.time;
                                }
                                // name keeps the full key, including the trailing slash for
                                // folders.
                                item.name = fileName;
                                lsFiles.fileInfos.add(item);
                            }
                        }
                    }
                }
                // Called even when parsing failed, so a null response is reported as a format
                // error.
                notifyResult(rawResponse, response, responseListener);

            }
        });
    }

    public static void resetVF(final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.resetVF(), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse);
                Log.d("TAG", "Response:" + response);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    public static void setClientInfo(final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.setClientInfo(), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse);
                Log.d("TAG", "Response:" + response);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    public static void setSettingType(String param, String optionValueStr, final ResponseListener responseListener) {
        // Joins the key and value as "param:option", the same form extractOptionValue splits on a
        // read; "video_quality" and "high" send video_quality:high.
        SocketEngine.getInstance().sendRequest(RequestBuilder.setSettingType(param + ":" + optionValueStr), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Log.d(TAG, "setSettingType onResponse: " + rawResponse.toString());
                Response response = ResponseParser.parse(rawResponse);
                notifyResult(rawResponse,response,responseListener);
            }
        });
    }

    /**
     * Returns true only when both arguments are non-empty and tokenInfo parses as an int: ("12",
     * "x") stores token 12 with param x. ("abc", "x") fails to parse and resets RequestBuilder
     * with initToken(0, null). Empty input returns false without touching RequestBuilder.
     */
    public static boolean setToken(String tokenInfo, String param) {
        if(TextUtils.isEmpty(tokenInfo) || TextUtils.isEmpty(param))
            return false;
        boolean result = false;
        try {
            int token = Integer.parseInt(tokenInfo);
            RequestBuilder.initToken(token, param);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            RequestBuilder.initToken(0, null);
        }
        return result;
    }

    public static void startRecording(final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.startRecording(), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse);
                Log.d("TAG", "Response:" + response);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    public static void startSession(final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.startSession(), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse);
                Log.d("TAG", "Response:" + response);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    public static void stopRecording(final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.stopRecording(), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse);
                Log.d("TAG", "Response:" + response);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

    public static void stopSession(final ResponseListener responseListener) {
        SocketEngine.getInstance().sendRequest(RequestBuilder.stopSession(), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse);
                Log.d("TAG", "Response:" + response);
                // Passing true means a session-lost reply to the stop request is still reported as
                // an error, but does not call disConnectToken.
                notifyResultHandlingSession(rawResponse, response, responseListener, true);
            }
        });
    }

    public static void syncTime(final ResponseListener responseListener) {
        // The date string is built when syncTime is called, before the request is queued, using
        // the CusKeywords.DATE_FORMAT pattern.
        String currentDate = Util.formatDateString(CusKeywords.DATE_FORMAT);
        SocketEngine.getInstance().sendRequest(RequestBuilder.setTime(currentDate), new RequestCallback() {
            @Override
            public void onResponse(RawResponse rawResponse) {
                Response response = ResponseParser.parse(rawResponse);
                Log.d("TAG", "Response:" + response);
                notifyResult(rawResponse, response, responseListener);
            }
        });
    }

}
