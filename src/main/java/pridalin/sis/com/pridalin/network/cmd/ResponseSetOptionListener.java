/*
 * Callback that receives the parsed SettingOptions reply, or an error text.
 */
package pridalin.sis.com.pridalin.network.cmd;

public interface ResponseSetOptionListener {
    public void onResponse(Responses.SettingOptions options);
    public void onError(String err);
}
