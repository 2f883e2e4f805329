package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.AuthorizationManagementActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.state.AppState;
import standin.CampusStandIn;
import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.activities.LoginActivity;
import de.dorsatro.campusnet.tuda.R;

/**
 * Test support for the login area: a fresh stand-in with a browser installed, the chosen server,
 * waiting for the app's background work, and the browser's part of the sign-in.
 */
public final class LoginSupport {
  /** The stand-in's first server-list entry (stubs/data/servers.txt). */
  public static final String CAMPUS_URL = "https://localhost:8443/campusnet";
  public static final String CAMPUS_KEY = "k7Qm2vX9pLr4TzWn8sYd";
  /** The second entry's key: the stand-in cannot read requests for the first one made with it. */
  public static final String OTHER_KEY = "t3Hb6nGc1JfR5xUe0aKo";

  private LoginSupport() {
  }

  /** A fresh stand-in, the app's singletons and flags dropped, and a browser for AppAuth to find. */
  public static CampusStandIn fresh() throws Exception {
    CampusStandIn server = CampusServer.fresh();
    Field service = CampusNetApplication.class.getDeclaredField("authorizationService");
    service.setAccessible(true);
    service.set(null, null);
    AppState.isLogoutPending = false;
    installBrowser();
    return server;
  }

  private static void installBrowser() {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo browser = new PackageInfo();
    browser.packageName = "test.browser";
    browser.versionName = "1";
    browser.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
    browser.applicationInfo = new ApplicationInfo();
    browser.applicationInfo.packageName = browser.packageName;
    shadowOf(app.getPackageManager()).installPackage(browser);

    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = browser.packageName;
    info.activityInfo.name = "test.browser.Browser";
    info.activityInfo.applicationInfo = browser.applicationInfo;
    info.filter = new IntentFilter(Intent.ACTION_VIEW);
    info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
    info.filter.addDataScheme("http");
    info.filter.addDataScheme("https");
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE);
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, info);
  }

  /** What server configuration stores when the first server is chosen. */
  public static void chooseServer() {
    prefs().edit().putString("cnurl", CAMPUS_URL).putString("cnkey", CAMPUS_KEY).apply();
  }

  /**
   * Marks every dashboard refresh but the ones named as just done, so that opening the dashboard
   * starts no background work that would outlast the test.
   */
  public static void dashboardRefreshedNow(String... except) {
    android.content.SharedPreferences.Editor editor = prefs().edit();
    for (String key : new String[] {"Message", "Appointment", "Event", "Exam", "Miscellaneous", "Canteen",
        "NewsItem", "IdentityCard", "TransportTicket"}) {
      if (!java.util.Arrays.asList(except).contains(key)) {
        editor.putLong(key + "_Last_Update", System.currentTimeMillis());
      }
    }
    editor.apply();
  }

  public static android.content.SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("campusNet", Context.MODE_PRIVATE);
  }

  /** Runs the main looper until the condition holds; requests and tasks run on their own threads. */
  public static void waitUntil(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** GETs a URL from the stand-in as a browser would, without following its redirect; gives the Location. */
  public static String browse(String url) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
    connection.setInstanceFollowRedirects(false);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
        fail("no redirect from " + url + ": " + connection.getResponseCode());
      }
      return connection.getHeaderField("Location");
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The browser's part of an AppAuth request that {@code from} started: AuthorizationManagementActivity
   * opens the browser, the stand-in answers the URL with a redirect (signing in {@code user} where
   * given), and the redirect comes back to the management activity as RedirectUriReceiverActivity
   * hands it on. Gives the management activity, which has set its result or sent its pending intent.
   */
  public static AuthorizationManagementActivity completeInBrowser(Intent managementIntent, String user) throws Exception {
    ActivityController<AuthorizationManagementActivity> management =
        Robolectric.buildActivity(AuthorizationManagementActivity.class, managementIntent).setup();
    Intent browser = shadowOf(management.get()).getNextStartedActivity();
    assertNotNull("the browser was not opened", browser);
    String url = browser.getData().toString() + (user == null ? "" : "&login_hint=" + user);
    String location = browse(url);
    management.pause();
    management.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(
        RuntimeEnvironment.getApplication(), Uri.parse(location)));
    management.resume();
    return management.get();
  }

  /** Completes the sign-in that a login screen started and hands the result back to it. */
  public static void signInAtStandIn(Activity login, String user) throws Exception {
    ShadowActivity shadow = shadowOf(login);
    waitUntil("the authorization request", () -> shadow.peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    shadow.getNextStartedActivity(); // the same start, from the list of all starts
    AuthorizationManagementActivity management = completeInBrowser(started.intent, user);
    ShadowActivity managementShadow = shadowOf(management);
    shadow.receiveResult(started.intent, managementShadow.getResultCode(), managementShadow.getResultIntent());
  }

  /**
   * Logs {@code user} in on the login screen the way the shipped configuration does (OpenID):
   * agreement ticked, Login, the browser's part; waits until the screen has finished and closes it.
   */
  public static void signIn(String user) throws Exception {
    chooseServer();
    ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
    LoginActivity login = controller.get();
    ((CheckBox) login.findViewById(R.id.agreementBox)).setChecked(true);
    login.findViewById(R.id.btn_login).performClick();
    signInAtStandIn(login, user);
    waitUntil("the login to finish", login::isFinishing);
    controller.pause().stop().destroy();
  }

  /**
   * The application with an empty identityServerURL, so that the app runs its credentials login,
   * and with the bools a test sets in {@link #bools}. The code reads both from the application's
   * resources (IdentityServerConfig).
   */
  public static class CredentialsModeApplication extends CampusNetApplication {
    public static final java.util.Map<Integer, Boolean> bools = new java.util.HashMap<>();

    private Resources resources;

    @Override
    public Resources getResources() {
      if (resources == null) {
        Resources base = super.getResources();
        resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
          @Override
          public CharSequence getText(int id) {
            return id == R.string.identityServerURL ? "" : super.getText(id);
          }

          @Override
          public boolean getBoolean(int id) {
            Boolean value = bools.get(id);
            return value != null ? value : super.getBoolean(id);
          }
        };
      }
      return resources;
    }
  }
}
