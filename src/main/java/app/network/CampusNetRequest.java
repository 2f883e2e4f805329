/*
 * Base for CampusNet requests. Each subclass gives itself a name, builds and submits its own call
 * in sendRequest, and turns the response text into a result in parseResponse. Volley's success and
 * error callbacks are both forwarded to RequestManager together with this request.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.dorsatro.campusnet.CampusNetApplication;

import java.util.Map;

public abstract class CampusNetRequest implements Response.Listener<Object>, Response.ErrorListener {
    /**
     * Taken from the application at construction, so every request shares the application context.
     */
    public final Context appContext = CampusNetApplication.getAppContext();
    /**
     * Nothing in this class reads or sets these flags.
     */
    public boolean sessionTimedOut;
    public boolean resentAfterEndOfStream;
    public boolean accessDenied;
    /**
     * Preferences file shared by all requests.
     */
    public final SharedPreferences preferences = CampusNetApplication.getAppContext().getSharedPreferences("campusNet", Context.MODE_PRIVATE);
    public final String requestName;

    public abstract Object parseResponse(Map<String, String> headers, String responseText) throws RequestException;

    public abstract void sendRequest();

    public CampusNetRequest(String requestName) {
        this.requestName = requestName;
    }

    /**
     * Hands this request and Volley's response to RequestManager.
     */
    @Override
    public void onResponse(Object response) {
        RequestManager.getInstance().handleSuccess(this, response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        RequestManager.getInstance().handleError(this, error);
    }
}
