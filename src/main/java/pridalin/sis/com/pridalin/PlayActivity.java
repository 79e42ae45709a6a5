/*
 * Shows the connected device's live RTSP stream full screen through libVLC and drives the device
 * from the same screen: recording start and stop with an elapsed-time counter, an adjustment mode
 * with four direction buttons, and entry to settings and the media list. onResume builds the
 * player with startPlayer, which also begins a heartbeat chain on the main-thread handler, and
 * onPause tears both down with stopPlayback. The recording flag mirrors the device and is re-read
 * through fetchRecTime on resume, on record broadcasts and after each successful toggle. Most UI
 * changes made from Api callbacks are posted with runOnUiThread.
 */
package pridalin.sis.com.pridalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import pridalin.sis.com.pridalin.dialog.ConfirmDialog;
import pridalin.sis.com.pridalin.dialog.DialogCallback;
import pridalin.sis.com.pridalin.dialog.ProgressDialog;
import pridalin.sis.com.pridalin.network.Conf;
import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.ResponseDeviceInfoListener;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.ResponseRecTimeListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;
import pridalin.sis.com.pridalin.service.ConnectService;
import pridalin.sis.com.pridalin.util.MyPlayerListener;
import pridalin.sis.com.pridalin.util.Util;
import pridalin.sis.com.pridalin.view.TextClock;

public class PlayActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, IVLCVout.Callback {
    private static final int VideoSizeChanged = -1;
    /**
     * Built once from Conf.IP when the class loads; startPlayer parses it into a new Media on
     * every start.
     */
    public static final String RTSP_URL = "rtsp://" + Conf.IP + "/live";

    private static final String TAG = "PlayActivity";

    private SurfaceView mSurface;
    private SurfaceHolder holder;
    private LibVLC libvlc;
    /**
     * Mirrors the device's recording state; checkNotRecording uses it to block settings, the media
     * list and adjustment.
     */
    private boolean recording = false;
    /**
     * True only between a confirmed enterAdjust and a confirmed exitAdjust; onBackPressed uses it
     * to leave adjustment instead of asking to exit.
     */
    private boolean adjusting = false;
    /**
     * Set by stopLoading and showLoading; enterAdjustment refuses while it is false. initLoading
     * sets it true during onCreate.
     */
    private boolean ready = false;
    /**
     * Set when a long press starts a continuous adjustment, so the following ACTION_UP in onTouch
     * sends the stop code once and only after a long press.
     */
    private boolean longPressing = false;
    private TextView deviceType;
    private TextView targetType;
    private Chronometer chronometer;
    private ImageView closeSuggestion;
    private LinearLayout suggestionView;
    private ImageButton startRecording;
    private RelativeLayout loadingLayout;
    private FrameLayout controlerView;
    private RelativeLayout adjustmentView;
    private TextView adjustViewSuggestion;
    private LinearLayout dateTimeLayout;
    /**
     * Last size passed to setSize; releasePlayer resets both to zero.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private MediaPlayer mMediaPlayer = null;
    /**
     * One listener for the activity's lifetime, attached to each new MediaPlayer in startPlayer.
     */
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);

    /**
     * Created in onCreate on the main thread, so heartbeat runnables run there.
     */
    private android.os.Handler handler;
    /**
     * The one pending heartbeat runnable, or null when none is posted; scheduleHeartBeat and
     * stopHeartBeat keep it at most one.
     */
    private Runnable runnable;
    private Toast toast;
    /**
     * Only incremented, once per heartbeat sent; shown in the log and in the debug toast.
     */
    private int heartBeatCount;

    @Override
    protected void onDestroy() {
        // If onPause already released the player, releasePlayer returns at its libvlc check.
        releasePlayer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /**
     * Removes only the posted runnable; a heartbeat request already sent is not recalled.
     */
    private void stopHeartBeat() {
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    /**
     * Stops the heartbeat before releasing the player; each half checks its own state, so calling
     * this twice in a row does nothing the second time.
     */
    private void stopPlayback() {
        stopHeartBeat();
        releasePlayer();
    }

    private void restartPlayer() {
        // Posted to the UI thread and skipped while finishing or paused, so no new player starts
        // for an activity that is closing or hidden; onResume starts one again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    stopPlayback();
                    startPlayer();
                }
            }
        });
    }

    /**
     * Replaces the chronometer's default text with zero-padded hours, minutes and seconds. For
     * 3,725,000 ms elapsed: h = 1, m = 125,000 / 60,000 = 2, s = 5,000 / 1,000 = 5, giving
     * "01:02:05". Hours above 99 print three digits.
     */
    class ChronometerFormatter implements Chronometer.OnChronometerTickListener {
        @Override
        public void onChronometerTick(Chronometer chrono) {
            // Elapsed time measured from the base that startChronometer back-dates by the device's
            // recording seconds.
            long time = SystemClock.elapsedRealtime() - chrono.getBase();
            int h = (int) (time / 3600000);
            int m = (int) (time - h * 3600000) / 60000;
            int s = (int) (time - h * 3600000 - m * 60000) / 1000;
            String hhStr = h < 10 ? "0" + h : h + "";
            String mmStr = m < 10 ? "0" + m : m + "";
            String ssStr = s < 10 ? "0" + s : s + "";
            chrono.setText(hhStr + ":" + mmStr + ":" + ssStr);
        }
    }

    public void onBtnClick(View v) {
        // Taps that Util.isQuickClick reports as too quick are dropped before any action starts.
        if (Util.isQuickClick()) {
            Log.d(TAG, "Ignore quickly click");
            return;
        }
        switch (v.getId()) {
            case R.id.btn_trigger_recording:
                toggleRecording();
                break;
            case R.id.btn_enter_settings:
                openSettings();
                break;
            case R.id.btn_enter_medialist:
                openMediaList();
                break;
            case R.id.btn_enter_adjustment:
                enterAdjustment();
                break;
            case R.id.btn_exit_adjustment:
                exitAdjustment();
                break;
            default:
                break;
        }
    }

    /**
     * Required by IVLCVout.Callback, which startPlayer registers on each vout; layout changes from
     * libVLC are ignored here.
     */
    @Override
    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }


    /**
     * Returns early once libvlc is null, so onPause followed by onDestroy releases only once. The
     * player stops, the vout detaches and the player is released before libvlc is released.
     */
    public void releasePlayer() {
        if (libvlc == null)
            return;
        // mMediaPlayer is non-null here because startPlayer sets it right after libvlc.
        mMediaPlayer.stop();
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        // The callback is removed and the views detached before release, so the released player no
        // longer refers to this activity or its surface.
        vout.removeCallback(this);
        vout.detachViews();
        mMediaPlayer.release();
        // Once cleared, setSize stops at its holder check; holder is assigned only in initViews.
        holder = null;
        libvlc.release();
        libvlc = null;

        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    /**
     * Handle resize of the surface and the media player
     */
    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // A zero dimension makes the product zero, so unknown sizes leave the layout untouched.
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        // get screen size
        if (holder == null || mSurface == null)
            return;
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        // Fits the video inside the window. For a 1920x1080 window and 640x480 video (ratio 1.33 <
        // 1.78), w becomes 1080 * 1.33 = 1440 with h kept at 1080. For 2400x1000 video (ratio
        // 2.4), h becomes 1920 / 2.4 = 800.
        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // force surface buffer size
        holder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
    }

    /**
     * set layout to support full screen
     */
    private void hideSystemUi() {
        // Hide the nav bar and status bar
        View decorView = getWindow().getDecorView();
        // IMMERSIVE_STICKY with HIDE_NAVIGATION lets a swipe show the bars briefly without
        // clearing the flags; onResume applies them again each time.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private ProgressDialog showProgressDialog() {
        // Cancelling only dismisses the dialog; the request it covers keeps running and its
        // callback dismisses the dialog again.
        return ProgressDialog.showDialog(PlayActivity.this, "Processing...", new ProgressDialog.CancelListener() {
            @Override
            public void onCancel(ProgressDialog dialog) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play);
        handler = new Handler();
        Log.e("OOOOOOOOOOOOOOOOOO", "onCreate: ");
        // initViews must run first: setupAll reaches stopLoading, which touches loadingLayout, and
        // registers the receiver whose handlers use the views.
        initViews();
        setupAll();
        fetchDeviceInfo();
    }

    private void fetchDeviceInfo() {
        // Only stores App.isDeviceAdvanced; an error is recorded as not advanced.
        Api.getDeviceInfo(new ResponseDeviceInfoListener() {
            @Override
            public void onError(String error) {
                Log.d(TAG, "getDeviceInfo onError:" + error);
                App.isDeviceAdvanced = false;
            }

            @Override
            public void onResponse(String typeDevice, boolean isDeviceAdvanced) {
                Log.d(TAG, "getDeviceInfo onResponse:" + typeDevice + " isAdvanced:" + isDeviceAdvanced);
                App.isDeviceAdvanced = isDeviceAdvanced;
            }
        });
    }

    private void scheduleHeartBeat(long delay) {
        // Cancelling the pending runnable first keeps a single heartbeat chain even if this is
        // called while one is scheduled.
        stopHeartBeat();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Clears the field before sending, so a stopHeartBeat during the request finds
                // nothing pending; the callback then posts the next one.
                stopHeartBeat();

                if (App.showDebugToast) {
                    showToast("Heart Beat:" + heartBeatCount);
                }
                heartBeatCount = heartBeatCount + 1;
                Log.d(TAG, "autoHeartBeatChecker count:" + heartBeatCount);
                // Either outcome schedules the next beat 1,000 ms later, so beats follow each
                // reply or error rather than a fixed clock.
                Api.heartBeat(10000L, new ResponseListener() {
                    @Override
                    public void onError(String error) {
                        scheduleHeartBeat(1000L);
                    }

                    @Override
                    public void onResponse(Responses.Response r) {
                        scheduleHeartBeat(1000L);
                    }
                });
            }
        };
        handler.postDelayed(runnable, delay);
    }

    private void openActivity(Class<?> cls) {
        Intent i = new Intent();
        i.setClass(PlayActivity.this, cls);
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also resends the 10,000 ms heartbeat timeout, undoing the long timeout sent by
        // openSettings or openMediaList before they left this screen.
        refreshOnResume();

        hideSystemUi();
        // Paired with stopPlayback in onPause, so each resume builds a fresh player.
        startPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }

    private void refreshOnResume() {
        showDeviceInfo();
        fetchRecTime();
        updateHeartBeat(true);
    }

    private void showToast(String s) {
        // Cancelling the previous toast lets rapid debug messages replace each other instead of
        // queueing.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(PlayActivity.this, s, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void updateRecordingUi(int secs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A negative value means not recording; fetchRecTime passes -1 on error. Zero or
                // more is the device's elapsed recording seconds.
                if (secs < 0) {
                    stopChronometer();
                    startRecording.setImageResource(R.drawable.live_btn_start_rec_selector); //start rec img
                    chronometer.setVisibility(View.GONE);
                } else {
                    startChronometer(secs);
                    startRecording.setImageResource(R.drawable.live_btn_stop_rec_selector); //stop rec img
                    chronometer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread so Api callbacks can call it directly.
                Toast.makeText(PlayActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void closeActivity(boolean toDisconnect) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        if (toDisconnect) {
            // Only the user-confirmed exit disconnects; the device-disconnected broadcast passes
            // false.
            ConnectService.disConnect(PlayActivity.this);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // In adjustment mode Back exits adjustment rather than the screen.
        if (adjusting) {
            exitAdjustment();
        } else {
            showExitConfirm();
        }
    }

    private void showExitConfirm() {
        ConfirmDialog.showDialog(PlayActivity.this, "Tips", "Make sure to exit?", true, new DialogCallback() {
            @Override
            public void onConfirmed() {
                closeActivity(true);
            }
        });
    }

    private void startChronometer(int secs) {
        if (chronometer != null) {
            //从点击开始到现在过去多少秒
            chronometer.setBase(SystemClock.elapsedRealtime() - (secs * 1000));
            chronometer.start();
        }
    }

    private void updateHeartBeat(boolean start) {
        Log.d(TAG, "UpdateHeartBet: enter=" + start);
        // true sends 10,000 ms, used on resume; false sends 9,999,000 ms, sent before opening
        // settings or the media list while the player and heartbeat chain are stopped. Results are
        // only logged.
        long timeout = 0;
        if (start) {
            timeout = 10000L;
        } else {
            timeout = 9999000L;
        }
        final long finalTimeout = timeout;
        Api.heartBeat(timeout, new ResponseListener() {
            @Override
            public void onError(String error) {
                Log.d(TAG, "update HeartBet Failed: " + finalTimeout);
            }

            @Override
            public void onResponse(Responses.Response r) {
                Log.d(TAG, "update HeartBet OK: " + finalTimeout);
            }
        });
    }

    private void initViews() {
        mSurface = findViewById(R.id.live_video_view);
        ViewGroup.LayoutParams lp;
        lp = mSurface.getLayoutParams();
        // In onCreate the decor view has not been laid out, so these sizes may be zero;
        // startPlayer takes sizes from the display metrics instead.
        lp.width = getWindow().getDecorView().getWidth();
        lp.height = getWindow().getDecorView().getHeight();
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
        // The only place holder is assigned; releasePlayer clears it.
        holder = mSurface.getHolder();
        deviceType = findViewById(R.id.tv_device_type);
        targetType = findViewById(R.id.tv_target_type);
        chronometer = findViewById(R.id.rec_chronometer);
        startRecording = findViewById(R.id.btn_trigger_recording);
        closeSuggestion = findViewById(R.id.close_suggestion);
        suggestionView = findViewById(R.id.suggestionView);

        chronometer.setOnChronometerTickListener(new ChronometerFormatter());

        loadingLayout = findViewById(R.id.loading_view);
        controlerView = findViewById(R.id.controller_view);
        adjustmentView = findViewById(R.id.adjustment_view);
        adjustViewSuggestion = findViewById(R.id.adjustment_view_suggestion);
        dateTimeLayout = findViewById(R.id.time_date_view);
        adjustViewSuggestion.setMovementMethod(new ScrollingMovementMethod());

        closeSuggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestionView.setVisibility(View.GONE);
            }
        });
        // Keeps the screen awake while the video surface is shown.
        holder.setKeepScreenOn(true);
        bindAdjustButtons();
        showAdjustWarning();
        setupClock();
    }

    private void bindAdjustButtons() {
        ImageButton up = findViewById(R.id.btn_adjust_up);
        ImageButton down = findViewById(R.id.btn_adjust_down);
        ImageButton left = findViewById(R.id.btn_adjust_left);
        ImageButton right = findViewById(R.id.btn_adjust_right);
        // Each direction button gets click for one step, long click for continuous movement and
        // touch to catch the release.
        up.setOnClickListener(this);
        down.setOnClickListener(this);
        left.setOnClickListener(this);
        right.setOnClickListener(this);
        up.setOnLongClickListener(this);
        down.setOnLongClickListener(this);
        left.setOnLongClickListener(this);
        right.setOnLongClickListener(this);
        up.setOnTouchListener(this);
        down.setOnTouchListener(this);
        left.setOnTouchListener(this);
        right.setOnTouchListener(this);
    }

    private void showAdjustWarning() {
        TextView tv = findViewById(R.id.adjustment_warning_tv);

        String warning = "Ensure:" + "\nEmpty  Gun\nSafe  Target";
        SpannableString s = new SpannableString(warning);
        // Indices 0 to 7 cover "Ensure:", which is 7 characters, so only the heading is
        // underlined.
        s.setSpan(new UnderlineSpan(), 0, 7, 0);
        tv.setText(s);
    }

    private void setupClock() {
        TextClock dateTime = findViewById(R.id.tv_date);
        dateTime.setFormat12Hour("MM-dd-yyyy kk:mm:ss");
        dateTime.setFormat24Hour("MM-dd-yyyy kk:mm:ss");
    }

    private void setupAll() {
        initState();
        registerStatusReceiver();
    }

    private void initState() {
        // initLoading ends in stopLoading, which sets ready true and hides the loading view.
        prepareLayout();
        prepareMedia();
        initLoading();
    }

    private void prepareLayout() {
    }

    private void prepareMedia() {
    }

    private void initLoading() {
        stopLoading();
    }

    private void fetchRecTime() {
        // Any error is taken as not recording and hides the counter.
        Api.getRecTime(new ResponseRecTimeListener() {
            @Override
            public void onError(String error) {
                recording = false;
                updateRecordingUi(-1);
            }

            @Override
            public void onResponse(Responses.GetRecTime response) {
                recording = true;
                // param is passed on as the elapsed recording seconds that back-date the
                // chronometer.
                updateRecordingUi(response.param);
            }
        });
    }

    private void registerStatusReceiver() {
        // These three actions match the cases in statusReceiver; registration is local to the app
        // process.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.timabvt.shotkampro.service.ConnectService.ACTION_DEVICE_DISCONNECTED");
        intentFilter.addAction("com.timabvt.shotkampro.service.ConnectService.ACTION_RECORD_STARTED");
        intentFilter.addAction("com.timabvt.shotkampro.service.ConnectService.ACTION_RECORD_STOPPED");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);
    }

    private void stopChronometer() {
        if (chronometer != null) {
            chronometer.stop();
        }
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.timabvt.shotkampro.service.ConnectService.ACTION_DEVICE_DISCONNECTED":
                    // false because the connection is already gone; closeActivity then only
                    // unregisters and finishes.
                    closeActivity(false);
                    break;
                case "com.timabvt.shotkampro.service.ConnectService.ACTION_RECORD_STARTED":
                case "com.timabvt.shotkampro.service.ConnectService.ACTION_RECORD_STOPPED":
                    // Both start and stop re-query the device instead of trusting the broadcast,
                    // so the flag and counter follow the device.
                    fetchRecTime();
                    break;
            }
        }
    };

    private void openSettings() {
        if (checkNotRecording()) {
            // Stops the player and heartbeat before leaving; the later onPause calls stopPlayback
            // again and it finds nothing to do.
            stopPlayback();
            updateHeartBeat(false);
            openActivity(SettingsActivity.class);
        }
    }

    private void openMediaList() {
        if (checkNotRecording()) {
            stopPlayback();
            updateHeartBeat(false);
            openActivity(MediaActivity.class);
        }
    }

    private void toggleRecording() {
        // The flag flips only after the device confirms; fetchRecTime then re-reads the state and
        // updates the button and counter. On error the flag is left as it was.
        if (recording) {
            Api.stopRecording(new ResponseListener() {
                @Override
                public void onError(String error) {
                    showMessage("Stop record failed.");
                    Log.e(TAG, "Trigger recording failed. " + error);
                }

                @Override
                public void onResponse(Responses.Response r) {
                    recording = false;
                    showMessage("Stop record success.");
                    fetchRecTime();
                }
            });
        } else {
            Api.startRecording(new ResponseListener() {
                @Override
                public void onError(String error) {
                    showMessage("Start record failed.");
                    Log.e(TAG, "Trigger recording failed. " + error);
                }

                @Override
                public void onResponse(Responses.Response r) {
                    recording = true;
                    showMessage("Start record success.");
                    fetchRecTime();
                }
            });
        }
    }

    private void enterAdjustment() {
        // Adjustment is refused while recording or before loading has finished.
        if (!checkNotRecording()) {
            return;
        }
        if (!ready) {
            showMessage("Please wait for loading");
            return;
        }
        Api.enterAdjust(new ResponseListener() {
            @Override
            public void onError(String error) {
                showMessage("Enter adjustment failed");
            }

            @Override
            public void onResponse(Responses.Response r) {
                // Set only after the device confirms, so a failed request leaves the control view
                // in place.
                adjusting = true;
                showAdjustmentView();
            }
        });
    }

    private void showAdjustmentView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlerView.setVisibility(View.GONE);
                adjustmentView.setVisibility(View.VISIBLE);
                String warning = getString(R.string.adjustment_info);
                adjustViewSuggestion.setText(Html.fromHtml(warning));
                dateTimeLayout.setVisibility(View.GONE);
            }
        });
    }

    private void exitAdjustment() {
        final ProgressDialog progressDialog = showProgressDialog();
        // The player is stopped before the request; both outcomes restart it through
        // restartPlayer, which does so only if the activity is still resumed.
        stopPlayback();
        Api.exitAdjust(new ResponseListener() {
            @Override
            public void onError(String error) {
                // adjusting stays true on failure, so Back tries exitAdjustment again.
                restartPlayer();
                showMessage("Exit adjustment failed");
                // Dismissed directly from the callback; the dialog belongs to this activity.
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Responses.Response r) {
                restartPlayer();
                adjusting = false;
                showControlView();
                progressDialog.dismiss();
            }
        });
    }

    private void showControlView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlerView.setVisibility(View.VISIBLE);
                adjustmentView.setVisibility(View.GONE);
                dateTimeLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showLoading() {
        // Marks the stream as not ready, which blocks enterAdjustment until stopLoading runs.
        ready = false;
        setLoading(true);
    }

    private void setLoading(final boolean load) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null-checked so the call does nothing if it runs before initViews sets the view.
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(load ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void stopLoading() {
        ready = true;
        setLoading(false);
    }

    /**
     * Shows the warning as a side effect and returns true only when not recording.
     */
    private boolean checkNotRecording() {
        if (recording) {
            showMessage("Stop recording first.");
        }
        return !recording;
    }

    private void showDeviceInfo() {
        if (deviceType != null) {
            // Reads values kept on App; Api callbacks here do not set these, so they show whatever
            // App held on resume.
            deviceType.setText(App.typeDevice);
        }
        if (targetType != null) {
            targetType.setText(App.typeTarget);
        }
    }

    private void startPlayer() {
        Log.e("@@@@@@@ startPlayer ()", "@@@@@@ inside startPlayer()");
        ArrayList<String> options = new ArrayList<String>();
        // Library-wide caching value; the per-media caching option added below is set for this
        // stream.
        options.add("--network-caching=799");

        // Must follow a releasePlayer or be the first start: a second call without release
        // overwrites libvlc and mMediaPlayer. onResume and onPause, and restartPlayer, keep this
        // pairing.
        libvlc = new LibVLC(this, options);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        // Sizes the vout to the full display in pixels rather than fitting the video's aspect
        // ratio.
        lp.width = dm.widthPixels;
        lp.height = dm.heightPixels;
        mMediaPlayer = new MediaPlayer(libvlc);
        mMediaPlayer.setEventListener(mPlayerListener);
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.setVideoView(mSurface);
        // The callback registered here is removed in releasePlayer before the player is released.
        vout.addCallback(this);
        vout.setWindowSize(lp.width, lp.height);
        vout.attachViews();
        Media m = new Media(libvlc, Uri.parse(RTSP_URL));
        // Hardware decoding is enabled but not forced.
        m.setHWDecoderEnabled(true, false);
        m.addOption(":network-caching=1500");
        m.addOption(":sout = #transcode{venc=ffmpeg{keyint=1},vcodec=x264,vb=720,scale=0.25,acodec=none,fps=30}:display :no-sout-rtp-sap :no-sout-standard-sap :ttl=1 :sout-keep");
        mMediaPlayer.setMedia(m);
        // The player holds the media from here on.
        m.release();
        mMediaPlayer.play();
        // The first heartbeat fires 1,000 ms after playback starts; stopPlayback cancels the
        // chain.
        scheduleHeartBeat(1000L);
    }

    private void setVideoView() {
        ArrayList<String> args = new ArrayList<>();
        args.add("-vvv");
        args.add("--live");
        args.add("--drop-late-frames");
        args.add("--skip-frames");
        args.add("--rtsp-tcp");
        args.add("--maxRTCPPacketSize=4096");
        args.add("--avcodec-hw=none");
        args.add("--network-caching=5000");

        args.add("--file-caching=" + 4096);

        libvlc = new LibVLC(getApplicationContext(), args);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = dm.widthPixels;
        lp.height = dm.heightPixels;
        mMediaPlayer = new MediaPlayer(libvlc);
        mMediaPlayer.setEventListener(mPlayerListener);
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.setVideoView(mSurface);
        vout.addCallback(this);
        vout.setWindowSize(lp.width, lp.height);
        vout.attachViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_adjust_up:
                // A short tap sends one step with the continuous flag false; up, down, left and
                // right map to 8, 2, 4 and 6.
                adjust(8);
                break;
            case R.id.btn_adjust_down:
                adjust(2);
                break;
            case R.id.btn_adjust_left:
                adjust(4);
                break;
            case R.id.btn_adjust_right:
                adjust(6);
                break;
            default:
                break;
        }
    }

    /**
     * No UI feedback; success and failure are only logged.
     */
    private void adjust(int direction) {
        Log.d(TAG, "Adjustment start, direction:" + direction);
        Api.adjust(direction, false, new ResponseListener() {
            @Override
            public void onError(String error) {
                Log.e(TAG, "Adjustment failed:" + error);
            }

            @Override
            public void onResponse(Responses.Response r) {
                Log.d(TAG, "Adjustment success");
            }
        });
    }

    private void adjustContinuous(int direction) {
        Log.d(TAG, "Adjustment continuous start, direction:" + direction);
        // Same direction codes with the continuous flag true; onTouch sends code 5 on release to
        // end it.
        Api.adjust(direction, true, new ResponseListener() {
            @Override
            public void onError(String error) {
                Log.e(TAG, "Adjustment continuous failed:" + error);
            }

            @Override
            public void onResponse(Responses.Response r) {
                Log.d(TAG, "Adjustment continuous success");
            }
        });
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.btn_adjust_up:
                longPressing = true;
                adjustContinuous(8);
                break;
            case R.id.btn_adjust_down:
                longPressing = true;
                adjustContinuous(2);
                break;
            case R.id.btn_adjust_left:
                longPressing = true;
                adjustContinuous(4);
                break;
            case R.id.btn_adjust_right:
                longPressing = true;
                adjustContinuous(6);
                break;
            default:
                break;
        }
        // Returning true consumes the long click, so the button does not also deliver onClick on
        // release.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.btn_adjust_up:
            case R.id.btn_adjust_down:
            case R.id.btn_adjust_left:
            case R.id.btn_adjust_right:
                // Only the release ends a continuous move, and only one that a long click started.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (longPressing) {
                        longPressing = false;
                        // direction 5 stops the continuous adjustment
                        adjustContinuous(5);
                    }
                }
                break;
            default:
                break;
        }
        // Returning false leaves the event to the button, so click and long-click detection still
        // work.
        return false;
    }
}
