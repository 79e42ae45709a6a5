/* Stand-in for ExoPlayer's DefaultLoadControl: an empty shell; the stand-in player buffers nothing. */
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
