/*
 * Uploads a JSON device profile once the phone gains network access, and tries again on later
 * network events. init registers one instance as a NetworkMgr observer. Each Wi-Fi or 3G/4G event
 * spends one retry and may start two background POSTs of the same payload: a main upload, and a
 * second one made only while the connected-device flag is set. Two volatile flags record when each
 * upload is finished, either by success or by running out of retries. The observer unregisters
 * itself once both flags are set.
 */
package pridalin.sis.com.pridalin.stats;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import pridalin.sis.com.pridalin.manager.NetworkMgr;

public class HttpGetProfileV3 implements NetworkMgr.INetworkObserver{
    private static final String TAG = "HttpGetProfileV3";
    private static final String PROFILE_URL = AppBuildConfig.HTTP_ADDR + "/api/sc/mg/getProfileV3";
    /**
     * Set by a 200 response to the main upload, or by a failed attempt once retriesLeft is zero.
     * Nothing clears it.
     */
    private volatile boolean profileSent = false;
    /**
     * Set by a 200 response to the second upload, or by startRetryIfConnected or a failed attempt
     * once retriesLeft is zero.
     */
    private volatile boolean retrySent = false;
    /**
     * Shared by both uploads and decremented before each event's attempts. Starting at 3, events
     * one and two leave 2 and 1, so failures are retried. Event three reaches 0, and a failure
     * then marks that upload done. Later events push it below zero, which still meets the <= 0
     * checks.
     */
    private volatile int retriesLeft = 3;
    private Context context = null;

    /**
     * Private, so instances come only from init. The context is kept for preference, package and
     * identifier lookups on each attempt.
     */
    private HttpGetProfileV3(Context context) {
        if(context == null) {
            throw new NullPointerException("Context is NULL");
        }
        this.context = context;
    }

    /**
     * Every path that sets a flag calls this, so whichever upload finishes last is the one that
     * unregisters the observer.
     */
    private void removeObserverIfFinished() {
        if(!profileSent || !retrySent) {
            return;
        }
        // both profile upload and retry have been sent:
        // we no longer need to stay observer
        NetworkMgr.getInstance().deleteObserver(this);
    }

    /**
     * Each event runs this on a new thread. A failure leaves the flags unchanged, so the next
     * network event tries again, until the retries run out.
     */
    class ProfileRequestTask implements Runnable {

        @Override
        public void run() {
            try {
                URL url = new URL(PROFILE_URL);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                // Send request.
                OutputStream os = conn.getOutputStream();
                // The body is rebuilt on every attempt, so a change to the connected flag between
                // events changes the nested connectedDevice part.
                os.write(buildProfileJson().getBytes(Charset.defaultCharset()));
                os.flush();
                os.close();

                // Receive response.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    logResponse(conn.getInputStream());
                    conn.disconnect();
                    profileSent = true;
                    removeObserverIfFinished();
                } else {
                    if(retriesLeft <= 0) {
                        //if it exceed the max, we remove anyway.
                        profileSent = true;
                        removeObserverIfFinished();
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Error:" + e.getMessage());
                if(retriesLeft <= 0) {
                    //if it exceed the max, we remove anyway.
                    profileSent = true;
                    removeObserverIfFinished();
                }
            }
        }
    }

    /**
     * Drains the response body into debug log lines between start and end markers. The content is
     * not parsed, and a read error is only printed.
     */
    private void logResponse(InputStream input) {
        BufferedReader br = new BufferedReader(new InputStreamReader(input));
        String line;
        Log.d(TAG, "-------start--------");
        try {
            while ((line = br.readLine()) != null) {
                Log.d(TAG, ">>>>>>>>>" + line);
            }
            br.close();
            Log.d(TAG, "-------end--------");
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The decrement comes first, so the attempts started here already see the reduced count when
     * they fail.
     */
    private void retryProfileUpload() {
        --retriesLeft;
        sendProfileIfNeeded();
        // Runs in the same event even when the main upload was just started. The two uploads then
        // proceed on separate threads.
        startRetryIfConnected();
    }

    /**
     * Returns an empty object unless the connected-device flag is set. When set, it fills the
     * attached unit's version, series number, identification code and build constants, and sends
     * blanks for the other fields. A JSONException leaves the object partly filled.
     */
    private JSONObject buildConnectedDeviceJson() {
        JSONObject json = new JSONObject();
        if(StatsSPUtil.isDeviceConnected(context)) {
            try {
                json.put("apkVersion", StatsUtil.getAppVersionName(context));
                json.put("cid", "");
                json.put("dealer", "");
                json.put("dealerCityName", "");
                json.put("dealerContactNo", "");
                json.put("dealerMaintenanceNo", "");
                json.put("dealerProvinceName", "");
                json.put("deviceModuleType", "");
                json.put("deviceOsType", "LINUX");
                json.put("deviceOsVersion", "");
                json.put("deviceSeriesNo", StatsUtil.getDeviceSeriesNo(context));
                json.put("deviceType", "TACHOGRAPH");
                json.put("firmwareVersion", "");
                json.put("icChip", AppBuildConfig.IC_CHIP);
                json.put("icChipModuleType", "");
                json.put("identificationCode", StatsUtil.getIdentifyCode(context));
                json.put("imsi", "");
                json.put("manufacturer", AppBuildConfig.MANUFACTURER);
                json.put("phoneNumber", "");
                json.put("solutionProvider", AppBuildConfig.SOLUTION_PROVIDER);
                json.put("userName", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Builds the phone's own profile from OS and model data, the hashed mobile series number, the
     * build constants and the nested connectedDevice object. It logs the JSON text and returns it,
     * or returns null on a JSONException.
     */
    private String buildProfileJson() {
        JSONObject profileJson = new JSONObject();
        try {
            profileJson.put("apkVersion", StatsUtil.getAppVersionName(context));
            profileJson.put("cid", "");
            profileJson.put("deviceModuleType", Build.MODEL);
            profileJson.put("deviceOsType", "ANDROID");
            profileJson.put("deviceOsVersion", Build.VERSION.RELEASE);
            profileJson.put("deviceSeriesNo", StatsUtil.getMobileSeriesNo(context));
            profileJson.put("deviceType", "MOBILE");
            profileJson.put("moduleInfo", "");
            profileJson.put("packageName", context.getPackageName());
            profileJson.put("userName", "");
            profileJson.put("icChip", AppBuildConfig.IC_CHIP);
            profileJson.put("solutionProvider", AppBuildConfig.SOLUTION_PROVIDER);
            profileJson.put("manufacturer", AppBuildConfig.MANUFACTURER);
            profileJson.put("connectedDevice", buildConnectedDeviceJson());
            String ret = profileJson.toString();
            Log.d(TAG, "getProfileV3(): " + ret);
            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only profileSent gates this, so each qualifying event starts another worker thread until
     * that flag is set.
     */
    private void sendProfileIfNeeded() {
        if(profileSent) {return;}
        new Thread(new ProfileRequestTask()).start();
    }

    /**
     * The second upload is tried only while the connected flag is set. Otherwise, or once
     * retrySent is true, the only effect is marking it done after retries run out, so a phone that
     * never connects still releases the observer.
     */
    private void startRetryIfConnected() {
        if(!retrySent && StatsSPUtil.isDeviceConnected(context)) {
            new Thread(new ProfileRetryTask()).start();
        } else {
            if(retriesLeft <= 0) {
                //if it exceed the max, we remove
                retrySent = true;
                removeObserverIfFinished();
            }
        }
    }

    /**
     * Same request and response handling as ProfileRequestTask, but success or exhaustion sets
     * retrySent instead of profileSent.
     */
    class ProfileRetryTask implements Runnable {
        @Override
        public void run() {
            try {
                URL url = new URL(PROFILE_URL);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                // Send request.
                OutputStream os = conn.getOutputStream();
                os.write(buildProfileJson().getBytes(Charset.defaultCharset()));
                os.flush();
                os.close();

                // Receive response.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    logResponse(conn.getInputStream());
                    conn.disconnect();
                    retrySent = true;
                    removeObserverIfFinished();
                } else {
                    if(retriesLeft <= 0) {
                        //if it exceed the max, we remove.
                        retrySent = true;
                        removeObserverIfFinished();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(retriesLeft <= 0) {
                    //if it exceed the max, we remove.
                    retrySent = true;
                    removeObserverIfFinished();
                }
            }
        }
    }

    /**
     * Only cellular and Wi-Fi events start an attempt. Any other event code is ignored and costs
     * no retry.
     */
    @Override
    public void update(int event) {
        switch(event) {
            case NetworkMgr.NETWORK_3G_4G:
            case NetworkMgr.NETWORK_WIFI:
                retryProfileUpload();
                break;
            default:
                break;
        }
    }

    /**
     * Synchronized on the class. Each call adds a separate observer instance with its own flags
     * and retry count.
     */
    public static synchronized void init(Context context) {
        NetworkMgr.getInstance().addObserver(new HttpGetProfileV3(context));
    }
}
