/*
 * Callbacks Streamer uses to report the start, byte progress, outcome, cancellation and final end
 * of one download.
 */
package pridalin.sis.com.pridalin.network.stream;

import java.io.File;

public interface StreamListener {
    public void onBefore();
    public void onAfter();
    public void onSuccess(final File file);
    public void onError(final String errMessage);
    public void onProgress(final long current);
    public void onCancel(final File file);
}
