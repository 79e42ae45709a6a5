/* Stand-in for ExoPlayer's PlaybackParameters: an empty shell (argument type of a listener
 * callback). */
package com.google.android.exoplayer2;

public class PlaybackParameters {
}
