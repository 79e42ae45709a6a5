/* Stand-in for LibVLC's IVLCVout (video output of a MediaPlayer): it only knows whether views
 * are attached; nothing is drawn and no callback is fired. */
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    /** The callbacks PlayActivity overrides. */
    interface Callback {
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}
