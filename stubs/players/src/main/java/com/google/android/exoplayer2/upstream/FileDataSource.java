/* Stand-in for ExoPlayer's FileDataSource: open checks that the local file can be read and keeps
 * its address and length; it holds no file open and reads nothing. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileDataSource implements DataSource {

    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private Uri uri;
    private long length;

    /** Keeps the address even when the file can't be read, then throws. */
    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        uri = dataSpec.uri;
        String path = uri == null ? null : uri.getPath();
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new FileDataSourceException(new FileNotFoundException(path + " can't be read"));
        }
        length = file.length();
        return length;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
