package de.dorsatro.campusnet.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.background.DiagnosticLog;
import app.network.CredentialStore;
import de.dorsatro.campusnet.tuda.R;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the dashboard area's tests: a user logged in at the stand-in, and waiting for its answers. */
public final class DashboardTestSupport {
  public static final String SERVER_URL = "https://localhost:8443/campusnet";
  public static final String SERVER_KEY = "k7Qm2vX9pLr4TzWn8sYd";
  public static final String TERMS_VERSION = "2019-06-18";
  private static final String[] UPDATE_KEYS = {
    "Message_Last_Update", "Appointment_Last_Update", "Event_Last_Update", "Exam_Last_Update",
    "Miscellaneous_Last_Update", "Canteen_Last_Update", "NewsItem_Last_Update",
    "IdentityCard_Last_Update", "TransportTicket_Last_Update",
  };

  private DashboardTestSupport() {
  }

  public static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  public static SharedPreferences prefs() {
    return app().getSharedPreferences("campusNet", Context.MODE_PRIVATE);
  }

  /** Logs the user in at the stand-in's classic frame, as the login screen does, and returns the session id. */
  public static String standInSession(String user, String password) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    String form = "APPNAME=CampusNet&PRGNAME=LOGINCHECK&usrname=" + user + "&pass=" + password
        + "&ARGUMENTS=clino,usrname,pass,menuno,persno,browser,platform&clino=000000000000001"
        + "&menuno=002298&persno=00000000&platform=";
    try (OutputStream out = connection.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    connection.getResponseCode();
    Matcher m = Pattern.compile("ARGUMENTS=-N(.*?),").matcher(String.valueOf(connection.getHeaderField("REFRESH")));
    connection.disconnect();
    if (!m.find()) {
      throw new IOException("no session for " + user);
    }
    return m.group(1);
  }

  /** Stores what a finished login leaves behind: server, credentials, actor type, accepted terms and a live session. */
  public static void logIn(String user, String password) throws IOException {
    prefs().edit()
        .putString("cnurl", SERVER_URL)
        .putString("cnkey", SERVER_KEY)
        .putString("actorType", "STD")
        .putString("Last_Accepted_Agreements", TERMS_VERSION)
        .commit();
    CredentialStore.getInstance().put("username", user);
    CredentialStore.getInstance().put("password", password);
    CredentialStore.getInstance().put("sessionid", standInSession(user, password));
  }

  /** Marks every part of the dashboard as just refreshed, so that resuming it sends no request. */
  public static void allRefreshedNow() {
    SharedPreferences.Editor editor = prefs().edit();
    for (String key : UPDATE_KEYS) {
      editor.putLong(key, System.currentTimeMillis());
    }
    editor.commit();
  }

  /** Runs the main looper until the condition holds (answers of the stand-in arrive on it). */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      // The looper's clock runs on too, so that layout passes happen while waiting.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not reached in 20 s");
      }
      Thread.sleep(50);
    }
  }

  /**
   * Drops the diagnostic log built for an earlier test's application (it lives once per process
   * in the app), together with its log file handler, so that its paths lie in this test's folders.
   */
  public static void freshDiagnosticLog() throws Exception {
    Field instance = DiagnosticLog.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    Logger logger = Logger.getLogger(app().getString(R.string.app_name));
    for (Handler handler : logger.getHandlers()) {
      if (handler instanceof FileHandler) {
        logger.removeHandler(handler);
        handler.close();
      }
    }
  }

  /** Runs what is due on the main looper, layout passes included. */
  public static void settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** The view below root whose text is exactly text, or null. */
  public static TextView findText(View root, String text) {
    if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
      return (TextView) root;
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        TextView found = findText(group.getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
