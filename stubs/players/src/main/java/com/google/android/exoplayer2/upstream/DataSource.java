/* Stand-in for ExoPlayer's DataSource: something opened at a DataSpec's address, and its factory. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the data; returns its length in bytes. */
    long open(DataSpec dataSpec) throws IOException;

    /** The address last given to open. */
    Uri getUri();
}
