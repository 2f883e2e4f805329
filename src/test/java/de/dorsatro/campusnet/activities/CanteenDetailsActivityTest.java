/*
 * Opens the canteen details screen with a Canteen passed as the canteen extra and checks what it
 * shows and where its rows lead. Some canteens are read from the database after requesting
 * GetCanteenData through DataSyncManager. Others are built in the test to exercise the formatting
 * of opening hours and the hiding of empty sections. The photo test also checks that the
 * downloaded photo is written to a cache file and reused on a second opening with no active
 * network. The default locale is set to English for each test, so the expected day names match,
 * and is restored afterwards.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.CampusServer.waitFor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.dorsatro.campusnet.models.Canteen;
import de.dorsatro.campusnet.tuda.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.messages.CanteenDao;
import app.network.DataSyncManager;
import testsupport.CampusServer;

/** The canteen details (photo, address, opening hours, map and website rows). */
@RunWith(RobolectricTestRunner.class)
public class CanteenDetailsActivityTest {
  /**
   * Default locale saved before each test so tearDown can put it back for later tests in the same
   * JVM.
   */
  private Locale locale;

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
    locale = Locale.getDefault();
    Locale.setDefault(Locale.ENGLISH);
  }

  @After
  public void tearDown() {
    Locale.setDefault(locale);
  }

  /**
   * Requests the canteen data, then scans every stored canteen and returns the one with the given
   * id, or null if none matches; if ids repeated, the last match would win.
   */
  private static Canteen storedCanteen(int id) throws Exception {
    DataSyncManager.getInstance().requestData("GetCanteenData", null);
    CanteenDao dao = new CanteenDao(RuntimeEnvironment.getApplication());
    dao.open();
    Canteen found = null;
    for (Canteen c : dao.getCanteens()) {
      if (c.canteenId == id) {
        found = c;
      }
    }
    dao.close();
    return found;
  }

  private static CanteenDetailsActivity open(Canteen canteen) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CanteenDetailsActivity.class);
    // Canteen is passed as a Parcelable extra under the key the activity reads.
    intent.putExtra("canteen", canteen);
    return Robolectric.buildActivity(CanteenDetailsActivity.class, intent).setup().get();
  }

  private static String text(CanteenDetailsActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void showsPhotoAddressAndOpeningHoursAndCachesThePhoto() throws Exception {
    Canteen canteen = storedCanteen(2);
    // Cache path under the public Downloads folder; it must not exist yet, so the test proves that
    // this opening writes it.
    File cache = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CampusNet/.cndownloads/canteens/photo_2.png");
    assertTrue(!cache.exists());

    CanteenDetailsActivity activity = open(canteen);
    ImageView photo = activity.findViewById(R.id.imgCanteenPhoto);
    // The photo arrives asynchronously, so the test waits until it is both shown and written to
    // the cache.
    waitFor(() -> photo.getDrawable() != null && cache.exists());
    assertEquals(View.GONE, activity.findViewById(R.id.pbCanteenPhoto).getVisibility());
    assertEquals("North Bistro", text(activity, R.id.txtCanteenName));
    assertEquals("North Lane 7\n12347 Sampletown", text(activity, R.id.txtAddress));
    assertEquals("Mon: 08:00 - 16:00\nTue: 08:00 - 16:00\nWed: 08:00 - 16:00\nThu: 08:00 - 16:00\n"
        + "Fri: 08:00 - 15:00\nSat: closed\nSun: closed", text(activity, R.id.txtBusinessHours));

    // The second opening takes the photo from the cache file, even without a network.
    ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // No active network, so the second screen can get the photo only from the cache file.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    CanteenDetailsActivity again = open(canteen);
    // Only the main looper is idled here, with no waitFor, so the photo must appear without any
    // network round trip.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(((ImageView) again.findViewById(R.id.imgCanteenPhoto)).getDrawable());
    assertEquals(View.VISIBLE, again.findViewById(R.id.canteenPhotoLayout).getVisibility());
    assertEquals(View.GONE, again.findViewById(R.id.pbCanteenPhoto).getVisibility());
  }

  @Test
  public void openingHoursSkipEmptyDaysAndKeepTheWeekdays() throws Exception {
    Canteen canteen = new Canteen();
    canteen.name = "Test Canteen";
    // An empty photo string leads to the photo area being hidden, as checked below.
    canteen.photo = "";
    // Seven entries starting on Monday; empty strings are left out instead of being shown as
    // closed, so for example index 3 becomes Thu: 9 - 15.
    canteen.businessHours = new ArrayList<>(Arrays.asList("10 - 14", "", "", "9 - 15", "10 - 13", "", "12 - 13"));
    CanteenDetailsActivity activity = open(canteen);
    assertEquals("Mon: 10 - 14\nThu: 9 - 15\nFri: 10 - 13\nSun: 12 - 13", text(activity, R.id.txtBusinessHours));
    assertEquals(View.GONE, activity.findViewById(R.id.canteenPhotoLayout).getVisibility());
  }

  @Test
  public void noOpeningHoursHideTheirHeader() throws Exception {
    Canteen canteen = new Canteen();
    // All seven days are empty, leaving nothing to list, so both the header and the text must be
    // gone.
    canteen.businessHours = new ArrayList<>(Arrays.asList("", "", "", "", "", "", ""));
    CanteenDetailsActivity activity = open(canteen);
    assertEquals(View.GONE, activity.findViewById(R.id.txtBusinessHoursHeader).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.txtBusinessHours).getVisibility());
  }

  @Test
  public void addressRowOpensTheMapAndWebsiteRowTheBrowser() throws Exception {
    Canteen canteen = storedCanteen(3);
    CanteenDetailsActivity activity = open(canteen);

    activity.findViewById(R.id.addressLayout).performClick();
    Intent map = shadowOf(activity).getNextStartedActivity();
    assertEquals(CanteenMapActivity.class.getName(), map.getComponent().getClassName());
    // The map screen receives the same canteen, checked by its id.
    assertEquals(3, ((Canteen) map.getParcelableExtra("canteen")).canteenId);

    activity.findViewById(R.id.websitelayout).performClick();
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Uri.parse("https://localhost:8443/canteen/menu_1.html"), browser.getData());
    // Each click started exactly one activity; nothing else is queued.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
