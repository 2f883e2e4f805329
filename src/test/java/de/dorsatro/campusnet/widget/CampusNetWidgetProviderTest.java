/*
 * Checks the home-screen widget's appointment list and what a tap on a row does. Appointments are
 * written straight into the database, and the RemoteViewsFactory is taken from
 * AppointmentWidgetService as a widget host would take it. Each row's RemoteViews is applied into
 * a real view so its texts and visibilities can be read. The tap test creates a widget with the
 * shadow AppWidgetManager and gives its list an adapter backed by the factory. It then clicks a
 * row and follows the started intent through DashboardActivity to AppointmentsActivity. The
 * helpers are package-visible statics, so other classes in the package can reuse them.
 */
package de.dorsatro.campusnet.widget;

import static de.dorsatro.campusnet.activities.DashboardTestSupport.allRefreshedNow;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.app;
import de.dorsatro.campusnet.activities.DashboardTestSupport;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.logIn;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import app.messages.AppointmentDao;
import de.dorsatro.campusnet.activities.AppointmentsActivity;
import de.dorsatro.campusnet.activities.DashboardActivity;
import de.dorsatro.campusnet.models.Appointment;
import de.dorsatro.campusnet.tuda.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.CampusServer;

/** The home-screen widget: its rows from the database and a tap on a row. */
@RunWith(RobolectricTestRunner.class)
public class CampusNetWidgetProviderTest {

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
  }

  /**
   * Inserts an appointment dayOffset days from now at hour:minute, ending one minute later. For
   * example, 23 and 58 give 23:58 to 23:59, the times the first test checks.
   */
  static void insert(String id, int dayOffset, int hour, int minute, String name, String type, String room) {
    Appointment appointment = new Appointment();
    appointment.appointment_id = id;
    appointment.fromDate.add(Calendar.DAY_OF_MONTH, dayOffset);
    appointment.fromDate.set(Calendar.HOUR_OF_DAY, hour);
    appointment.fromDate.set(Calendar.MINUTE, minute);
    // Seconds are zeroed so the start and end read as whole minutes; milliseconds keep the current
    // value.
    appointment.fromDate.set(Calendar.SECOND, 0);
    appointment.toDate = (Calendar) appointment.fromDate.clone();
    appointment.toDate.add(Calendar.MINUTE, 1);
    appointment.name = name;
    appointment.typeName = type;
    appointment.room = room;
    AppointmentDao dao = new AppointmentDao(app());
    dao.open();
    dao.insert(appointment);
    dao.release();
  }

  /** Three appointments: one late today, a lecture and an exam tomorrow, and one in two days. */
  static void insertWeek() {
    // Only the late entry falls today. Tomorrow's lecture has an empty room, which the "No room
    // specified" check relies on. The last entry falls outside today and tomorrow.
    insert("T-late", 0, 23, 58, "Late lecture", "course", "Hall 1");
    insert("T-tomorrow", 1, 10, 0, "Algorithms", "course", "");
    insert("T-exam", 1, 12, 30, "Algorithms exam", "exam", "Hall 2");
    insert("T-later", 2, 8, 0, "Databases", "course", "Hall 3");
  }

  /** The factory as the widget host gets it from the widget's service. */
  static RemoteViewsService.RemoteViewsFactory factory() {
    // onDataSetChanged is called once, as a host would call it, before the factory is handed out.
    RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(AppointmentWidgetService.class)
        .onGetViewFactory(new Intent(app(), AppointmentWidgetService.class));
    factory.onDataSetChanged();
    return factory;
  }

  static View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
    // Applying the RemoteViews into a FrameLayout turns the row into a real view whose children
    // can be found by id.
    return factory.getViewAt(position).apply(app(), new FrameLayout(app()));
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void theWidgetListsTodaysAndTomorrowsAppointmentsUnderTheirHeaders() {
    insertWeek();

    RemoteViewsService.RemoteViewsFactory factory = factory();

    // Three rows: the late lecture today and both of tomorrow's, while the one in two days is left
    // out.
    assertEquals(3, factory.getCount());
    View late = row(factory, 0);
    // Here the date header is hidden on today's row, shown as "Tomorrow" on the first row for
    // tomorrow, and hidden again on the exam that follows it.
    assertEquals(View.GONE, late.findViewById(R.id.datelayout).getVisibility());
    assertEquals("Late lecture", text(late, R.id.txtName));
    assertEquals("23:58", text(late, R.id.txt_startTime));
    assertEquals("23:59", text(late, R.id.txt_endTime));
    // txtType shows the room for a course. It shows "No room specified" when the room is empty,
    // and "Exam, " before the room for an exam, whose exam indicator is also visible.
    assertEquals("Hall 1", text(late, R.id.txtType));
    View tomorrow = row(factory, 1);
    assertEquals(View.VISIBLE, tomorrow.findViewById(R.id.datelayout).getVisibility());
    assertEquals("Tomorrow", text(tomorrow, R.id.txtHeaderDate));
    assertEquals("No room specified", text(tomorrow, R.id.txtType));
    assertEquals(View.INVISIBLE, tomorrow.findViewById(R.id.examIndicator).getVisibility());
    View exam = row(factory, 2);
    assertEquals(View.GONE, exam.findViewById(R.id.datelayout).getVisibility());
    assertEquals(View.VISIBLE, exam.findViewById(R.id.examIndicator).getVisibility());
    assertEquals("Exam, Hall 2", text(exam, R.id.txtType));
  }

  @Test
  public void tappingARowOpensThatAppointmentThroughTheDashboard() throws Exception {
    logIn("student", "student");
    allRefreshedNow();
    insertWeek();
    AppWidgetManager manager = AppWidgetManager.getInstance(app());
    // createWidget inflates the widget layout for the provider, and getViewFor returns that view
    // so the list inside it can be reached.
    int widgetId = shadowOf(manager).createWidget(CampusNetWidgetProvider.class, R.layout.widget_campusnet);
    ListView list = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.contentLayout);
    final RemoteViewsService.RemoteViewsFactory factory = factory();
    // What the host does with the widget's remote adapter: one row view per factory row, each
    // marked as a collection row.
    list.setAdapter(new BaseAdapter() {
      @Override
      public int getCount() {
        return factory.getCount();
      }

      @Override
      public Object getItem(int position) {
        // Nothing in this test reads items, so no item object is needed.
        return null;
      }

      @Override
      public long getItemId(int position) {
        return factory.getItemId(position);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        RemoteViews row = factory.getViewAt(position);
        // The collection-child flag makes any click fill-in intent set on the row take effect,
        // which the tap below relies on.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return row.apply(parent.getContext(), parent);
      }
    });
    // The list creates child views only once it is measured and laid out. Without that,
    // getChildAt(2) would have no view to click.
    list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 400, 1000);

    // Position 2 is the exam row, so the opened link must name T-exam.
    list.performItemClick(list.getChildAt(2), 2, factory.getItemId(2));

    // The intent is read from the application's shadow, which is where the tap's started activity
    // is recorded.
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(DashboardActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("campusnet://appointments/T-exam", opened.getStringExtra("link"));
    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, opened).setup().get();
    // Lets the dashboard handle the link before its next started activity is read.
    DashboardTestSupport.settle();
    Intent appointment = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(AppointmentsActivity.class.getName(), appointment.getComponent().getClassName());
    // The dashboard passes the appointment id from the link on as navigationPath.
    assertEquals("T-exam", appointment.getStringExtra("navigationPath"));
  }
}
