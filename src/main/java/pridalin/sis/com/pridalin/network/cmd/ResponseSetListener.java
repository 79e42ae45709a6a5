/*
 * Callback that receives the parsed Settings reply, or an error text.
 */
package pridalin.sis.com.pridalin.network.cmd;

public interface ResponseSetListener {
    public void onResponse(final Responses.Settings setting);
    public void onError(String err);
}
