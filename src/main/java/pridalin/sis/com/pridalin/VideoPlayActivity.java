/*
 * Plays a local video file, whose path and title arrive as intent extras, in a full-screen
 * VideoView with a play/pause toggle, hold-to-repeat step buttons, a seek bar and top and bottom
 * control bars that hide on their own. A start-up runnable posted one second after creation reads
 * the duration, sets the seek bar range and the end label, then calls startVideo. startVideo
 * schedules UpdateVideoTime, which refreshes the position every 100 ms. startTime and finalTime,
 * both in milliseconds, are shared by that loop, the step buttons and the completion listener.
 * UpdateView fades the bars out three seconds after the last interaction with them.
 */
package pridalin.sis.com.pridalin;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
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
import android.widget.VideoView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import pridalin.sis.com.pridalin.util.RepeatListener;

public class VideoPlayActivity extends BaseActivity{

	private static final String LOG_TAG = "VideoPlayActivity";

	private String mFileName;
	private ImageView play;
	private SeekBar seekbar;
	/**
	 * Last known playback position in milliseconds, read from the VideoView on each update tick
	 * and moved by the step buttons in between.
	 */
	private double startTime = 0;
	/**
	 * Video duration in milliseconds, read once by the start-up runnable; it stays 0 until then,
	 * so no forward step can pass the check against it.
	 */
	private double finalTime = 0;
	/**
	 * Carries both the start-up runnable and the UpdateVideoTime loop, so
	 * removeCallbacksAndMessages(null) on it clears both at once.
	 */
	private Handler myHandler = new Handler();
	/**
	 * Posts only UpdateView, so restarting the hide timer never touches the time loop.
	 */
	private Handler myHandlerWidget = new Handler();

	/**
	 * Forward step in milliseconds; the forward click sets it to 33 before using it, so this
	 * initial value is never used for a step.
	 */
	private int forwardTime = 100;
	private int backwardTime = 100;
	private RelativeLayout mToolbarLayout;
	private RelativeLayout bottomControllerLayout;
	private String mFilePath;
	private ImageView forward;
	private ImageView revind;
	private TextView currentTime;
	private TextView endTime;
	private ImageView finishBack;
	private TextView videoTitle;
	/**
	 * When true the current-time label shows remaining time instead of elapsed time; tapping the
	 * label flips it.
	 */
	private boolean isReverseTimeShow=false;
	/**
	 * Scratch values shared by every time formatter in this class; they hold only the most recent
	 * result.
	 */
	private long minute;
	private long seconds;

	VideoView mVideoView;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video_play);

		mToolbarLayout = (RelativeLayout) findViewById(R.id.app_video_top_box);
		bottomControllerLayout = (RelativeLayout) findViewById(R.id.bottom_controller);
		mVideoView = (VideoView) findViewById(R.id.video_surface);
		progressBar = (ProgressBar) findViewById(R.id.wait_progress);
		forward = (ImageView)findViewById(R.id.forward_btn);
		play = (ImageView)findViewById(R.id.play_btn);
		revind = (ImageView)findViewById(R.id.revind_btn);
		currentTime = (TextView) findViewById(R.id.app_video_currentTime);
		endTime = (TextView)findViewById(R.id.app_video_endTime);
		finishBack = (ImageView) findViewById(R.id.app_video_finish);
		videoTitle = (TextView) findViewById(R.id.app_video_title);

		Intent intent =getIntent();
		// getExtras() must be non-null, and a missing "path" leaves mFilePath null, which makes
		// new File below throw.
		mFilePath   = intent.getExtras().getString("path");
		mFileName  = intent.getExtras().getString("name");

		Log.d(LOG_TAG, "Playing path back " + mFilePath);
		Log.d(LOG_TAG, "Playing name back " + mFileName);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The cast needs the VideoView's parent in the layout to be a RelativeLayout; the view is
		// then stretched to the full display size in pixels.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
		params.width =  metrics.widthPixels;
		params.height = metrics.heightPixels;
		params.leftMargin = 0;
		mVideoView.setLayoutParams(params);

		Uri uri = Uri.fromFile(new File(mFilePath));
		mVideoView.setVideoURI(uri);
		// Playback begins before the controls know the duration; the delayed runnable later calls
		// startVideo, which starts it again and begins the update loop.
		mVideoView.start();
		videoTitle.setText(mFileName+"");
		seekbar = (SeekBar) findViewById(R.id.seekBar);
		seekbar.setClickable(false);

		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle between playing and paused
				if (!mVideoView.isPlaying()) {
					startVideo();
				} else {
					play.setImageResource(R.drawable.ic_tima_player_play);
					mVideoView.pause();
				}
			}

		});

		// Each click pauses playback and steps forward 33 ms; RepeatListener repeats it while held.
		forward.setOnTouchListener(new RepeatListener(100, 300, new View.OnClickListener() {
			public void onClick(View view) {
				forwardTime = 33;
				play.setImageResource(R.drawable.player_play_icon);
				mVideoView.pause();

				// The step is refused at position 0 and when it would pass the duration: with
				// startTime 5000 and finalTime 5020, 5033 exceeds 5020, so nothing moves.
				if (startTime != 0
						&& (startTime + forwardTime) <= finalTime) {
					// playing time in millisecond
					startTime = startTime + forwardTime;
					mVideoView.seekTo((int) startTime);

					Log.e("@@@@@@@@forward@@@@@@","onClick: "+startTime);

				}
			}
		}));

		revind.setOnTouchListener(new RepeatListener(100, 300, new View.OnClickListener() {
			public void onClick(View view) {
				int currentPosition = (int) startTime;

				play.setImageResource(R.drawable.player_play_icon);
				mVideoView.pause();

				// Rewind steps 100 ms back only if the result stays above 0: from 150 it goes to
				// 50, while from 100 it does nothing.
				if ((currentPosition - backwardTime) > 0) {
					startTime = startTime - backwardTime;

					mVideoView.seekTo((int) (startTime));

					Log.e("@@@@@@@revind@@@@@@@","onClick: "+startTime);
				}
			}
		}));


		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The bars hide three seconds after the thumb is released; onStartTrackingTouch
				// cancels any pending hide, so they stay up while the user drags.
				myHandlerWidget.postDelayed(UpdateView, 3000);
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				mToolbarLayout.setVisibility(View.VISIBLE);
				bottomControllerLayout.setVisibility(View.VISIBLE);
				if(UpdateView !=null){
					myHandlerWidget.removeCallbacks(UpdateView);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {

				// Only user drags seek, so the loop's own setProgress calls, which arrive with
				// fromUser false, never feed back into seekTo.
				if (mVideoView != null && fromUser == true) {
					mVideoView.seekTo(progress);
				}

			}
		});


		finishBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mToolbarLayout.getVisibility() == View.VISIBLE){
					setWidgetStatus(false);
				}else{
					setWidgetStatus(true);
				}
				// Returning false leaves the event unconsumed, so the VideoView's own touch
				// handling still runs.
				return false;
			}
		});


		// Duration and position are read one second after start, unless the screen was closed
		// first. The seek bar range is set in milliseconds so it matches seekTo.
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// get the video duration in milliseconds for the seek bar
				finalTime = mVideoView.getDuration();
				// get the current playback position in milliseconds
				startTime = mVideoView.getCurrentPosition();
				Log.e(LOG_TAG, "onCreate: final time "+ finalTime);
				Log.e(LOG_TAG, "onCreate: final time "+ startTime);
				seekbar.setMax((int) finalTime);

				// display the duration in 00:00 format
				minute = TimeUnit.MILLISECONDS
						.toMinutes((long) finalTime);
				// Seconds are what remains after whole minutes: 125000 ms gives minute 2 and 125 -
				// 120 = 5 seconds, shown as "02:05 ".
				seconds = TimeUnit.MILLISECONDS
						.toSeconds((long) finalTime)
						- TimeUnit.MINUTES
						.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes((long) finalTime));
				endTime.setText(String
						.format("%s:%s ",
								minute >= 10 ? ""
										+ minute : "0"
										+ minute,
								seconds >= 10 ? ""
										+ seconds : "0"
										+ seconds));
				// The wait spinner goes once the duration is known; startVideo then paints the
				// labels and starts the 100 ms update loop.
				progressBar.setVisibility(View.GONE);
				startVideo();
			}
		}, 1000);

		/*  click event for   currenTime
         */
		currentTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mToolbarLayout.setVisibility(View.VISIBLE);
				bottomControllerLayout.setVisibility(View.VISIBLE);

				if(UpdateView !=null){
					myHandlerWidget.removeCallbacks(UpdateView);
				}
				myHandlerWidget.postDelayed(UpdateView, 3000);

				// This only changes the format of the next update tick; UpdateVideoTime rewrites
				// the label, not this handler.
				isReverseTimeShow = !isReverseTimeShow;
			}
		});

		/*  listener on MediaPlayer which called when vedio play complete
		 */

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {

				// Rewinds to seekTo(1), zeroes startTime and removes the update loop, so the loop
				// stops overwriting the "00:00" label set here.
				seekbar.setProgress(0);
				play.setImageResource(R.drawable.player_play_icon);
				currentTime.setText(""+"00:00");
				mVideoView.seekTo(1);
				startTime=0;
				myHandler.removeCallbacks(UpdateVideoTime);
			}
		});


	}

	/**
	 * Shows the bars with a fade-in and restarts the three-second hide timer, removing any pending
	 * hide first so only one is queued; otherwise fades them out at once.
	 */
	private void setWidgetStatus(boolean visibleStatus){
		if(visibleStatus){
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			mToolbarLayout.startAnimation(animation);
			bottomControllerLayout.startAnimation(animation);
			mToolbarLayout.setVisibility(View.VISIBLE);
			bottomControllerLayout.setVisibility(View.VISIBLE);

			if(UpdateView !=null){
				myHandlerWidget.removeCallbacks(UpdateView);
			}
			myHandlerWidget.postDelayed(UpdateView, 3000);
		}else{


			Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			mToolbarLayout.startAnimation(animation);
			bottomControllerLayout.startAnimation(animation);

			mToolbarLayout.setVisibility(View.GONE);
			bottomControllerLayout.setVisibility(View.GONE);

		}


	}



	// handler for hide toolBar and seekbar after 3 seconds
	private Runnable UpdateView = new Runnable() {
		public void run() {

			Animation animation = AnimationUtils.loadAnimation(VideoPlayActivity.this, R.anim.fade_out);
			mToolbarLayout.startAnimation(animation);
			bottomControllerLayout.startAnimation(animation);

			mToolbarLayout.setVisibility(View.GONE);
			bottomControllerLayout.setVisibility(View.GONE);

		}
	};


	// handler for backpress
	@Override
	public void onBackPressed() {
		// The runnables (update loop, start-up, hide) are removed so none touches views after the
		// activity leaves.
		mVideoView.suspend();
		myHandler.removeCallbacksAndMessages(null);
		myHandlerWidget.removeCallbacks(UpdateView);
		super.onBackPressed();
	}

	// however the screen ends (a disconnect, rotation), its runnables go with it
	@Override
	protected void onDestroy() {
		myHandler.removeCallbacksAndMessages(null);
		myHandlerWidget.removeCallbacks(UpdateView);
		super.onDestroy();
	}

	// handler for play time in seek bar and text view of current time
	private void startVideo() {
		// Switches the icon to pause, starts playback and paints the label and seek bar from the
		// cached startTime right away; the first live refresh comes on the tick 100 ms later.
		play.setImageResource(R.drawable.player_pause_icon);
		mVideoView.start();
		minute = TimeUnit.MILLISECONDS
				.toMinutes((long) startTime);
		seconds = TimeUnit.MILLISECONDS
				.toSeconds((long) startTime)
				- TimeUnit.MINUTES
				.toSeconds(TimeUnit.MILLISECONDS
						.toMinutes((long) startTime));
		currentTime.setText(String
				.format("%s:%s",
						minute >= 10 ? ""
								+ minute : "0"
								+ minute,
						seconds >= 10 ? ""
								+ seconds : "0"
								+ seconds));
		seekbar.setProgress((int) startTime);
		myHandler.postDelayed(UpdateVideoTime, 100);

	}
	// handler for update seek bar and current time text every 100ms
	private Runnable UpdateVideoTime = new Runnable() {
		public void run() {
			formatCurrentTimeText();
			// Reposts itself until removed, on completion, back press or destroy.
			myHandler.postDelayed(this, 100);
		}
	};

	// shows elapsed time, or remaining time as -mm:ss when isReverseTimeShow is set
	private void formatCurrentTimeText(){
		// Writes the live position into startTime, so the step buttons work from the value set on
		// the last tick.
		startTime = mVideoView.getCurrentPosition();
		if(isReverseTimeShow){

			// startTime - finalTime is negative before the end, and TimeUnit truncates toward
			// zero: position 30000 with duration 125000 gives -95000 ms, minute -1 and seconds -95
			// - (-60) = -35.
			minute = TimeUnit.MILLISECONDS.toMinutes((long) (startTime-finalTime));
			seconds = TimeUnit.MILLISECONDS.toSeconds((long) (startTime-finalTime))
					- TimeUnit.MINUTES.toSeconds(minute);





			Log.e("@@@minute","======="+minute);
			Log.e("@@@seconds","======="+seconds);


			// Negative parts are flipped and zero-padded: minute -1 and seconds -35 print as
			// "-01:35", and a part of 0 prints as "00".
			currentTime.setText(String
					.format("-%s:%s",
							minute >= 10 ? minute : (
									minute < 0 ? (minute*-1 >= 10 ? minute*-1 : "0"+minute*-1) : "0"+minute),
							seconds >= 10 ? seconds :(
									seconds < 0 ? (seconds*-1 >= 10 ? seconds*-1 : "0"+seconds*-1) : "0"+seconds)));


		}else{

			minute = TimeUnit.MILLISECONDS
					.toMinutes((long) startTime);
			seconds = TimeUnit.MILLISECONDS
					.toSeconds((long) startTime)
					- TimeUnit.MINUTES
					.toSeconds(TimeUnit.MILLISECONDS
							.toMinutes((long) startTime));
			currentTime.setText(String
					.format("%s:%s",
							minute >= 10 ? ""
									+ minute : "0"
									+ minute,
							seconds >= 10 ? ""
									+ seconds : "0"
									+ seconds));
		}
		seekbar.setProgress((int) startTime);
	}

	@Override
	public void onDisconnect() {
		// Runs when BaseActivity calls its onDisconnect hook; finishing leads to onDestroy, which
		// clears the pending runnables.
		finish();
	}
}
