/*
 * Shows the details of one canteen passed in the "canteen" extra: its name, address, opening hours
 * per weekday and a photo. The photo is first looked for in a cache file under the public
 * Downloads directory, named after the last segment of the photo URL. If that file is missing or
 * cannot be decoded, PhotoDownloadTask fetches the image off the main thread, shows it and writes
 * it back to the same file. The photoFile field is set in onCreate before any task starts, and the
 * task reads it to know where to cache. Tapping the address opens the map screen, and tapping the
 * website row opens the canteen's website.
 */
package de.dorsatro.campusnet.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.dorsatro.campusnet.models.Canteen;
import de.dorsatro.campusnet.tuda.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import app.background.DiagnosticLog;
import app.network.DataSyncManager;

public class CanteenDetailsActivity extends AppCompatActivity implements View.OnClickListener {

	private Canteen	 canteen;

	private ImageView photoView;
	private ProgressBar photoProgress;
	private RelativeLayout photoLayout;

	private File photoFile;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.addressLayout:
				// The listener is only attached when Play services are available, and the
				// availability is checked again here before the map screen is started.
				if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
					Intent intent = new Intent(CanteenDetailsActivity.this, CanteenMapActivity.class);
					intent.putExtra("canteen", canteen);
					startActivity(intent);
				}
				break;
			case R.id.websitelayout:
				try {
					// If no installed app can handle the website URI, ActivityNotFoundException is
					// thrown and only logged, so the tap does nothing visible.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(canteen.website)));
				} catch (ActivityNotFoundException exc) {
					DiagnosticLog.logInfo("Unable to open canteen website. No Browser installed? Error :: " + exc);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_canteen_detail);
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		toolBar.setTitle(R.string.details);
		setSupportActionBar(toolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		photoView = (ImageView) findViewById(R.id.imgCanteenPhoto);
		photoProgress = (ProgressBar) findViewById(R.id.pbCanteenPhoto);
		photoLayout = (RelativeLayout) findViewById(R.id.canteenPhotoLayout);

		TextView txtName = (TextView) findViewById(R.id.txtCanteenName);
		TextView txtAddress = (TextView) findViewById(R.id.txtAddress);
		TextView txtBusinessHoursHeader = (TextView) findViewById(R.id.txtBusinessHoursHeader);
		TextView txtBusinessHours = (TextView) findViewById(R.id.txtBusinessHours);

		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS)
			findViewById(R.id.addressLayout).setOnClickListener(this);

		findViewById(R.id.websitelayout).setOnClickListener(this);

		canteen = getIntent().getParcelableExtra("canteen");

		if (canteen.photo != null && canteen.photo.length() != 0) {
			try {
				// The cache file takes the text after the last slash of the photo URL, so a URL
				// ending in /img/mensa.jpg is cached as mensa.jpg.
				String[] path = canteen.photo.split("/");
				String filename = path[path.length - 1];
				photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_name) + "/.cndownloads/canteens/" + filename);
				if (photoFile.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
					// decodeFile returns null for a partial or corrupted file, so that file is
					// deleted and the photo is downloaded again.
					if (bitmap != null)
						photoView.setImageBitmap(bitmap);
					else {
						photoFile.delete();
						new PhotoDownloadTask().execute();
					}
				} else
					new PhotoDownloadTask().execute();
			} catch (Exception exc) {
				exc.printStackTrace();
				photoLayout.setVisibility(View.GONE);
			}
		} else
			photoLayout.setVisibility(View.GONE);

		txtName.setText(canteen.name);
		txtAddress.setText(canteen.street + "\n" + canteen.zipcode + " " + canteen.city);

		// 5 May 2014 was a Monday, so businessHours entry 0 is labelled with Monday's short name
		// and each later entry with the following day.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2014);
		cal.set(Calendar.MONTH, Calendar.MAY);
		cal.set(Calendar.DAY_OF_MONTH, 5);

		String openingHours = "";
		for (int i = 0; i < canteen.businessHours.size(); i++) {
			String day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
			String hours = canteen.businessHours.get(i);
			// Empty entries are skipped but still advance the day, so ["11-14", "", "11-15"] gives
			// "Mon: 11-14" and "Wed: 11-15" in an English locale.
			if (hours.length() > 0) {
				if (openingHours.length() != 0)
					openingHours += "\n";
				openingHours += day + ": " + hours;
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}

		// With no non-empty entry, both the header and the text are hidden rather than shown
		// blank.
		if (openingHours.length() > 0)
			txtBusinessHours.setText(openingHours);
		else {
			txtBusinessHoursHeader.setVisibility(View.GONE);
			txtBusinessHours.setVisibility(View.GONE);
		}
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

	public class PhotoDownloadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * This field is written by doInBackground and read by onPostExecute on the main thread;
		 * null means there is no usable image.
		 */
		Bitmap downloadedBitmap = null;

		@Override
		protected Void doInBackground(Void... params) {
			// Without a network the bitmap stays null, and onPostExecute hides the photo area.
			if (DataSyncManager.isNetworkAvailable(getApplicationContext())) {
				try {
					// Create new Connection and decode to bitmap
					URL url = new URL(canteen.photo);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					try (InputStream input = connection.getInputStream()) {
						// decodeStream returns null when the response is not a decodable image,
						// which leads to the same hidden-photo result.
						downloadedBitmap = BitmapFactory.decodeStream(input);
					} finally {
						connection.disconnect();
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (downloadedBitmap != null) {
				// Set image and cache it
				photoView.setImageBitmap(downloadedBitmap);
				photoProgress.setVisibility(View.GONE);

				try {
					// The folder chain under Downloads may not exist on first use, so it is
					// created before the file is written.
					photoFile.getParentFile().mkdirs();
					photoFile.createNewFile();
					try (FileOutputStream output = new FileOutputStream(photoFile)) {
						// The image is stored as PNG whatever its source format, and PNG ignores
						// the quality argument.
						downloadedBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
					}
				} catch (Exception exc) {
					// A half-written file is removed so that a later onCreate does not find it in
					// the cache.
					photoFile.delete();
					exc.printStackTrace();
				}
			} else
				photoLayout.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			photoProgress.setVisibility(View.VISIBLE);
		}
	}
}
