/*
 * Marks one message as read or unread on the server and returns the status text of the reply.
 * sendRequest encrypts a command built from the session id, message id and read flag. It submits
 * the command as the ARGUMENTS parameter of a GET URL through RequestManager, and parseResponse
 * extracts the first statusText element.
 */
package app.network;

import app.background.DiagnosticLog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetMessageStatusRequest extends CampusNetRequest {

    private String messageId;
    private boolean read;

    public SetMessageStatusRequest(String messageId, boolean read){
        super("SETMESSAGESTATUS");
        this.messageId = messageId;
        this.read = read;
    }

    @Override
    public Object parseResponse(Map<String, String> headers, String response) throws RequestException {
        // A reply without a statusText element raises InvalidResponse.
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
        DiagnosticLog.logFineDetail("Request", "Sending request for SETMESSAGESTATUS");
        // The boolean is appended through string concatenation, so the last field reads "true" or
        // "false".
        String cmd = "SETMESSAGESTATUS," + CredentialStore.getInstance().get("sessionid") + ",000000,"+messageId+","+read;
        String argument = CustomCrypto.encrypt(CustomCrypto.md5(cmd) + "," + cmd);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("ARGUMENTS", "-A" + argument);
        String url = CampusNetVolleyRequest.buildUrl(parameters);
        CampusNetVolleyRequest request = new CampusNetVolleyRequest(this, url);
        RequestManager.getInstance().submitRequest(request, this);
    }

}
