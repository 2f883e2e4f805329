/*
 * Shows one canteen, passed in the "canteen" extra, on a Google map with a marker at its
 * coordinates. The map arrives asynchronously in onMapReady, which stores it in the map field. The
 * my-location layer is switched on there if fine location is already granted. Otherwise the
 * permission is requested with code 1, and onRequestPermissionsResult switches the layer on if the
 * user grants it.
 */
package de.dorsatro.campusnet.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.dorsatro.campusnet.models.Canteen;
import de.dorsatro.campusnet.tuda.R;

import app.background.DiagnosticLog;

public class CanteenMapActivity extends AppCompatActivity implements OnMapReadyCallback {


	private Canteen canteen;
	private GoogleMap map;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		
		// The canteen must be read before the toolbar title and before onMapReady, which both use
		// it.
		canteen = getIntent().getParcelableExtra("canteen");
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		toolBar.setTitle(canteen.name);
		setSupportActionBar(toolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		supportMapFragment.getMapAsync(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// grantResults is empty when the request is interrupted, so that case is treated
				// as a denial and the toast is shown.
				boolean permissionGranted = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permissionGranted) {
					try {
						// map is always assigned in onMapReady before that request is made.
						map.setMyLocationEnabled(true);
					} catch (SecurityException exc) {
						DiagnosticLog.logWarning("Location permission should have been granted but wasn't. Exception :: " + exc);
					}
				} else {
					Toast.makeText(this, getString(R.string.alert_fine_location_permission), Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		LatLng loc = new LatLng(canteen.latitude, canteen.longitude);
		// Zoom level 15 frames the streets around the marker.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15f));
		map.addMarker(new MarkerOptions().position(loc));
		// map.setMyLocationEnabled(true) is called only with ACCESS_FINE_LOCATION granted; otherwise the permission
		// is requested and the answer handled in onRequestPermissionsResult.
		boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (permissionGranted) {
			map.setMyLocationEnabled(true);
		} else {
			// Request code 1 is the case handled in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		}
	}
}
