/*
 * Lists the stored canteens and refreshes them in the background with CanteenTask. The task's
 * outcome arrives as a local broadcast with the action "CANTEENS". On success the list is reloaded
 * from CanteenDao, and on failure the error message is shown as a toast. The loading flag keeps
 * only one task running at a time; it is set in onRefresh and cleared by the receiver and by
 * onPause. onStart schedules a refresh when the stored update time is old enough, and onPause
 * cancels any pending refresh and stops listening. Tapping a canteen opens its menu web page if it
 * has a menu URL, otherwise its dish list.
 */
package de.dorsatro.campusnet.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dorsatro.campusnet.models.Canteen;
import de.dorsatro.campusnet.tuda.R;

import java.util.HashMap;

import app.messages.CanteenDao;
import app.adapter.CanteenAdapter;
import app.network.CampusNetException;
import app.network.CanteenTask;

public class CanteensActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * This flag is true from the start of a task until its broadcast arrives or the activity
	 * pauses; while it is true, onRefresh does not start another task.
	 */
	private boolean loading = false;

	private SharedPreferences prefs;
	private CanteenAdapter adapter;
	private CanteenDao repository;

	private SwipeRefreshLayout refreshLayout;
	/**
	 * This handler holds the delayed refresh posted in onStart, so onPause can cancel it.
	 */
	private final Handler refreshHandler = new Handler();

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// loading is cleared on both outcomes (and in onPause) so the next onRefresh can start a
			// new task.
			if (intent.getBooleanExtra("success", false)) {
				loading = false;
				refreshLayout.setRefreshing(false);
				loadCanteens();
			} else {
				// Something went wrong. Get error code and display corresponding
				// error message for the user
				loading = false;
				refreshLayout.setRefreshing(false);
				// The failure extra is a map with "errorCode" and "errorMessage" entries; each
				// error type listed below shows the message, and any other type closes the spinner
				// without a toast.
				HashMap<String, Object> result = (HashMap<String, Object>) intent.getSerializableExtra("result");
				switch ((CampusNetException.ErrorType) result.get("errorCode")) {
					case NoInternetConnection:
					case ServerUnavailable:
					case UnknownError:
					case InvalidResponse:
					case UnableToParseData:
						Toast.makeText(getApplicationContext(), result.get("errorMessage").toString(), Toast.LENGTH_LONG).show();
						break;
				}
			}
		}
	};

	/**
	 * The DAO is opened only for the read. notifyDataSetChanged runs after the new list is set so
	 * the ListView redraws with it.
	 */
	private void loadCanteens() {
		repository.open();
		adapter.setCanteens(repository.getCanteens());
		repository.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// Listen for canteen update broadcasts, registered once however often this runs
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("CANTEENS"));
		if (loading == false) {
			// Request new canteen plans
			loading = true;
			refreshLayout.setRefreshing(true);
			// The activity is passed to the task as its context; completion is reported only
			// through the "CANTEENS" broadcast.
			new CanteenTask().execute(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_canteens);
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		toolBar.setTitle(R.string.dashboard_lunch);
		setSupportActionBar(toolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		prefs = getSharedPreferences("campusNet", Context.MODE_PRIVATE);

		adapter = new CanteenAdapter(this);
		repository = new CanteenDao(this);

		ListView listCanteens = (ListView) findViewById(R.id.listCanteens);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshCanteens);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.universityBaseColor, R.color.universityBaseColorDark, R.color.universitySecondColor, R.color.universityThirdColor);

		listCanteens.setAdapter(adapter);
		listCanteens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent intent;
				Canteen canteen = adapter.getItem(position);
				// A non-empty menuURL sends the user to the web page with zoom and JavaScript
				// allowed; an empty or null one opens DishesActivity with the canteen itself.
				if (canteen.menuURL != null && canteen.menuURL.length() != 0) {
					intent = new Intent(CanteensActivity.this, WebViewActivity.class);
					intent.putExtra("HeaderTitle", canteen.name);
					intent.putExtra("WebsiteToDisplay", canteen.menuURL);
					intent.putExtra("DisplayUsingTemplate", false);
					intent.putExtra("AllowPinchToZoom", true);
					intent.putExtra("AllowJavaScript", true);
				} else {
					intent = new Intent(CanteensActivity.this, DishesActivity.class);
					intent.putExtra("canteen", canteen);
				}
				startActivity(intent);
			}
		});

		// Stored canteens are shown at once, before any network refresh finishes.
		loadCanteens();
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
	public void onPause() {
		super.onPause();
		// Removes the receiver registered in onRefresh; broadcasts sent while paused are not
		// received, so a pending refresh ends here and a later start or pull starts it again.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		// Passing null removes every posted runnable, so a refresh scheduled in onStart does not
		// fire after the activity is paused.
		refreshHandler.removeCallbacksAndMessages(null);
		loading = false;
		refreshLayout.setRefreshing(false);

	}

	@Override
	public void onStart() {
		super.onStart();

		// 43200000 ms is 12 hours, and a missing timestamp reads as 0, so with no stored time a
		// refresh is always scheduled.
		if (System.currentTimeMillis() - prefs.getLong("Canteen_Last_Update", 0) >= 43200000) {
			// The refresh runs 500 ms later on the main thread through the same onRefresh path as
			// a pull gesture.
			refreshHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onRefresh();
				}
			}, 500);
		}
	}
}
