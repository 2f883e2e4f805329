package app.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.background.DiagnosticLog;
import app.http.ConnectionStack;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.tuda.R;

import java.io.Serializable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A manager for requests against the CampusNet server.
 * @see Request
 */
public class RequestManager {
  private static RequestManager instance = null;

  private Context context = null;
  private SharedPreferences prefs;


  // A set of helper variables for the asynchronous relog strategy
  private final AtomicBoolean relogInProgress;
  private AtomicLong relogCooldownUntil;

  private final List<CampusNetRequest> pendingRequests;
  private RequestQueue requestQueue;

  private RequestManager() {
    super();

    relogInProgress = new AtomicBoolean(false);
    relogCooldownUntil = new AtomicLong(0);
    pendingRequests = new CopyOnWriteArrayList<>();

    context = CampusNetApplication.getAppContext();
    requestQueue = getRequestQueue();

    prefs = context.getSharedPreferences("campusNet", Context.MODE_PRIVATE);
    CookieHandler.setDefault(new CookieManager());
  }

  public static synchronized RequestManager getInstance() {
    if (RequestManager.instance == null) {
      RequestManager.instance = new RequestManager();
    }

    return RequestManager.instance;
  }

  /**
   * Checks whether the network is available.
   * @return true if the the network is available, false otherwise
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    return ((networkInfo != null) && (networkInfo.isConnected()));
  }

  /**
   * Adds the specified request to the underlying RequestQueue for further processing if it's still not in
   * the pendingRequests list.
   * @param request the request which will be added to the connection queue
   * @param req the request which is tracked in the pendingRequests list
   */
  public void submitRequest(final CampusNetVolleyRequest request, final CampusNetRequest req) {
    if (isNetworkAvailable()) {
        if (!pendingRequests.contains(req)) {
            pendingRequests.add(req);

            // event downloads are only tracked, not queued
            if (!req.requestName.equals("GETEVENTDOWNLOAD")) {
                getRequestQueue().add(request);
            }
        }
    } else handleError(req, new VolleyError(new RequestException(RequestException.ErrorCode.NoInternetConnection)));
  }

  /**
   * Cancel all requests this RequestManager is handling.
   */
  public void cancelAllRequests() {
    getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
      @Override
      public boolean apply(final Request<?> request) {
        return true;
      }
    });
  }

  public RequestQueue getRequestQueue() {

    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(context, new ConnectionStack());
    }

    return requestQueue;
  }

  /**
   * Handle all errors that happen during requests centrally and send Broadcasts back to
   * the activities.
   * @param request the request that caused this error
   * @param error the VolleyError that caused this error
   */
  public void handleError(final CampusNetRequest request, final VolleyError error) {
    DiagnosticLog.logWarning("RequestManager | " + request.requestName + " - failed.");

	  RequestException requestException;

    try {
      requestException = (RequestException) error.getCause();

      if (requestException == null) {
        DiagnosticLog.logSevereDetail("RequestManager", "VolleyError :: " + request.requestName + " :: " + error + (error.networkResponse == null ? "" : " :: statusCode " + error.networkResponse.statusCode + " - " + error.networkResponse.networkTimeMs + "ms - notModified " + error.networkResponse.notModified + " - headers " + error.networkResponse.headers + " - data " + new String(error.networkResponse.data)));
        requestException = new RequestException(RequestException.ErrorCode.ServerUnreachable);
      }
    } catch (Exception e) {
      if (error.getCause() instanceof UnknownHostException) {
        requestException = new RequestException(RequestException.ErrorCode.ServerUnreachable, "UnknownHostException :: " + request.requestName + " :: " + error);
      } else
        requestException = new RequestException(RequestException.ErrorCode.UnknownError, "Uncaught Exception in VolleyError :: " + request.requestName + " :: " + error);
    }

    if (error != null) {
      NetworkResponse networkResponse = error.networkResponse;
      if (networkResponse != null && networkResponse.statusCode == ConnectionStack.UNEXPECTED_END_OF_STREAM) {
        requestException = new RequestException(RequestException.ErrorCode.UnexpectedEndOfStream);
        if (!request.resentAfterEndOfStream) {
          DiagnosticLog.logSevereDetail("RequestManager", request.requestName + " :: " + requestException.getFullMessage());

          request.resentAfterEndOfStream = true;
          pendingRequests.remove(request);

          request.sendRequest();
          return;
        }
      }
    }

    DiagnosticLog.logSevereDetail("RequestManager", request.requestName + " :: " + requestException.getFullMessage() + " :: " + requestException);

    Intent broadcast = new Intent(request.requestName);
    broadcast.putExtra("success", false);
    broadcast.putExtra("requestType", request.requestName);
    broadcast.putExtra("errorCode", requestException.errorCode);
    broadcast.putExtra("errorMessage", requestException.getDescription());

    //Always try to relog when the login data is invalid!
    if (requestException.errorCode == RequestException.ErrorCode.InvalidLoginData) {
      if (!request.requestName.equals("LOGINCHECK")) {

        if (!relogInProgress.get()) {
          final Calendar currentTime = new GregorianCalendar();
          Calendar cooldown = new GregorianCalendar();
          cooldown.setTimeInMillis(relogCooldownUntil.get());
          if (currentTime.after(cooldown) || request.sessionTimedOut) {
            request.sessionTimedOut = false;

            cancelAllRequests();
            relogInProgress.set(true);
            relogCooldownUntil.set(currentTime.getTimeInMillis() + 30000); //We don't want to relog more than once in 30 seconds


            new StartPageDispatchRequest().sendRequest();
          } else {
            broadcast.putExtra("errorCode", RequestException.ErrorCode.TooManyRelogs);
            broadcast.putExtra("errorMessage", context.getString(R.string.alert_too_many_relogs));

            DiagnosticLog.logInfoDetail("RequestManager", "TooManyRelogs in short amount of time.");
            cancelAllRequests();
            pendingRequests.clear();
          }
        }
      } else if (request.accessDenied) {
        //resend the login check request
        pendingRequests.remove(request);
        request.sendRequest();
      } else {
        relogInProgress.set(false);
        cancelAllRequests();
        pendingRequests.clear();
      }
    }

    //If we are currently waiting for the relog to happen, don't queue anything except for these
    //errors.
    if (relogInProgress.get() && !(requestException.errorCode == RequestException.ErrorCode.RequirePasswordChange ||
            requestException.errorCode == RequestException.ErrorCode.ReenterPassword)) {
      return;
    }

    pendingRequests.remove(request);
    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
  }

  /**
   * Handle all successful requests centrally and send Broadcasts back to
   * the activities.
   * @param request the request that caused this success
   * @param response the data in the response
   */
  public void handleSuccess(final CampusNetRequest request, final Object response) {
    DiagnosticLog.logWarning("RequestManager | " + request.requestName + " - sucsessfull.");

    pendingRequests.remove(request);

    if (relogInProgress.get() && request.requestName.equals("STARTPAGE_DISPATCH")) {
      //We can continue (and finalize) the Login process!

      new LoginCheckRequest().sendRequest();
      return;
    }

    if (request.requestName.equals("LOGINCHECK")) {
      DiagnosticLog.logInfoDetail("RequestManager", "Login/Relog successfull.");

      relogInProgress.set(false);

     for (int i = pendingRequests.size() - 1; i >= 0; i--) {
        //issue all pending requests in reversed order, so that they get added to the queue
        //in the correct order

        CampusNetRequest pending = pendingRequests.get(i);

        pendingRequests.remove(i);
        pending.sendRequest();
      }
    }

    prefs.edit().putBoolean("passwordChangeRequired", false).apply();

    Intent broadcast = new Intent(request.requestName);
    broadcast.putExtra("success", true);
    broadcast.putExtra("requestType", request.requestName);
    if (response != null)
      broadcast.putExtra("response", (Serializable) response);

    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
  }

  /**
   * A simple function that clears any active request and token.
   * THIS SHOULD BE USED IN A USER LOGOUT SCENARIO!
   */
  public void reset() {
    pendingRequests.clear();
    cancelAllRequests();

    relogInProgress.set(false);
    relogCooldownUntil = new AtomicLong(0);

    CookieHandler.setDefault(new CookieManager());
  }
}
