package app.network;

import android.content.Context;
import android.content.SharedPreferences;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * The sign-in state (AppAuth's AuthState), kept as JSON in the "campusNet" preferences so that it
 * outlives the process. It is read from there on every call, so ClearCacheTask, which clears those
 * preferences, drops it with the other settings.
 */
public class AuthStateManager {
  private static final String KEY_STATE = "authState";

  private static AuthStateManager instance;

  private final SharedPreferences preferences;

  private AuthStateManager(Context context) {
    preferences = context.getApplicationContext().getSharedPreferences("campusNet", Context.MODE_PRIVATE);
  }

  public static synchronized AuthStateManager getInstance(Context context) {
    if (instance == null) {
      instance = new AuthStateManager(context);
    }
    return instance;
  }

  /** The stored state, or an empty (unauthorized) one. */
  public synchronized AuthState getAuthState() {
    String json = preferences.getString(KEY_STATE, null);
    if (json != null) {
      try {
        return AuthState.jsonDeserialize(json);
      } catch (JSONException e) {
        // unreadable: start from an empty state
      }
    }
    return new AuthState();
  }

  public synchronized void saveAuthState(AuthState state) {
    preferences.edit().putString(KEY_STATE, state.jsonSerializeString()).apply();
  }

  public synchronized AuthState updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
    AuthState state = getAuthState();
    state.update(response, ex);
    saveAuthState(state);
    return state;
  }

  public synchronized AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
    AuthState state = getAuthState();
    state.update(response, ex);
    saveAuthState(state);
    return state;
  }
}
