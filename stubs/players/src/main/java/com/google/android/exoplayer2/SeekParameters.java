/* Stand-in for ExoPlayer's SeekParameters: only EXACT, which the app sets; the stand-in player
 * always seeks exactly. */
package com.google.android.exoplayer2;

public final class SeekParameters {
    public static final SeekParameters EXACT = new SeekParameters();

    private SeekParameters() {
    }
}
