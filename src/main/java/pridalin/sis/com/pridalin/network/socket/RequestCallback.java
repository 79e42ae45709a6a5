/*
 * Single-method callback that is handed a RawResponse for a request.
 */
package pridalin.sis.com.pridalin.network.socket;

public interface RequestCallback {
    void onResponse(final RawResponse rawResponse);
}
