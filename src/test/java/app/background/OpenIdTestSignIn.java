/*
 * Signs a user in with one direct authorization-code flow, and the steps must run in order. First
 * it clears the app's static AuthorizationService. It then sends the authorize request without
 * following its redirect and builds the AuthorizationResponse from the redirect's Location header.
 * The code exchange is posted as a form to the token endpoint, and the JSON answer becomes a
 * TokenResponse. Both responses go into a new AuthState, which is saved through AuthStateManager
 * before the actorId is written to the preferences.
 */
package app.background;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import app.network.AuthStateManager;
import de.dorsatro.campusnet.CampusNetApplication;

/**
 * Test support: signs a user in at the stand-in's sign-in service with AppAuth's request and
 * response classes (authorize with PKCE, then the code exchange), and stores the AuthState where
 * the app keeps it and the user's actorId as the login does.
 */
public final class OpenIdTestSignIn {
  private static final String BASE = "https://localhost:8443/identity";

  private OpenIdTestSignIn() {
  }

  /**
   * Any network or parsing failure is thrown, so a test fails at sign-in rather than at a later,
   * less clear point.
   */
  public static AuthState signIn(Context context, String login, long actorId) throws Exception {
    // The app's AuthorizationService is kept statically; one made for an earlier test's
    // application is dropped.
    Field service = CampusNetApplication.class.getDeclaredField("authorizationService");
    service.setAccessible(true);
    // The field is static, so set takes null as its instance; the app then creates a new service
    // for the current test's application.
    service.set(null, null);

    AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(
        Uri.parse(BASE + "/connect/authorize"), Uri.parse(BASE + "/connect/token"), null, Uri.parse(BASE + "/connect/endsession"));
    // No password is sent; the login reaches the server only as the login hint.
    AuthorizationRequest request = new AuthorizationRequest.Builder(configuration, "MobileApp", ResponseTypeValues.CODE,
        Uri.parse("de.dorsatro.campusnet.tuda:/oauth2redirect"))
        .setScope("openid DSF profile offline_access")
        .setLoginHint(login)
        .build();

    HttpURLConnection authorize = (HttpURLConnection) new URL(request.toUri().toString()).openConnection();
    // The redirect targets the app's custom scheme; leaving it unfollowed keeps the Location
    // header that carries the authorization code.
    authorize.setInstanceFollowRedirects(false);
    String location = authorize.getHeaderField("Location");
    authorize.disconnect();
    AuthorizationResponse response = new AuthorizationResponse.Builder(request).fromUri(Uri.parse(location)).build();

    TokenRequest tokenRequest = response.createTokenExchangeRequest();
    // The exchange parameters from getRequestParameters follow client_id. Only the values are
    // URL-encoded, so each key must already be form-safe.
    StringBuilder form = new StringBuilder("client_id=MobileApp");
    for (Map.Entry<String, String> parameter : tokenRequest.getRequestParameters().entrySet()) {
      form.append('&').append(parameter.getKey()).append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
    }
    HttpURLConnection token = (HttpURLConnection) new URL(BASE + "/connect/token").openConnection();
    token.setDoOutput(true);
    token.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = token.getOutputStream()) {
      out.write(form.toString().getBytes(StandardCharsets.UTF_8));
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = token.getInputStream()) {
      in.transferTo(body);
    }
    // The builder ties the parsed tokens to tokenRequest, the request that produced them.
    TokenResponse tokenResponse = new TokenResponse.Builder(tokenRequest).fromResponseJsonString(body.toString("UTF-8")).build();

    AuthState state = new AuthState(response, null);
    // Updating the state built from the authorization response adds the access and refresh tokens
    // that the app's requests use.
    state.update(tokenResponse, null);
    AuthStateManager.getInstance(context).saveAuthState(state);
    // apply writes asynchronously, but SharedPreferences updates its in-memory copy at once, so
    // code in the same process sees the actorId immediately.
    context.getSharedPreferences("campusNet", Context.MODE_PRIVATE).edit().putLong("actorId", actorId).apply();
    return state;
  }
}
