/*
 * Turns a RawResponse into Gson objects, returning null when the response is missing, not OK or
 * has no text. The Type overload catches Gson failures, logs them and returns null. The Response
 * overload lets such failures propagate to the caller.
 */
package pridalin.sis.com.pridalin.network.cmd;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

import pridalin.sis.com.pridalin.network.socket.RawResponse;

public class ResponseParser {
    private static Gson gson = new GsonBuilder().create();

    public static Responses.Response parse(RawResponse response) {
        if (response == null || response.rawString == null || !response.isOK())
            return null;
        return gson.fromJson(response.rawString, Responses.Response.class);
    }

    /**
     * T is not checked against t, so the caller must pick a T matching t or get a
     * ClassCastException at the assignment.
     */
    public static <T> T parse(RawResponse response, Type t) {
        if (response == null)
            return null;

        if (!response.isOK())
            return null;

        if (response.rawString == null)
            return null;

        try {
            return gson.fromJson(response.rawString, t);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ResponseParser","Error parse:"+response);
        }
        return null;
    }
}
