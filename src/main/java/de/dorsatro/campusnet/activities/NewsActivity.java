/*
 * Shows news items from the local store, switching between the official feed and the user's own
 * feeds, and keeps them current by syncing. reloadNews first counts the unofficial feeds to decide
 * whether the feed spinner is shown, then fills the adapter from the item store. The spinner, the
 * receiver, item taps and the return from the feed filter screen all end in reloadNews. A sync
 * runs NewsFeedSyncTask; on success the receiver records the time under NewsItem_Last_Update,
 * which onStart compares against before starting another sync.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.NewsAdapter;
import app.messages.NewsFeedDao;
import app.messages.NewsItemDao;
import app.network.CampusNetException;
import app.network.NewsFeedSyncTask;

import de.dorsatro.campusnet.models.NewsFeed;
import de.dorsatro.campusnet.models.NewsItem;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsActivity extends AppCompatActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	private NewsAdapter newsAdapter;
	private NewsItemDao newsItemStore;
	private NewsFeedDao feedStore;
	private SwipeRefreshLayout refreshLayout;
	private Spinner feedSpinner;
	private SharedPreferences preferences;
	/**
	 * Set when the feed filter screen is opened, so the next regained window focus reloads the
	 * list once.
	 */
	private boolean returningFromFilter = false;
	/**
	 * Selects which items getFiltered returns: true for the official feed, false for own feeds.
	 */
	private boolean officialFeed = true;
	/**
	 * Guards against a second sync while one runs; cleared by the receiver on any result and by
	 * onPause.
	 */
	private boolean loading = false;
	private final Handler refreshHandler = new Handler();

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			loading = false;
			refreshLayout.setRefreshing(false);
			if (intent.getBooleanExtra("success", false)) {
				// Only a successful sync stores the time that onStart measures against; a failure
				// leaves the old value, so the next start tries again.
				preferences
						.edit()
						.putLong("NewsItem_Last_Update",
								System.currentTimeMillis()).apply();
				reloadNews();
			} else {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) intent
						.getSerializableExtra("result");
				// Failures carry a result map; only the five listed types show its errorMessage,
				// and any other type is ignored without a toast.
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

	private void reloadNews() {
		feedStore.open();
		int count = feedStore.countUnofficial();
		feedStore.close();
		// With no unofficial feeds the spinner is hidden and the view falls back to the official
		// feed and a plain title, so own-feed mode cannot stay selected with nothing to choose.
		if (count > 0) {
			feedSpinner.setVisibility(View.VISIBLE);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		} else {
			officialFeed = true;
			feedSpinner.setSelection(0);
			feedSpinner.setVisibility(View.GONE);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(R.string.dashboard_news);
		}
		newsItemStore.open();
		// The list always follows the current officialFeed value, including the fallback just
		// above.
		newsAdapter.setItems(newsItemStore
				.getFiltered(officialFeed, true));
		newsItemStore.close();
		newsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// The receiver is registered on each refresh rather than in onResume, once however often
		// this runs. onPause removes it.
		IntentFilter filter = new IntentFilter("NEWS");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		if (!loading) {
			loading = true;
			refreshLayout.setRefreshing(true);
			new NewsFeedSyncTask().execute(true, this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		feedSpinner = (Spinner) findViewById(R.id.spinner);
		ArrayList<String> items = new ArrayList<String>();
		items.add(getResources().getString(R.string.news_official_feed));
		items.add(getResources().getString(R.string.news_own_feed));
		ArrayAdapter<String> navigationAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_dropdown_item, android.R.id.text1, items);
		feedSpinner.setAdapter(navigationAdapter);
		feedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					officialFeed = true;
				} else if (position == 1) {
					officialFeed = false;
				}
				// Each selection, including a change back to the same feed type, rereads the
				// store.
				reloadNews();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		newsAdapter = new NewsAdapter(this);
		newsItemStore = new NewsItemDao(this);
		feedStore = new NewsFeedDao(this);
		preferences = getSharedPreferences("campusNet", Context.MODE_PRIVATE);
		ListView listNews = (ListView) findViewById(R.id.listNews);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshNews);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.universityBaseColor,
				R.color.universityBaseColorDark, R.color.universitySecondColor,
				R.color.universityThirdColor);
		listNews.setAdapter(newsAdapter);
		listNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				NewsItem newsItem = newsAdapter.getItem(position);
				feedStore.open();
				// The item's feed is looked up so the details screen receives both.
				NewsFeed newsFeed = feedStore.getById(newsItem.newsFeedId);
				feedStore.close();
				Intent newsIntent = new Intent(NewsActivity.this,
						NewsDetailsActivity.class);
				newsIntent.putExtra("newsItem", newsItem);
				newsIntent.putExtra("newsFeed", newsFeed);
				// An unread item is saved as read and the list reloaded before the details open,
				// so returning shows it as read.
				if (!newsItem.read) {
					newsItemStore.open();
					newsItem.read = true;
					newsItemStore.update(newsItem);
					newsItemStore.close();
					reloadNews();
				}
				startActivity(newsIntent);
			}
		});
		reloadNews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_filter, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		case R.id.btnFilter:
			// Only flags the return from the filter screen; onWindowFocusChanged does the reload.
			returningFromFilter = true;
			startActivity(new Intent(this, NewsFeedsActivity.class));
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// A pending result can no longer arrive, so the sync ends here; a later start or pull
		// starts it again.
		refreshHandler.removeCallbacksAndMessages(null);
		loading = false;
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A missing key counts as zero, so a first start syncs. The threshold is 3600000 ms, one
		// hour: 3000000 ms since the last success skips the sync, while anything at or above the
		// hour posts onRefresh after 500 ms on refreshHandler.
		long sinceLastUpdate = System.currentTimeMillis()
				- preferences.getLong("NewsItem_Last_Update", 0);
		if (sinceLastUpdate >= 3600000L) {
			refreshHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onRefresh();
				}

			}, 500);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once per visit to the filter screen, since the flag is cleared before reloading.
		if (hasFocus && returningFromFilter) {
			returningFromFilter = false;
			reloadNews();
		}
	}
}
