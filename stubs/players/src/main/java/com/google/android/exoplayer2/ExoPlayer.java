/* Stand-in for ExoPlayer 2.x's ExoPlayer interface: a Player that is prepared with a MediaSource,
 * plus the old ExoPlayer.EventListener name the app's activity uses. */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

    /** The old name of Player.EventListener. */
    interface EventListener extends Player.EventListener {
    }

    void prepare(MediaSource mediaSource);

    void setSeekParameters(SeekParameters seekParameters);
}
