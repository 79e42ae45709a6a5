/*
 * Abstract base activity that listens for device connect and disconnect broadcasts for its whole
 * life, registering in onCreate and unregistering in onDestroy. The broadcasts travel through
 * LocalBroadcastManager, so only senders in the same process reach it. Subclasses must implement
 * onDisconnect and may override onConnect, which does nothing by default.
 */
package pridalin.sis.com.pridalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class BaseActivity extends AppCompatActivity {

    //廣播------------------------------------------------------------------------------------
    private ConnectReceiver receiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BaseActivity", "onCreate: ");
        register();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregister();
    }

    /**
     * Each call creates a new receiver and stores it, and unregister removes the one stored here.
     */
    public void register() {
        Log.d("BaseActivity", "register: @@@");
        receiver = new ConnectReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        // These strings must exactly match the actions the sender uses, or neither callback will
        // ever fire.
        intentFilter.addAction("com.timabvt.shotkampro.service.ConnectService.ACTION_DEVICE_CONNECTED");
        intentFilter.addAction("com.timabvt.shotkampro.service.ConnectService.ACTION_DEVICE_DISCONNECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    /**
     * The null check makes unregister harmless if register never ran.
     */
    public void unregister() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    public void onConnect() {

    }

    public abstract void onDisconnect();

    /**
     * Holds the activity so that broadcasts can be routed to its callbacks until it is
     * unregistered in onDestroy.
     */
    class ConnectReceiver extends BroadcastReceiver {

        final BaseActivity activity;

        ConnectReceiver(BaseActivity activity) {
            this.activity = activity;
        }

        /**
         * Any action other than the two registered ones is ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("BaseActivity", "onReceive: ");
            if ("com.timabvt.shotkampro.service.ConnectService.ACTION_DEVICE_CONNECTED".equals(action)) {
                Log.d("BaseActivity", "ConnectReceiver onReceive connect.");
                activity.onConnect();
            } else if ("com.timabvt.shotkampro.service.ConnectService.ACTION_DEVICE_DISCONNECTED".equals(action)) {
                Log.d("BaseActivity", "ConnectReceiver onReceive disconnect.");
                activity.onDisconnect();
            }
        }


    }

}
