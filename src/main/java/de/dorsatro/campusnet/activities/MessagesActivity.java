/*
 * Lists stored messages from one folder at a time, inbox or sent, with a search filter,
 * pull-to-refresh and a deep link to a single message. Each list change opens the store around one
 * query, closes it and then notifies the adapter. reloadMessages serves the spinner, the receiver,
 * search collapse and onResume. A refresh sends GetMessagesRequest, and the receiver, registered
 * only while resumed, rereads the store when a GETMESSAGES or LOGINCHECK result reports success.
 * onStart schedules that refresh when the stored last-update time is old enough, and onPause
 * cancels it.
 */
package de.dorsatro.campusnet.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.MessagesAdapter;
import app.messages.MessageDao;
import app.network.GetMessagesRequest;
import app.network.RequestException;
import app.state.AppState;

import de.dorsatro.campusnet.models.Message;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.ModalPasswordDialog;

import java.util.ArrayList;

public class MessagesActivity extends AppCompatActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	private MessagesAdapter messagesAdapter;
	private SwipeRefreshLayout refreshLayout;
	private MessageDao messageStore;
	/**
	 * Kept so onSearchRequested can find the search item; set in onCreateOptionsMenu, which must
	 * have run first.
	 */
	private Menu optionsMenu;
	private SharedPreferences preferences;
	/**
	 * Folder that reloads and searches read: true for inbox, false for sent, matching spinner
	 * positions 0 and 1.
	 */
	private boolean inboxSelected = true;
	/**
	 * Set while a fetch is outstanding; cleared by the receiver on any result and by onPause.
	 */
	private boolean refreshing = false;
	/**
	 * Holds the delayed automatic refresh posted in onStart so onPause can drop it.
	 */
	private final Handler refreshHandler = new Handler();

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any result ends the refresh indicator, whether it succeeded or not.
			refreshing = false;
			refreshLayout.setRefreshing(false);
			if (intent.getBooleanExtra("success", false)) {
				reloadMessages();
			} else {
				String errorMessage = intent.getStringExtra("errorMessage");
				RequestException.ErrorCode errorCode = (RequestException.ErrorCode) intent
						.getSerializableExtra("errorCode");
				// Password cases open the modal dialog, whose logout result finishes this screen;
				// other codes show the message as a toast and keep the current list.
				switch (errorCode) {
				case ReenterPassword:
				case RequirePasswordChange:
					Intent passwordDialogIntent = new Intent(getApplicationContext(),
							ModalPasswordDialog.class);
					passwordDialogIntent.putExtra("message", errorMessage);
					startActivityForResult(passwordDialogIntent, ModalPasswordDialog.requestCode);
					break;
				default:
					Toast.makeText(getApplicationContext(), errorMessage,
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
	};

	/**
	 * Replaces the adapter's data with the whole selected folder and no search text, so any active
	 * search filter is dropped.
	 */
	private void reloadMessages() {
		messageStore.open();
		if (inboxSelected) {
			messagesAdapter.setMessages(messageStore.getMessages("inbox",
					null));
		} else {
			messagesAdapter.setMessages(messageStore.getMessages("sent",
					null));
		}
		messageStore.close();
		messagesAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// Ignores repeated pulls while a request is outstanding; the receiver and onPause reset the
		// flag.
		if (!refreshing) {
			refreshing = true;
			refreshLayout.setRefreshing(true);
			new GetMessagesRequest().sendRequest();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ModalPasswordDialog.requestCode) {
			if (resultCode == ModalPasswordDialog.resultLogout) {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		Spinner navigationSpinner = (Spinner) findViewById(R.id.spinner);
		ArrayList<String> navigationItems = new ArrayList<String>();
		navigationItems.add(getResources().getString(R.string.inbox));
		navigationItems.add(getResources().getString(R.string.sent));
		navigationSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item, android.R.id.text1, navigationItems));
		navigationSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Positions other than 0 and 1 keep the previous folder but still reload.
						if (position == 0) {
							inboxSelected = true;
						} else if (position == 1) {
							inboxSelected = false;
						}
						reloadMessages();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		messagesAdapter = new MessagesAdapter(this);
		ListView messagesView = (ListView) findViewById(R.id.listMessages);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshMessages);
		messageStore = new MessageDao(getApplicationContext());
		preferences = getSharedPreferences("campusNet", Context.MODE_PRIVATE);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.universityBaseColor,
				R.color.universityBaseColorDark, R.color.universitySecondColor,
				R.color.universityThirdColor);
		messagesView.setAdapter(messagesAdapter);
		messagesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent messageIntent = new Intent(MessagesActivity.this,
						MessageDetailsActivity.class);
				// The tapped message is passed whole to the details screen.
				messageIntent.putExtra("message",
						messagesAdapter.getItem(position));
				startActivity(messageIntent);
			}
		});
		reloadMessages();

		// The navigationPath extra is treated as a message id; when it matches a stored message
		// its details screen opens on top of the list, and an unknown id just leaves the list
		// shown.
		String messageId = getIntent().getStringExtra("navigationPath");
		if (messageId != null && messageId.length() > 0) {
			messageStore.open();
			Message message = messageStore.getMessageById(messageId);
			messageStore.close();
			if (message != null) {
				Intent messageIntent = new Intent(this,
						MessageDetailsActivity.class);
				messageIntent.putExtra("message", message);
				startActivity(messageIntent);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);

		final SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Runs on every keystroke as well as on submit. Empty text shows the whole current
			// folder; otherwise the text is passed to the store as the filter for that folder.
			private void search(String newText) {
				String folder;
				if (inboxSelected) {
					folder = "inbox";
				} else {
					folder = "sent";
				}
				messageStore.open();
				if (newText.length() > 0) {
					messagesAdapter.setMessages(messageStore.getMessages(
							folder, newText));
				} else {
					messagesAdapter.setMessages(messageStore.getMessages(
							folder, null));
				}
				messageStore.close();
				messagesAdapter.notifyDataSetChanged();
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				search(newText);
				return true;
			}
		});
		// Closing the search view restores the unfiltered folder.
		MenuItemCompat.setOnActionExpandListener(
				searchItem,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						reloadMessages();
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}
				});
		optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A hardware search key toggles the search view through onSearchRequested instead of the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			onSearchRequested();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// A pending result can no longer arrive, so the refresh ends here; a later start or pull
		// sends it again.
		refreshHandler.removeCallbacksAndMessages(null);
		refreshing = false;
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("GETMESSAGES"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("LOGINCHECK"));
		// The compose screen sets this flag after a successful send; the list rereads the store
		// once and clears it, so later resumes skip the reload.
		if (AppState.messagesChanged) {
			reloadMessages();
			AppState.messagesChanged = false;
		}
	}

	@Override
	public boolean onSearchRequested() {
		MenuItem searchItem = optionsMenu.findItem(R.id.action_search);
		// Toggles: an open search view is closed, a closed one is opened.
		if (MenuItemCompat.isActionViewExpanded(searchItem)) {
			MenuItemCompat.collapseActionView(searchItem);
		} else {
			MenuItemCompat.expandActionView(searchItem);
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A missing Message_Last_Update counts as zero, so it triggers a refresh. The threshold is
		// 300000 ms, five minutes: 240000 ms since the last update skips the refresh, 300000 ms or
		// more schedules it. This class only reads the key.
		long sinceLastUpdate = System.currentTimeMillis()
				- preferences.getLong("Message_Last_Update", 0);
		if (sinceLastUpdate >= 300000L) {
			// The refresh waits 500 ms and goes through onRefresh, so the refreshing guard still
			// applies.
			refreshHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onRefresh();
				}

			}, 500);
		}
	}
}
