/*
 * Receives libVLC MediaPlayer events for a PlayActivity and only logs when playback reaches the
 * end.
 */
package pridalin.sis.com.pridalin.util;

import android.util.Log;

import java.lang.ref.WeakReference;

import org.videolan.libvlc.MediaPlayer;

import pridalin.sis.com.pridalin.PlayActivity;

public class MyPlayerListener implements MediaPlayer.EventListener {
    private static String TAG="PlayerListener";
    /**
     * A weak reference, so this listener does not keep the activity from being garbage-collected
     * after it closes.
     */
    private WeakReference<PlayActivity> mOwner;

    public MyPlayerListener(PlayActivity owner) {
        mOwner = new WeakReference<>(owner);
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        PlayActivity player = mOwner.get();

        switch(event.type) {
            case MediaPlayer.Event.EndReached:
                Log.d(TAG, "MediaPlayerEndReached");
                break;
            default:
                break;
        }
    }

}
