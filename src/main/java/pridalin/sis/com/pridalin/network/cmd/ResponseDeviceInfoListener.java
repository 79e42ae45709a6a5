package pridalin.sis.com.pridalin.network.cmd;

/**
 * Callback that gets the raw reply text and whether the device is advanced, or an error text.
 */
public interface ResponseDeviceInfoListener {
    public void onResponse(String rawReply, boolean isAdvanced);
    public void onError(String err);
}
