package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.messages.MessageDao;
import app.network.CredentialStore;
import app.network.DataSyncManager;
import app.network.GetMessagesRequest;
import app.network.LoginCheckRequest;
import app.network.PasswordCipher;
import app.network.StartPageDispatchRequest;

import de.dorsatro.campusnet.models.Message;
import de.dorsatro.campusnet.tuda.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Logs in against the stand-in through the app's own request pipeline, and waits for results. */
final class StandInSession {
  private StandInSession() {
  }

  /** Runs the main looper (and its clock) until the condition holds, at most 20 seconds. */
  static void await(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Sends the request names' results to a list; call {@link #stop} when done. */
  static final class Results extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Results(String... actions) {
      for (String action : actions) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, new IntentFilter(action));
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }

    Intent awaitResult(String action) {
      await(action, () -> find(action) != null);
      return find(action);
    }

    private Intent find(String action) {
      for (Intent intent : received) {
        if (action.equals(intent.getAction())) {
          return intent;
        }
      }
      return null;
    }

    void stop() {
      LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }
  }

  /**
   * Chooses the first server of the stand-in's server list (as server configuration does), stores
   * the credentials as LoginActivity does and sends STARTPAGE_DISPATCH, then LOGINCHECK.
   */
  static void login(String user, String password) throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    JSONObject server = new JSONObject(DataSyncManager.fetchUrl(app.getString(R.string.campusNetServerList)))
        .getJSONArray("list").getJSONObject(0);
    app.getSharedPreferences("campusNet", 0).edit()
        .putString("cnurl", server.getString("url"))
        .putString("cnkey", server.getString("apikey"))
        .commit();
    PasswordCipher cipher = new PasswordCipher(app.getPackageName() + "|" + user);
    CredentialStore.getInstance().put("username", user);
    CredentialStore.getInstance().put("password", cipher.encrypt(password.getBytes()));

    Results results = new Results("STARTPAGE_DISPATCH", "LOGINCHECK");
    new StartPageDispatchRequest().sendRequest();
    assertTrue(results.awaitResult("STARTPAGE_DISPATCH").getBooleanExtra("success", false));
    new LoginCheckRequest().sendRequest();
    assertTrue("login of " + user, results.awaitResult("LOGINCHECK").getBooleanExtra("success", false));
    results.stop();
  }

  /**
   * What the login screen stores once the terms are accepted, and recent update times for the
   * dashboard's other areas, so that it stays in front and refreshes only messages and news.
   */
  static void acceptTermsAndQuietOtherAreas() {
    long now = System.currentTimeMillis();
    android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
        .getSharedPreferences("campusNet", 0).edit()
        .putString("actorType", "STD")
        .putString("Last_Accepted_Agreements", "2019-06-18");
    for (String area : new String[] {"Appointment", "Event", "Exam", "Miscellaneous", "Canteen", "IdentityCard", "TransportTicket"}) {
      editor.putLong(area + "_Last_Update", now);
    }
    editor.commit();
  }

  /** The dashboard's badge for the button with that title, or null when it shows none. */
  static String badge(DashboardActivity dashboard, String title) {
    android.widget.ListView list = dashboard.findViewById(R.id.dashboardListView);
    for (int row = 1; row < list.getAdapter().getCount(); row++) {
      android.view.View view = list.getAdapter().getView(row, null, list);
      int[][] sides = {{R.id.dashboardButtonTitleLeft, R.id.dashboardButtonBadgeLeft},
          {R.id.dashboardButtonTitleRight, R.id.dashboardButtonBadgeRight}};
      for (int[] side : sides) {
        android.widget.TextView text = view.findViewById(side[0]);
        if (title.equals(text.getText().toString())) {
          android.widget.TextView badge = view.findViewById(side[1]);
          return badge.getVisibility() == android.view.View.VISIBLE ? badge.getText().toString() : null;
        }
      }
    }
    throw new AssertionError("no dashboard button " + title);
  }

  /** Fetches the logged-in user's messages from the stand-in into the local store. */
  static void fetchMessages() {
    Results results = new Results("GETMESSAGES");
    new GetMessagesRequest().sendRequest();
    assertTrue(results.awaitResult("GETMESSAGES").getBooleanExtra("success", false));
    results.stop();
  }

  /**
   * Pulls to refresh, leaves the screen until the result has been sent, and returns: the indicator
   * is off, and the next pull sends the request again.
   */
  static <T extends android.app.Activity & SwipeRefreshLayout.OnRefreshListener> void refreshWhileLeft(
      ActivityController<T> screen, int refreshId, String action) {
    Results results = new Results(action);
    SwipeRefreshLayout refresh = screen.get().findViewById(refreshId);
    screen.get().onRefresh();
    screen.pause();
    results.awaitResult(action);
    screen.resume();
    assertFalse(refresh.isRefreshing());
    screen.get().onRefresh();
    assertTrue(refresh.isRefreshing());
    await(action + " again", () -> results.received.size() == 2);
    results.stop();
  }

  static ArrayList<Message> stored(String folder) {
    MessageDao dao = new MessageDao(RuntimeEnvironment.getApplication());
    dao.open();
    ArrayList<Message> messages = dao.getMessages(folder, null);
    dao.close();
    return messages;
  }

  static Message stored(String folder, String subject) {
    for (Message message : stored(folder)) {
      if (message.subject.equals(subject)) {
        return message;
      }
    }
    return null;
  }
}
