/*
 * Callbacks a download reports through; Downloader calls onBefore when a download starts and
 * onAfter after its cleanup.
 */
package pridalin.sis.com.pridalin.network.download;

public interface DownloadListener {
    public void onBefore();

    public void onSuccess(Item item);

    public void onError(String errorMMessage);

    public void onCancel(Item item);

    public void onProgress(Item item);

    public void onAfter();
}
