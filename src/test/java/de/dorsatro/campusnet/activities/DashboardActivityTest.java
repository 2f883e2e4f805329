/*
 * Checks the dashboard screen. It covers the order of the button list, merged from the saved and
 * configured orders; the badge counts taken from the local database; the refresh of stale data on
 * resume; what a tap or a deep link opens; and where the app routes when not logged in, when the
 * terms are not accepted or when a password change is required. Most tests call logIn and
 * allRefreshedNow first, so only what each test then sets up changes the outcome. launch returns
 * the controller so a test can pause and resume. Started activities are read back from the
 * Robolectric shadow's queue.
 */
package de.dorsatro.campusnet.activities;

import static de.dorsatro.campusnet.activities.DashboardTestSupport.allRefreshedNow;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.app;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.findText;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.logIn;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.prefs;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.DashboardAdapter;
import app.messages.AppointmentDao;
import app.messages.MessageDao;
import app.messages.NewsFeedDao;
import app.messages.NewsItemDao;
import de.dorsatro.campusnet.models.Appointment;
import de.dorsatro.campusnet.models.Message;
import de.dorsatro.campusnet.models.NewsItem;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.ModalPasswordDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import testsupport.CampusServer;

/** Dashboard: button order, badges, refresh on resume, buttons, deep links and routing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DashboardActivityTest {

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
  }

  /**
   * DashboardTestSupport.settle() runs after setup, so the checks see the state after start-up
   * work.
   */
  private static ActivityController<DashboardActivity> launch(Intent intent) {
    ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
    DashboardTestSupport.settle();
    return controller;
  }

  private static ActivityController<DashboardActivity> launch() {
    return launch(new Intent(app(), DashboardActivity.class));
  }

  /**
   * The title TextView sits directly inside its button, so its parent is the view that takes taps
   * and holds the badges.
   */
  private static View button(Activity activity, String title) {
    TextView titleView = findText(activity.getWindow().getDecorView(), title);
    assertNotNull("no button " + title, titleView);
    return (View) titleView.getParent();
  }

  /**
   * A button holds its badge on either the left or the right, so the left id is tried first; a
   * hidden badge is reported as an empty string.
   */
  private static String badge(Activity activity, String title) {
    View button = button(activity, title);
    TextView badge = button.findViewById(R.id.dashboardButtonBadgeLeft);
    if (badge == null) {
      badge = button.findViewById(R.id.dashboardButtonBadgeRight);
    }
    return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
  }

  /**
   * Sends a down event and then an up event at (1,1), so the view goes through its touch handling
   * instead of a direct performClick.
   */
  private static void tap(View view) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
  }

  private static Intent nextStarted(Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }

  /**
   * Empties the started-activity queue so that the next read sees only what the following tap
   * starts, not what launch opened.
   */
  private static void forgetStarted(Activity activity) {
    while (shadowOf(activity).getNextStartedActivity() != null) {
      // drained
    }
  }

  @Test
  public void buttonsFollowTheSavedOrderMergedWithTheConfiguredOne() {
    // Retired is not a configured button and is dropped; configured buttons missing from the saved
    // list follow the saved ones in configured order.
    prefs().edit().putString("dashboardButtonOrder", "Settings,Messages,Retired,").commit();

    DashboardActivity activity = launch().get();

    DashboardAdapter adapter = (DashboardAdapter) ((ListView) activity.findViewById(R.id.dashboardListView)).getAdapter();
    List<String> titles = new ArrayList<>();
    // Walks the adapter until getItem returns null, which this loop treats as the end of the list.
    for (int i = 0; adapter.getItem(i) != null; i++) {
      titles.add(adapter.getItem(i).title);
    }
    assertEquals(Arrays.asList("Settings", "Messages", "News", "Appointments", "Exams", "Courses", "Canteens",
        "Identity cards", "Imprint\nPrivacy policy", "Miscellaneous"), titles);
    // The merged order is written back as keys rather than titles, each followed by a comma; for
    // example, Events is shown as Courses and Lunch as Canteens.
    assertEquals("Settings,Messages,News,Appointments,Exams,Events,Lunch,IdentityCard,Imprint,Miscellaneous,",
        prefs().getString("dashboardButtonOrder", ""));
  }

  @Test
  public void badgesCountTodaysAppointmentsUnreadMessagesAndUnreadNewsFromTheDatabase() throws Exception {
    logIn("student", "student");
    allRefreshedNow();
    MessageDao messages = new MessageDao(app());
    messages.open();
    for (int i = 1; i <= 3; i++) {
      Message message = new Message();
      message.messageId = "m" + i;
      message.folder = "inbox";
      // Messages 1 and 2 are unread and message 3 is read, so the Messages badge should show 2.
      message.unread = i != 3;
      message.personFrom = "Lecturer";
      message.subject = "Subject " + i;
      message.body = "Body";
      message.dateAndTime = Calendar.getInstance();
      messages.insertMessage(message);
    }
    messages.close();
    AppointmentDao appointments = new AppointmentDao(app());
    appointments.open();
    Appointment appointment = new Appointment();
    appointment.appointment_id = "A1";
    // The end time is set to 23:59 on the date already in toDate, so this appointment gives the
    // Appointments badge its count of 1.
    appointment.toDate.set(Calendar.HOUR_OF_DAY, 23);
    appointment.toDate.set(Calendar.MINUTE, 59);
    appointment.name = "Lecture";
    appointment.typeName = "course";
    appointments.insert(appointment);
    appointments.release();
    NewsFeedDao feeds = new NewsFeedDao(app());
    feeds.open();
    feeds.createFeed("https://localhost:8443/news/campus.xml", true);
    int feedId = feeds.getByLink("https://localhost:8443/news/campus.xml").id;
    feeds.close();
    NewsItemDao news = new NewsItemDao(app());
    news.open();
    for (int i = 1; i <= 2; i++) {
      NewsItem item = new NewsItem();
      item.title = "News " + i;
      item.link = "https://localhost:8443/news/" + i;
      item.content = "Content";
      item.strippedContent = "Content";
      // Only item 1 is unread, so the News badge should show 1.
      item.read = i == 2;
      item.date = Calendar.getInstance();
      item.newsFeedId = feedId;
      news.insert(item);
    }
    news.close();

    DashboardActivity activity = launch().get();

    assertEquals("2", badge(activity, "Messages"));
    assertEquals("1", badge(activity, "Appointments"));
    assertEquals("1", badge(activity, "News"));
    // No exams were stored, so that badge is hidden.
    assertEquals("", badge(activity, "Exams"));
  }

  @Test
  public void resumeRefreshesStaleMessagesAndAppointmentsFromTheStandIn() throws Exception {
    logIn("student", "student");
    allRefreshedNow();
    // Zeroing these two update times makes messages and appointments stale, so starting the screen
    // must fetch them while the other data stays fresh.
    prefs().edit().putLong("Message_Last_Update", 0).putLong("Appointment_Last_Update", 0).commit();

    DashboardActivity activity = launch().get();

    // waitFor keeps running the looper until the fetched messages show as a badge of 2.
    waitFor(() -> badge(activity, "Messages").equals("2"));
    waitFor(() -> prefs().getLong("Appointment_Last_Update", 0) > 0);
    AppointmentDao appointments = new AppointmentDao(app());
    appointments.open();
    // T100 can only have been stored by the fetch from CampusServer, since the test inserted no
    // appointments.
    assertNotNull(appointments.findById("T100"));
    appointments.release();
  }

  @Test
  public void aButtonOpensItsScreen() throws Exception {
    logIn("student", "student");
    allRefreshedNow();
    DashboardActivity activity = launch().get();
    forgetStarted(activity);

    tap(button(activity, "Messages"));

    assertEquals(MessagesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
  }

  @Test
  public void imprintOpensTheWebPageFromTheAssets() throws Exception {
    logIn("student", "student");
    allRefreshedNow();
    DashboardActivity activity = launch().get();
    forgetStarted(activity);

    tap(button(activity, "Imprint\nPrivacy policy"));

    Intent page = nextStarted(activity);
    assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
    assertEquals("Imprint and privacy policy", page.getStringExtra("HeaderTitle"));
    // Starts the web screen with the intent that was captured, to check the page it actually loads
    // as data with a base URL.
    WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
    String shown = shadowOf((WebView) web.findViewById(R.id.webView_content)).getLastLoadDataWithBaseURL().data;
    assertTrue(shown, shown.contains("<h2>Imprint</h2>"));
    assertTrue(shown, shown.contains("<h2>Data provided by</h2>"));
    assertTrue(shown, shown.startsWith("<!DOCTYPE html>"));
  }

  @Test
  public void aLinkOpensItsScreenWithItsNavigationPathOnce() throws Exception {
    logIn("student", "student");
    allRefreshedNow();
    // A deep link in the link extra, which should open the exams screen with E-17 as its
    // navigation path.
    Intent intent = new Intent(app(), DashboardActivity.class).putExtra("link", "campusnet://exams/E-17");

    ActivityController<DashboardActivity> controller = launch(intent);

    Intent opened = nextStarted(controller.get());
    assertEquals(ExamsActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("E-17", opened.getStringExtra("navigationPath"));
    // Pausing and resuming must not open the linked screen a second time.
    controller.pause().resume();
    assertNull(nextStarted(controller.get()));
  }

  @Test
  public void withoutLoginTheServerConfigurationOpens() {
    // No logIn here, so the first screen started is the server configuration.
    DashboardActivity activity = launch().get();

    assertEquals(ServerConfigurationActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
  }

  @Test
  public void termsNotAcceptedOpenTheTerms() throws Exception {
    logIn("student", "student");
    // A stored acceptance that does not match what the app requires sends the user to the terms,
    // with the toolbar shown.
    prefs().edit().putString("Last_Accepted_Agreements", "2018-01-01").commit();

    DashboardActivity activity = launch().get();

    Intent next = nextStarted(activity);
    assertEquals(TermsOfUseActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(next.getBooleanExtra("showToolbar", false));
  }

  @Test
  public void aRequiredPasswordChangeOpensThePasswordDialog() throws Exception {
    logIn("student", "student");
    // This flag alone, after login, makes the dashboard start the password dialog as an activity.
    prefs().edit().putBoolean("passwordChangeRequired", true).commit();

    DashboardActivity activity = launch().get();

    Intent next = nextStarted(activity);
    assertEquals(ModalPasswordDialog.class.getName(), next.getComponent().getClassName());
    assertEquals(app().getString(R.string.modal_password_text_idsrv), next.getStringExtra("message"));
  }
}
