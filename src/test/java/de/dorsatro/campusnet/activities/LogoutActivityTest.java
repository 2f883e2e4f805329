/*
 * Signs in through LoginSupport, stores a card file and a material row that points at a real file,
 * and sets AppState.isLogoutPending. It then checks that the dashboard forwards to LogoutActivity,
 * which clears the credentials, the actor type and the auth state and deletes both files. Logout
 * starts two activities: server configuration and the AppAuth end-session request. Completing the
 * end-session request through the browser helper makes the old access token receive 401 from the
 * UserContext endpoint.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.messages.MaterialDao;
import app.network.AuthStateManager;
import app.network.CredentialStore;
import app.state.AppState;
import de.dorsatro.campusnet.models.Material;
import testsupport.LoginSupport;

/** Logout: the user's data is wiped, the sign-in session ends at the stand-in, server configuration follows. */
@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {
  @Before
  public void setUp() throws Exception {
    LoginSupport.fresh();
    LoginSupport.signIn(null);
  }

  /**
   * Sends a GET to the UserContext endpoint with the token as a bearer credential and returns the
   * HTTP status. The finally block disconnects even when getResponseCode throws.
   */
  private static int userContextStatus(String accessToken) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:8443/odata/admin/v4/UserContext").openConnection();
    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    try {
      return connection.getResponseCode();
    } finally {
      connection.disconnect();
    }
  }

  @Test
  public void logoutWipesDataAndEndsSignIn() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    String accessToken = AuthStateManager.getInstance(app).getAuthState().getAccessToken();
    // A 200 before logout proves the token works, so the later 401 comes from the ended session.
    assertEquals(200, userContextStatus(accessToken));
    File stored = new File(app.getFilesDir(), "StudentCardKey");
    try (FileOutputStream out = new FileOutputStream(stored)) {
      out.write(1);
    }
    Material material = new Material();
    material.pathAndFilename = new File(app.getExternalFilesDir(null), "slides.pdf").getPath();
    // createNewFile returns true only if the file did not exist yet, so the later absence check
    // proves logout deleted it.
    assertTrue(new File(material.pathAndFilename).createNewFile());
    MaterialDao materials = new MaterialDao(app);
    materials.open();
    materials.insertMaterial(material);
    materials.close();

    // With this flag set, the dashboard starts LogoutActivity instead of staying.
    AppState.isLogoutPending = true;
    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    Intent toLogout = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(LogoutActivity.class.getName(), toLogout.getComponent().getClassName());
    LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, toLogout).setup().get();

    LoginSupport.waitUntil("the logout", logout::isFinishing);
    assertFalse(AppState.isLogoutPending);
    assertEquals("", CredentialStore.getInstance().get("username"));
    assertEquals("", CredentialStore.getInstance().get("sessionid"));
    assertEquals("", LoginSupport.prefs().getString("actorType", ""));
    assertFalse(AuthStateManager.getInstance(app).getAuthState().isAuthorized());
    assertFalse(stored.exists());
    assertFalse(new File(material.pathAndFilename).exists());

    Map<String, Intent> started = new HashMap<>();
    // Drains every started intent into a map keyed by target class. Two starts of the same class
    // would collapse, so a size of 2 means two distinct targets.
    for (Intent intent; (intent = shadowOf(logout).getNextStartedActivity()) != null; ) {
      started.put(intent.getComponent().getClassName(), intent);
    }
    assertEquals(2, started.size());
    assertTrue(started.containsKey(ServerConfigurationActivity.class.getName()));
    Intent endSession = started.get(AuthorizationManagementActivity.class.getName());
    assertNotNull(endSession);
    LoginSupport.completeInBrowser(endSession, null);
    assertEquals(401, userContextStatus(accessToken));
    // After the end-session request completes, the next started activity is again server
    // configuration.
    assertEquals(ServerConfigurationActivity.class.getName(), shadowOf(logout).getNextStartedActivity().getComponent().getClassName());
  }
}
