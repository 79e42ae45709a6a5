/*
 * Mutable record of one download: the remote path and local target file set at construction, plus
 * the sizes and progress Downloader fills in from responses and stream events.
 */
package pridalin.sis.com.pridalin.network.download;

import java.io.File;

public class Item {
    public String path;
    public File file;
    public long offset;
    public long size;
    public long remSize;
    public long progress;

    public Item(final String path, final File file) {
        this.path = path;
        this.file = file;
    }

    @Override
    public String toString() {
        return "Item{" +
                "path='" + path + '\'' +
                ", file=" + file +
                ", offset=" + offset +
                ", size=" + size +
                ", remSize=" + remSize +
                '}';
    }
}
