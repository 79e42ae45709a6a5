/* Stand-in for ExoPlayer 2.x's SimpleExoPlayer: keeps play-when-ready, the playback state and a
 * position that advances with SystemClock.uptimeMillis() while playing; the duration is read from
 * the prepared MP4 file's moov/mvhd header (0 when unknown). Listeners hear state changes. Nothing
 * is decoded or drawn. */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long durationMs;
    /** The position at baseTimeMs; while playing the position is this plus the time since. */
    private long basePositionMs;
    private long baseTimeMs;

    SimpleExoPlayer(Context context) {
    }

    /** Reads the duration, rewinds and goes BUFFERING; READY is posted, so a listener added next hears it. */
    @Override
    public void prepare(MediaSource mediaSource) {
        durationMs = mp4DurationMs(((ExtractorMediaSource) mediaSource).getUri().getPath());
        moveTo(0);
        setState(STATE_BUFFERING);
        handler.post(() -> {
            if (state == STATE_BUFFERING) {
                setState(STATE_READY);
            }
        });
    }

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    @Override
    public void setSeekParameters(SeekParameters seekParameters) {
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        moveTo(position());
        this.playWhenReady = playWhenReady;
        setState(state); // tells the listeners
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        checkEnd();
        return state;
    }

    /** Seeking back from the end readies the player again; seeking to the end ends it. */
    @Override
    public void seekTo(long positionMs) {
        moveTo(Math.max(0, positionMs));
        if (state == STATE_ENDED && position() < durationMs) {
            setState(STATE_READY);
        }
        for (Player.EventListener l : listeners) {
            l.onSeekProcessed();
        }
        checkEnd();
    }

    @Override
    public long getCurrentPosition() {
        checkEnd();
        return position();
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    /** Goes IDLE, keeping the position; prepare again to play. */
    @Override
    public void stop() {
        setState(STATE_IDLE);
    }

    /** Stops for good, telling no one. */
    @Override
    public void release() {
        listeners.clear();
        setState(STATE_IDLE);
    }

    /** The position, clamped to a known duration. */
    private long position() {
        long pos = basePositionMs;
        if (playWhenReady && state == STATE_READY) {
            pos += SystemClock.uptimeMillis() - baseTimeMs;
        }
        return durationMs > 0 ? Math.min(pos, durationMs) : pos;
    }

    /** Sets the position as of now; moveTo(position()) keeps the time played before playing starts or stops. */
    private void moveTo(long positionMs) {
        basePositionMs = positionMs;
        baseTimeMs = SystemClock.uptimeMillis();
    }

    /** Ends playback once the position reached a known duration. */
    private void checkEnd() {
        if (state == STATE_READY && durationMs > 0 && position() >= durationMs) {
            setState(STATE_ENDED);
        }
    }

    private void setState(int newState) {
        moveTo(position());
        state = newState;
        for (Player.EventListener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** Walks the MP4 file's top-level boxes into moov and reads the duration from its mvhd (version 0
     * or 1); 0 when unknown. */
    private static long mp4DurationMs(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] type = new byte[4];
            long pos = 0;
            long end = file.length();
            while (pos + 8 <= end) {
                file.seek(pos);
                long size = file.readInt() & 0xffffffffL;
                file.readFully(type);
                String name = new String(type, StandardCharsets.US_ASCII);
                if (size < 8) {
                    return 0;
                } else if (name.equals("moov")) {
                    end = pos + size;
                    pos += 8;
                } else if (name.equals("mvhd")) {
                    int version = file.readUnsignedByte();
                    file.skipBytes(version == 1 ? 3 + 16 : 3 + 8); // flags, creation and modification times
                    long timescale = file.readInt() & 0xffffffffL;
                    long duration = version == 1 ? file.readLong() : file.readInt() & 0xffffffffL;
                    return timescale == 0 ? 0 : duration * 1000 / timescale;
                } else {
                    pos += size;
                }
            }
        } catch (IOException e) {
            // unreadable: unknown
        }
        return 0;
    }
}
