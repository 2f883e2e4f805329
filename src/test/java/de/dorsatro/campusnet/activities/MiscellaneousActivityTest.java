/*
 * Drives the miscellaneous screen under Robolectric against the local CampusServer, which setUp
 * resets before each test. The tests cover the refresh on first start, the fallback to another
 * language file, the twelve-hour gap before another automatic refresh, the network error toast,
 * and a refresh that ends while the screen is left. Some tests change the JVM default locale,
 * which picks the language file the screen asks for, so tearDown restores it after each test.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.CampusServer.waitFor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.network.DataSyncManager;

import de.dorsatro.campusnet.tuda.R;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.CampusServer;

/** The miscellaneous page, filled from the stand-in's misc_<language>.xml. */
@RunWith(RobolectricTestRunner.class)
public class MiscellaneousActivityTest {
  /**
   * Holds the default locale from before the test so tearDown can put it back. Without it, a
   * German or English setting would leak into later tests running in the same JVM.
   */
  private Locale locale;

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
    locale = Locale.getDefault();
  }

  @After
  public void tearDown() {
    Locale.setDefault(locale);
  }

  /**
   * Builds a fresh row view from the adapter instead of reading the list's children, because
   * Robolectric lays out no visible rows. Passing null for the convert view means nothing is
   * recycled.
   */
  private static View row(ListView list, int position) {
    return list.getAdapter().getView(position, null, list);
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void refreshOnFirstStartListsSectionsWithTheirEntries() throws Exception {
    Locale.setDefault(Locale.GERMAN);
    MiscellaneousActivity activity = Robolectric.buildActivity(MiscellaneousActivity.class).setup().get();
    ListView list = activity.findViewById(R.id.listMiscellaneous);
    SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshMiscellaneous);

    // The refresh's download waits for this lock, so its result can't arrive before the indicator is checked.
    synchronized (DataSyncManager.getInstance()) {
      // Advances the main looper by half a second of simulated time, so the start-up refresh is
      // posted and turns the indicator on while the download is still blocked.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertTrue(refresh.isRefreshing());
    }
    // The German file yields five entries. waitFor polls until the background download has filled
    // the adapter, and by then the indicator must be off again.
    waitFor(() -> list.getAdapter().getCount() == 5);
    assertTrue(!refresh.isRefreshing());

    View first = row(list, 0);
    assertEquals(View.VISIBLE, first.findViewById(R.id.txtMiscellaneousSection).getVisibility());
    assertEquals("Kontakt", text(first, R.id.txtMiscellaneousSection));
    assertEquals("Studienbüro", text(first, R.id.txtMiscellaneousEntryName));
    assertEquals("Campusstraße 1, Raum 0.12, Telefon 01234 567-100", text(first, R.id.txtMiscellaneousEntryText));
    // The second row belongs to the same section as the first, so its header is hidden. A header
    // is shown only on the first entry of each section, as rows 0, 2 and 4 show.
    assertEquals(View.GONE, row(list, 1).findViewById(R.id.txtMiscellaneousSection).getVisibility());
    assertEquals("IT-Service", text(row(list, 1), R.id.txtMiscellaneousEntryName));
    View third = row(list, 2);
    assertEquals(View.VISIBLE, third.findViewById(R.id.txtMiscellaneousSection).getVisibility());
    assertEquals("Öffnungszeiten", text(third, R.id.txtMiscellaneousSection));
    assertEquals("Notfall", text(row(list, 4), R.id.txtMiscellaneousSection));
    // A successful refresh records its time under this key, so the value must now be above the
    // default of 0. The twelve-hour test below relies on the same key.
    assertTrue(activity.getSharedPreferences("campusNet", Context.MODE_PRIVATE).getLong("Miscellaneous_Last_Update", 0) > 0);
  }

  @Test
  public void languageWithoutItsOwnFileFallsBackToTheDefaultLanguage() throws Exception {
    // The stand-in has no misc_en.xml: the HEAD request fails and misc_de.xml is fetched.
    Locale.setDefault(Locale.ENGLISH);
    MiscellaneousActivity activity = Robolectric.buildActivity(MiscellaneousActivity.class).setup().get();
    ListView list = activity.findViewById(R.id.listMiscellaneous);
    // Starts a refresh by hand, as the swipe gesture would, and then waits for the five German
    // rows.
    activity.onRefresh();
    waitFor(() -> list.getAdapter().getCount() == 5);
    assertEquals("Kontakt", text(row(list, 0), R.id.txtMiscellaneousSection));
  }

  @Test
  public void noRefreshWithinTwelveHoursOfTheLastOne() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // An update 11 hours ago (11 * 3600 * 1000 = 39,600,000 ms back) lies inside the twelve-hour
    // window. Opening the screen must therefore neither show the indicator nor load anything, and
    // the list stays at 0 rows.
    context.getSharedPreferences("campusNet", Context.MODE_PRIVATE).edit()
        .putLong("Miscellaneous_Last_Update", System.currentTimeMillis() - 11 * 3600 * 1000L).apply();
    MiscellaneousActivity activity = Robolectric.buildActivity(MiscellaneousActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertTrue(!((SwipeRefreshLayout) activity.findViewById(R.id.refreshMiscellaneous)).isRefreshing());
    assertEquals(0, ((ListView) activity.findViewById(R.id.listMiscellaneous)).getAdapter().getCount());
  }

  @Test
  public void refreshWithoutNetworkShowsTheError() throws Exception {
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network info the connection check fails. The refresh ends with the
    // connection-problem toast instead of a download, and the indicator has to be switched off
    // again.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    MiscellaneousActivity activity = Robolectric.buildActivity(MiscellaneousActivity.class).setup().get();
    SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshMiscellaneous);
    activity.onRefresh();
    waitFor(() -> ShadowToast.getLatestToast() != null);
    assertEquals(activity.getString(R.string.alert_network_connection_problem), ShadowToast.getTextOfLatestToast());
    assertTrue(!refresh.isRefreshing());
  }

  @Test
  public void aRefreshEndingWhileLeftLetsTheNextPullRefresh() {
    // Setting the last update to now skips the start-up refresh, so only the pull made by the
    // shared helper runs. "MISCELLANEOUS" is the area name passed to that helper.
    RuntimeEnvironment.getApplication().getSharedPreferences("campusNet", Context.MODE_PRIVATE).edit()
        .putLong("Miscellaneous_Last_Update", System.currentTimeMillis()).apply();
    StandInSession.refreshWhileLeft(Robolectric.buildActivity(MiscellaneousActivity.class).setup(),
        R.id.refreshMiscellaneous, "MISCELLANEOUS");
  }
}
