/*
 * Provides authenticated GET calls to OData services for one entity type. Subclasses supply the
 * base URL per version; fetchImage uses V3 and fetchList uses V4. Each fetch first asks the
 * AppAuth AuthState for fresh tokens and saves the possibly refreshed state. It then queues a
 * Volley request with a Bearer header on the shared RequestManager queue. Callbacks receive either
 * a result with a null error, or null with an error text.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.activities.DashboardActivity;
import de.dorsatro.campusnet.models.ODataResponse;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.state.AppState;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public abstract class ODataRequestBase<T> {
  public enum ODataVersion {
    V4,
    V3
  }

  /**
   * Needed at runtime to build the Gson type for ODataResponse<T>, because T itself is erased.
   */
  private final Class<T> entityType;
  private final RequestManager requestManager;

  public ODataRequestBase(Class<T> entityType) {
    this.entityType = entityType;
    this.requestManager = RequestManager.getInstance();
  }

  private void enqueue(final Request request) {
    // Sets a 45-second timeout and one retry, with backoff multiplier 1 so the retry keeps the
    // same timeout.
    request.setRetryPolicy(new DefaultRetryPolicy(45_000, 1, 1f));
    requestManager.getRequestQueue().add(request);
  }

  public void cancel() {
    // Delegates to the shared RequestManager instead of tracking this instance's own requests.
    requestManager.cancelAllRequests();
  }

  protected abstract String baseUrl(final ODataVersion version);

  public void fetchImage(final String url, final ItemCallback<Bitmap> callback) {
    final String reqUrl = baseUrl(ODataVersion.V3) + url;
    final Context context = CampusNetApplication.getAppContext();
    final AuthState authState = AuthStateManager.getInstance(context).getAuthState();

    // The action runs once token refresh has finished or failed; the request is built only inside
    // it, with the token valid at that moment.
    authState.performActionWithFreshTokens(CampusNetApplication.getAuthorizationService(),
      new AuthState.AuthStateAction() {
        @Override
        public void execute(final String accessToken, final String idToken, final AuthorizationException ex) {
          // Persist the (possibly refreshed) auth state
          AuthStateManager.getInstance(context).saveAuthState(authState);

          if (ex != null) {
            Log.e("DSFBaseRequest", "Unable to get fresh tokens. Exception: " + ex);

            // On an invalid grant, a logout is flagged and the dashboard is brought forward
            // instead of calling the callback, so the caller hears nothing in this case. NEW_TASK
            // is needed because the application context is not an activity.
            if(ex.code == AuthorizationException.TokenRequestErrors.INVALID_GRANT.code) {
              AppState.isLogoutPending = true;
              Intent dashboard = new Intent(context, DashboardActivity.class);
              dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(dashboard);
            } else {
              callback.onResult(null, ex.toString());
            }
            return;
          }

          // Max width and height 0 make Volley keep the decoded size; RGB_565 stores two bytes per
          // pixel.
          final ImageRequest req = new ImageRequest(reqUrl, bitmap -> deliverBitmap(callback, bitmap), 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, error -> deliverError(callback, error)) {
            @Override
            public Map<String, String> getHeaders() {
              HashMap<String, String> result = new HashMap<>();
              result.put("Authorization", "Bearer " + accessToken);
              return result;
            }
          };

          ODataRequestBase.this.enqueue(req);
        }

        private static void deliverBitmap(ItemCallback<Bitmap> callback, Bitmap bitmap) {
          callback.onResult(bitmap, null);
        }

        private static void deliverError(ItemCallback<Bitmap> callback, VolleyError error) {
          callback.onResult(null, error.toString());
        }
      });
  }

  public void fetchList(final String url, final ListCallback<T> callback) {
    final String reqUrl = baseUrl(ODataVersion.V4) + url;
    final Context context = CampusNetApplication.getAppContext();
    final AuthState authState = AuthStateManager.getInstance(context).getAuthState();

    authState.performActionWithFreshTokens(CampusNetApplication.getAuthorizationService(),
      new AuthState.AuthStateAction() {
        @Override
        public void execute(final String accessToken, final String idToken, final AuthorizationException ex) {
          // Persist the (possibly refreshed) auth state
          AuthStateManager.getInstance(context).saveAuthState(authState);

          if (ex != null) {
            Log.e("DSFBaseRequest", "Unable to get fresh tokens. Exception: " + ex);

            if(ex.code == AuthorizationException.TokenRequestErrors.INVALID_GRANT.code) {
              AppState.isLogoutPending = true;
              Intent dashboard = new Intent(context, DashboardActivity.class);
              dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                 Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(dashboard);
            } else {
              callback.onResultList(null, ex.toString());
            }
            return;
          }

          // Success goes through parseList, and network failures go through deliverError; both
          // answer through the same list callback.
          final StringRequest req = new StringRequest(Request.Method.GET, reqUrl, response -> parseList(callback, response), error -> deliverError(callback, error)) {
            @Override
            public Map<String, String> getHeaders() {
              HashMap<String, String> result = new HashMap<>();
              result.put("Authorization", "Bearer " + accessToken);
              return result;
            }
          };

          ODataRequestBase.this.enqueue(req);
        }

        private void parseList(final ListCallback<T> callback, final String response) {
          final Type listType;

          try {
            // TypeToken.getParameterized builds the full ODataResponse<T> type so Gson fills value
            // with T instances instead of generic maps.
            listType = TypeToken.getParameterized(ODataResponse.class, entityType).getType();

            final Gson gson = new Gson();
            final ODataResponse<T> entries = gson.fromJson(response, listType);
            // An empty response or a missing value array makes this throw, which the catch below
            // reports as error text.
            final List<T> resultList = Arrays.asList(entries.value);

            callback.onResultList(resultList, null);
          } catch (Exception exception) {
            // Parse failures reach the callback as a null list with the exception text, the same
            // shape as network errors.
            callback.onResultList(null, exception.toString());
          }
        }

        // Passes the VolleyError text, such as a timeout or HTTP failure, to the caller unchanged.
        private static void deliverError(ListCallback<?> callback, VolleyError error) {
          callback.onResultList(null, error.toString());
        }
      });
  }
}
