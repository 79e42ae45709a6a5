/* Stand-in for ExoPlayer's TrackGroupArray: an empty shell (argument type of a listener callback). */
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
