/*
 * Drives the appointments screens under Robolectric against a server reset before each test.
 * startWithData logs in as a student, launches the activity, advances the main looper so the
 * refresh started on launch runs, and waits until six appointments are listed; most tests begin
 * there. The tests cover date headers and scrolling, search, the twelve-hour refresh rule, the
 * month grid, the details screen and its materials link, deep links by navigationPath, and the
 * map's marker and camera. Small helpers render rows, read texts, find positions by appointment
 * id, and find calendar cells relative to today.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.background.CalendarDay;
import app.calendar.ui.CalendarView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.dorsatro.campusnet.models.Appointment;
import de.dorsatro.campusnet.tuda.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.CampusServer;

/** The appointments list, month calendar, details, deep link and map. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsActivityTest {

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
  }

  /** Starts the screen logged in as student; its refresh on start fetches the appointments. */
  private static AppointmentsActivity startWithData(Intent intent) throws Exception {
    ClassicLogin.as("student", "STD");
    AppointmentsActivity activity = Robolectric.buildActivity(AppointmentsActivity.class, intent).setup().get();
    // Advancing the main looper by 600 ms lets delayed start-up work run before the adapter is
    // polled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    ListView list = activity.findViewById(R.id.listAppointment);
    // Six is the full set of appointments listed in the first test's comment.
    ClassicLogin.waitFor(() -> list.getAdapter().getCount() == 6);
    return activity;
  }

  private static View row(ListView list, int position) {
    // Asks the adapter for a new row view without a convert view, so it also works for positions
    // that are not laid out on screen.
    return list.getAdapter().getView(position, null, list);
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  private static int positionOf(ListView list, String id) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Matches on appointment_id, so tests do not depend on the sort order.
      if (((Appointment) list.getAdapter().getItem(i)).appointment_id.equals(id)) {
        return i;
      }
    }
    // Fails with the missing id instead of returning an invalid position.
    throw new AssertionError("no appointment " + id);
  }

  @Test
  public void listShowsTheAppointmentsUnderDateHeadersScrolledToToday() throws Exception {
    AppointmentsActivity activity = startWithData(new Intent());
    ListView list = activity.findViewById(R.id.listAppointment);

    // yesterday, today 10:00, today 14:00, tomorrow, in two days, the exam in a week
    assertEquals("Introduction to Algorithms", text(row(list, 0), R.id.txt_title));
    // A date header shows only on a day's first row: row 1 starts today, row 2 is today's second
    // appointment and hides the header, and row 3 starts tomorrow.
    assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.datelayout).getVisibility());
    assertEquals(View.GONE, row(list, 2).findViewById(R.id.datelayout).getVisibility());
    assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.datelayout).getVisibility());
    // Several rooms are joined with a semicolon in one text.
    assertEquals("Room 2.101;Room 2.102", text(row(list, 2), R.id.txt_location));
    // For the exam, the location text starts with the type, then a comma, then the rooms.
    assertEquals("Exam, Lecture Hall 1;Lecture Hall 2", text(row(list, 5), R.id.txt_location));
    assertEquals(View.VISIBLE, row(list, 5).findViewById(R.id.examIndicator).getVisibility());
    // On opening, the list is scrolled to today's first appointment at position 1, not to
    // yesterday's at position 0.
    assertEquals(1, list.getFirstVisiblePosition());

    // Scrolls away to the exam first, so the Today button must bring the list back to position 1.
    list.setSelection(5);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    shadowOf(activity).clickMenuItem(R.id.btnToday);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(1, list.getFirstVisiblePosition());
  }

  @Test
  public void searchFiltersByName() throws Exception {
    AppointmentsActivity activity = startWithData(new Intent());
    ListView list = activity.findViewById(R.id.listAppointment);
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
    search.expandActionView();
    ((SearchView) search.getActionView()).setQuery("English", false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    assertEquals(1, list.getAdapter().getCount());
    assertEquals("Technical English", text(row(list, 0), R.id.txt_title));

    // Collapsing the search view must restore all six entries.
    search.collapseActionView();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(6, list.getAdapter().getCount());
  }

  @Test
  public void refreshesOnStartOnlyAfterTwelveHoursAndOnPull() throws Exception {
    ClassicLogin.as("student", "STD");
    // A last update one minute ago is within twelve hours, so the start-up refresh is skipped and
    // the list stays empty. commit writes synchronously, so the value is stored before the
    // activity reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences("campusNet", Context.MODE_PRIVATE).edit()
        .putLong("Appointment_Last_Update", System.currentTimeMillis() - 60_000).commit();
    AppointmentsActivity activity = Robolectric.buildActivity(AppointmentsActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    ListView list = activity.findViewById(R.id.listAppointment);
    androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshAppointments);
    assertFalse(refresh.isRefreshing());
    assertEquals(0, list.getAdapter().getCount());

    // A manual refresh ignores the timestamp: the refresh indicator shows at once and clears once
    // the six entries arrive.
    activity.onRefresh();
    assertTrue(refresh.isRefreshing());
    ClassicLogin.waitFor(() -> list.getAdapter().getCount() == 6);
    assertFalse(refresh.isRefreshing());
  }

  @Test
  public void monthViewMarksDaysListsATappedDayAndChangesMonth() throws Exception {
    AppointmentsActivity activity = startWithData(new Intent());
    ListView list = activity.findViewById(R.id.listAppointment);
    Spinner spinner = activity.findViewById(R.id.spinner);
    // Spinner item 1 switches to the month view; item 0 is the list view, which the last test
    // returns to.
    spinner.setSelection(1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    // The calendar view is the first child of calendarlayout.
    LinearLayout calendarLayout = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(R.id.calendarlayout)).getChildAt(0);
    assertEquals(View.VISIBLE, calendarLayout.getVisibility());
    Calendar today = Calendar.getInstance();
    TextView header = activity.findViewById(R.id.txtHeaderYearMonth);
    assertEquals(monthHeader(today), header.getText().toString());
    // today's list: the lecture and the exercise group
    assertEquals(2, list.getAdapter().getCount());

    GridView grid = activity.findViewById(R.id.calendar_grid);
    // Today has appointments, so its cell shows a dot.
    assertEquals(View.VISIBLE, cell(grid, today, 0).findViewById(R.id.imgDot).getVisibility());
    // The day three days away has no appointment. If today plus 3 falls into the next month, the
    // cell three days back is used instead, so the cell stays in the shown month. On the 30th of a
    // 31-day month, for example, today plus 3 is the 2nd of the next month, so the 27th is
    // checked.
    int free = inShownMonth(today, 3) ? 3 : -3;
    assertEquals(View.INVISIBLE, cell(grid, today, free).findViewById(R.id.imgDot).getVisibility());

    // Tomorrow holds Technical English and yesterday Introduction to Algorithms; whichever of the
    // two lies in the shown month is tapped, so the single listed name depends on the date.
    boolean tomorrow = inShownMonth(today, 1);
    cell(grid, today, tomorrow ? 1 : -1).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(1, list.getAdapter().getCount());
    assertEquals(tomorrow ? "Technical English" : "Introduction to Algorithms",
        ((Appointment) list.getAdapter().getItem(0)).name);

    // Next and then previous twice leaves the view one month before today's month.
    activity.findViewById(R.id.imgNextMonth).performClick();
    Calendar next = Calendar.getInstance();
    next.set(Calendar.DAY_OF_MONTH, 1);
    next.add(Calendar.MONTH, 1);
    assertEquals(monthHeader(next), header.getText().toString());
    activity.findViewById(R.id.imgPrevMonth).performClick();
    activity.findViewById(R.id.imgPrevMonth).performClick();
    Calendar previous = Calendar.getInstance();
    previous.set(Calendar.DAY_OF_MONTH, 1);
    previous.add(Calendar.MONTH, -1);
    assertEquals(monthHeader(previous), header.getText().toString());
  }

  private static String monthHeader(Calendar month) {
    // Uses the default locale, so the screen must format its header in the same locale for the
    // comparison to hold.
    return month.getDisplayName(Calendar.MONTH, Calendar.LONG, java.util.Locale.getDefault()) + " " + month.get(Calendar.YEAR);
  }

  private static boolean inShownMonth(Calendar today, int offset) {
    // Cloned so that add does not move the caller's today.
    Calendar day = (Calendar) today.clone();
    day.add(Calendar.DATE, offset);
    // Comparing the month alone is enough, since an offset of a few days cannot land in the same
    // month of another year.
    return day.get(Calendar.MONTH) == today.get(Calendar.MONTH);
  }

  /** The laid-out grid cell of today plus offset days. */
  private static View cell(GridView grid, Calendar today, int offset) {
    Calendar day = (Calendar) today.clone();
    day.add(Calendar.DATE, offset);
    for (int i = 0; i < grid.getAdapter().getCount(); i++) {
      CalendarDay item = (CalendarDay) grid.getAdapter().getItem(i);
      if (item.year == day.get(Calendar.YEAR) && item.month == day.get(Calendar.MONTH)
          && item.day == day.get(Calendar.DAY_OF_MONTH)) {
        // Grid children exist only for laid-out cells, so the adapter index is shifted by the
        // first visible position; a cell off screen gives null and fails the assertion.
        View cell = grid.getChildAt(i - grid.getFirstVisiblePosition());
        assertTrue("cell " + i + " is laid out", cell != null);
        return cell;
      }
    }
    throw new AssertionError("no cell for " + day.getTime());
  }

  @Test
  public void monthGridStartsOnMondayAndKeepsToTheShownMonthAfterTheThirtyFirst() {
    // Started without login or data, and the calendar is built with an empty appointment list.
    AppointmentsActivity activity = Robolectric.buildActivity(AppointmentsActivity.class).setup().get();
    CalendarView calendar = new CalendarView(activity, new ArrayList<>());
    calendar.setDateChangedListener(activity);
    // Selecting 31 January and then moving on one month must show February, not a month past it.
    calendar.setSelectedDate(2025, Calendar.JANUARY, 31);
    calendar.findViewById(R.id.imgNextMonth).performClick();

    assertEquals("February 2025", ((TextView) calendar.findViewById(R.id.txtHeaderYearMonth)).getText().toString());
    GridView grid = calendar.findViewById(R.id.calendar_grid);
    // 1 February 2025 is a Saturday: Monday 27 January to Friday 31 January fill the first week
    CalendarDay first = (CalendarDay) grid.getAdapter().getItem(0);
    assertEquals(Calendar.JANUARY, first.month);
    assertEquals(27, first.day);
    CalendarDay firstOfMonth = (CalendarDay) grid.getAdapter().getItem(5);
    assertEquals(Calendar.FEBRUARY, firstOfMonth.month);
    assertEquals(1, firstOfMonth.day);
    // 28 February is a Friday: 1 and 2 March close the last week
    CalendarDay last = (CalendarDay) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1);
    assertEquals(Calendar.MARCH, last.month);
    assertEquals(2, last.day);
    // The grid holds whole weeks only: days from the neighbouring months pad it to a multiple of
    // seven, here 5 + 28 + 2 = 35 cells.
    assertEquals(0, grid.getAdapter().getCount() % 7);
  }

  @Test
  public void tapOpensDetailsWithTypeAndOneRowPerRoom() throws Exception {
    AppointmentsActivity activity = startWithData(new Intent());
    ListView list = activity.findViewById(R.id.listAppointment);
    int exam = positionOf(list, "T900");
    list.performItemClick(row(list, exam), exam, exam);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(AppointmentDetailsActivity.class.getName(), intent.getComponent().getClassName());

    // The intent captured from the list starts the details screen directly, so the appointment
    // reaches it only through the intent's extras.
    AppointmentDetailsActivity details = Robolectric.buildActivity(AppointmentDetailsActivity.class, intent).setup().get();
    assertEquals("Exam: Introduction to Algorithms", text(details.getWindow().getDecorView(), R.id.txt_appointmentName));
    assertEquals("Dr. Dana Roth", text(details.getWindow().getDecorView(), R.id.txt_instructorName));
    Calendar inAWeek = Calendar.getInstance();
    inAWeek.add(Calendar.DATE, 7);
    // The date reads as weekday, day with a dot, month name and four-digit year, in the default
    // locale.
    assertEquals(new java.text.SimpleDateFormat("EEEE, d. MMMM yyyy").format(inAWeek.getTime()),
        text(details.getWindow().getDecorView(), R.id.txt_date));
    // Times follow the device's 12- or 24-hour setting, so the expected range of 10:00 to 12:00, a
    // week from today, uses the same formatter.
    java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(details);
    inAWeek.set(Calendar.HOUR_OF_DAY, 10);
    inAWeek.set(Calendar.MINUTE, 0);
    String from = time.format(inAWeek.getTime());
    inAWeek.set(Calendar.HOUR_OF_DAY, 12);
    assertEquals(from + " - " + time.format(inAWeek.getTime()), text(details.getWindow().getDecorView(), R.id.txt_time));
    assertEquals(View.VISIBLE, details.findViewById(R.id.typeLayout).getVisibility());
    assertEquals("Exam", text(details.getWindow().getDecorView(), R.id.txt_appointmentType));
    LinearLayout rooms = details.findViewById(R.id.roomLayout);
    // The exam's two rooms give two rows in roomLayout.
    assertEquals(2, rooms.getChildCount());
    assertEquals("Lecture Hall 1", text(rooms.getChildAt(0), R.id.txt_roomString));
    assertEquals("Lecture Hall 2", text(rooms.getChildAt(1), R.id.txt_roomString));
    // The exam has no material row, while the lecture in the next test has one.
    assertEquals(View.GONE, details.findViewById(R.id.relativeMaterial).getVisibility());
  }

  @Test
  public void materialRowOpensTheTimetableMaterials() throws Exception {
    AppointmentsActivity activity = startWithData(new Intent());
    ListView list = activity.findViewById(R.id.listAppointment);
    int lecture = positionOf(list, "T100");
    list.performItemClick(row(list, lecture), lecture, lecture);
    Intent intent = shadowOf(activity).getNextStartedActivity();

    AppointmentDetailsActivity details = Robolectric.buildActivity(AppointmentDetailsActivity.class, intent).setup().get();
    // A plain lecture shows no type row.
    assertEquals(View.GONE, details.findViewById(R.id.typeLayout).getVisibility());
    View material = details.findViewById(R.id.relativeMaterial);
    assertEquals(View.VISIBLE, material.getVisibility());
    material.performClick();
    Intent materials = shadowOf(details).getNextStartedActivity();
    assertEquals(MaterialListActivity.class.getName(), materials.getComponent().getClassName());
    // The materials screen must open for the TIMETABLE object with the appointment's id T100.
    assertEquals("TIMETABLE", materials.getStringExtra("objectType"));
    assertEquals("T100", materials.getStringExtra("objectId"));
  }

  @Test
  public void navigationPathOpensThatAppointment() throws Exception {
    // The first launch fills the data; the second launch, with navigationPath T110, must open that
    // appointment's details right away.
    startWithData(new Intent());
    AppointmentsActivity linked = Robolectric.buildActivity(AppointmentsActivity.class,
        new Intent().putExtra("navigationPath", "T110")).setup().get();
    Intent intent = shadowOf(linked).getNextStartedActivity();
    assertEquals(AppointmentDetailsActivity.class.getName(), intent.getComponent().getClassName());
    Appointment appointment = intent.getParcelableExtra("appointment");
    assertEquals("Algorithms Exercise Group 1", appointment.name);
  }

  @Test
  public void mapShowsAMarkerAndFitsTheCameraOnTheFirstFix() {
    Intent intent = new Intent().putExtra("name", "Lecture Hall 1").putExtra("latitude", "49.8728")
        .putExtra("longitude", "8.6512");
    AppointmentMapActivity activity = Robolectric.buildActivity(AppointmentMapActivity.class, intent).setup().get();
    SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    // A one-element array, so the lambda can hand the map out.
    GoogleMap[] ready = new GoogleMap[1];
    fragment.getMapAsync(map -> ready[0] = map);
    // Lets the asynchronous map callback run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    GoogleMap map = ready[0];

    LatLng place = new LatLng(49.8728, 8.6512);
    assertEquals(1, map.getMarkers().size());
    assertEquals(place, map.getMarkers().get(0).getPosition());
    assertEquals("Lecture Hall 1", map.getMarkers().get(0).getTitle());
    // Before any location fix, the camera centres on the place at zoom 15.
    assertEquals(place, map.getCameraUpdate().target);
    assertEquals(15f, map.getCameraUpdate().zoom, 0f);

    // The first fix refits the camera to bounds holding both the place and the user's position,
    // with 40 pixels of padding.
    map.deliverMyLocation(location(49.8600, 8.6400));
    CameraUpdate fitted = map.getCameraUpdate();
    assertTrue(fitted.bounds.contains(place));
    assertTrue(fitted.bounds.contains(new LatLng(49.8600, 8.6400)));
    assertEquals(40, fitted.padding);

    map.deliverMyLocation(location(48.0, 7.0));
    // A later fix leaves the same CameraUpdate object in place, so only the first fix moves the
    // camera.
    assertTrue(fitted == map.getCameraUpdate());
  }

  private static Location location(double latitude, double longitude) {
    Location location = new Location("gps");
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    return location;
  }

  @Test
  public void aRefreshEndingWhileLeftLetsTheNextPullRefresh() throws Exception {
    ClassicLogin.as("student", "STD");
    // StandInSession.refreshWhileLeft runs the case where the activity is left while a
    // GETAPPOINTMENTS refresh is still running, using the list's SwipeRefreshLayout.
    StandInSession.refreshWhileLeft(Robolectric.buildActivity(AppointmentsActivity.class).setup(),
        R.id.refreshAppointments, "GETAPPOINTMENTS");
  }

  @Test
  public void aRefreshInMonthViewRenewsTheList() throws Exception {
    AppointmentsActivity activity = startWithData(new Intent());
    Spinner spinner = activity.findViewById(R.id.spinner);
    spinner.setSelection(1);
    // Clearing the session and logging in as a different user makes the next refresh fetch a
    // different set of three appointments, so a stale list would fail the count.
    app.network.CredentialStore.getInstance().put("sessionid", "");
    ClassicLogin.as("both", "STD");
    // Set up before onRefresh, so the result it waits for cannot arrive before it exists.
    StandInSession.Results results = new StandInSession.Results("GETAPPOINTMENTS");
    activity.onRefresh();
    results.awaitResult("GETAPPOINTMENTS");
    // Back in the list view, the renewed three entries must show rather than the six from
    // start-up.
    spinner.setSelection(0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(3, ((ListView) activity.findViewById(R.id.listAppointment)).getAdapter().getCount());
  }
}
