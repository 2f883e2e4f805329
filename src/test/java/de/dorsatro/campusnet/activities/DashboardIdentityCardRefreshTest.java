/*
 * Checks that opening the dashboard fetches the identity card and transport ticket images only
 * once their stored update times are old enough. setUp leaves a signed-in student with every other
 * tile's update time set to now; each test then sets the two card times and watches the files the
 * images are written to and those times.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.CampusServer.waitFor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.background.OpenIdTestSignIn;
import app.network.CredentialStore;
import testsupport.CampusServer;

/** The dashboard refreshes the stored card images at most hourly. */
@RunWith(RobolectricTestRunner.class)
public class DashboardIdentityCardRefreshTest {
  private Context context;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
    context = RuntimeEnvironment.getApplication();
    prefs = context.getSharedPreferences("campusNet", Context.MODE_PRIVATE);
    OpenIdTestSignIn.signIn(context, "student", 1001);
    // What a finished login leaves behind, so that the dashboard stays.
    CredentialStore.getInstance().put("username", "student");
    CredentialStore.getInstance().put("password", "stored");
    prefs.edit().putString("actorType", "STD").putString("Last_Accepted_Agreements", "2019-06-18").commit();
    // The other tiles' data counts as fresh: the dashboard sends only the card image requests.
    SharedPreferences.Editor fresh = prefs.edit();
    // IdentityCard_Last_Update and TransportTicket_Last_Update are left out here, so each test
    // sets them itself.
    for (String key : new String[] {"Message_Last_Update", "Appointment_Last_Update", "Event_Last_Update", "Exam_Last_Update",
        "Miscellaneous_Last_Update", "Canteen_Last_Update", "NewsItem_Last_Update"}) {
      fresh.putLong(key, System.currentTimeMillis());
    }
    fresh.commit();
  }

  /**
   * The file an image is written to, by name, in the app's files folder.
   */
  private File stored(String name) {
    return new File(context.getFilesDir(), name);
  }

  @Test
  public void imagesAreRefreshedWhenTheLastUpdateIsAnHourOld() throws Exception {
    // Two hours back lies past the hourly limit, so building the dashboard must store all three
    // image files and move both times forward.
    long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000L;
    prefs.edit().putLong("IdentityCard_Last_Update", twoHoursAgo).putLong("TransportTicket_Last_Update", twoHoursAgo).commit();
    Robolectric.buildActivity(DashboardActivity.class).setup();
    waitFor(() -> stored("StudentCardKey").exists() && stored("StudentQrCodeKey").exists() && stored("StudentPublicTransportKey").exists()
        && prefs.getLong("IdentityCard_Last_Update", 0) > twoHoursAgo && prefs.getLong("TransportTicket_Last_Update", 0) > twoHoursAgo);
  }

  @Test
  public void imagesAreNotRefreshedWithinTheHour() throws Exception {
    // Half an hour back lies inside the hour; pausing and resuming runs the resume path a second
    // time, and neither pass may fetch.
    long halfAnHourAgo = System.currentTimeMillis() - 1800 * 1000L;
    prefs.edit().putLong("IdentityCard_Last_Update", halfAnHourAgo).putLong("TransportTicket_Last_Update", halfAnHourAgo).commit();
    ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
    dashboard.pause().resume();
    // About one second of real time, idling the main looper every 20 ms, gives any request that
    // was sent time to finish and be handled before the absence of the files is checked.
    for (int i = 0; i < 50; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertFalse(stored("StudentCardKey").exists());
    assertFalse(stored("StudentPublicTransportKey").exists());
    // The time stays exactly as set, so nothing overwrote it.
    assertTrue(prefs.getLong("IdentityCard_Last_Update", 0) == halfAnHourAgo);
  }
}
