/* Stand-in for LibVLC's MediaPlayer (the real one is Android-only native code): keeps the media
 * and the playing state, tells its listener Playing on play and Stopped on stop; decodes nothing. */
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Playing = 1;
        public static final int Stopped = 2;
        public static final int EndReached = 3;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    private final LibVLC libVLC;
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean playing;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    /** Starts "playing" the media set (nothing happens without one). */
    public void play() {
        if (media == null || playing) {
            return;
        }
        playing = true;
        send(Event.Playing);
    }

    public void stop() {
        if (!playing) {
            return;
        }
        playing = false;
        send(Event.Stopped);
    }

    public boolean isPlaying() {
        return playing;
    }

    private void send(int type) {
        EventListener l = listener;
        if (l != null) {
            l.onEvent(new Event(type));
        }
    }

    /** The player's video output: stores the view, the window size and the callbacks. */
    private static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView videoView;
        private int windowWidth;
        private int windowHeight;
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            videoView = videoSurfaceView;
        }

        @Override
        public void setWindowSize(int width, int height) {
            windowWidth = width;
            windowHeight = height;
        }

        @Override
        public void attachViews() {
            attached = videoView != null;
        }

        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }
}
