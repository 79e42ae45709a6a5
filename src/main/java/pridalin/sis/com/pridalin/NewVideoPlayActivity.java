/*
 * Plays one local video file full screen with ExoPlayer and the activity's own overlay controls in
 * place of the player view's built-in ones. onCreate reads a path and a name from the launching
 * intent, builds a file-backed extractor source, prepares the player, and one second later reads
 * the duration and starts playback. From then on a 100 ms runnable on myHandler keeps the time
 * label and seekbar in step with the player position, while a second runnable on myHandlerWidget
 * fades the top and bottom bars out three seconds after they were shown. The step buttons, the
 * seekbar and the lifecycle methods all act on the one player field, which onBackPressed and
 * onDestroy release.
 */
package pridalin.sis.com.pridalin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.File;
import java.util.concurrent.TimeUnit;

import pridalin.sis.com.pridalin.util.RepeatListener;

/**
 * Registered with the player through setVideoDebugListener in onCreate, and every one of those
 * video callbacks at the end of the class is empty.
 */
public class NewVideoPlayActivity extends AppCompatActivity implements VideoRendererEventListener {
    ProgressBar progressBar;

    private static final String TAG = "NewVideoPlayActivity";
    /**
     * Set from the intent extra "path" and passed to new File, which throws NullPointerException
     * if the extra is missing.
     */
    private String mFilePath;
    private String mFileName;
    private SimpleExoPlayer player;
    private PlayerView simpleExoPlayerView;

    private ImageView forward, play, revind, finishBack;

    private TextView currentTime, videoTitle, endTime;
    private SeekBar seekbar;
    /**
     * Scratch values that startVideo, formatCurrentTimeText and the startup runnable each
     * overwrite before building a label; all of them run on the main thread.
     */
    private long minute, seconds;
    private RelativeLayout mToolbarLayout, bottomControllerLayout;
    /**
     * Both hold milliseconds as doubles: startTime is the last position read from the player and
     * finalTime the duration read by the startup runnable, and both are cast to long or int where
     * used.
     */
    private double startTime = 0;
    private double finalTime = 0;
    /**
     * Two handlers so that removeCallbacks on the hide runnable never touches the update loop,
     * while removeCallbacksAndMessages(null) on myHandler clears the loop and the startup runnable
     * together.
     */
    private Handler myHandler = new Handler();
    private Handler myHandlerWidget = new Handler();
    private int forwardTime = 100;
    private int backwardTime = 100;
    private boolean isLongPressUp;
    private boolean isReverseTimeShow = false; //คลิกแล้ว สลับ ระหว่าง เวลา คืนตามจริง หรือนับถอยหลัง true จะนับถอยหลัง
    private boolean playOnStart; // the clip was playing when the screen was left (Home), so it plays on when back

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why both window calls
        // sit ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_new_video_play_activity);

        mToolbarLayout = findViewById(R.id.app_video_top_box);
        bottomControllerLayout = findViewById(R.id.bottom_controller);
        progressBar = (ProgressBar) findViewById(R.id.wait_progress);
        forward = findViewById(R.id.forward_btn);
        play = findViewById(R.id.play_btn);
        revind = findViewById(R.id.revind_btn);
        currentTime = findViewById(R.id.app_video_currentTime);
        endTime = findViewById(R.id.app_video_endTime);
        finishBack = findViewById(R.id.app_video_finish);
        videoTitle = findViewById(R.id.app_video_title);
        seekbar = (SeekBar) findViewById(R.id.seekBar);
        Intent intent = getIntent();
        // getExtras() returns null when the intent carries no extras, so the launching code must
        // put both "path" and "name".
        mFilePath = intent.getExtras().getString("path");
        mFileName = intent.getExtras().getString("name");
        Log.d("VideoPlayActivity", "Playing path back " + mFilePath);
        Log.d("VideoPlayActivity", "Playing name back " + mFileName);

        // Concatenating with "" turns a missing name into the text "null" instead of throwing.
        videoTitle.setText("" + mFileName);
        seekbar.setClickable(false);

        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(), new DefaultLoadControl());

        simpleExoPlayerView = new SimpleExoPlayerView(this);
        // The cast requires the layout's player_view to be a SimpleExoPlayerView.
        simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);

        Log.v(TAG, "height : " + simpleExoPlayerView.getResources().getConfiguration().screenHeightDp + " weight: " + simpleExoPlayerView.getResources().getConfiguration().screenWidthDp);
        // With the built-in controller off, touches reach only the listener set below and the
        // overlay bars are the sole controls.
        simpleExoPlayerView.setUseController(false);
        simpleExoPlayerView.requestFocus();
        simpleExoPlayerView.setPlayer(player);

        Uri videoUri = Uri.fromFile(new File(mFilePath));
        final DataSpec dataSpec = new DataSpec(videoUri);
        // The one FileDataSource is opened here, and the factory below hands out this same
        // instance on every call.
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            fileDataSource.open(dataSpec);
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };

        // The URI is the file's own, whether or not the open above worked. The two nulls mean no
        // event handler and no load listener are attached.
        final MediaSource videoSource = new ExtractorMediaSource(videoUri,
                factory, new DefaultExtractorsFactory(), null,
                null);

        player.prepare(videoSource);
        player.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
                Log.v(TAG, "Listener-onTracksChanged... ");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                Log.v(TAG, "Listener-onPlayerStateChanged..." + playbackState + "|||isDrawingCacheEnabled():" + simpleExoPlayerView.isDrawingCacheEnabled());

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            // The flag lives in this listener and is never reset, so after one retry any later
            // error, even much later in playback, goes straight to the toast.
            private boolean retried;

            // An error stops the player; the first one prepares the same source again and resumes,
            // and a file that fails again is reported and left stopped.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.v(TAG, "Listener-onPlayerError...");
                player.stop();
                if (retried) {
                    Toast.makeText(NewVideoPlayActivity.this, "Can't play this file", Toast.LENGTH_SHORT).show();
                    return;
                }
                retried = true;
                player.prepare(videoSource);
                player.setPlayWhenReady(true);


            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });


        // One second after setup, the duration is read to size the seekbar and fill the end label,
        // and then playback starts, unless the screen was closed first. Example: 125000 ms gives
        // minute 2 and seconds 5, so the label reads "02:05 " with a trailing space.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the duration is still unknown at this point, ExoPlayer returns C.TIME_UNSET
                // rather than a length.
                finalTime = player.getDuration();
                startTime = player.getCurrentPosition();

                Log.e("VideoPlayActivity", "onCreate: final time " + finalTime);
                Log.e("VideoPlayActivity", "onCreate: final time " + startTime);
                // The seekbar max is in milliseconds, so its progress values feed seekTo directly
                // without conversion.
                seekbar.setMax((int) finalTime);

                minute = TimeUnit.MILLISECONDS.toMinutes((long) finalTime);
                seconds = TimeUnit.MILLISECONDS.toSeconds((long) finalTime)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime));
                endTime.setText(String.format("%s:%s ", minute >= 10 ? "" + minute : "0" + minute, seconds >= 10 ? "" + seconds : "0" + seconds));

                // The wait spinner stays up for the full one-second delay and is hidden only here.
                progressBar.setVisibility(View.GONE);
                seekbar.setProgress((int) startTime);
                // startVideo also starts the 100 ms UpdateVideoTime loop.
                startVideo();
            }
        }, 1000);
        player.setVideoDebugListener(this);

        simpleExoPlayerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The toolbar's visibility alone decides the toggle, and the event's action is not
                // checked, so every MotionEvent delivered here flips the bars.
                if (mToolbarLayout.getVisibility() == View.VISIBLE) {
                    setWidgetStatus(false);

                } else {
                    setWidgetStatus(true);
                }
                // Returning false leaves the event unconsumed for the view's own handling.
                return false;
            }
        });

        // Each click that RepeatListener delivers steps the position forward by a fixed amount and
        // leaves the player paused.
        forward.setOnTouchListener(new RepeatListener(100, 300, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play.setImageResource(R.drawable.ic_tima_player_play);

                // EXACT makes the seek land on the requested millisecond instead of snapping to a
                // nearby sync frame, which a 33 ms step needs.
                player.setSeekParameters(SeekParameters.EXACT);
                Log.e("@@@@@@@@@@@ ", "@@@@@@@@@@@" + player.getCurrentPosition() + "");
                // For example, a position of 10000 ms becomes 10033 ms.
                final long newPosition = player.getCurrentPosition() + 33;
                player.seekTo(newPosition);
                Log.e("@@@@@@@@@@@ ", "@@@@@@@@@@@" + newPosition + "");
                // Stepping always pauses, and the play icon set above shows the paused state.
                player.setPlayWhenReady(false);
                player.getPlaybackState();


            }
        }));

        revind.setOnTouchListener(new RepeatListener(100, 300, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play.setImageResource(R.drawable.ic_tima_player_play);

                player.setSeekParameters(SeekParameters.EXACT);
                Log.e("@@@@@@@@@@@ ", "@@@@@@@@@@@" + player.getCurrentPosition() + "");
                // For example, a position of 10000 ms becomes 9967 ms.
                final long newPosition = player.getCurrentPosition() - 33;
                player.seekTo(newPosition);
                Log.e("@@@@@@@@@@@ ", "@@@@@@@@@@@" + newPosition + "");

                player.setPlayWhenReady(false);
                player.getPlaybackState();

            }
        }));


        //seek bar change
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e(TAG, "onProgressChanged: " + fromUser);
                // Only drags by the user seek; the progress that formatCurrentTimeText sets every
                // 100 ms arrives with fromUser false, so the update loop never seeks the player
                // back into itself.
                if (player != null && fromUser) {
                    player.setSeekParameters(SeekParameters.EXACT);
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging shows both bars, but unlike setWidgetStatus this schedules no hide.
                mToolbarLayout.setVisibility(View.VISIBLE);
                bottomControllerLayout.setVisibility(View.VISIBLE);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Tapping the time shows the bars, restarts the three-second hide and flips the label
        // mode, which formatCurrentTimeText picks up on its next tick.
        currentTime.setOnClickListener(view -> {
            mToolbarLayout.setVisibility(View.VISIBLE);
            bottomControllerLayout.setVisibility(View.VISIBLE);
            if (UpdateView != null) {
                myHandlerWidget.removeCallbacks(UpdateView);
            }
            myHandlerWidget.postDelayed(UpdateView, 3000);
            isReverseTimeShow = !isReverseTimeShow;
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlaying decides between pausing here and resuming through startVideo, which
                // also resets the icon and restarts the update loop.
                if (isPlaying()) {
                    play.setImageResource(R.drawable.ic_tima_player_play);
                    player.setPlayWhenReady(false);
                    player.getPlaybackState();
                } else {
                    startVideo();
                }
            }
        });

        finishBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Opening fades both bars in and cancels any pending hide before posting a new one, so
     * repeated opens push the hide three seconds further each time; closing fades them out at once
     * and leaves any pending hide in place.
     */
    private void setWidgetStatus(boolean isOpen) {
        if (isOpen) {
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            mToolbarLayout.startAnimation(fadeIn);
            bottomControllerLayout.startAnimation(fadeIn);
            mToolbarLayout.setVisibility(View.VISIBLE);
            bottomControllerLayout.setVisibility(View.VISIBLE);
            if (UpdateView != null) {
                myHandlerWidget.removeCallbacks(UpdateView);
            }
            myHandlerWidget.postDelayed(UpdateView, 3000);

        } else {
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            mToolbarLayout.startAnimation(fadeOut);
            bottomControllerLayout.startAnimation(fadeOut);
            mToolbarLayout.setVisibility(View.GONE);
            bottomControllerLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Counts buffering with playWhenReady set as playing, and treats the ended and idle states as
     * not playing whatever playWhenReady says.
     */
    private boolean isPlaying() {
        return (player != null
                && player.getPlaybackState() != Player.STATE_ENDED
                && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlayWhenReady());
    }

    /**
     * Shows the pause icon, writes startTime into the label and seekbar, asks the player to play
     * and schedules the first UpdateVideoTime tick.
     */
    private void startVideo() {
        play.setImageResource(R.drawable.player_pause_icon);

        minute = TimeUnit.MILLISECONDS.toMinutes((long) startTime);
        seconds = TimeUnit.MILLISECONDS.toSeconds((long) startTime)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime));

        // For example, startTime 65000 ms gives minute 1 and seconds 5, so the label reads
        // "01:05".
        currentTime.setText(String.format("%s:%s", minute >= 10 ? "" + minute : "0" + minute, seconds >= 10 ? "" + seconds : "0" + seconds));

        seekbar.setProgress((int) startTime);
        player.setPlayWhenReady(true);
        player.getPlaybackState();
        myHandler.postDelayed(UpdateVideoTime, 100);

    }

    /**
     * Releases the player and removes the pending runnables (the update loop, the start-up one and
     * the hide) before the activity finishes, so none fires against a released player.
     */
    @Override
    public void onBackPressed() {
        player.release();
        myHandler.removeCallbacksAndMessages(null);
        myHandlerWidget.removeCallbacks(UpdateView);
        super.onBackPressed();
    }

    /**
     * Leaving the screen (Home) pauses a playing clip, and onStart plays it on.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The state is read before pausing, because once playWhenReady is false isPlaying would
        // always report false.
        playOnStart = isPlaying();
        if (playOnStart) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only a clip that onStop found playing, so a clip the user had paused stays
        // paused on return.
        if (playOnStart) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * However the screen ends (finish, rotation), the player is released and the runnables go.
     */
    @Override
    protected void onDestroy() {
        player.release();
        myHandler.removeCallbacksAndMessages(null);
        myHandlerWidget.removeCallbacks(UpdateView);
        super.onDestroy();
    }


    /**
     * Reposts itself every 100 ms until removed in onBackPressed or onDestroy.
     */
    private Runnable UpdateVideoTime = new Runnable() {
        @Override
        public void run() {
            // Each tick refreshes the label and the seekbar from the player's current position.
            formatCurrentTimeText();
            myHandler.postDelayed(this, 100);
        }
    };

    // Hides the top and bottom controls with a fade-out
    private Runnable UpdateView = new Runnable() {
        @Override
        public void run() {
            Animation fadeOut = AnimationUtils.loadAnimation(NewVideoPlayActivity.this, R.anim.fade_out);
            mToolbarLayout.startAnimation(fadeOut);
            bottomControllerLayout.startAnimation(fadeOut);
            mToolbarLayout.setVisibility(View.GONE);
            bottomControllerLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Reads the position into startTime, writes the label in normal or countdown form according to
     * isReverseTimeShow, and moves the seekbar to the same millisecond.
     */
    private void formatCurrentTimeText() {

        startTime = player.getCurrentPosition();

        String minText, secText;

        //เช็ค true จะนับถอยหลัง false จะนับเวลาตามจริง
        if (isReverseTimeShow) {
            // Position minus duration is negative, and TimeUnit truncates toward zero, so minute
            // and seconds both come out zero or below. Example: position 30000 and duration 125000
            // give -95000 ms, so minute is -1 and seconds is -95 - (-60) = -35.
            minute = TimeUnit.MILLISECONDS.toMinutes((long) (startTime - finalTime));
            seconds = TimeUnit.MILLISECONDS.toSeconds((long) (startTime - finalTime))
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) (startTime - finalTime)));


            Log.e("@@@minute", "=======" + minute);
            Log.e("@@@seconds", "=======" + seconds);

            // The nested conditions negate negative parts and zero-pad single digits, so -1 and
            // -35 become "-01:35" after the fixed leading minus.
            currentTime.setText(String.format("-%s:%s", minute < 10 ? minute < 0 ? minute * -1 >= 10 ? minute * -1 : "0" + minute * -1 : "0" + minute : minute, seconds < 10 ? seconds < 0 ? seconds * -1 >= 10 ? seconds * -1 : "0" + seconds * -1 : "0" + seconds : seconds));

        } else {
            minute = TimeUnit.MILLISECONDS.toMinutes((long) startTime);
            seconds = TimeUnit.MILLISECONDS.toSeconds((long) startTime)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime));

            currentTime.setText(String.format("%s:%s", minute >= 10 ? "" + minute : "0" + minute, seconds >= 10 ? "" + seconds : "0" + seconds));

        }

        // This progress comes from code, so the seekbar listener sees fromUser false and does not
        // seek.
        seekbar.setProgress((int) startTime);
    }


    /**
     * This and the following video renderer callbacks are left empty; the interface requires them.
     */
    @Override
    public void onVideoEnabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {

    }
}
