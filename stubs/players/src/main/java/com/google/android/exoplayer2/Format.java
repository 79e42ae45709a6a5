/* Stand-in for ExoPlayer's Format: an empty shell (argument type of a video renderer callback). */
package com.google.android.exoplayer2;

public class Format {
}
