/*
 * Exercises the request pipeline in credentials mode. setUp resets and chooses the server,
 * registers one receiver for three broadcast actions, and stores a username with its password
 * encrypted by PasswordCipher. Pipeline tests call logIn first: a STARTPAGE_DISPATCH and then a
 * LOGINCHECK, each awaited and required to succeed, leave a session id in CredentialStore. Later
 * results are read through await(), which returns the newest broadcast of a type.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.LoginSupport;

/**
 * The request pipeline: a request sent through RequestManager reaches the stand-in and
 * its result comes back as a local broadcast; a request the stand-in cannot read gets its error
 * page, which checkResponse maps. Runs the credentials login, which needs no sign-in service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginSupport.CredentialsModeApplication.class)
public class RequestManagerTest {
  /**
   * Collected intents in arrival order. last() scans the whole list, so a later broadcast of the
   * same type replaces an earlier one.
   */
  private final List<Intent> broadcasts = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    LoginSupport.fresh();
    LoginSupport.chooseServer();
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    };
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    for (String action : new String[] {"STARTPAGE_DISPATCH", "LOGINCHECK", "GETPERSONTYPE"}) {
      manager.registerReceiver(receiver, new IntentFilter(action));
    }
    Context app = RuntimeEnvironment.getApplication();
    CredentialStore.getInstance().put("username", "student");
    // The cipher key string is the package name, a bar and the user name, so it must match the
    // user stored above.
    CredentialStore.getInstance().put("password",
        new PasswordCipher(app.getPackageName() + "|student").encrypt("student".getBytes()));
  }

  private Intent await(String requestType) {
    // Waits for any broadcast of that type, then reads the newest one again.
    LoginSupport.waitUntil(requestType, () -> last(requestType) != null);
    return last(requestType);
  }

  private Intent last(String requestType) {
    Intent found = null;
    for (Intent intent : broadcasts) {
      if (intent.getStringExtra("requestType").equals(requestType)) {
        found = intent;
      }
    }
    return found;
  }

  private void logIn() {
    // Each step waits for its own broadcast before the next request is sent, so the dispatch and
    // the login check never overlap.
    new StartPageDispatchRequest().sendRequest();
    assertTrue(await("STARTPAGE_DISPATCH").getBooleanExtra("success", false));
    new LoginCheckRequest().sendRequest();
    assertTrue(await("LOGINCHECK").getBooleanExtra("success", false));
  }

  @Test
  public void requestReachesStandInAndComesBackAsBroadcast() {
    logIn();
    assertEquals(15, CredentialStore.getInstance().get("sessionid").length());

    new PersonTypeRequest().sendRequest();

    Intent result = await("GETPERSONTYPE");
    assertTrue(result.getBooleanExtra("success", false));
    // The response extra is compared as an ArrayList, so the request must deliver that list type
    // holding the single entry STD.
    assertEquals(new ArrayList<>(Arrays.asList("STD")), result.getSerializableExtra("response"));
  }

  @Test
  public void requestWithWrongKeyGetsAccessDeniedPage() {
    logIn();
    // The key is swapped only after login, so from here on requests use a key the server cannot
    // decrypt with.
    LoginSupport.prefs().edit().putString("cnkey", LoginSupport.OTHER_KEY).apply();

    new PersonTypeRequest().sendRequest();

    // access_denied.htm: first read as a lost session (one re-login), then as a locked account
    Intent result = await("GETPERSONTYPE");
    assertEquals(false, result.getBooleanExtra("success", true));
    assertEquals(RequestException.ErrorCode.ReenterPassword, result.getSerializableExtra("errorCode"));
  }

  @Test
  public void argumentHashCoversEveryByteOfUmlauts() {
    // The word has five characters but takes more bytes in a multi-byte encoding; the expected
    // digest requires every byte of the umlauts to enter the hash.
    assertEquals("49C5F675B49037B6044B803AC9D1A6D7", CustomCrypto.md5("Grüße"));
  }
}
