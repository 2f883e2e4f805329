/*
 * Exercises the automatic re-login path under Robolectric. setUp resets the server, signs in, and
 * registers one receiver that collects every local broadcast for three request actions into a
 * shared list. Each test sends requests, waits until the expected broadcasts appear, and filters
 * them by their requestType extra with of(). The number of LOGINCHECK broadcasts counts how many
 * re-logins happened, and the sessionid in CredentialStore shows whether a new session was issued.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CampusStandIn;
import testsupport.LoginSupport;

/** Re-login: a data request that finds its session gone logs in again by itself and is sent again. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerReloginTest {
  /**
   * Holds every intent received for the registered actions in arrival order, so index 0 of a
   * filtered list is the earliest broadcast of that type.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private CampusStandIn server;

  @Before
  public void setUp() throws Exception {
    server = LoginSupport.fresh();
    // Each test starts signed in, so a sessionid exists that can be expired or reused.
    LoginSupport.signIn(null);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    };
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    // One receiver serves all three actions, so arrival order across request types is kept in a
    // single list.
    for (String action : new String[] {"STARTPAGE_DISPATCH", "LOGINCHECK", "GETPERSONTYPE"}) {
      manager.registerReceiver(receiver, new IntentFilter(action));
    }
  }

  private List<Intent> of(String requestType) {
    List<Intent> found = new ArrayList<>();
    for (Intent intent : broadcasts) {
      // Every collected intent must carry a requestType extra; one without it would throw a
      // NullPointerException here.
      if (intent.getStringExtra("requestType").equals(requestType)) {
        found.add(intent);
      }
    }
    return found;
  }

  @Test
  public void timedOutSessionLogsInAgainAndResends() {
    String oldSession = CredentialStore.getInstance().get("sessionid");
    // Drops the server-side sessions, so the next data request finds its session gone and must log
    // in once before it is resent.
    server.expireSessions();

    new PersonTypeRequest().sendRequest();

    LoginSupport.waitUntil("the resent request", () -> of("GETPERSONTYPE").size() > 0);
    assertTrue(of("GETPERSONTYPE").get(0).getBooleanExtra("success", false));
    assertEquals(1, of("LOGINCHECK").size());
    assertTrue(of("LOGINCHECK").get(0).getBooleanExtra("success", false));
    assertNotEquals(oldSession, CredentialStore.getInstance().get("sessionid"));
  }

  @Test
  public void secondRefusalWithin30SecondsIsTooManyRelogs() {
    // a key the stand-in cannot decrypt with: access_denied.htm, read as a lost session
    LoginSupport.prefs().edit().putString("cnkey", LoginSupport.OTHER_KEY).apply();
    // Each refusal is read as a lost session, so this first request triggers exactly one re-login.
    new PersonTypeRequest().sendRequest();
    LoginSupport.waitUntil("the first request", () -> of("GETPERSONTYPE").size() == 1);
    assertEquals(1, of("LOGINCHECK").size());

    // This request is sent right after the first, so its refusal falls inside the 30-second window
    // and must fail with TooManyRelogs without a further LOGINCHECK.
    new PersonTypeRequest().sendRequest();

    LoginSupport.waitUntil("the second request", () -> of("GETPERSONTYPE").size() == 2);
    Intent second = of("GETPERSONTYPE").get(1);
    assertFalse(second.getBooleanExtra("success", true));
    assertEquals(RequestException.ErrorCode.TooManyRelogs, second.getSerializableExtra("errorCode"));
    assertEquals(1, of("LOGINCHECK").size());
  }

  @Test
  public void failedTokenRefreshIsReportedAsFailedLogin() throws Exception {
    // an expired access token and the sign-in service unreachable: a network error, not an invalid grant
    String state = LoginSupport.prefs().getString("authState", "");
    // Rewrites the stored auth state JSON. Port 8443 becomes port 1, so the sign-in service cannot
    // be reached, and expires_at 0 marks the access token as expired, which forces a refresh
    // before the login check.
    LoginSupport.prefs().edit().putString("authState",
        state.replace(":8443", ":1").replaceAll("\"expires_at\":\\d+", "\"expires_at\":0")).apply();

    new LoginCheckRequest().sendRequest();

    LoginSupport.waitUntil("the login result", () -> of("LOGINCHECK").size() > 0);
    // A refresh that fails for network reasons must surface as an unsuccessful LOGINCHECK
    // broadcast.
    assertFalse(of("LOGINCHECK").get(0).getBooleanExtra("success", true));
  }
}
