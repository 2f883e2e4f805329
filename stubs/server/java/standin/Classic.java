/*
 * Serves a request frame chosen by PRGNAME: a start page, a login check and encrypted ACTIONMOBILE
 * requests. The login check answers with a REFRESH header. On success that header carries a random
 * fifteen-digit session number; on refusal it carries a fixed target under the absolute base URL.
 * An ACTIONMOBILE argument that begins with -A is Base64-decoded and AES/CFB-decrypted with a
 * PBKDF2 key derived from the API key. Its inner key and MD5 are checked before its first, second
 * and fourth comma-separated fields are used as request name, session number and extra argument.
 * Sessions are held in memory and tied to the request path, and they lapse after 30 idle minutes
 * or on expireSessions. Answers are mgns1 XML elements built from the shared CampusStandIn tables,
 * with date columns reformatted; message requests change the messages table in place and number
 * new rows from a counter that clear() sets one above the highest existing message ID.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static standin.CampusStandIn.flag;
import static standin.CampusStandIn.send;
import static standin.CampusStandIn.xml;

/** The classic request frame: start page, login check and the encrypted ACTIONMOBILE requests. */
final class Classic {
  private static final long IDLE_MILLIS = 30 * 60 * 1000L;
  private static final Map<String, String> DATE_FORMATS = Map.of(
    "timetableDate", "yyyy-MM-dd", "beginDate", "dd.MM.yyyy", "dueDate", "dd.MM.yyyy", "date", "dd.MM.yyyy",
    "mailDate", "dd.MM.yyyy");
  private static final String[] APPOINTMENT = {"timetableID", "timetableDate", "timeFrom", "timeTo", "appointmentName",
    "appointmentNameShort", "instructorString", "roomString", "appointmentType", "materialPresent"};
  private static final String[] EXAM = {"context", "contextType", "beginDate", "dueDate", "date", "timeFrom", "timeTo",
    "grade", "gradeDescription", "examID", "instructorString", "examName", "semesterID", "semesterName", "status",
    "statusSystem", "subject", "attempt", "particitpants"};
  private static final String[] MESSAGE = {"messageID", "subject", "mailFolder", "mailNew", "personFrom", "personTo",
    "body", "mailDate", "mailTime"};
  private static final String[] MATERIAL = {"materialID", "fileName", "description", "url", "materialCategory", "subject"};
  private static final String[] EVENT = {"eventId", "courseDataId", "semesterId", "semesterName", "acceptedStatus",
    "category", "creditPoints", "facultyName", "hoursPerWeek", "infoPresent", "instructor", "language", "listener",
    "materialPresent", "maxStudents", "moduleName", "moduleNumber", "name", "number", "smallGroups",
    "smallGroupsMasterName", "type"};
  private static final String[] EVENT_INFO = {"eventId", "subject", "description"};
  private static final String[] DOWNLOAD = {"materialID", "fileName", "content"};

  private static final class Session {
    final String user;
    final String path;
    long lastUse = System.currentTimeMillis();

    Session(String user, String path) {
      this.user = user;
      this.path = path;
    }
  }

  private final CampusStandIn data;
  private final Map<String, Session> sessions = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private int nextMessageId;

  Classic(CampusStandIn data) {
    this.data = data;
  }

  void clear() {
    sessions.clear();
    nextMessageId = 1;
    for (Map<String, String> message : data.table("messages")) {
      nextMessageId = Math.max(nextMessageId, Integer.parseInt(message.get("messageID")) + 1);
    }
  }

  void expireSessions() {
    sessions.clear();
  }

  void handle(HttpExchange ex, String path, String apikey) throws IOException {
    Map<String, String> q = CampusStandIn.request(ex);
    switch (q.getOrDefault("PRGNAME", "")) {
      case "STARTPAGE_DISPATCH":
        page(ex, "Start page", "Start page of " + q.getOrDefault("APPNAME", "") + ".");
        break;
      case "LOGINCHECK":
        login(ex, path, q);
        break;
      case "ACTIONMOBILE":
        action(ex, path, apikey, q.getOrDefault("ARGUMENTS", ""));
        break;
      default:
        send(ex, 404, "text/plain", "unknown PRGNAME");
    }
  }

  private void login(HttpExchange ex, String path, Map<String, String> q) throws IOException {
    Map<String, String> user;
    if (q.getOrDefault("ARGUMENTS", "").endsWith(",ids_mode")) {
      user = data.signIn.user(q.get("access_token"));
    } else {
      user = data.row("users", "login", q.getOrDefault("usrname", ""));
      if (user != null && !user.get("password").equals(q.get("pass"))) {
        user = null;
      }
    }
    String start = path + "?APPNAME=" + q.getOrDefault("APPNAME", "") + "&PRGNAME=STARTPAGE_DISPATCH&ARGUMENTS=-N";
    if (user == null) {
      // The app reads a REFRESH header with an absolute https URL as refused login data.
      ex.getResponseHeaders().set("REFRESH", "0; URL=" + data.base + start + "000000000000001");
      page(ex, "Login failed", "Username or password is wrong.");
    } else if (flag(user, "locked")) {
      page(ex, "Access denied", "<a href=\"/accessdenied.htm\">The account " + xml(user.get("login")) + " is locked.</a>");
    } else {
      String id = String.format("%015d", new BigInteger(50, random).mod(BigInteger.TEN.pow(15)));
      sessions.put(id, new Session(user.get("login"), path));
      ex.getResponseHeaders().set("REFRESH", "0; URL=" + start + id + ",-N000019,");
      page(ex, "Welcome", "Welcome, " + xml(user.get("name")) + ".");
    }
  }

  private void action(HttpExchange ex, String path, String apikey, String arguments) throws IOException {
    String args = arguments.startsWith("-A") ? decrypt(arguments.substring(2), apikey) : null;
    if (args == null) {
      page(ex, "Access denied", "<a href=\"/access_denied.htm\">The request could not be read.</a>");
      return;
    }
    String[] part = args.split(",", 4);
    Session session = part.length == 4 ? sessions.get(part[1]) : null;
    long now = System.currentTimeMillis();
    if (session != null && now - session.lastUse > IDLE_MILLIS) {
      sessions.remove(part[1]);
      session = null;
    }
    if (session == null || !session.path.equals(path)) {
      page(ex, "Session expired", "<a href=\"/timeout.htm\">Your session has expired.</a>");
      return;
    }
    session.lastUse = now;
    String answer = answer(part[0], data.row("users", "login", session.user), part[3]);
    if (answer == null) {
      send(ex, 404, "text/plain", "unknown request " + part[0]);
      return;
    }
    send(ex, 200, "text/xml; charset=utf-8",
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mgns1:Message xmlns:mgns1=\"urn:campus-standin:mobile\">\n"
        + answer + "</mgns1:Message>\n");
  }

  private String answer(String request, Map<String, String> user, String extra) throws IOException {
    String login = user.get("login");
    StringBuilder out = new StringBuilder();
    switch (request) {
      case "GETPERSONTYPE":
        for (String role : user.get("roles").split(",")) {
          out.append("<mgns1:actortype>").append(role.trim()).append("</mgns1:actortype>\n");
        }
        return out.toString();
      case "GETAPPOINTMENTS":
        for (Map<String, String> row : data.rows("appointments", "user", login)) {
          Map<String, String> appointment = new HashMap<>(row);
          appointment.put("materialPresent", String.valueOf(hasMaterial("TIMETABLE", row.get("timetableID"))));
          element(out, "appointment", appointment, APPOINTMENT);
        }
        return out.toString();
      case "GETEXAMS":
        for (Map<String, String> row : data.rows("exams", "user", login)) {
          if (row.get("role").equals(extra)) {
            element(out, extra.equals("DOZ") ? "instructorExam" : "studentExam", row, EXAM);
          }
        }
        return out.toString();
      case "GETMESSAGES":
        for (Map<String, String> row : data.rows("messages", "owner", login)) {
          element(out, "message", row, MESSAGE);
        }
        return out.toString();
      case "SETMESSAGESTATUS": {
        String[] arg = extra.split(",");
        Map<String, String> message = message(login, arg[0]);
        if (message == null) {
          return status("Message " + arg[0] + " not found.");
        }
        boolean read = arg.length > 1 && arg[1].equals("true");
        message.put("mailNew", read ? "0" : "1");
        return status("Message " + arg[0] + " marked " + (read ? "read." : "unread."));
      }
      case "DELETEMESSAGE": {
        Map<String, String> message = message(login, extra);
        data.table("messages").remove(message);
        return status(message == null ? "Message " + extra + " not found." : "Message " + extra + " deleted.");
      }
      case "REPLYMESSAGE": {
        String[] arg = extra.split(",", 3);
        Map<String, String> message = message(login, arg[0]);
        if (message == null || arg.length < 3) {
          return status("Message " + arg[0] + " not found.");
        }
        String to = message.get(message.get("mailFolder").equals("sent") ? "personTo" : "personFrom");
        Map<String, String> recipient = data.row("users", "name", to);
        post(user, to, recipient == null ? List.of() : List.of(recipient), arg[1], arg[2]);
        return status("Reply sent to " + to + ".");
      }
      case "SENDMESSAGECOURSE": {
        String[] arg = extra.split(",", 3);
        Map<String, String> course = data.row("courses", "courseDataId", arg[0]);
        if (course == null || arg.length < 3) {
          return status("Course " + arg[0] + " not found.");
        }
        List<Map<String, String>> recipients = new ArrayList<>();
        for (Map<String, String> participant : data.rows("participants", "courseDataId", arg[0])) {
          if (!participant.get("user").equals(login)) {
            recipients.add(data.row("users", "login", participant.get("user")));
          }
        }
        post(user, course.get("name"), recipients, arg[1], arg[2]);
        return status("Message sent to " + recipients.size() + " participants of " + course.get("name") + ".");
      }
      case "GETMATERIAL": {
        String[] arg = extra.split(",", 2);
        for (Map<String, String> row : data.rows("materials", "objectType", arg[0])) {
          if (arg.length > 1 && row.get("objectId").equals(arg[1])) {
            element(out, "eventMaterial", row, MATERIAL);
          }
        }
        return out.toString();
      }
      case "GETEVENTDOWNLOAD": {
        Map<String, String> material = data.row("materials", "materialID", extra);
        if (material == null || material.get("fileName").isEmpty()) {
          return status("Material " + extra + " has no file.");
        }
        Map<String, String> download = new HashMap<>(material);
        download.put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(data.dataDir.resolve("files").resolve(material.get("fileName")))));
        element(out, "eventDownload", download, DOWNLOAD);
        return out.toString();
      }
      case "GETEVENTS":
        for (Map<String, String> participant : data.rows("participants", "user", login)) {
          String status = participant.get("status");
          if (extra.equals("DOZ") != status.equals("instructor")) {
            continue;
          }
          Map<String, String> event = new HashMap<>(data.row("courses", "courseDataId", participant.get("courseDataId")));
          event.put("acceptedStatus", status.equals("pending") ? "0" : "1");
          event.put("listener", String.valueOf(status.equals("listener")));
          event.put("infoPresent", String.valueOf(data.row("eventinfos", "eventId", event.get("eventId")) != null));
          event.put("materialPresent", String.valueOf(hasMaterial("EVENT", event.get("courseDataId"))));
          event.put("smallGroups", String.valueOf(!event.get("smallGroupsMasterName").equals(event.get("name"))));
          element(out, "event", event, EVENT);
        }
        return out.toString();
      case "GETEVENTINFO":
        for (Map<String, String> row : data.rows("eventinfos", "eventId", extra)) {
          element(out, "eventInfo", row, EVENT_INFO);
        }
        return out.toString();
      default:
        return null;
    }
  }

  private boolean hasMaterial(String type, String id) {
    for (Map<String, String> row : data.rows("materials", "objectType", type)) {
      if (row.get("objectId").equals(id)) {
        return true;
      }
    }
    return false;
  }

  private Map<String, String> message(String owner, String id) {
    for (Map<String, String> row : data.rows("messages", "owner", owner)) {
      if (row.get("messageID").equals(id)) {
        return row;
      }
    }
    return null;
  }

  /** Stores a sent copy for the sender and a new inbox message for each recipient. */
  private void post(Map<String, String> from, String to, List<Map<String, String>> recipients, String subject, String body) {
    subject = unescape(subject);
    body = unescape(body);
    String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
    addMessage(from.get("login"), "sent", "0", from.get("name"), to, subject, body, time);
    for (Map<String, String> recipient : recipients) {
      addMessage(recipient.get("login"), "inbox", "1", from.get("name"), recipient.get("name"), subject, body, time);
    }
  }

  private void addMessage(String owner, String folder, String unread, String from, String to, String subject, String body, String time) {
    Map<String, String> row = new LinkedHashMap<>();
    row.put("owner", owner);
    row.put("messageID", String.valueOf(nextMessageId++));
    row.put("mailFolder", folder);
    row.put("mailNew", unread);
    row.put("personFrom", from);
    row.put("personTo", to);
    row.put("mailDate", "0");
    row.put("mailTime", time);
    row.put("subject", subject);
    row.put("body", body);
    data.table("messages").add(row);
  }

  /** The app sends commas as &#130; and newlines as &#1310;. */
  private static String unescape(String text) {
    return text.replace("&#130;", ",").replace("&#1310;", "\n");
  }

  private static void element(StringBuilder out, String tag, Map<String, String> row, String[] columns) {
    out.append("<mgns1:").append(tag).append(">\n");
    for (String column : columns) {
      String value = row.getOrDefault(column, "");
      if (DATE_FORMATS.containsKey(column) && !value.isEmpty()) {
        value = CampusStandIn.day(value, DATE_FORMATS.get(column));
      }
      out.append("  <mgns1:").append(column).append('>').append(xml(value)).append("</mgns1:").append(column).append(">\n");
    }
    out.append("</mgns1:").append(tag).append(">\n");
  }

  private static String status(String text) {
    return "<mgns1:statusText>" + xml(text) + "</mgns1:statusText>\n";
  }

  private static void page(HttpExchange ex, String title, String body) throws IOException {
    send(ex, 200, "text/html; charset=utf-8",
      "<!DOCTYPE html>\n<html><head><title>" + title + "</title></head><body>" + body + "</body></html>\n");
  }

  /** Reverses CustomCrypto.encrypt and checks its inner key and MD5; null when either fails. */
  private static String decrypt(String text, String apikey) {
    try {
      byte[] all = Base64.getDecoder().decode(text.replace('-', '+').replace('_', '=').replace('~', '/'));
      Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pbkdf2(apikey, Arrays.copyOfRange(all, 16, 32)), "AES"),
        new IvParameterSpec(Arrays.copyOfRange(all, 0, 16)));
      byte[] plain = cipher.doFinal(all, 32, all.length - 32);
      byte[] value = Arrays.copyOfRange(plain, 16, plain.length);
      if (!Arrays.equals(Arrays.copyOfRange(plain, 0, 16), pbkdf2(apikey, value))) {
        return null;
      }
      String p = new String(value, UTF_8);
      int comma = p.indexOf(',');
      return comma == 32 && p.substring(0, 32).equals(md5(p.substring(33))) ? p.substring(33) : null;
    } catch (Exception e) {
      return null;
    }
  }

  private static byte[] pbkdf2(String key, byte[] salt) throws Exception {
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(key.toCharArray(), salt, 1000, 128)).getEncoded();
  }

  /** As CustomCrypto.md5: hashes the UTF-8 form. */
  private static String md5(String value) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("MD5");
    digest.update(value.getBytes(UTF_8));
    return String.format("%032X", new BigInteger(1, digest.digest()));
  }
}
