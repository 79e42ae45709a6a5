package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import pridalin.sis.com.pridalin.service.ConnectService;
import pridalin.sis.com.pridalin.util.FileUtil;

/** Watching a downloaded clip, on the clip player (stand-in) and on VideoView. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private final Host host = new Host();

    private File downloadedClip() throws Exception {
        return Host.bigClip(new File(FileUtil.ROOT + "downloads/07-09-2023_w.mp4"), 3);
    }

    private void open(Class<?> player, File clip) {
        host.open(new Intent(host.app, player).putExtra("path", clip.getPath()).putExtra("name", "w.mp4"));
    }

    private Player clipPlayer() {
        return ((PlayerView) host.top().findViewById(R.id.player_view)).getPlayer();
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private boolean controlsShown() {
        return host.top().findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE
                && host.top().findViewById(R.id.bottom_controller).getVisibility() == View.VISIBLE;
    }

    private void touch(int id, int action, float x) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0);
        host.top().findViewById(id).dispatchTouchEvent(e);
        e.recycle();
    }

    /** Presses the button, holds it for ms, releases it. */
    private void hold(int id, long ms) throws InterruptedException {
        touch(id, MotionEvent.ACTION_DOWN, 1);
        host.run(ms);
        touch(id, MotionEvent.ACTION_UP, 1);
    }

    /** Drags the seek bar's thumb to a quarter of its width. */
    private SeekBar seekToQuarter() throws InterruptedException {
        SeekBar bar = host.top().findViewById(R.id.seekBar);
        touch(R.id.seekBar, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f);
        touch(R.id.seekBar, MotionEvent.ACTION_UP, bar.getWidth() / 4f);
        host.run(100);
        return bar;
    }

    /** The time label toggles to remaining time; the controls fade 3 s later, a touch on the video brings them back. */
    private void toggleTimeAndFade(int videoId) throws InterruptedException {
        host.click(R.id.app_video_currentTime).run(100);
        assertTrue(text(R.id.app_video_currentTime), text(R.id.app_video_currentTime).matches("-00:0[1-3]"));
        assertTrue(controlsShown());
        host.run(3000);
        assertFalse(controlsShown());
        touch(videoId, MotionEvent.ACTION_DOWN, 5);
        assertTrue(controlsShown());
    }

    @Test
    public void playsADownloadedClip() throws Exception {
        File clip = downloadedClip();
        open(NewVideoPlayActivity.class, clip);
        Player player = clipPlayer();
        host.run(1100);
        assertEquals("w.mp4", text(R.id.app_video_title));
        assertEquals("00:03 ", text(R.id.app_video_endTime));
        host.run(1000);
        assertEquals("00:01", text(R.id.app_video_currentTime));
        host.click(R.id.play_btn);
        assertFalse(player.getPlayWhenReady());
        long paused = player.getCurrentPosition();
        host.run(300);
        assertEquals(paused, player.getCurrentPosition());
        hold(R.id.forward_btn, 450); // one step on press, repeats at 100 and 400 ms
        assertEquals(paused + 3 * 33, player.getCurrentPosition());
        hold(R.id.revind_btn, 0);
        assertEquals(paused + 2 * 33, player.getCurrentPosition());
        SeekBar bar = seekToQuarter();
        assertEquals(bar.getProgress(), player.getCurrentPosition());
        assertTrue(bar.getProgress() > 500 && bar.getProgress() < 1000);
        host.click(R.id.play_btn).run(500);
        assertTrue(player.getPlayWhenReady());
        host.stack.peek().pause().stop(); // Home pauses the clip, coming back plays it on
        assertFalse(player.getPlayWhenReady());
        host.stack.peek().restart().resume();
        assertTrue(player.getPlayWhenReady());
        toggleTimeAndFade(R.id.player_view);
        host.back();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(host.stack.isEmpty());
        open(NewVideoPlayActivity.class, clip); // back within the first second: nothing plays on
        Player early = clipPlayer();
        host.back().run(1000);
        assertFalse(early.getPlayWhenReady());
        open(NewVideoPlayActivity.class, clip); // the system ends the screen (rotation): its player goes too
        Player ended = clipPlayer();
        host.run(1100);
        host.stack.pop().pause().stop().destroy();
        assertEquals(Player.STATE_IDLE, ended.getPlaybackState());
    }

    @Test
    public void playsWithTheSystemPlayer() throws Exception {
        File clip = downloadedClip();
        open(VideoPlayActivity.class, clip);
        VideoView video = host.top().findViewById(R.id.video_surface);
        ShadowVideoView decoder = shadowOf(video);
        assertEquals(Uri.fromFile(clip).toString(), decoder.getVideoURIString());
        decoder.setDuration(3000); // what the decoder reports for the clip
        host.run(1100);
        assertEquals("w.mp4", text(R.id.app_video_title));
        assertEquals("00:03 ", text(R.id.app_video_endTime));
        assertEquals(ShadowVideoView.START, decoder.getCurrentVideoState());
        host.click(R.id.play_btn);
        assertEquals(ShadowVideoView.PAUSE, decoder.getCurrentVideoState());
        SeekBar bar = seekToQuarter();
        assertEquals(bar.getProgress(), video.getCurrentPosition());
        int at = video.getCurrentPosition();
        hold(R.id.revind_btn, 450); // steps 100 ms back on press and at 100 and 400 ms
        assertEquals(at - 300, video.getCurrentPosition());
        hold(R.id.forward_btn, 0); // one 33 ms step on the tap, none once the finger is lifted
        Thread.sleep(1600); // real time too, where a stray timer would step and pause
        host.run(2000);
        assertEquals(at - 267, video.getCurrentPosition());
        host.click(R.id.play_btn);
        Thread.sleep(600);
        host.run(1000);
        assertEquals(ShadowVideoView.START, decoder.getCurrentVideoState());
        toggleTimeAndFade(R.id.video_surface);
        host.back();
        assertEquals(ShadowVideoView.SUSPEND, decoder.getCurrentVideoState());
        assertTrue(host.stack.isEmpty());
        open(VideoPlayActivity.class, clip); // back within the first second: nothing plays on
        ShadowVideoView early = shadowOf((VideoView) host.top().findViewById(R.id.video_surface));
        host.back().run(1000);
        assertEquals(ShadowVideoView.SUSPEND, early.getCurrentVideoState());
        open(VideoPlayActivity.class, clip); // the camera is lost: the screen closes and its clock stops
        host.run(1100);
        TextView clock = host.top().findViewById(R.id.app_video_currentTime);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(ConnectService.ACTION_DEVICE_DISCONNECTED));
        host.run(100);
        assertTrue(host.stack.isEmpty());
        clock.setText("");
        host.run(300);
        assertEquals("", clock.getText().toString());
    }
}
