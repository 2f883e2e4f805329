package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.network.RequestManager;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.state.AppState;
import standin.CampusStandIn;

/** Test support: the campus stand-in server on localhost:8443, and the app's singletons made anew for each test's application. */
public final class CampusServer {
  private static CampusStandIn server;

  private CampusServer() {
  }

  /** Starts the stand-in once for the test JVM; later calls reset its data, sessions and tokens. */
  public static synchronized CampusStandIn fresh() throws Exception {
    if (server != null) {
      server.reset();
    }
    // Another test run on this machine may hold the port for a while: wait for it.
    for (int tries = 0; server == null; tries++) {
      try {
        server = CampusStandIn.start(8443);
      } catch (BindException e) {
        if (tries == 900) {
          throw e;
        }
        Thread.sleep(1000);
      }
    }
    resetSingletons();
    AppState.isLogoutPending = false;
    return server;
  }

  /** Runs the main looper until the condition holds (at most 20 s). */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Robolectric gives each test a new application; singletons built for an earlier one are dropped. */
  public static void resetSingletons() throws Exception {
    // Requests and tasks that an earlier test left running would reach this test's app: end them first.
    Field requests = RequestManager.class.getDeclaredField("instance");
    requests.setAccessible(true);
    RequestManager manager = (RequestManager) requests.get(null);
    if (manager != null) {
      manager.cancelAllRequests();
      manager.getRequestQueue().stop();
      // A dispatcher still parsing an answer would write to the database after its manager is dropped.
      Field dispatchers = RequestQueue.class.getDeclaredField("mDispatchers");
      dispatchers.setAccessible(true);
      for (Thread dispatcher : (Thread[]) dispatchers.get(manager.getRequestQueue())) {
        dispatcher.join(20000);
      }
    }
    // FileProvider keeps the paths of the first test's application.
    Field paths = FileProvider.class.getDeclaredField("sCache");
    paths.setAccessible(true);
    ((Map<?, ?>) paths.get(null)).clear();
    ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    for (int i = 0; i < 300 && tasks.getActiveCount() > 0; i++) {
      Thread.sleep(100);
    }
    String[][] singletons = {
      {"app.network.RequestManager", "instance"},
      {"app.network.DataSyncManager", "instance"},
      {"app.messages.DatabaseManager", "instance"},
      {"app.background.StudentCardImages", "instance"},
      {"app.network.AuthStateManager", "instance"},
      {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
      {"de.dorsatro.campusnet.CampusNetApplication", "authorizationService"},
      {"app.background.DiagnosticLog", "instance"},
    };
    for (String[] singleton : singletons) {
      try {
        Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
        field.setAccessible(true);
        field.set(null, null);
      } catch (ClassNotFoundException e) {
        // not built yet
      }
    }
  }
}
