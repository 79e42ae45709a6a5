/* Stand-in for ExoPlayer 2.x's SimpleExoPlayer: keeps play-when-ready, the playback state and a
 * position that advances with SystemClock.uptimeMillis() while playing; the duration is read from
 * the prepared MP4 file's moov/mvhd header (0 when unknown). Listeners hear state changes. Nothing
 * is decoded or drawn. */
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable becomeReady = this::becomeReady;
    private final Runnable endCheck = this::checkEnd;

    private MediaSource mediaSource;
    private VideoRendererEventListener videoDebugListener;
    private SeekParameters seekParameters;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long durationMs;
    /** The position at baseTimeMs; while playing the position is this plus the time since. */
    private long basePositionMs;
    private long baseTimeMs;
    private boolean released;

    SimpleExoPlayer(Context context) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Reads the duration, rewinds to 0 and goes BUFFERING; READY follows on the player's looper,
     * so a listener added right after prepare hears it.
     */
    @Override
    public void prepare(MediaSource mediaSource) {
        if (released) {
            return;
        }
        handler.removeCallbacks(becomeReady);
        handler.removeCallbacks(endCheck);
        this.mediaSource = mediaSource;
        durationMs = readDurationMs(mediaSource);
        basePositionMs = 0;
        baseTimeMs = SystemClock.uptimeMillis();
        setState(STATE_BUFFERING);
        handler.post(becomeReady);
    }

    private void becomeReady() {
        if (released || state != STATE_BUFFERING) {
            return;
        }
        rebase();
        setState(STATE_READY);
        checkEnd();
    }

    @Override
    public void addListener(Player.EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListener = listener;
    }

    @Override
    public void setSeekParameters(SeekParameters seekParameters) {
        this.seekParameters = seekParameters;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || playWhenReady == this.playWhenReady) {
            return;
        }
        rebase();
        this.playWhenReady = playWhenReady;
        notifyStateChanged();
        checkEnd();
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

    /** Clamps to [0, duration]; reaching the end ends playback, seeking back from the end readies it. */
    @Override
    public void seekTo(long positionMs) {
        if (released) {
            return;
        }
        handler.removeCallbacks(endCheck);
        long pos = Math.max(0, positionMs);
        if (durationMs > 0) {
            pos = Math.min(pos, durationMs);
        }
        basePositionMs = pos;
        baseTimeMs = SystemClock.uptimeMillis();
        boolean atEnd = durationMs > 0 && pos >= durationMs;
        if (state == STATE_ENDED && !atEnd) {
            setState(STATE_READY);
        } else if (state == STATE_READY && atEnd) {
            setState(STATE_ENDED);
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

    /** The prepared file's duration in ms, 0 when unknown or before prepare. */
    @Override
    public long getDuration() {
        return durationMs;
    }

    /** Goes IDLE, keeping the position; prepare again to play. */
    @Override
    public void stop() {
        if (released) {
            return;
        }
        rebase();
        handler.removeCallbacks(becomeReady);
        handler.removeCallbacks(endCheck);
        setState(STATE_IDLE);
    }

    /** Stops for good, telling no one; later calls do nothing. */
    @Override
    public void release() {
        if (released) {
            return;
        }
        rebase();
        handler.removeCallbacks(becomeReady);
        handler.removeCallbacks(endCheck);
        state = STATE_IDLE;
        released = true;
        listeners.clear();
    }

    private boolean advancing() {
        return playWhenReady && state == STATE_READY;
    }

    private long position() {
        long pos = basePositionMs;
        if (advancing()) {
            pos += SystemClock.uptimeMillis() - baseTimeMs;
        }
        if (durationMs > 0 && pos > durationMs) {
            pos = durationMs;
        }
        return pos;
    }

    /** Folds the time played so far into the base position (call before advancing() changes). */
    private void rebase() {
        basePositionMs = position();
        baseTimeMs = SystemClock.uptimeMillis();
    }

    /** Ends playback once the position reached a known duration, else schedules the next check. */
    private void checkEnd() {
        handler.removeCallbacks(endCheck);
        if (!advancing() || durationMs <= 0) {
            return;
        }
        long pos = position();
        if (pos >= durationMs) {
            rebase();
            setState(STATE_ENDED);
        } else {
            handler.postDelayed(endCheck, durationMs - pos);
        }
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        for (Player.EventListener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** The duration of a local MP4 file behind an ExtractorMediaSource, 0 when unknown. */
    private static long readDurationMs(MediaSource source) {
        if (!(source instanceof ExtractorMediaSource)) {
            return 0;
        }
        Uri uri = ((ExtractorMediaSource) source).getUri();
        if (uri == null || (uri.getScheme() != null && !"file".equals(uri.getScheme()))
                || uri.getPath() == null) {
            return 0;
        }
        try (RandomAccessFile file = new RandomAccessFile(uri.getPath(), "r")) {
            return mvhdDurationMs(file);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** Reads timescale and duration from moov/mvhd (version 0 or 1). */
    static long mvhdDurationMs(RandomAccessFile file) throws IOException {
        long[] moov = findBox(file, 0, file.length(), "moov");
        if (moov == null) {
            return 0;
        }
        long[] mvhd = findBox(file, moov[0], moov[1], "mvhd");
        if (mvhd == null || mvhd[1] - mvhd[0] < 4) {
            return 0;
        }
        file.seek(mvhd[0]);
        int version = file.readUnsignedByte();
        file.skipBytes(3); // flags
        long timescale;
        long duration;
        if (version == 0) {
            if (mvhd[1] - mvhd[0] < 20) {
                return 0;
            }
            file.skipBytes(8); // creation and modification times
            timescale = file.readInt() & 0xffffffffL;
            duration = file.readInt() & 0xffffffffL;
            if (duration == 0xffffffffL) {
                return 0;
            }
        } else if (version == 1) {
            if (mvhd[1] - mvhd[0] < 32) {
                return 0;
            }
            file.skipBytes(16);
            timescale = file.readInt() & 0xffffffffL;
            duration = file.readLong();
            if (duration < 0) {
                return 0;
            }
        } else {
            return 0;
        }
        if (timescale == 0) {
            return 0;
        }
        return duration / timescale * 1000 + duration % timescale * 1000 / timescale;
    }

    /** Finds a box of the given type among the boxes in [start, end); returns its payload's {start, end}. */
    private static long[] findBox(RandomAccessFile file, long start, long end, String type) throws IOException {
        byte[] name = new byte[4];
        long pos = start;
        while (pos + 8 <= end) {
            file.seek(pos);
            long size = file.readInt() & 0xffffffffL;
            file.readFully(name);
            long header = 8;
            if (size == 1) {
                if (pos + 16 > end) {
                    return null;
                }
                size = file.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return null;
            }
            if (size > end - pos) {
                size = end - pos; // a truncated last box
            }
            if (type.equals(new String(name, StandardCharsets.US_ASCII))) {
                return new long[]{pos + header, pos + size};
            }
            pos += size;
        }
        return null;
    }
}
