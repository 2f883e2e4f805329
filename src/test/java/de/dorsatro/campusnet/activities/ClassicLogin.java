package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.network.CampusNetVolleyRequest;
import app.network.CredentialStore;
import app.network.LoginCheckRequest;
import app.network.RequestManager;

import com.android.volley.Request;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support for the appointments and exams tests: the logged-in state the app has after a
 * login, reached through its own request pipeline (server from the stand-in's list, then the
 * credentials form of LOGINCHECK), and a wait that lets the main looper deliver the answers.
 */
final class ClassicLogin {
  private ClassicLogin() {
  }

  /** Logs in as the given stand-in user and stores the role the login screen would store. */
  static void as(String user, String actorType) throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String list;
    try (InputStream in = new URL(context.getString(de.dorsatro.campusnet.tuda.R.string.campusNetServerList)).openStream()) {
      list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    Matcher entry = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"\\s*,\\s*\"apikey\"\\s*:\\s*\"([^\"]+)\"").matcher(list);
    assertTrue("server list has an entry: " + list, entry.find());
    context.getSharedPreferences("campusNet", Context.MODE_PRIVATE).edit()
        .putString("cnurl", entry.group(1))
        .putString("cnkey", entry.group(2))
        .putString("actorType", actorType)
        .commit();

    // The credentials path of LoginCheckRequest (the shipped configuration signs in through the
    // identity service, which needs a browser).
    HashMap<String, String> arguments = new HashMap<>();
    arguments.put("APPNAME", context.getString(de.dorsatro.campusnet.tuda.R.string.campusNetClassicAppName));
    arguments.put("PRGNAME", "LOGINCHECK");
    arguments.put("usrname", user);
    arguments.put("pass", user);
    arguments.put("ARGUMENTS", "clino,usrname,pass,menuno,persno,browser,platform");
    arguments.put("clino", "000000000000001");
    arguments.put("menuno", "002298");
    arguments.put("persno", "00000000");
    arguments.put("platform", "");
    LoginCheckRequest login = new LoginCheckRequest();
    RequestManager.getInstance().submitRequest(
        new CampusNetVolleyRequest(Request.Method.POST, arguments, login, CampusNetVolleyRequest.getBaseUrl()), login);
    waitFor(() -> CredentialStore.getInstance().get("sessionid").length() > 0);
  }

  /** Runs the main looper until the condition holds (at most 20 s). */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (condition.getAsBoolean()) {
        return;
      }
      assertTrue("timed out waiting", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }
}
