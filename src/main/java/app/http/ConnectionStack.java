/*
 * Runs a Volley request over a plain HttpURLConnection and returns an Apache HttpResponse for
 * Volley's network layer. It copies the timeout and the merged headers, picks the method, writes
 * any body, reads the status, then copies the response headers and attaches the body stream as the
 * entity. Only the "unexpected end of stream" failure is absorbed; the response then has no
 * headers and no entity.
 */
package app.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * An HttpStack over HttpURLConnection, so that the process-wide CookieHandler that RequestManager
 * installs applies. A connection that ends before its answer does is reported as status -666.
 */
public class ConnectionStack implements HttpStack {
  public static final int UNEXPECTED_END_OF_STREAM = -666;

  @Override
  public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
    HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
    connection.setConnectTimeout(request.getTimeoutMs());
    connection.setReadTimeout(request.getTimeoutMs());
    connection.setUseCaches(false);

    // Request headers go in first and additionalHeaders after them, so on a clash the additional
    // value wins.
    Map<String, String> headers = new HashMap<>(request.getHeaders());
    headers.putAll(additionalHeaders);
    for (Map.Entry<String, String> header : headers.entrySet()) {
      connection.setRequestProperty(header.getKey(), header.getValue());
    }

    byte[] body = request.getBody();
    // Only POST and the no-body case are told apart. Any other method that has a body goes out as
    // PUT, and any non-POST without a body goes out as GET.
    connection.setRequestMethod(request.getMethod() == Request.Method.POST ? "POST" : body == null ? "GET" : "PUT");
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", request.getBodyContentType());
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
    }

    int statusCode;
    try {
      statusCode = connection.getResponseCode();
    } catch (IOException e) {
      // Only this one message is turned into a status. Any other IOException, or one with no
      // message, goes up to Volley unchanged.
      if (e.getMessage() == null || !e.getMessage().contains("unexpected end of stream")) {
        throw e;
      }
      statusCode = UNEXPECTED_END_OF_STREAM;
    }

    BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), statusCode, ""));
    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
      // HttpURLConnection lists the status line under a null key, so that entry is skipped.
      if (header.getKey() != null && statusCode != UNEXPECTED_END_OF_STREAM) {
        for (String value : header.getValue()) {
          response.addHeader(header.getKey(), value);
        }
      }
    }

    if (statusCode != UNEXPECTED_END_OF_STREAM) {
      // From 400 upward the body is read from the error stream, since getInputStream throws for
      // those codes.
      InputStream content = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
      BasicHttpEntity entity = new BasicHttpEntity();
      entity.setContent(content);
      // getContentLengthLong gives -1 when the server sent no length.
      entity.setContentLength(connection.getContentLengthLong());
      response.setEntity(entity);
    }
    return response;
  }
}
