/*
 * Callback that receives a parsed Response on success, or an error text.
 */
package pridalin.sis.com.pridalin.network.cmd;

public interface ResponseListener {
    public void onResponse(final Responses.Response cmd);
    public void onError(String err);
}
