/*
 * Checks the widget settings screen against the widget's own data. Appointments are written
 * straight into the database, and the RemoteViewsFactory is taken from AppointmentWidgetService.
 * Each radio button click must store its style number under "WidgetDisplayStyle". The factory's
 * row count, read after onDataSetChanged, must match that style.
 */
package de.dorsatro.campusnet.activities;

import static de.dorsatro.campusnet.activities.DashboardTestSupport.app;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RemoteViewsService;

import app.messages.AppointmentDao;
import de.dorsatro.campusnet.models.Appointment;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.widget.AppointmentWidgetService;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.CampusServer;

/** Settings > Widget: the three display styles. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsActivityTest {

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
  }

  /**
   * Inserts an appointment dayOffset days from now at the given hour, ending at the same moment it
   * starts. Minutes and seconds keep the current time's values.
   */
  private static void insert(String id, int dayOffset, int hour) {
    Appointment appointment = new Appointment();
    appointment.appointment_id = id;
    appointment.fromDate.add(Calendar.DAY_OF_MONTH, dayOffset);
    appointment.fromDate.set(Calendar.HOUR_OF_DAY, hour);
    appointment.toDate = (Calendar) appointment.fromDate.clone();
    appointment.name = id;
    appointment.typeName = "course";
    AppointmentDao dao = new AppointmentDao(app());
    dao.open();
    dao.insert(appointment);
    dao.release();
  }

  @Test
  public void eachStyleIsStoredAndTheWidgetListsItsAppointments() {
    // Two appointments tomorrow and one in two days, none today, so each of the three styles gives
    // a different count.
    insert("tomorrow-9", 1, 9);
    insert("tomorrow-11", 1, 11);
    insert("in-two-days", 2, 9);
    RemoteViewsService.RemoteViewsFactory widget = Robolectric.setupService(AppointmentWidgetService.class)
        .onGetViewFactory(new Intent(app(), AppointmentWidgetService.class));
    WidgetSettingsActivity activity = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
    assertTrue(((RadioButton) activity.findViewById(R.id.rbTodayTomorrowAppointments)).isChecked());

    activity.findViewById(R.id.rbOnlyNextAppointment).performClick();
    // The factory is told the data changed after each click, as a widget host would be, before its
    // count is read.
    widget.onDataSetChanged();
    assertEquals(2, prefs().getInt("WidgetDisplayStyle", -1));
    // Style 2 lists only the next appointment, so exactly one row.
    assertEquals(1, widget.getCount());

    // Style 1 covers today and tomorrow: both appointments tomorrow count and the one in two days
    // does not, giving 2.
    activity.findViewById(R.id.rbTodayTomorrowAppointments).performClick();
    widget.onDataSetChanged();
    assertEquals(1, prefs().getInt("WidgetDisplayStyle", -1));
    assertEquals(2, widget.getCount());

    // Style 0 covers today only, and nothing was inserted for today, giving 0.
    activity.findViewById(R.id.rbTodayAppointments).performClick();
    widget.onDataSetChanged();
    assertEquals(0, prefs().getInt("WidgetDisplayStyle", -1));
    assertEquals(0, widget.getCount());
  }
}
