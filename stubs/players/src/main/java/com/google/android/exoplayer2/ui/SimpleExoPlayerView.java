/* Stand-in for ExoPlayer 2.x's SimpleExoPlayerView (gone from 2.19.1), the old name of
 * PlayerView; used in the app's layout XML. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;

public class SimpleExoPlayerView extends PlayerView {
    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
