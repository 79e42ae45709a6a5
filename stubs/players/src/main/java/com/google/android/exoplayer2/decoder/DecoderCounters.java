/* Stand-in for ExoPlayer's DecoderCounters: an empty shell (argument type of video renderer
 * callbacks); nothing is decoded. */
package com.google.android.exoplayer2.decoder;

public class DecoderCounters {
}
