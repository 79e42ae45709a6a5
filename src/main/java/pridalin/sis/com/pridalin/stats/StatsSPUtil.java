/*
 * Stores and reads one connected-device boolean in a private shared-preferences file. The profile
 * uploader reads it to decide whether to send its second upload and fill the connectedDevice
 * object.
 */
package pridalin.sis.com.pridalin.stats;

import android.content.Context;
import android.content.SharedPreferences;

public class StatsSPUtil {

    private static final String PREFS_NAME = "BVT_SP";
    public static final String SP_IS_CONNECTED = "IS_DEVICE_CONNECTED";

    public static void updateDeviceStatus(Context context, boolean isConnected) {
        if (null == context){
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        // apply() commits the edit asynchronously. A null context makes the update a no-op.
        sharedPreferences.edit().putBoolean(SP_IS_CONNECTED,isConnected).apply();
    }

    public static boolean isDeviceConnected(Context context) {
        // A null context and a flag never written both read as false.
        return null != context && context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(SP_IS_CONNECTED,false);
    }
}
