/*
 * Fetches the user's appointments from CampusNet and replaces the stored copy with them.
 * sendRequest submits an encrypted GETAPPOINTMENTS call. parseResponse then streams the XML reply
 * with a pull parser, and within one database transaction deletes all stored appointments and
 * inserts one row per appointment element. After a full parse it records the update time in
 * preferences and refreshes the widget.
 */
package app.network;

import app.background.DiagnosticLog;
import app.messages.AppointmentDao;
import app.messages.DatabaseManager;

import de.dorsatro.campusnet.models.Appointment;
import de.dorsatro.campusnet.widget.CampusNetWidgetProvider;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppointmentsRequest extends CampusNetRequest {

  public AppointmentsRequest() {
    super("GETAPPOINTMENTS");
  }

  @Override
  public Object parseResponse(Map<String, String> headers, String dataString)
      throws RequestException {
    // Opened here but only released in the finally block, so it is released on both success and
    // failure.
    AppointmentDao appointmentDao = new AppointmentDao(appContext);
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser pullParser = factory.newPullParser();
      pullParser.setInput(new ByteArrayInputStream(dataString.getBytes("UTF-8")), "UTF-8");

      appointmentDao.open();
      // The delete and all inserts run inside this transaction. setTransactionSuccessful is only
      // reached after the whole document parsed without an exception.
      DatabaseManager.getInstance(appContext).beginTransaction();

      appointmentDao.deleteAll();

      Appointment currentApp = null;
      // These hold the raw text of the date and time tags until the appointment closes. They are
      // not reset between appointments, so an appointment lacking one of these tags reuses the
      // previous appointment's value.
      String date = "";
      String timeFrom = "";
      String timeTo = "";

      // Updated on both start and end tags, so text after a closing tag is matched against that
      // closing tag's name.
      String lastTag = "";
      int event = pullParser.getEventType();
      while (event != XmlPullParser.END_DOCUMENT) {
        switch (event) {
          case XmlPullParser.START_DOCUMENT:
            break;
          case XmlPullParser.START_TAG:
            lastTag = pullParser.getName();
            // see if we are starting a new appointment
            if (lastTag.equals("mgns1:appointment")) {
              currentApp = new Appointment();
            }
            break;
          case XmlPullParser.END_TAG:
            lastTag = pullParser.getName();
            // At the closing tag, date and time are joined as date + "T" + time to match the
            // yyyy-MM-dd'T'HH:mm pattern. If either parse fails, that bound falls back to the
            // current time and the appointment is still inserted.
            if (lastTag.equals("mgns1:appointment")) {
              try {
                currentApp.fromDate.setTime(
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(date + "T" + timeFrom));
              } catch (Exception e) {
                currentApp.fromDate = Calendar.getInstance();
                e.printStackTrace();
              }
              try {
                currentApp.toDate.setTime(
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(date + "T" + timeTo));
              } catch (Exception e) {
                currentApp.toDate = Calendar.getInstance();
                e.printStackTrace();
              }

              appointmentDao.insert(currentApp);
            }
            break;
          case XmlPullParser.TEXT:
            String text = pullParser.getText().trim();

            // if we are not parsing any
            // appointment, skip
            if (currentApp == null || text == null || text.length() <= 0) {
              break;
            }

            // check all the tags, but only the
            // ones we support
            switch (lastTag) {
              case "mgns1:timetableID":
                currentApp.appointment_id = text;
                break;

              case "mgns1:timeTo":
                timeTo = text;
                break;

              case "mgns1:timeFrom":
                timeFrom = text;
                break;

              case "mgns1:timetableDate":
                date = text;
                break;

              case "mgns1:appointmentName":
                currentApp.name = text;
                break;

              case "mgns1:appointmentNameShort":
                currentApp.nameShort = text;
                break;

              case "mgns1:instructorString":
                currentApp.instructor = text;
                break;

              case "mgns1:roomString":
                currentApp.room = text;
                break;

              case "mgns1:appointmentType":
                currentApp.typeName = text;
                break;

              case "mgns1:materialPresent":
                // Only the exact text "true" sets the flag, and any other value clears it.
                currentApp.materialPresent = text.equals("true");
                break;
            }

            break;
        }

        // next event
        event = pullParser.next();
      }

      DatabaseManager.getInstance(appContext).setTransactionSuccessful();
      // Stored under Appointment_Last_Update in the shared campusNet preferences file, and only
      // after a complete parse.
      preferences.edit().putLong("Appointment_Last_Update", System.currentTimeMillis()).apply();
      CampusNetWidgetProvider.refreshWidgetData();
      // The results live in the database, so the response value itself is null.
      return null;
    } catch (Exception e) {
      e.printStackTrace();
      throw new RequestException(
          RequestException.ErrorCode.UnableToParseData, "Error while parsing: " + e.getLocalizedMessage());
    } finally {
      DatabaseManager.getInstance(appContext).endTransaction();
      appointmentDao.release();
    }
  }

  @Override
  public void sendRequest() {
    DiagnosticLog.logFineDetail("Request", "Sending request for GETAPPOINTMENTS");
    // Arguments are the request name, the stored session id and fixed fields, joined by commas.
    // Their MD5 is prepended with a comma, and that whole string is encrypted and sent with a "-A"
    // prefix.
    String arguments = "GETAPPOINTMENTS," + CredentialStore.getInstance().getValue("sessionid") + ",000000,";
    String encArguments =
        CustomCrypto.encrypt(CustomCrypto.md5(arguments) + "," + arguments);
    Map<String, String> parameters = new HashMap<>();
    parameters.put("ARGUMENTS", "-A" + encArguments);
    RequestManager.getInstance()
        .submitRequest(new CampusNetVolleyRequest(this, CampusNetVolleyRequest.buildUrl(parameters)), this);
  }
}
