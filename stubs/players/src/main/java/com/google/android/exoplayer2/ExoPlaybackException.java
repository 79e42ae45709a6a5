/* Stand-in for ExoPlayer's ExoPlaybackException: the type of Player.EventListener.onPlayerError's
 * argument; the stand-in player never raises one. */
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
}
