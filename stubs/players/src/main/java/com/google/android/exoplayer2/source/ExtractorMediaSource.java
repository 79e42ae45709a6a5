/* Stand-in for ExoPlayer 2.x's ExtractorMediaSource (its 5-argument constructor is gone from
 * 2.19.1): keeps the media's Uri, which the stand-in player reads the duration from. */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {

    /** Load events; the app passes none and the stand-in reports none. */
    public interface EventListener {
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
                                EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /** The media's address as the caller gave it. */
    public Uri getUri() {
        return uri;
    }
}
