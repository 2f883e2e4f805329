/*
 * Checks StudentCardImages against CampusServer. Each test signs in with OpenIdTestSignIn and asks
 * for an image with collect as the callback. It waits for the expected number of callbacks, then
 * reads the results and errors lists side by side. The card files in getFilesDir show whether an
 * image was stored.
 */
package app.background;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.CampusServer.waitFor;

import android.content.Context;

import de.dorsatro.campusnet.models.BitmapResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.openid.appauth.AuthState;
import net.openid.appauth.TokenResponse;

import app.network.AuthStateManager;
import standin.CampusStandIn;
import testsupport.CampusServer;

/** The rules the identity card images rest on (stored copy, token refresh, no document). */
@RunWith(RobolectricTestRunner.class)
public class StudentCardImagesTest {
  private CampusStandIn server;
  private Context context;
  /**
   * Parallel lists: entry i of results and entry i of errors come from the same callback.
   */
  private final List<BitmapResult> results = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = CampusServer.fresh();
    context = RuntimeEnvironment.getApplication();
  }

  private void collect(BitmapResult result, String error) {
    // Both lists get an entry on every call, even a null one, so their indices stay aligned.
    results.add(result);
    errors.add(error);
  }

  @Test
  public void storedCopyComesFirstThenTheFreshOne() throws Exception {
    OpenIdTestSignIn.signIn(context, "student", 1001);
    // With no stored copy yet, exactly one callback arrives, it is fresh, and the StudentCardKey
    // file shows the image was stored.
    StudentCardImages.getInstance().getIdentityCard(this::collect, false);
    waitFor(() -> results.size() == 1);
    assertNull(errors.get(0));
    assertFalse(results.get(0).isFromCache);
    assertTrue(new File(context.getFilesDir(), "StudentCardKey").exists());

    results.clear();
    errors.clear();
    // Now the stored copy exists, so two callbacks arrive: the cached image first, then the fresh
    // one.
    StudentCardImages.getInstance().getIdentityCard(this::collect, false);
    waitFor(() -> results.size() == 2);
    assertTrue(results.get(0).isFromCache);
    assertNotNull(results.get(0).bitmap);
    assertFalse(results.get(1).isFromCache);
    assertNotNull(results.get(1).bitmap);
    assertNull(errors.get(1));
  }

  @Test
  public void anExpiredAccessTokenIsRefreshedFirst() throws Exception {
    AuthState state = OpenIdTestSignIn.signIn(context, "student", 1001);
    String oldToken = state.getAccessToken();
    // The stored token has run out, on the stand-in and by its expiry time.
    server.expireAccessTokens();
    TokenResponse last = state.getLastTokenResponse();
    // A copy of the last token response keeps every token but carries an expiry 60000 ms in the
    // past; update puts it into the state.
    state.update(new TokenResponse.Builder(last.request)
        .setTokenType(last.tokenType)
        .setAccessToken(last.accessToken)
        .setAccessTokenExpirationTime(System.currentTimeMillis() - 60000)
        .setIdToken(last.idToken)
        .setRefreshToken(last.refreshToken)
        .build(), null);
    // Saved where the app reads its AuthState, so the next request starts from the expired token.
    AuthStateManager.getInstance(context).saveAuthState(state);

    StudentCardImages.getInstance().getPublicTransportTicket(this::collect, false);
    waitFor(() -> results.size() == 1);
    assertNull(errors.get(0));
    assertNotNull(results.get(0).bitmap);
    // A different stored access token shows that the refresh both happened and was saved.
    assertNotEquals(oldToken, AuthStateManager.getInstance(context).getAuthState().getAccessToken());
  }

  @Test
  public void aUserWithoutDocumentGetsAnError() throws Exception {
    OpenIdTestSignIn.signIn(context, "nodocs", 5001);
    StudentCardImages.getInstance().getIdentityCardQr(this::collect, false);
    waitFor(() -> results.size() == 1);
    // A user without the document gets a null result with an error, and no QR file is written.
    assertNull(results.get(0));
    assertNotNull(errors.get(0));
    assertFalse(new File(context.getFilesDir(), "StudentQrCodeKey").exists());
  }
}
