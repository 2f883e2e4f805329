/*
 * Tests the screen that reorders the dashboard buttons: a test opens the order list, presses the
 * up or down arrow in a row, and then reads the saved order from the dashboardButtonOrder
 * preference and the titles a dashboard lists. Rows are taken from the laid-out children of the
 * ListView, so the list is settled before they are read and after each click.
 */
package de.dorsatro.campusnet.activities;

import static de.dorsatro.campusnet.activities.DashboardTestSupport.allRefreshedNow;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.logIn;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import app.adapter.DashboardAdapter;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import testsupport.CampusServer;

/** Settings > Dashboard: moving buttons up and down. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DashboardButtonOrderActivityTest {
  /**
   * Ten button names in order, each followed by a comma, the last one included; the saved
   * preference keeps this same form.
   */
  private static final String CONFIGURED = "News,Appointments,Exams,Events,Messages,Lunch,IdentityCard,Imprint,Settings,Miscellaneous,";

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
  }

  private static ListView orderList(DashboardButtonOrderActivity activity) {
    DashboardTestSupport.settle();
    return activity.findViewById(R.id.listDashboardOrder);
  }

  /**
   * row counts laid-out children from the top, so it matches the list position only while the list
   * is not scrolled.
   */
  private static void click(ListView list, int row, int buttonId) {
    list.getChildAt(row).findViewById(buttonId).performClick();
    DashboardTestSupport.settle();
  }

  private static List<String> dashboardTitles(DashboardActivity dashboard) {
    DashboardAdapter adapter = (DashboardAdapter) ((ListView) dashboard.findViewById(R.id.dashboardListView)).getAdapter();
    List<String> titles = new ArrayList<>();
    // Reads titles until getItem gives null, without asking the adapter for its count.
    for (int i = 0; adapter.getItem(i) != null; i++) {
      titles.add(adapter.getItem(i).title);
    }
    return titles;
  }

  @Test
  public void upAndDownSwapTwoButtonsAndTheDashboardShowsTheSavedOrder() throws Exception {
    logIn("student", "student");
    allRefreshedNow();
    DashboardActivity open = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    DashboardButtonOrderActivity activity = Robolectric.buildActivity(DashboardButtonOrderActivity.class).setup().get();
    ListView list = orderList(activity);

    // The expected string implies the order News, Appointments, Exams, Events, ... at the start:
    // the up arrow in row 1 swaps the first two, then the down arrow in row 2 swaps Exams and
    // Events.
    click(list, 1, R.id.buttonUp);
    click(list, 2, R.id.buttonDown);

    assertEquals("Appointments,News,Events,Exams,Messages,Lunch,IdentityCard,Imprint,Settings,Miscellaneous,",
        prefs().getString("dashboardButtonOrder", ""));
    List<String> expected = List.of("Appointments", "News", "Courses", "Exams", "Messages", "Canteens", "Identity cards",
        "Imprint\nPrivacy policy", "Settings", "Miscellaneous");
    // The dashboard that was open during the change shows the new order, and so does one built
    // afterwards.
    assertEquals(expected, dashboardTitles(open));
    assertEquals(expected, dashboardTitles(Robolectric.buildActivity(DashboardActivity.class).setup().get()));
  }

  @Test
  public void theFirstButtonDoesNotMoveUpNorTheLastDown() throws Exception {
    prefs().edit().putString("dashboardButtonOrder", CONFIGURED).commit();
    DashboardButtonOrderActivity activity = Robolectric.buildActivity(DashboardButtonOrderActivity.class).setup().get();
    ListView list = orderList(activity);

    // Row 0 is already first and row 9 already last, so both clicks leave the saved order as it
    // was.
    click(list, 0, R.id.buttonUp);
    click(list, 9, R.id.buttonDown);

    assertEquals(CONFIGURED, prefs().getString("dashboardButtonOrder", ""));
    // Index 10 is the footer below the ten button rows.
    View footer = list.getChildAt(10);
    assertEquals(activity.getString(R.string.dashboard_order_footer_text),
        ((android.widget.TextView) footer.findViewById(R.id.footerText)).getText().toString());
  }

  @Test
  public void aClosedDashboardNoLongerFollowsTheOrder() throws Exception {
    ActivityController<DashboardActivity> closed = Robolectric.buildActivity(DashboardActivity.class).setup();
    List<String> before = dashboardTitles(closed.get());
    // Destroyed before the reorder, so the click below must not change what its list shows.
    closed.pause().stop().destroy();
    click(orderList(Robolectric.buildActivity(DashboardButtonOrderActivity.class).setup().get()), 1, R.id.buttonUp);
    assertEquals(before, dashboardTitles(closed.get()));
  }
}
