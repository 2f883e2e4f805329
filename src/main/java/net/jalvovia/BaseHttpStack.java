package net.jalvovia;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

/**
 * An HTTP stack abstraction.
 */
public abstract class BaseHttpStack implements HttpStack {

    public abstract com.android.volley.toolbox.HttpResponse executeRequest(
            Request<?> request, Map<String, String> additionalHeaders) throws IOException;

    /**
     * Final so subclasses implement only executeRequest(); this converts its result back into the
     * Apache response type.
     */
    @Override
    @Deprecated
    public final HttpResponse performRequest(
            Request<?> request, Map<String, String> additionalHeaders) throws IOException {
        com.android.volley.toolbox.HttpResponse response = executeRequest(request, additionalHeaders);
        // The response carries no protocol version or reason phrase, so HTTP/1.1 and an empty
        // phrase are filled in.
        ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
        BasicStatusLine statusLine =
                new BasicStatusLine(protocolVersion,
                        response.getStatusCode(),
                        "");
        BasicHttpResponse httpResponse = new BasicHttpResponse(statusLine);
        List<Header> headerList = new ArrayList<>();
        for (com.android.volley.Header header : response.getHeaders()) {
            headerList.add(new BasicHeader(header.getName(), header.getValue()));
        }
        httpResponse.setHeaders(headerList.toArray(new Header[headerList.size()]));

        InputStream inputStream = response.getContent();
        // An entity is attached only when there is a body, matching the adapter, which yields no
        // content when the Apache entity is null.
        if (inputStream != null) {
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(inputStream);
            entity.setContentLength(response.getContentLength());
            httpResponse.setEntity(entity);
        }

        return httpResponse;
    }
}
