package net.jalvovia;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpStack;

/**
 * Adapter for bridging between {@link HttpStack} and {@link BaseHttpStack}.
 */
public class HttpStackAdapter extends BaseHttpStack {

    private final HttpStack stack;

    public HttpStackAdapter(HttpStack stack) {
        this.stack = stack;
    }

    @Override
    public com.android.volley.toolbox.HttpResponse executeRequest(
            Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        final HttpResponse response;
        try {
            response = stack.performRequest(request, additionalHeaders);
        } catch (ConnectTimeoutException e) {
            // Rethrown as the java.net type so callers only have to handle SocketTimeoutException
            // for both connect and read timeouts.
            throw new SocketTimeoutException(e.getMessage());
        }

        int statusCode = response.getStatusLine().getStatusCode();
        Header[] headers = response.getAllHeaders();
        List<com.android.volley.Header> headerList = new ArrayList<>(headers.length);
        for (Header header : headers) {
            headerList.add(new com.android.volley.Header(header.getName(), header.getValue()));
        }

        // No entity means no body; the response carries only the status and headers.
        if (response.getEntity() == null) {
            return new com.android.volley.toolbox.HttpResponse(statusCode, headerList);
        }

        // The content length must fit into an int
        long contentLengthLong = response.getEntity().getContentLength();
        // The cast keeps only the low 32 bits, e.g. 3,000,000,000 becomes −1,294,967,296. That
        // mismatch triggers the error. An unknown length (negative, usually −1) still fits and
        // passes through unchanged.
        if ((int) contentLengthLong != contentLengthLong) {
            throw new IOException("Response too large: " + contentLengthLong);
        }
        int contentLengthInt = (int) contentLengthLong;

        return new com.android.volley.toolbox.HttpResponse(statusCode, headerList, contentLengthInt, response.getEntity().getContent());
    }
}
