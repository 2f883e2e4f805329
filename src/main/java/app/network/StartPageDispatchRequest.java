/*
 * Sends a plain STARTPAGE_DISPATCH call whose app name, program name and fixed argument are
 * unencrypted URL parameters. It does no parsing: the response body is ignored and the result is
 * null.
 */
package app.network;

import app.background.DiagnosticLog;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.tuda.R;

import java.util.HashMap;
import java.util.Map;

public class StartPageDispatchRequest extends CampusNetRequest {

  public StartPageDispatchRequest() {
    super("STARTPAGE_DISPATCH");
  }

  /**
   * Nothing is read from the body, so callers learn only whether the call succeeded.
   */
  @Override
  public Object parseResponse(Map<String, String> headers, String response) {
    return null;
  }

  @Override
  public void sendRequest() {
    DiagnosticLog.logFineDetail("Request", "Sending request for STARTPAGE_DISPATCH");
    Map<String, String> parameters = new HashMap<>();
    parameters.put("APPNAME", CampusNetApplication.getAppContext().getString(R.string.campusNetClassicAppName));
    parameters.put("PRGNAME", "STARTPAGE_DISPATCH");
    parameters.put("ARGUMENTS", "-N000000000000001");
    RequestManager.getInstance().submitRequest(new CampusNetVolleyRequest(this, CampusNetVolleyRequest.buildUrl(parameters)), this);
  }
}
