/*
 * Tests the list of a canteen's dishes, the dish details screen and marking favourites. setUp
 * requests the canteen data and keeps the canteen whose id is 1, which each test passes to
 * DishesActivity as its extra; most tests then wait until the list holds seven dishes and its
 * refresh spinner has stopped before reading rows. Favourites are stored through CanteenDao by
 * dish name, and AppState.dishesChanged is reset because it is static and outlives a single test.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.campusnet.models.Canteen;
import de.dorsatro.campusnet.models.Dish;
import de.dorsatro.campusnet.tuda.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.messages.CanteenDao;
import app.network.DataSyncManager;
import app.state.AppState;
import testsupport.CampusServer;

/** The dishes of a canteen, the dish details and the favourites. */
@RunWith(RobolectricTestRunner.class)
public class DishesActivityTest {
  /**
   * The canteen with id 1 read from the database, or null if none has that id.
   */
  private Canteen canteen;

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
    // Static flag, so a value left by an earlier test in the same process would otherwise carry
    // over.
    AppState.dishesChanged = false;
    DataSyncManager.getInstance().requestData("GetCanteenData", null);
    CanteenDao dao = new CanteenDao(RuntimeEnvironment.getApplication());
    dao.open();
    // Keeps the last canteen with id 1 found among those stored.
    for (Canteen c : dao.getCanteens()) {
      if (c.canteenId == 1) {
        canteen = c;
      }
    }
    dao.close();
  }

  private ActivityController<DishesActivity> open() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DishesActivity.class);
    intent.putExtra("canteen", canteen);
    return Robolectric.buildActivity(DishesActivity.class, intent).setup();
  }

  private static ListView list(DishesActivity activity) {
    return activity.findViewById(R.id.listDishes);
  }

  /**
   * Asks the adapter for a new view with no view to reuse, so rows can be checked whether or not
   * they are on screen.
   */
  private static View row(ListView list, int position) {
    return list.getAdapter().getView(position, null, list);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /**
   * Idling first lets the start-up load begin; the wait ends only when all seven dishes are listed
   * and the spinner is off, so the load has fully finished.
   */
  private static void loaded(DishesActivity activity) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    waitFor(() -> list(activity).getAdapter().getCount() == 7
        && !((SwipeRefreshLayout) activity.findViewById(R.id.refreshDishes)).isRefreshing());
  }

  /**
   * Taps the row, checks that the tap started DishDetailsActivity and builds that screen from the
   * very intent the list sent, extras included.
   */
  private DishDetailsActivity details(DishesActivity activity, int position) {
    ListView list = list(activity);
    list.performItemClick(row(list, position), position, position);
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(DishDetailsActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(DishDetailsActivity.class, next).setup().get();
  }

  @Test
  public void dishesShowUnderDayHeadersWithPricesAndAdditiveIcons() throws Exception {
    DishesActivity activity = open().get();
    loaded(activity);
    ListView list = list(activity);

    // Sorted by day, then category descending: yesterday's lasagne, then today's stew, curry, pie.
    View yesterday = row(list, 0);
    assertEquals("Vegetable lasagne", text(yesterday, R.id.txtDishName));
    assertEquals(View.VISIBLE, yesterday.findViewById(R.id.datelayout).getVisibility());
    View firstToday = row(list, 1);
    assertEquals("Lentil stew", text(firstToday, R.id.txtDishName));
    assertEquals(View.VISIBLE, firstToday.findViewById(R.id.datelayout).getVisibility());
    View secondToday = row(list, 2);
    assertEquals("Chicken curry with rice", text(secondToday, R.id.txtDishName));
    assertEquals(View.GONE, secondToday.findViewById(R.id.datelayout).getVisibility());
    assertEquals("Main dish", text(secondToday, R.id.txtDishCategory));
    // Prices for students, staff and guests, in that order, as the three price fields of the
    // details screen show them.
    assertEquals("3,50 / 4,70 / 5,90", text(secondToday, R.id.txtPrice));
    // H has the chicken icon, 1 has none.
    assertEquals(1, ((LinearLayout) secondToday.findViewById(R.id.linear_additives)).getChildCount());
    assertEquals(View.GONE, secondToday.findViewById(R.id.favoriteDishIcon).getVisibility());
    // A finished load records a nonzero Dish_Last_Update_1; the pull-to-refresh test sets the same
    // key to now to keep the start from loading.
    assertTrue(activity.getSharedPreferences("campusNet", Context.MODE_PRIVATE).getLong("Dish_Last_Update_1", 0) > 0);
  }

  @Test
  public void todayButtonScrollsToTodaysDishes() throws Exception {
    DishesActivity activity = open().get();
    loaded(activity);
    ListView list = list(activity);
    // Scrolling row 6 into view moves the first visible row past row 2.
    list.setSelection(6);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue(list.getFirstVisiblePosition() > 2);

    shadowOf(activity).clickMenuItem(R.id.btnToday);
    // Three seconds on the looper clock let the scroll to today run to its end; the checks only
    // require row 2, a dish of today, to be on screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(list.getFirstVisiblePosition() <= 2);
    assertTrue(list.getLastVisiblePosition() >= 2);
  }

  @Test
  public void pullToRefreshFetchesAdditivesAndDishesAgain() throws Exception {
    // A recent update: no refresh on start, the list stays empty until pulled.
    RuntimeEnvironment.getApplication().getSharedPreferences("campusNet", Context.MODE_PRIVATE).edit()
        .putLong("Dish_Last_Update_1", System.currentTimeMillis()).apply();
    DishesActivity activity = open().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    // With the time just set to now, opening loads nothing, so only the pull below can fill the
    // list.
    assertEquals(0, list(activity).getAdapter().getCount());

    activity.onRefresh();
    waitFor(() -> list(activity).getAdapter().getCount() == 7);
    Dish curry = (Dish) list(activity).getAdapter().getItem(2);
    // The curry carries the two additives H and 1, and the first of them is named chicken.
    assertEquals(2, curry.additives.size());
    assertEquals("chicken", curry.additives.get(0).name);
  }

  @Test
  public void tapOpensDetailsAndTheStarMarksAndUnmarksAFavourite() throws Exception {
    ActivityController<DishesActivity> controller = open();
    DishesActivity activity = controller.get();
    loaded(activity);

    DishDetailsActivity details = details(activity, 2);
    assertEquals("Chicken curry with rice", text(details.getWindow().getDecorView(), R.id.txtDishName));
    assertEquals("3,50", ((TextView) details.findViewById(R.id.txtPriceForStudents)).getText().toString());
    assertEquals("4,70", ((TextView) details.findViewById(R.id.txtPriceForStaff)).getText().toString());
    assertEquals("5,90", ((TextView) details.findViewById(R.id.txtPriceForGuests)).getText().toString());
    assertEquals(1, ((LinearLayout) details.findViewById(R.id.linear_addtive_icon)).getChildCount());
    assertEquals("H - chicken\n1 - with colouring", ((TextView) details.findViewById(R.id.txtAdditivesList)).getText().toString());
    ImageView star = details.findViewById(R.id.imgFavorit);
    assertEquals(R.drawable.favorit_icon_trans, shadowOf(star.getDrawable()).getCreatedFromResId());

    // The list is paused while the details screen is in front and resumed afterwards, so its
    // resume redraws row 2 with the star that was just set.
    controller.pause();
    star.performClick();
    assertEquals(R.drawable.favorit_icon, shadowOf(star.getDrawable()).getCreatedFromResId());
    controller.resume();
    assertEquals(View.VISIBLE, row(list(activity), 2).findViewById(R.id.favoriteDishIcon).getVisibility());
    // Marking a favourite leaves the static flag unset.
    assertFalse(AppState.dishesChanged);

    DishDetailsActivity again = details(activity, 2);
    ImageView starAgain = again.findViewById(R.id.imgFavorit);
    assertEquals(R.drawable.favorit_icon, shadowOf(starAgain.getDrawable()).getCreatedFromResId());
    controller.pause();
    starAgain.performClick();
    controller.resume();
    // The second tap on a set star removes the favourite, and the row loses its icon.
    assertEquals(View.GONE, row(list(activity), 2).findViewById(R.id.favoriteDishIcon).getVisibility());
  }

  @Test
  public void favouritesAreKeptByDishNameAcrossARefresh() throws Exception {
    CanteenDao dao = new CanteenDao(RuntimeEnvironment.getApplication());
    dao.open();
    // Stored before the list opens, by name only, with no dish row to point at.
    dao.insertFavoriteDish("Tomato soup");
    dao.close();
    DishesActivity activity = open().get();
    loaded(activity);
    assertEquals(View.VISIBLE, row(list(activity), 4).findViewById(R.id.favoriteDishIcon).getVisibility());

    // The dishes are deleted and stored anew; the favourite still matches by name.
    activity.onRefresh();
    // Runs the refresh's first posted work before waiting for the spinner to stop.
    shadowOf(Looper.getMainLooper()).idle();
    waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.refreshDishes)).isRefreshing());
    assertEquals("Tomato soup", ((Dish) list(activity).getAdapter().getItem(4)).name);
    assertEquals(View.VISIBLE, row(list(activity), 4).findViewById(R.id.favoriteDishIcon).getVisibility());
    // Only the dish with the stored name is marked; its neighbour is not.
    assertEquals(View.GONE, row(list(activity), 5).findViewById(R.id.favoriteDishIcon).getVisibility());
  }
}
