/*
 * Tests the canteen list screen. The first start refreshes from CampusServer, records the update
 * time and lists three canteens. Tapping a row opens either a dishes screen or the canteen's menu
 * page, and the info icon in a row opens the details. A start within twelve hours of the last
 * update does not refresh, and a refresh that ends while the screen is left must not block the
 * next pull. loadedCanteens is the shared starting point and returns only once the list is filled
 * and the refresh indicator has stopped.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.CampusServer.waitFor;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.campusnet.models.Canteen;
import de.dorsatro.campusnet.tuda.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.CampusServer;

/** The canteen list, filled by CanteenTask from the stand-in's canteens.xml. */
@RunWith(RobolectricTestRunner.class)
public class CanteensActivityTest {

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
  }

  private static CanteensActivity loadedCanteens() throws InterruptedException {
    CanteensActivity activity = Robolectric.buildActivity(CanteensActivity.class).setup().get();
    ListView list = activity.findViewById(R.id.listCanteens);
    SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshCanteens);
    // Advances the main looper by 500 ms first; waitFor then keeps idling until the list holds all
    // three canteens and refreshing has stopped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    waitFor(() -> list.getAdapter().getCount() == 3 && !refresh.isRefreshing());
    return activity;
  }

  private static Intent tap(CanteensActivity activity, int position) {
    ListView list = activity.findViewById(R.id.listCanteens);
    // Builds the row view and sends an item click for it, using the position as the id; the intent
    // it started is returned, or null if none was started.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void refreshOnFirstStartStoresAndListsTheCanteens() throws Exception {
    CanteensActivity activity = loadedCanteens();
    ListView list = activity.findViewById(R.id.listCanteens);
    // Expected in name order: Library Cafe, then Main Canteen, then North Bistro.
    assertEquals("Library Cafe", ((Canteen) list.getAdapter().getItem(0)).name);
    assertEquals("Main Canteen", ((Canteen) list.getAdapter().getItem(1)).name);
    assertEquals("North Bistro", ((Canteen) list.getAdapter().getItem(2)).name);
    // An update time above zero shows that the refresh finished and was recorded.
    assertTrue(activity.getSharedPreferences("campusNet", Context.MODE_PRIVATE).getLong("Canteen_Last_Update", 0) > 0);
  }

  @Test
  public void tapOpensTheDishesOrTheMenuPage() throws Exception {
    CanteensActivity activity = loadedCanteens();

    // Position 2 opens the dishes screen for canteen 2, while position 1 opens its menu page in
    // the web view.
    Intent dishes = tap(activity, 2);
    assertEquals(DishesActivity.class.getName(), dishes.getComponent().getClassName());
    assertEquals(2, ((Canteen) dishes.getParcelableExtra("canteen")).canteenId);

    Intent menu = tap(activity, 1);
    assertEquals(WebViewActivity.class.getName(), menu.getComponent().getClassName());
    assertEquals("https://localhost:8443/canteen/menu_1.html", menu.getStringExtra("WebsiteToDisplay"));
    assertEquals("Main Canteen", menu.getStringExtra("HeaderTitle"));
  }

  @Test
  public void infoIconOpensTheCanteenDetails() throws Exception {
    CanteensActivity activity = loadedCanteens();
    ListView list = activity.findViewById(R.id.listCanteens);
    // The info icon in a freshly built row takes its own click, separate from the row's item
    // click.
    list.getAdapter().getView(2, null, list).findViewById(R.id.imgCanteenInfo).performClick();
    Intent details = shadowOf(activity).getNextStartedActivity();
    assertEquals(CanteenDetailsActivity.class.getName(), details.getComponent().getClassName());
    assertEquals("North Bistro", ((Canteen) details.getParcelableExtra("canteen")).name);
  }

  @Test
  public void noRefreshOnStartWithinTwelveHoursOfTheLastOne() throws Exception {
    // 3600 * 1000L is one hour ago, well inside the twelve-hour window; the L makes the product a
    // long.
    RuntimeEnvironment.getApplication().getSharedPreferences("campusNet", Context.MODE_PRIVATE).edit()
        .putLong("Canteen_Last_Update", System.currentTimeMillis() - 3600 * 1000L).apply();
    CanteensActivity activity = Robolectric.buildActivity(CanteensActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.refreshCanteens)).isRefreshing());
    // With no refresh, nothing has been stored yet, so the list stays empty.
    assertEquals(0, ((ListView) activity.findViewById(R.id.listCanteens)).getAdapter().getCount());
  }

  @Test
  public void aRefreshEndingWhileLeftLetsTheNextPullRefresh() {
    // Marked as updated just now, so the screen starts no refresh on its own and only the
    // refreshes triggered by refreshWhileLeft are in play.
    RuntimeEnvironment.getApplication().getSharedPreferences("campusNet", Context.MODE_PRIVATE).edit()
        .putLong("Canteen_Last_Update", System.currentTimeMillis()).apply();
    StandInSession.refreshWhileLeft(Robolectric.buildActivity(CanteensActivity.class).setup(), R.id.refreshCanteens, "CANTEENS");
  }
}
