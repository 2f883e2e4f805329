/*
 * Posts a reply into a message thread and returns the status text from the server's answer. The
 * command carries the session id, thread id, target id and body, separated by commas. Unlike the
 * GET-based requests, sendRequest does not put the encrypted argument into a URL: it hands
 * APPNAME, PRGNAME and ARGUMENTS to a POST request aimed at the base URL.
 */
package app.network;

import app.background.DiagnosticLog;
import com.android.volley.Request;
import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.tuda.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplyMessageRequest extends CampusNetRequest {

    private String threadId;
    private String body;
    private String targetId;

    public ReplyMessageRequest(String threadId, String targetId, String body){
        super("REPLYMESSAGE");
        this.threadId = threadId;
        this.body = body;
        this.targetId = targetId;
    }

    @Override
    public Object parseResponse(Map<String, String> headers, String response) throws RequestException {
        // Only the first statusText element is captured; a reply without one raises
        // InvalidResponse.
        Pattern pattern = Pattern.compile("<mgns1:statusText>(.*?)</mgns1:statusText>");
        Matcher matcher = pattern.matcher(response);
        if (matcher.find()) {
            return matcher.group(1);

        } else {
            throw new RequestException(RequestException.ErrorCode.InvalidResponse, "Invalid response! Expected 'No output returned from remote program'. Received: " + response);
        }
    }

    @Override
    public void sendRequest() {
        DiagnosticLog.logFineDetail("Request", "Sending request for REPLYMESSAGE");
        // The body is the last comma-separated field of the command, following the thread and
        // target ids.
        String cmd = "REPLYMESSAGE," + CredentialStore.getInstance().get("sessionid") + ",000000,"+threadId+","+targetId+","+body;
        String argument = CustomCrypto.encrypt(CustomCrypto.md5(cmd) + "," + cmd);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("APPNAME", CampusNetApplication.getAppContext().getString(R.string.campusNetClassicAppName));
        parameters.put("PRGNAME", "ACTIONMOBILE");
        parameters.put("ARGUMENTS", "-A"+argument);
        String url = CampusNetVolleyRequest.getBaseUrl();
        // getBaseUrl carries no parameters; they travel in the map handed to this POST request.
        CampusNetVolleyRequest request = new CampusNetVolleyRequest(Request.Method.POST, parameters, this, url);
        RequestManager.getInstance().submitRequest(request, this);
    }
}
