/*
 * Application subclass that holds process-wide state in static fields: a reference to itself, UI
 * and connection flags, the watchdog flag, and the device and target type strings. onCreate sets
 * up the network manager, clears the watchdog flag and starts the watchdog, then registers a
 * process lifecycle observer and initialises profile statistics. The watchdog task disconnects
 * through ConnectService only while the flag is set. updateTypeDeviceAndTarget fills typeDevice
 * and typeTarget asynchronously through the two response classes.
 */
package pridalin.sis.com.pridalin;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import pridalin.sis.com.AppLifecycleListener;
import pridalin.sis.com.pridalin.manager.NetworkMgr;
import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;
import pridalin.sis.com.pridalin.service.ConnectService;
import pridalin.sis.com.pridalin.stats.HttpGetProfileV3;

public class App extends Application {

    private final static String Tag = "App";
    /**
     * Set in onCreate, so it stays null until the Application has been created.
     */
    public static App context = null;
    public static boolean showDebugToast = false;
    public static boolean isDeviceAdvanced;
    public static boolean inConnectActivity = false;
    /**
     * start and stop save the current value in watchDogOldState before overwriting it, and restore
     * copies it back, so only one earlier state is remembered. Example: false, then start
     * (old=false, running=true), then stop (old=true, running=false), then restore gives true.
     */
    private static boolean isWatchDogRunning;
    private static boolean watchDogOldState;
    public static String typeDevice;
    public static String typeTarget;

    public static void restoreWatchDog() {
        Log.d(Tag, "restoreWatchDog()");
        isWatchDogRunning = watchDogOldState;
    }

    public static void startWatchDog() {
        Log.d(Tag, "startWatchDog()");
        watchDogOldState = isWatchDogRunning;
        isWatchDogRunning = true;
    }

    public static void stopWatchDog() {
        Log.d(Tag, "stopWatchDog()");
        watchDogOldState = isWatchDogRunning;
        isWatchDogRunning = false;
    }

    /**
     * Issues two independent requests. Each field stays null until its response arrives and
     * becomes "N/A" on error.
     */
    public static void updateTypeDeviceAndTarget() {
        Api.getSettingType("Device", new SettingTypeDeviceResponse());
        Api.getSettingType("Target", new SettingTypeTargetResponse());
    }

    class SetWatchDog implements Runnable {

        final App app;

        SetWatchDog(App app) {
            this.app = app;
        }

        public void run() {
            Log.d(Tag, "WatchDog run:" + isWatchDogRunning);
            if (isWatchDogRunning)
                ConnectService.disConnectWatchDog(App.context);

        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        NetworkMgr.init(getApplicationContext());
        // Cleared before the watchdog starts, so its first run does not disconnect.
        isWatchDogRunning = false;
        WatchDog.load(this).start(new SetWatchDog(this));

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener(getApplicationContext()));
        HttpGetProfileV3.init(getApplicationContext());


    }

    static class SettingTypeDeviceResponse implements ResponseListener {

        public void onResponse(Responses.Response response) {
            // A response of any other type is ignored, leaving typeDevice unchanged.
            if (response instanceof Responses.GetSetting) {
                typeDevice = ((Responses.GetSetting) response).option;
                Log.e(Tag, "type device is: " + typeDevice);
            }
        }

        public void onError(String message) {
            Log.e(Tag, "get type device onError: " + message);
            typeDevice = "N/A";
        }

    }

    static class SettingTypeTargetResponse implements ResponseListener {

        public void onResponse(Responses.Response response) {
            // A response of any other type is ignored, leaving typeTarget unchanged.
            if (response instanceof Responses.GetSetting) {
                typeTarget = ((Responses.GetSetting) response).option;
                Log.e(Tag, "type target is: " + typeTarget);
            }
        }

        public void onError(String message) {
            Log.e(Tag, "get type target onError: " + message);
            typeTarget = "N/A";
        }

    }

}
