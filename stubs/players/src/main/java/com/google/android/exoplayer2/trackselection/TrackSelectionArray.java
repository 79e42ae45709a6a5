/* Stand-in for ExoPlayer's TrackSelectionArray: an empty shell (argument type of a listener
 * callback). */
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
