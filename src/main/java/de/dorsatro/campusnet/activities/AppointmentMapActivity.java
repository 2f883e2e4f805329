/*
 * Shows one named place on a Google map, taken from the string extras "name", "latitude" and
 * "longitude". onCreate reads the extras and requests the map asynchronously. onMapReady then sets
 * a marker, zooms to it and turns on the own-location layer. On the first location fix the camera
 * moves once, so the marker and the user's position both fit in view.
 */
package de.dorsatro.campusnet.activities;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import de.dorsatro.campusnet.tuda.R;

public class AppointmentMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    
    private GoogleMap map;
    private String locationName;
    private String latitude;
    private String longitude;
    private MarkerOptions markerOptions;
    /**
     * Set after the first fit, so later location updates leave the camera alone.
     */
    private boolean mCameraFitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        //Loading intent data
        locationName = getIntent().getStringExtra("name");
        latitude = getIntent().getStringExtra("latitude");
        longitude = getIntent().getStringExtra("longitude");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Switch on the selected actionbar option
        switch (item.getItemId()) {
            //Back arrow in left top corner
            case android.R.id.home:
                this.finish();
                break;
        }
        // Every item counts as handled, including items other than home.
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Turns on the own-location layer whose updates drive the listener set below.
        map.setMyLocationEnabled(true);

        // The coordinates arrive as strings, and Double.valueOf throws if either extra is null or
        // not a number.
        LatLng mapPoint = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
        markerOptions = new MarkerOptions().position(mapPoint);
        markerOptions.title(locationName);
        map.addMarker(markerOptions);

        // Zoom level 15 centres the view on the marker until the user's location is known.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                mapPoint, 15));

        // Fit marker and own position into the view once the first location is known
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if(!mCameraFitted) {
                    // The bounds span exactly the marker and the current fix, and 40 is the
                    // padding in pixels around them.
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    boundsBuilder.include(markerOptions.getPosition());
                    boundsBuilder.include(new LatLng(location.getLatitude(), location.getLongitude()));

                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 40));
                    mCameraFitted = true;
                }
            }
        });
    }
}
