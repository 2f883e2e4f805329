/*
 * Asks CampusNet which actor types the session's user has and maps the answer to type codes.
 * sendRequest builds and submits the encrypted GETPERSONTYPE argument string. parseResponse scans
 * the raw response text with a regular expression instead of an XML parser.
 */
package app.network;

import app.background.DiagnosticLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonTypeRequest extends CampusNetRequest {

    public PersonTypeRequest() {
        super("GETPERSONTYPE");
    }

    @Override
    public Object parseResponse(Map<String, String> headers, String dataString) throws RequestException {
        // The reluctant group matches each actortype element on its own even when several share a
        // line. Because '.' stops at line breaks, a value split across lines is not matched.
        Matcher actorTypeMatcher = Pattern.compile("<mgns1:actortype>(.*?)</mgns1:actortype>").matcher(dataString);
        List<String> personTypes = new ArrayList<>();
        List<String> unsupportedTypes = new ArrayList<>();
        while (actorTypeMatcher.find()) {
            String newActorType = actorTypeMatcher.group(1);
            // Long and short spellings map to the same code, and duplicates are kept, so "STD"
            // followed by "student" yields [STD, STD].
            if (newActorType.equals("STD") || newActorType.equals("student")) {
                personTypes.add("STD");
            } else if (newActorType.equals("DOZ") || newActorType.equals("instructor"))  {
                personTypes.add("DOZ");
            } else {
                unsupportedTypes.add(newActorType);
            }
        }
        // Any supported type wins, and unsupported ones are then dropped silently. For example,
        // "STD" plus "guest" returns [STD]. Only "guest" alone reaches the error naming it.
        if (personTypes.size() > 0) {
            return personTypes;
        } else if (unsupportedTypes.size() > 0) {
            throw new RequestException(RequestException.ErrorCode.InvalidActorType, "Unsupported Actor Type(s) '" + unsupportedTypes + "'");
        } else {
            throw new RequestException(RequestException.ErrorCode.InvalidActorType, "Unable to extract actor type.");
        }
    }

    @Override
    public void sendRequest() {
        DiagnosticLog.logFineDetail("Request", "Sending request for GETPERSONTYPE");
        // Same layout as the other encrypted requests, but with a trailing "1" as the last
        // argument.
        String arguments = "GETPERSONTYPE," + CredentialStore.getInstance().getValue("sessionid") + ",000000,1";
        String encArguments = CustomCrypto.encrypt(CustomCrypto.md5(arguments) + "," + arguments);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("ARGUMENTS", "-A" + encArguments);
        RequestManager.getInstance().submitRequest(new CampusNetVolleyRequest(this, CampusNetVolleyRequest.buildUrl(parameters)), this);
    }
}
