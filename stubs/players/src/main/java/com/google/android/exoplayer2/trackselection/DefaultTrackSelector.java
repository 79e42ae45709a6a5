/* Stand-in for ExoPlayer's DefaultTrackSelector: an empty shell; the stand-in player selects no
 * tracks. */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
