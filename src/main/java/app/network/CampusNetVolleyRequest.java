/*
 * Wraps a CampusNetRequest as a Volley request, and the wrapped object also serves as its error
 * listener. Volley calls parseNetworkResponse off the main thread: the body is decoded,
 * checkResponse maps server statuses and known pages to RequestException codes, and the cleaned
 * text goes to request.parseResponse. The parsed result comes back through deliverResponse to
 * request.onResponse, and errors reach the wrapped object as a VolleyError. buildUrl and
 * getBaseUrl build the query URL from the app's configuration.
 */
package app.network;

import android.content.Context;

import app.background.DiagnosticLog;
import app.network.RequestException.ErrorCode;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.tuda.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class CampusNetVolleyRequest extends Request<Object> {
  private final CampusNetRequest request;
  private Map<String, String> params;

  public CampusNetVolleyRequest(int requestMethod, Map<String, String> params, CampusNetRequest request, String url) {
    super(requestMethod, url, request);
    // Nothing is cached, so each call goes to the server.
    setShouldCache(false);

    // The first try waits 45 s and one retry follows. Volley adds timeout × multiplier to the
    // timeout, so the retry waits 45 000 + 45 000 = 90 000 ms.
    setRetryPolicy(new DefaultRetryPolicy(45_000, 1, 1f));

    this.request = request;
    this.params = params;
  }

  public CampusNetVolleyRequest(CampusNetRequest request, String url) {
    this(Method.GET, null, request, url);
  }

  public static String buildUrl(Map<String, String> parameters) {
    // PRGNAME goes in before the caller's map, so a caller's own PRGNAME overrides it.
    final Map<String, String> urlParams = new HashMap<>();
    urlParams.put("PRGNAME", "ACTIONMOBILE");
    urlParams.putAll(parameters);

    final StringBuilder result = new StringBuilder();

    result.append(getBaseUrl());
    // APPNAME always comes right after the base URL. The other pairs follow in HashMap order, and
    // values are appended without URL encoding, so they must already be valid in a query. For
    // example, {ARGUMENTS=-Axyz} gives base?APPNAME=name&PRGNAME=ACTIONMOBILE&ARGUMENTS=-Axyz,
    // with the last two pairs in either order.
    result.append("?APPNAME=" + CampusNetApplication.getAppContext().getString(R.string.campusNetClassicAppName));

    for (final Map.Entry<String, String> entry : urlParams.entrySet()) {
      result.append("&");
      result.append(entry.getKey());
      result.append("=");
      result.append(entry.getValue());
    }

    return result.toString();
  }

  private String checkResponse(NetworkResponse response, String data) throws RequestException {
    // Any status other than 200 counts as server unreachable, after the headers and body have been
    // logged.
    if (response.statusCode != HttpURLConnection.HTTP_OK) {
      DiagnosticLog.logSevereDetail("CNVolleyRequest", "StatusCode != 200 :: Headers " + response.headers + " :: Body " + data);
      throw new RequestException(ErrorCode.ServerUnreachable, "HTTP Header Response Code is '" + response.statusCode + "'. Expected Code 200.");
    }

    // An empty body is reported as a login failure.
    if (data == null || data.length() == 0) {
      throw new RequestException(ErrorCode.InvalidLoginData, "Empty string in response body.");
    }

    // A Refresh header that points to an https address is taken as a sign of invalid login.
    if (response.headers.containsKey("REFRESH")) {
      if (response.headers.get("REFRESH").contains("https://")) {
        throw new RequestException(ErrorCode.InvalidLoginData, "Refresh Header indicates invalid Login.");
      }
    }

    // The page checks run in this order and the first match throws, so a body holding several
    // markers gets the code of the earliest check.
    if (data.contains("passwd_change.htm")) {
      throw new RequestException(ErrorCode.RequirePasswordChange, "Received passwd_change.htm");
    }

    if (data.contains("timeout.htm")) {
      // Marks the wrapped request, so its owner can tell an expired session from other login
      // failures.
      request.sessionTimedOut = true;

      throw new RequestException(ErrorCode.InvalidLoginData, "Received timeout.htm");
    }

    if (data.contains("newaddress.htm")) {
      throw new RequestException(ErrorCode.NewAddressInputRequired, "Received newaddress.htm");
    }

    if (data.contains("access_denied.htm")) {
      // The flag lives on the wrapped request. The first access_denied page reports an invalid
      // session, and a second one on the same request object raises ReenterPassword.
      if (request.accessDenied) {
        throw new RequestException(ErrorCode.ReenterPassword, "Account appears to be locked? Received access_denied.htm multiple times");
      }

      request.accessDenied = true;

      throw new RequestException(ErrorCode.InvalidLoginData, "Session/Cookie invalid? Received access_denied.htm");
    }

    if (data.contains("accessdenied.htm")) {
      throw new RequestException(ErrorCode.ReenterPassword, "Received accessdenied.htm");
    }

    // HTML before the XML is cut off at the first </html>, and the log level shows whether an
    // mgns1:Message follows it. For example, "<!DOCTYPE html>…</html> <mgns1:Message…" keeps only
    // "<mgns1:Message…".
    if (data.contains("<!DOCTYPE html") && data.contains("</html>")) {
      final String dataAfterHtml = data.substring(data.indexOf("</html>") + "</html>".length()).trim();

      if (dataAfterHtml.contains("<mgns1:Message")) {
        DiagnosticLog.logWarningDetail("CNVolleyRequest", "Response included HTML! HTML :: " + data);
      } else {
        DiagnosticLog.logSevereDetail("CNVolleyRequest", "Response included HTML but NO XML! HTML :: " + data);
      }

      data = dataAfterHtml;
    }

    // This check runs on the text left after any HTML was cut off.
    if (data.contains("Magic xpa Partitioning Message") || data.contains("Magic uniPaaS Partitioning Message")) {
      throw new RequestException(ErrorCode.ServerUnreachable, "Magic xpa Message :: " + data);
    }

    return data;
  }

  public static String getBaseUrl() {
    // When the build allows server configuration, the base is the user's "cnurl" preference;
    // otherwise it is the fixed campusNetClassic resource.
    if (CampusNetApplication
      .getAppContext()
      .getResources()
      .getBoolean(R.bool.isServerConfigurationAllowed)) {

      return CampusNetApplication
          .getAppContext()
          .getSharedPreferences("campusNet", Context.MODE_PRIVATE)
          .getString("cnurl", "");

    } else {
      return CampusNetApplication.getAppContext().getString(R.string.campusNetClassic);
    }
  }

  @Override
  protected Response<Object> parseNetworkResponse(NetworkResponse response) {
    final Object requestResult;
    try {
      // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
      final String decodedString = new String(response.data);
      final String result = checkResponse(response, decodedString);

      requestResult = request.parseResponse(response.headers, result);
    } catch (RequestException e) {
      return Response.error(new VolleyError(e));
    } catch (Exception e) {
      DiagnosticLog.logInfoDetail("CNVolleyRequest", "Exception thrown in parseNetworkResponse instead of a custom exception.");
      return Response.error(new VolleyError(e));
    }
    return Response.success(requestResult, HttpHeaderParser.parseCacheHeaders(response));
  }

  @Override
  protected void deliverResponse(Object response) {
    // Volley calls this on its delivery thread, which is the main thread by default.
    request.onResponse(response);
  }

  @Override
  public Map<String, String> getParams() {
    return params;
  }
}
