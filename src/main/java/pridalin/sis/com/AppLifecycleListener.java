package pridalin.sis.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Watches the whole process (App adds it to ProcessLifecycleOwner). When the app goes to the
 * background it sets "isExit" in "appStatus"; ConnectActivity clears the flag when it is created.
 */
public class AppLifecycleListener implements LifecycleEventObserver {
    private static final String TAG = "AppLifecycleListener";

    private final Context context;

    public AppLifecycleListener(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * ON_STOP of the process lifecycle comes shortly after the last activity stops.
     */
    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_STOP) {
            Log.d(TAG, "App in background");
            SharedPreferences sp = context.getSharedPreferences("appStatus", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isExit", true);
            editor.apply();
        }
    }
}
