package pridalin.sis.com.pridalin.network.cmd;

/**
 * Callback that gets a command name and a success flag.
 */
public interface ResponseDeviceInfoListener {
    public void onResponse(String cmd, boolean isOK);
    public void onError(String err);
}
