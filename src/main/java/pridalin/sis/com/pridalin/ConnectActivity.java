/*
 * Shows the connection screen: it calls ConnectService.connect, runs an endless progress
 * animation, shows the current Wi-Fi SSID, and offers retry, quit and a shortcut to Wi-Fi
 * settings. The BaseActivity hooks decide the outcome. onConnect marks the screen connected,
 * updates App state and stats, then syncs time. Whatever the sync result, the screen waits one
 * second and opens PlayActivity only if connected is still true; otherwise it falls back to the
 * failed state. onDisconnect clears connected and shows the failed state, and a connectivity
 * receiver, registered in onCreate and removed in onDestroy, refreshes the SSID label on each
 * network change.
 */
package pridalin.sis.com.pridalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;
import pridalin.sis.com.pridalin.service.ConnectService;
import pridalin.sis.com.pridalin.stats.StatsSPUtil;
import pridalin.sis.com.pridalin.util.Util;

public class ConnectActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ConnectActivity";
    private ImageView refreshButton;
    private LinearLayout loadingLayout;
    private TextView connectSsidText;
    private TextView quitText;
    private LinearLayout connectFailedLayout;
    private TextView wifiSetting;
    private TextView step4Text;
    private TextView step5Text;
    private TextView step1Text;
    private ProgressBar connectProgressBar;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Set by onConnect and cleared by onDisconnect; read one second after the time sync to choose
     * between opening PlayActivity and showing the failed state.
     */
    private boolean connected;
    /**
     * Shared by the progress thread and the main thread; it stays within 1..100, is reset to 1 by
     * the refresh button and wraps back to 1 inside the loop.
     */
    private int progressStatus = 1;
    /** The one progress thread that runs; a newer one or onDestroy makes the older one end. */
    private volatile Thread progressThread;
    private Handler handler = new Handler();

    /**
     * Removes one pair of surrounding double quotes, which WifiInfo.getSSID adds around UTF-8
     * names; for example "Home" with quotes (six chars, lastIndex 5) becomes Home. A one-character
     * string has lastIndex 0 and is returned unchanged, even a lone quote; null or empty gives an
     * empty string.
     */
    private String stripQuotes(String preString) {
        if (TextUtils.isEmpty(preString)) {
            return "";
        }

        int length = preString.length();
        int lastIndex = length - 1;

        return lastIndex > 0 && preString.charAt(0) == '"' && preString.charAt(lastIndex) == '"' ?
                preString.substring(0, lastIndex).substring(1) : preString;
    }

    private void updateDeviceStatus(boolean connected) {
        StatsSPUtil.updateDeviceStatus(this, connected);
    }

    /**
     * Formats the current SSID, without quotes, into the connecting_ssid string; called on resume
     * and on each connectivity broadcast.
     */
    private void showConnectedSsid() {
        connectSsidText.setText(getString(R.string.connecting_ssid, stripQuotes(getCurrentSsid())));
    }

    /**
     * true shows only the loading layout; false hides it and shows quit, the failure hints and the
     * refresh button, which is the state the user sees after a failed or skipped attempt.
     */
    private void showLoadingState(boolean show) {
        if (show) {
            loadingLayout.setVisibility(View.VISIBLE);
            quitText.setVisibility(View.GONE);
            connectFailedLayout.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            quitText.setVisibility(View.VISIBLE);
            connectFailedLayout.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false, after showing the toast and the failed state, when the launching intent
     * carries an exit_msg extra, so onCreate shows the message instead of starting a connection;
     * returns true otherwise, including when there is no intent.
     */
    private boolean checkExitMessage() {
        Intent intent = getIntent();
        if (intent != null) {
            String exitMsg = intent.getStringExtra("exit_msg");
            if (exitMsg != null) {
                Toast.makeText(this, exitMsg, Toast.LENGTH_SHORT).show();
                showLoadingState(false);
                return false;
            }
        }

        return true;
    }

    /**
     * The loading state and a fresh progress thread come before the connect call; the refresh
     * button reuses this after setting progressStatus back to 1.
     */
    private void startConnecting() {
        showLoadingState(true);
        startConnectionProgress();
        ConnectService.connect(this);
    }

    /**
     * Reached from either sync callback, which may run off the main thread, so the delayed launch
     * is scheduled from the UI thread.
     */
    private void onSyncFinished() {
        runOnUiThread(new FinishAfterSyncRunnable(this));
    }

    /**
     * Updates app-wide state through App, then starts the time sync; SyncTimeListener calls
     * onSyncFinished on error and on success alike, so a failed sync never blocks the move to
     * PlayActivity.
     */
    private void onConnectSuccess() {
        App.updateTypeDeviceAndTarget();

        Api.syncTime(new SyncTimeListener(this));
    }

    /**
     * Returns the SSID, quotes included, of the saved network whose networkId matches info's, or
     * null when none matches.
     */
    public String findSSIDForWifiInfo(WifiManager wifiManager, WifiInfo info) {
        String ssid = null;
        List<WifiConfiguration> listOfConfigurations = wifiManager.getConfiguredNetworks();

        Log.e("listOfConfigurations", "findSSIDForWifiInfo: " + listOfConfigurations);
        for (int index = 0; index < listOfConfigurations.size(); index++) {
            WifiConfiguration wifiConfiguration = listOfConfigurations.get(index);

            if (wifiConfiguration.networkId == info.getNetworkId()) {
                ssid = wifiConfiguration.SSID;
                break;
            }
        }
        return ssid;
    }

    /**
     * Returns the SSID reported by WifiManager, or the "<unknown ssid>" text when there is no
     * active network, it is neither connected nor connecting, or it is not Wi-Fi.
     */
    private String getCurrentSsid() {
        String s_ssid = "<unknown ssid>";
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.e("is location enable:-", "@@@@-- " + Util.isLocnEnabled(this));
        Log.e("is location enable:-", "@@@@-- " + wifiInfo.getSSID());
        s_ssid=wifiInfo.getSSID();
        if (info == null || wifiInfo == null || !info.isConnectedOrConnecting() || info.getType() != ConnectivityManager.TYPE_WIFI) {
            s_ssid = "<unknown ssid>";
        }

        return s_ssid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvQuit:
                finish();
                break;
            case R.id.ivRefresh:
                // Restarts the sweep from 1 before the new thread starts, so the bar visibly
                // begins again.
                progressStatus = 1;
                startConnecting();
                break;
        }
    }

    @Override
    public void onConnect() {
        // connected is set before the sync starts, so the check made after the sync sees true
        // unless onDisconnect arrives in between.
        connected = true;
        onConnectSuccess();
        updateDeviceStatus(connected);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_connect);
        // View
        refreshButton = findViewById(R.id.ivRefresh);
        loadingLayout = findViewById(R.id.llLoading);
        connectSsidText = findViewById(R.id.tvConnectSsid);
        quitText = findViewById(R.id.tvQuit);
        connectFailedLayout = findViewById(R.id.llConnectFailed);
        connectProgressBar = findViewById(R.id.connect_progress_bar);
        step1Text = findViewById(R.id.step1);
        step1Text.setText(Html.fromHtml(getString(R.string.step1)));

        wifiSetting = findViewById(R.id.step3);
        wifiSetting.setText(Html.fromHtml(getString(R.string.step3)));

        step4Text = findViewById(R.id.step4);
        step4Text.setText(Html.fromHtml(getString(R.string.step4)));

        step5Text = findViewById(R.id.step5);
        step5Text.setText(Html.fromHtml(getString(R.string.step5)));

        refreshButton.setOnClickListener(this);
        quitText.setOnClickListener(this);
        // Stores isExit = false in the appStatus preferences each time this screen is created;
        // apply writes asynchronously.
        SharedPreferences sp = getSharedPreferences("appStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isExit", false);
        editor.apply();

        if (checkExitMessage()) {
            startConnecting();
        }

        // onDestroy unregisters this receiver, behind a null check.
        connectivityReceiver = this.new ConnectivityReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
        // When startConnecting already ran, this starts a second thread; the newer one becomes
        // progressThread and the earlier thread leaves its loop at its next check, so only one
        // keeps advancing the bar.
        startConnectionProgress();

        //To navigate app to connect to wifi settings
        wifiSetting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens Wi-Fi settings only when the finger lifts at or to the right of the view's
                // right edge minus its total right padding, the area that holds a right-side
                // compound drawable; every touch event is consumed because true is returned.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= wifiSetting.getRight() - wifiSetting.getTotalPaddingRight()) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                }
                return true;
            }
        });
    }

    /**
     * A background thread advances progressStatus by 1 every 600 ms and posts each value through
     * handler, which was created with the activity on the main thread. When the value hits 100 it
     * wraps to 1, so the thread stays in the loop until another one is started or the screen is
     * destroyed. One sweep takes 99 steps × 600 ms ≈ 59.4 s.
     */
    private void startConnectionProgress() {
        progressThread = new Thread(new Runnable() {
            public void run() {
                // Ends once progressThread no longer points at this thread; progressStatus is
                // below 100 at this check because the wrap below resets it first.
                while (progressStatus < 100 && progressThread == Thread.currentThread()) {
                    progressStatus += 1;
                    handler.post(new Runnable() {
                        public void run() {
                            connectProgressBar.setProgress(progressStatus);
                        }
                    });
                    if (progressStatus == 100) {
                        progressStatus = 1;
                    }
                    try {
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        progressThread.start();
    }

    @Override
    protected void onDestroy() {
        // Clearing progressThread ends the animation loop within one 600 ms sleep; unregistering
        // the receiver stops broadcasts from reaching a destroyed screen.
        super.onDestroy();
        progressThread = null;

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public void onDisconnect() {
        Log.d("BaseActivity", "onDisconnect: ConnectActivity not connect");
        connected = false;
        showLoadingState(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.inConnectActivity = false;
    }

    @Override
    protected void onResume() {
        // Refreshes the SSID label each time the screen returns, for example after a visit to
        // Wi-Fi settings, and stops App's watchdog.
        super.onResume();
        showConnectedSsid();
        App.stopWatchDog();
    }

    /**
     * Runs on the UI thread and posts DelayedLaunchRunnable through a Handler created there, so
     * the decision is made one second later on that same thread.
     */
    class FinishAfterSyncRunnable implements Runnable {
        final ConnectActivity activity;

        FinishAfterSyncRunnable(ConnectActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            new Handler().postDelayed(new DelayedLaunchRunnable(this), 1000);
        }

        class DelayedLaunchRunnable implements Runnable {
            final FinishAfterSyncRunnable owner;

            DelayedLaunchRunnable(FinishAfterSyncRunnable finishAfterSyncRunnable) {
                this.owner = finishAfterSyncRunnable;
            }

            @Override
            public void run() {
                // Reads connected at the end of the delay, not when the sync finished: if
                // onDisconnect ran in the meantime, the failed state is shown instead.
                if (owner.activity.connected) {
                    owner.activity.startActivity(new Intent(owner.activity, PlayActivity.class));
                    owner.activity.finish();
                } else {
                    owner.activity.showLoadingState(false);
                }
            }
        }
    }

    /**
     * Refreshes the SSID label on each CONNECTIVITY_ACTION broadcast; other actions are ignored.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        final ConnectActivity activity;

        ConnectivityReceiver(ConnectActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Log.d(TAG, "onReceive network change. CONNECTIVITY_ACTION");
                this.activity.showConnectedSsid();
            }
        }
    }

    /**
     * Both outcomes lead to onSyncFinished; the response or error is only logged.
     */
    class SyncTimeListener implements ResponseListener {
        final ConnectActivity activity;

        SyncTimeListener(ConnectActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onError(String errorMessage) {
            Log.e(TAG, "syncTime onError: " + errorMessage);
            this.activity.onSyncFinished();
        }

        @Override
        public void onResponse(Responses.Response response) {
            Log.d(TAG, "syncTime onResponse: " + response.toString());
            this.activity.onSyncFinished();
        }
    }
}
