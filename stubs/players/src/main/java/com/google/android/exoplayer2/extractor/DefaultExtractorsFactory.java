/* Stand-in for ExoPlayer's DefaultExtractorsFactory: an empty shell; the stand-in player only reads
 * an MP4 file's duration. */
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}
