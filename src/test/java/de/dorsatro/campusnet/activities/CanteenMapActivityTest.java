/*
 * Opens the canteen map screen for a canteen built in the test and checks how the map is set up:
 * the toolbar title, one marker and the camera target at the canteen's coordinates with zoom 15,
 * and whether the own-location layer is on. openMap gets the GoogleMap through getMapAsync and
 * idles the main looper, so the callback has run before the map is returned.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.dorsatro.campusnet.models.Canteen;
import de.dorsatro.campusnet.tuda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The canteen map (the Maps stand-in records the marker and the camera). */
@RunWith(RobolectricTestRunner.class)
public class CanteenMapActivityTest {

  private static GoogleMap openMap(Canteen canteen) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CanteenMapActivity.class);
    intent.putExtra("canteen", canteen);
    CanteenMapActivity activity = Robolectric.buildActivity(CanteenMapActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(canteen.name, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    // One-element array so the lambda can hand the map out, since a local captured by a lambda
    // must be effectively final.
    GoogleMap[] map = new GoogleMap[1];
    fragment.getMapAsync(m -> map[0] = m);
    // Idled again so a callback posted to the main looper has run; without this, map[0] could
    // still be null.
    shadowOf(Looper.getMainLooper()).idle();
    return map[0];
  }

  private static Canteen canteen() {
    Canteen canteen = new Canteen();
    canteen.canteenId = 2;
    canteen.name = "North Bistro";
    canteen.latitude = 50.11;
    canteen.longitude = 8.61;
    return canteen;
  }

  @Test
  public void showsAMarkerAtTheCanteenAtZoomFifteen() {
    GoogleMap map = openMap(canteen());
    assertEquals(1, map.getMarkers().size());
    assertEquals(new LatLng(50.11, 8.61), map.getMarkers().get(0).getPosition());
    assertEquals(new LatLng(50.11, 8.61), map.getCameraUpdate().target);
    // A delta of 0 demands exactly 15.
    assertEquals(15f, map.getCameraUpdate().zoom, 0f);
    // Without the location permission it is asked for and the own location stays off.
    assertFalse(map.isMyLocationEnabled());
  }

  @Test
  public void withLocationPermissionTheOwnLocationIsShown() {
    // Granted before the activity is built, so the screen already has the permission when it
    // starts.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    GoogleMap map = openMap(canteen());
    assertTrue(map.isMyLocationEnabled());
  }
}
