/*
 * Runs the connection to the device as a started service driven by command intents. connect()
 * leads through onStartCommand to SocketEngine.startEngine, with this service as the listener;
 * onEnginStarted then starts the watchdog, opens a session, stores its token and broadcasts the
 * connected action. Each disConnect helper sends a reason code. disConnectNow uses that code to
 * either end the session first or drop the token at once, and onEngineStopped uses the same code
 * to exit the process, reopen ConnectActivity or only broadcast. While the disconnecting flag is
 * set, connect requests are answered with a disconnected broadcast.
 */
package pridalin.sis.com.pridalin.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pridalin.sis.com.pridalin.App;
import pridalin.sis.com.pridalin.ConnectActivity;
import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;
import pridalin.sis.com.pridalin.network.download.Downloader;
import pridalin.sis.com.pridalin.network.socket.EngineListener;
import pridalin.sis.com.pridalin.network.socket.SocketEngine;
import pridalin.sis.com.pridalin.util.FileUtil;
import pridalin.sis.com.pridalin.util.Util;

public class ConnectService extends Service implements EngineListener {
	private static String TAG = "ConnectService";

    /**
     * Values of the CMD extra. Any other value, including -1 when the extra is missing, is
     * ignored.
     */
    private static final int CMD_CONNECT = 0;
    private static final int CMD_DISCONNECT = 1;

    public static final String CMD = "cmd";
    public static final String DIS_CONNECT_WITH_REASON = "dis_connect_with_reason";
    /**
     * Reason codes sent in DIS_CONNECT_WITH_REASON and kept in disconnectReason until the next
     * connect resets it to REASON_NONE. They choose both the teardown path and what happens after
     * the engine stops.
     */
    private static final int REASON_NONE = 0;
    private static final int REASON_USER = 1;
    private static final int REASON_WATCH_DOG = 2;
    private static final int REASON_SESSION_LOST = 3;
    private static final int REASON_WRONG_TOKEN = 4;
    private static final int REASON_ENGINE_STOPPED = 5;
    private int disconnectReason = REASON_NONE;
	private Handler handler;
	private Toast toast;
	private BroadcastReceiver broadcastReceiver;

    public static final String ACTION_GET_FILE_COMPLETE = "com.timabvt.shotkampro.service.ConnectService.ACTION_GET_FILE_COMPLETE";
    public static final String ACTION_DEVICE_CONNECTED = "com.timabvt.shotkampro.service.ConnectService.ACTION_DEVICE_CONNECTED";
    public static final String ACTION_DEVICE_DISCONNECTED = "com.timabvt.shotkampro.service.ConnectService.ACTION_DEVICE_DISCONNECTED";
    public static final String ACTION_RECORD_STOPPED = "com.timabvt.shotkampro.service.ConnectService.ACTION_RECORD_STOPPED";
    public static final String ACTION_RECORD_STARTED = "com.timabvt.shotkampro.service.ConnectService.ACTION_RECORD_STARTED";
	private boolean disconnecting = false;

    @Override
	public IBinder onBind(Intent intent) {
		// The service is only started through startService; binding throws.
		throw new UnsupportedOperationException("Not yet implemented");
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// The handler is built on the thread that runs onCreate, the main thread, so toasts posted
		// to it are shown from there.
		handler = new Handler();
		// SessionLostReceiver listens for the session-lost local broadcast until onDestroy
		// unregisters it.
		broadcastReceiver = new SessionLostReceiver(ConnectService.this);
		LocalBroadcastManager.getInstance(ConnectService.this)
				.registerReceiver(broadcastReceiver,
						new IntentFilter("com.timabvt.shotkampro.network.socket.ACTION_SESSION_LOST"));

	}

    @Override
	public void onDestroy() {
		super.onDestroy();
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(ConnectService.this).unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, such as on a sticky restart, is skipped. The base class result is
		// returned unchanged.
		if (intent != null) {
			int cmd = intent.getIntExtra(CMD, -1);
			switch (cmd) {
			case CMD_CONNECT:
                disconnectReason = REASON_NONE;
				startConnection();
				break;
			case CMD_DISCONNECT:
                disconnectReason = intent.getIntExtra(DIS_CONNECT_WITH_REASON, REASON_NONE);
                Log.e(TAG, "onStartCommand: #############" );
                disConnectNow();
				break;

			default:
				break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void startConnection() {
        // While a teardown is still running, the engine is not started; callers get the
        // disconnected broadcast instead.
        if(disconnecting){
        	Log.d(TAG, "Disconnecting is in progerss...");
			sendDeviceBroadcast(ACTION_DEVICE_DISCONNECTED, "Device disconnected");
		}else {
			// If the engine refuses to start, disconnectReason is still REASON_NONE. The teardown
			// then clears the token and ends with only the disconnected broadcast.
			if(!SocketEngine.getInstance().startEngine(this)){
				Log.d(TAG, "startEngine failed, try disConnect");
				disConnectNow();
			};
		}
	}

	private void disConnectNow() {
		disconnecting = true;
		Log.d(TAG, "disConnect, disConnectReason:" + disconnectReason);
		// User and watchdog disconnects end the session on the device first. Any other reason
		// clears the token, runs the stop handling at once and then stops the engine.
		if(disconnectReason == REASON_USER || disconnectReason == REASON_WATCH_DOG){
			stopSessionAndEngine();
		}else {
			Api.setToken(null, null);
			onEngineStopped("Device disconnected");
			SocketEngine.getInstance().stopEngine();
		}
	}

	private void stopSessionAndEngine() {
		// A heartbeat with argument 0 is sent before stopSession; its replies are only logged.
		Api.heartBeat(0, new StopHeartBeatListener(ConnectService.this));
		Api.stopSession(new ResponseListener() {

			// On error the token is cleared and the engine stopped, without calling
			// onEngineStopped here as the success path does.
			public void onError(String error) {
				Log.d(TAG, "stopSession Error:" + error);
				Api.setToken(null, null);
				SocketEngine.getInstance().stopEngine();
			}

			public void onResponse(Responses.Response response) {
				Log.d(TAG, "stopSession ok:");
				Api.setToken(null, null);
				onEngineStopped("");
				SocketEngine.getInstance().stopEngine();
			}
		});
	}

	class StopHeartBeatListener implements ResponseListener {
		final ConnectService service;

		StopHeartBeatListener(ConnectService service) {
			this.service = service;
		}

		public void onError(String error) {
			Log.d(TAG, "stopSessionAndEngine heartBeat Error:0");
		}

		public void onResponse(Responses.Response response) {
			Log.d(TAG, "stopSessionAndEngine heartBeat OK:0");
		}
	}

	/**
	 * The static entry points build the command intent and start the service. The disconnect
	 * variants differ only in the reason code they attach.
	 */
	public static void connect(Context context) {
		Intent intent = new Intent(context, ConnectService.class);
		intent.putExtra(CMD, CMD_CONNECT);
		context.startService(intent);
	}

    public static void disConnect(Context context) {
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra(CMD, CMD_DISCONNECT);
        intent.putExtra(DIS_CONNECT_WITH_REASON, REASON_USER);
        context.startService(intent);
    }

	public static void disConnectEngineStopped(Context context) {
		Intent intent = new Intent(context, ConnectService.class);
		intent.putExtra(CMD, CMD_DISCONNECT);
		intent.putExtra(DIS_CONNECT_WITH_REASON, REASON_ENGINE_STOPPED);
		context.startService(intent);
	}

	public static void disConnectToken(Context context) {
		Intent intent = new Intent(context, ConnectService.class);
		intent.putExtra(CMD, CMD_DISCONNECT);
		intent.putExtra(DIS_CONNECT_WITH_REASON, REASON_WRONG_TOKEN);
		context.startService(intent);
	}

	public static void disConnectWatchDog(Context context) {
		Intent intent = new Intent(context, ConnectService.class);
		intent.putExtra(CMD, CMD_DISCONNECT);
		intent.putExtra(DIS_CONNECT_WITH_REASON, REASON_WATCH_DOG);
		context.startService(intent);
	}

	@Override
	public void onEnginStarted() {
		Log.d(TAG, "onEnginStarted...");
		// The watchdog is started before the session request, whatever the session's outcome.
		App.startWatchDog();
		Api.startSession(new ResponseListener() {

			public void onError(String error) {
                showToast("Connection failed.");
				Log.d(TAG, "startSession Error:" + error);
				SocketEngine.getInstance().stopEngine();
			}

			public void onResponse(Responses.Response response) {
				// The session reply's param becomes the token, together with the address from
				// Util.getWifiIP. Only if setToken accepts it are the connected broadcast and the
				// first heartbeat sent; otherwise the engine is stopped.
				if (Api.setToken(response.param, Util.getWifiIP(ConnectService.this))) {
					Log.d(TAG, "startSession OK");
					sendBroadcastMessage(ACTION_DEVICE_CONNECTED, "Device Connected!");
					Api.heartBeat(0, new ResponseListener() {

						public void onError(String error) {
							Log.d(TAG, "heartBeat error:" + error);
						}

						public void onResponse(Responses.Response response) {
							Log.d(TAG, "heartBeat OK");
						}
					});
				} else {
                    showToast("Connection failed");
					Log.d(TAG, "startSession Failed!");
					SocketEngine.getInstance().stopEngine();
				}
			}
		});
	}

	/**
	 * Both broadcast helpers send the action locally, with the text in the "msg" extra.
	 */
	private void sendBroadcastMessage(String action, String msg){
        Intent intent = new Intent(action);
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDeviceBroadcast(String action, String msg){
		Intent intent = new Intent(action);
		intent.putExtra("msg", msg);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onEngineStopped(String msg) {
		Log.d(TAG, "onEngineStopped:" + msg);
		// Downloads are stopped and listeners told of the disconnect before the reason-specific
		// step.
		Downloader.stop();
		sendDeviceBroadcast(ACTION_DEVICE_DISCONNECTED, "Network Engine stopped:" + msg);
		// User and watchdog reasons exit the app. Token, session-lost and engine-stopped reasons
		// reopen ConnectActivity with a message. REASON_NONE does neither.
		if(disconnectReason == REASON_USER || disconnectReason == REASON_WATCH_DOG){
			new Thread(new ExitTask(ConnectService.this)).start();
		}else if(disconnectReason == REASON_WRONG_TOKEN){
			openConnectActivity("Device disconnected, Wrong Token");
		}else if(disconnectReason == REASON_SESSION_LOST){
			openConnectActivity("Device disconnected, Session lost");
		}else if(disconnectReason == REASON_ENGINE_STOPPED){
			openConnectActivity("Device disconnected, Network disconnected");
		}
		// Temp files are cleaned and the flag cleared for every reason. This includes the exit
		// path, which cleans again in exitApp.
		cleanUpTmpFiles();
		disconnecting = false;
	}

	class ExitTask implements Runnable {
		final ConnectService service;

		ExitTask(ConnectService service) {
			this.service = service;
		}

		/**
		 * Runs off the calling thread: it sleeps 200 ms, then calls exitApp, which kills the app's
		 * own process. An interrupt during the sleep skips the exit.
		 */
		public void run() {
			try {
				Thread.sleep(200);
				service.exitApp();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void exitApp() {
        cleanUpTmpFiles();
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
		disconnecting = false;
	}

	private void cleanUpTmpFiles() {
		int permission =
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Cleanup runs only when write access to external storage is granted; otherwise the temp
		// files are left.
		if(permission == PackageManager.PERMISSION_GRANTED){
            FileUtil.cleanUpTmps();
        }
	}

	private void openConnectActivity(String msg) {
        // App.inConnectActivity stops a second ConnectActivity from opening while one is marked
        // open. NEW_TASK is needed because a service has no activity task to start into.
        if(!App.inConnectActivity){
            App.inConnectActivity = true;
            Intent intent = new Intent(ConnectService.this, ConnectActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An empty message falls back to "Device Disconnected".
            intent.putExtra(EXIT_MSG, TextUtils.isEmpty(msg) ? "Device Disconnected" : msg);
            startActivity(intent);
        }
	}

	public static final String EXIT_MSG = "exit_msg";

	class SessionLostReceiver extends BroadcastReceiver {
    	final ConnectService service;
    	
		SessionLostReceiver(ConnectService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Setting the reason before the teardown makes it take the token-clearing path, and
			// onEngineStopped then reopens ConnectActivity with the session-lost message.
			service.disconnectReason = REASON_SESSION_LOST;
			Log.e(TAG, "onReceive: @@@@@@@@@@@@ " );
			service.disConnectNow();
		}
    }

	private void showToastFrom(final String message, final ConnectService service) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (service.toast != null) {
					service.toast.cancel();
				}
				service.toast = Toast.makeText(service, message, Toast.LENGTH_SHORT);
				service.toast.show();
			}
		});
	}

	/**
	 * Posts to the main-thread handler, so callers on any thread can use it. The previous toast is
	 * cancelled so only the latest message shows.
	 */
	private void showToast(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(ConnectService.this, message, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
}
