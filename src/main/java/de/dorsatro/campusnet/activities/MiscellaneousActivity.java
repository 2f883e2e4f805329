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
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.MiscellaneousAdapter;
import app.messages.MiscellaneousDao;
import app.network.CampusNetException;
import app.network.MiscellaneousDataTask;

import de.dorsatro.campusnet.tuda.R;

import java.util.HashMap;

/**
 * Shows locally stored miscellaneous items and refreshes them from the network.
 */
public class MiscellaneousActivity extends AppCompatActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	private MiscellaneousAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	private MiscellaneousDao dataStore;
	private SharedPreferences preferences;
	private boolean loading = false;
	private final Handler refreshHandler = new Handler();

	/**
	 * Clears the loading flag on every result (and onPause clears it too). On failure, only the
	 * listed error types show the message from the result map; any other type is ignored silently.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			loading = false;
			refreshLayout.setRefreshing(false);
			if (intent.getBooleanExtra("success", false)) {
				reloadItems();
			} else {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) intent
						.getSerializableExtra("result");
				CampusNetException.ErrorType errorCode = (CampusNetException.ErrorType) result.get("errorCode");
				switch (errorCode) {
				case ServerUnavailable:
				case NoInternetConnection:
				case UnknownError:
				case UnableToParseData:
				case InvalidResponse:
					Toast.makeText(getApplicationContext(),
							result.get("errorMessage").toString(),
							Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		}
	};

	private void reloadItems() {
		dataStore.open();
		adapter.setItems(dataStore.getAll());
		dataStore.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// The receiver is registered here rather than in onResume, so results arrive only for
		// refreshes started while resumed. onPause removes the registration; the unregister first
		// keeps it to one registration however often this runs.
		IntentFilter filter = new IntentFilter(
				"MISCELLANEOUS");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		if (!loading) {
			loading = true;
			refreshLayout.setRefreshing(true);
			new MiscellaneousDataTask().execute(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_miscellaneous);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.dashboard_miscellaneous);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		preferences = getSharedPreferences("campusNet", Context.MODE_PRIVATE);
		adapter = new MiscellaneousAdapter(this);
		dataStore = new MiscellaneousDao(this);
		ListView listMiscellaneous = (ListView) findViewById(R.id.listMiscellaneous);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshMiscellaneous);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.universityBaseColor,
				R.color.universityBaseColorDark, R.color.universitySecondColor,
				R.color.universityThirdColor);

		listMiscellaneous.setAdapter(adapter);
		reloadItems();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// A pending result can no longer arrive, so the refresh ends here; a later start or pull
		// starts it again.
		refreshHandler.removeCallbacksAndMessages(null);
		loading = false;
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		long sinceLastUpdate = System.currentTimeMillis()
				- preferences.getLong("Miscellaneous_Last_Update", 0);
		// 43200000 ms = 12 hours. A missing timestamp reads as 0 and always triggers a refresh.
		if (sinceLastUpdate >= 43200000L) {
			refreshHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onRefresh();
				}
			}, 500);
		}
	}
}
