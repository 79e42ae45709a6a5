/* Stand-in for LibVLC's MediaPlayer (the real one is Android-only native code): keeps the media, the
 * playing state and whether it was released, tells its listener Playing on play and Stopped on stop;
 * decodes nothing. */
package org.videolan.libvlc;

import android.view.SurfaceView;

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

    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean playing;
    private boolean released;

    public MediaPlayer(LibVLC libVLC) {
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

    public boolean isPlaying() {
        return playing;
    }

    /** Starts "playing" the media set (nothing happens without one). */
    public void play() {
        if (media != null) {
            playing = true;
            listener.onEvent(new Event(Event.Playing));
        }
    }

    public void stop() {
        playing = false;
        listener.onEvent(new Event(Event.Stopped));
    }

    public void release() {
        playing = false;
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    /** The player's video output: keeps only whether views are attached; draws nothing. */
    private static class Vout implements IVLCVout {
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews() {
            attached = true;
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
        }

        @Override
        public void removeCallback(Callback callback) {
        }
    }
}
