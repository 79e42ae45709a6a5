/*
 * Callback that receives the parsed GetRecTime reply, or an error text.
 */
package pridalin.sis.com.pridalin.network.cmd;

public interface ResponseRecTimeListener {
    public void onResponse(final Responses.GetRecTime recTime);
    public void onError(String err);
}
