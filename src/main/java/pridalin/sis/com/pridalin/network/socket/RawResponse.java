/*
 * Holds a raw response string and a status code: OK is 0, ERROR is -1, STOPPED is -2, and custom
 * allows any other value.
 */
package pridalin.sis.com.pridalin.network.socket;

public class RawResponse {

    public static final int         OK = 0;
    public static final int STOPPED    = -2;
    public static final int      ERROR = -1;

    /**
     * Defaults to ERROR, but the only constructor always overwrites it.
     */
    public int    status   = ERROR;
    public String rawString;

    public RawResponse(final int newStatus, final String newRawString) {
        status = newStatus;
        rawString = newRawString;
    }

    public boolean isOK() {
        return status == OK;
    }

    public boolean isStopped() {
        return status == STOPPED;
    }

    @Override
    public String toString() {
        return "RawResponse{" +
                "status=" + status +
                ", rawString='" + rawString + '\'' +
                '}';
    }

    public static RawResponse ok(final String rawString) {
        return new RawResponse(OK, rawString);
    }

    public static RawResponse stopped(final String rawString) {
        return new RawResponse(STOPPED, rawString);
    }

    public static RawResponse error(final String rawString) {
        return new RawResponse(ERROR, rawString);
    }

    /**
     * Takes any int; isOK and isStopped return true only for 0 and -2 respectively.
     */
    public static RawResponse custom(final int status, final String rawString) {
        return new RawResponse(status, rawString);
    }


}
