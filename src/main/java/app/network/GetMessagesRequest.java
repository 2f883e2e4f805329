/*
 * Fetches the user's messages and replaces the local message table with them. sendRequest builds
 * an encrypted ARGUMENTS parameter from the stored session id and submits it through
 * RequestManager. parseResponse then walks the XML reply with a pull parser, fills one Message per
 * mgns1:message element and inserts it when the element closes. The delete and all inserts share
 * one database transaction, and the last-update time is stored only after the whole document has
 * parsed.
 */
package app.network;

import android.text.Html;

import app.background.DiagnosticLog;
import app.messages.DatabaseManager;
import app.messages.MessageDao;
import app.network.RequestException.ErrorCode;

import de.dorsatro.campusnet.models.Message;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetMessagesRequest extends CampusNetRequest {
  public GetMessagesRequest() { super("GETMESSAGES"); }

  @Override
  public void sendRequest() {
    DiagnosticLog.logFineDetail("Request", "Sending request for GETMESSAGES");

    final CredentialStore store = CredentialStore.getInstance();

    // Argument String:
    // GETMESSAGES,sessionID,000000,

    final String argumentString = "GETMESSAGES," + store.getValue("sessionid") + ",000000,";

    // The plaintext is the MD5 hex of the argument string, a comma, then the string itself. For
    // example, session id abc gives 32 hex digits followed by ",GETMESSAGES,abc,000000,". If
    // encryption fails, the parameter becomes just "-A".
    final String encryptedArgumentString = CustomCrypto.encrypt(CustomCrypto.md5(argumentString) + "," + argumentString);

    final HashMap<String, String> urlParams = new HashMap<>();
    urlParams.put("ARGUMENTS", "-A" + encryptedArgumentString);

    final String urlString = CampusNetVolleyRequest.buildUrl(urlParams);

    final CampusNetVolleyRequest request = new CampusNetVolleyRequest(this, urlString);

    RequestManager
      .getInstance()
      .submitRequest(request, this);
  }

  @Override
  public Object parseResponse(Map<String, String> headers, String response) throws RequestException {
    final MessageDao messageDao = new MessageDao(appContext);

    try {
      final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      final XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(new ByteArrayInputStream(response.getBytes("UTF-8")), "UTF-8");

      int eventType = xpp.getEventType();

      // tempMessage stays null until the first message start tag, so text before it is ignored;
      // element holds the latest start or end tag name, which decides where a text event belongs.
      Message tempMessage = null;
      String element = "";
      // Date and time arrive as separate elements and are combined only when the message element
      // closes.
      String mailDate = "";
      String mailTime = "";

      messageDao.open();
      DatabaseManager.getInstance(appContext).beginTransaction();

      // Existing messages are deleted inside the transaction. setTransactionSuccessful below is
      // reached only if every event parsed, so after a failure the transaction is still unmarked
      // when endTransaction runs in finally.
      messageDao.deleteAll();

      while (eventType != XmlPullParser.END_DOCUMENT) {
        switch (eventType) {
          case XmlPullParser.START_TAG:
            element = xpp.getName();

            if (element.equals("mgns1:message")) {
              tempMessage = new Message();
            }
            break;
          case XmlPullParser.TEXT:
            final String xmlValue = xpp.getText().trim();

            // Whitespace between tags trims to empty and is skipped here.
            if (tempMessage != null && xmlValue != null && xmlValue.length() > 0) {
              // Tags not listed keep -1 and match no case below, so their text is dropped.
              int valueType = -1;
              switch(element) {
                case "mgns1:body":
                  valueType = 0;
                  break;
                case "mgns1:mailFolder":
                  valueType = 1;
                  break;
                case "mgns1:messageID":
                  valueType = 2;
                  break;
                case "mgns1:mailNew":
                  valueType = 3;
                  break;
                case "mgns1:personFrom":
                  valueType = 4;
                  break;
                case "mgns1:personTo":
                  valueType = 5;
                  break;
                case "mgns1:mailDate":
                  valueType = 6;
                  break;
                case "mgns1:mailTime":
                  valueType = 7;
                  break;
                case "mgns1:subject":
                  valueType = 8;
                  break;
              }

              switch (valueType) {
                case 0:
                  // Replace new lines with html <br>
                  String body = xmlValue.replaceAll("\r\n", "<br>").replaceAll("\n", "<br>").replaceAll("\r", "<br>");

                  // Html.fromHtml turns the <br> tags back into line breaks and decodes markup and
                  // entities. The result is re-tagged and decoded a second time, so markup that
                  // arrived entity-escaped is also resolved.
                  body = Html.fromHtml(body).toString();

                  body = body.replaceAll("\r\n", "<br>").replaceAll("\n", "<br>").replaceAll("\r", "<br>");

                  tempMessage.body = Html.fromHtml(body).toString();
                  break;
                case 1: tempMessage.folder = xmlValue.toLowerCase(); break;
                case 2: tempMessage.messageId = xmlValue; break;
                // Only the exact text "1" marks a message unread; any other value counts as read.
                case 3: tempMessage.unread = xmlValue.equals("1"); break;
                case 4: tempMessage.personFrom = xmlValue; break;
                case 5: tempMessage.personTo = xmlValue; break;
                case 6: mailDate = xmlValue; break;
                case 7: mailTime = xmlValue; break;
                case 8:
                  // Apply Html.fromHtml() twice
                  tempMessage.subject = Html.fromHtml(Html.fromHtml(xmlValue).toString()).toString();
                  break;
              }
            }
            break;
          case XmlPullParser.END_TAG:
            element = xpp.getName();

            if (element.equals("mgns1:message")) {
              try {
                // Parses the joined text with the pattern dd.MM.yyyy'T'HH:mm. A missing or
                // malformed part throws, and the message falls back to the current time.
                tempMessage.dateAndTime.setTime(new SimpleDateFormat("dd.MM.yyyy'T'HH:mm").parse(mailDate + "T" + mailTime));
              } catch (final Exception e) {
                tempMessage.dateAndTime = Calendar.getInstance();
                e.printStackTrace();
              }

              // Each message is inserted at its closing tag, once all its fields have been read.
              messageDao.insertMessage(tempMessage);
            }
            break;
        }

        eventType = xpp.next();
      }
      DatabaseManager.getInstance(appContext).setTransactionSuccessful();

      // Records the refresh time in the preferences inherited from CampusNetRequest, only after a
      // complete parse.
      preferences.edit().putLong("Message_Last_Update", System.currentTimeMillis()).apply();

    } catch (final Exception e) {
      e.printStackTrace();
      // Rethrows any parse or database error as UnableToParseData, carrying the cause's message.
      throw new RequestException(ErrorCode.UnableToParseData, "Error while parsing: " + e.getLocalizedMessage());
    } finally {
      DatabaseManager.getInstance(appContext).endTransaction();
      messageDao.close();
    }

    // Results go to the database, so the caller gets nothing back.
    return null;
  }
}
