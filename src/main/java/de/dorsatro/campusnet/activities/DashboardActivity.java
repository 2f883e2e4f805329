/*
 * Acts as the home screen and gatekeeper of the app. On each resume it checks the stored
 * credentials, actor type, accepted terms and password state, then either forwards to a login,
 * logout, server configuration, terms or password screen, or stays and refreshes the dashboard.
 * The tile list comes from loadButtonOrder, which merges the saved order with the resource list,
 * and onCreate keeps a reference to each known tile and creates a repository for it. While the
 * screen is resumed, a local broadcast receiver turns the results of background requests into tile
 * counts and password prompts, and onPause removes it again. A link passed at launch is opened
 * only once the user is known to be logged in.
 */
package de.dorsatro.campusnet.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dorsatro.campusnet.models.BitmapResult;
import de.dorsatro.campusnet.models.Event;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.ModalPasswordDialog;
import de.dorsatro.campusnet.widget.CampusNetWidgetProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.adapter.DashboardAdapter;
import app.background.BackgroundAlarmReceiver;
import app.background.BackgroundRefreshReceiver;
import app.background.DashboardItem;
import app.background.DiagnosticLog;
import app.background.IdentityServerConfig;
import app.background.StudentCardImages;
import app.messages.AppointmentDao;
import app.messages.EventDao;
import app.messages.MessageDao;
import app.messages.NewsItemDao;
import app.network.AppointmentsRequest;
import app.network.CanteenTask;
import app.network.CredentialStore;
import app.network.EventDetailsFetcher;
import app.network.EventsFetcher;
import app.network.ExamsRequest;
import app.network.GetMessagesRequest;
import app.network.MiscellaneousDataTask;
import app.network.NewsFeedSyncTask;
import app.network.RequestException;
import app.state.AppState;

public class DashboardActivity extends Activity
{
	private DashboardAdapter adapter;
	private ListView listView;
	/**
	 * Each tile field stays null when its name is not in the loaded button order, and onResume
	 * guards each tile's work with a null check on these fields.
	 */
	private DashboardItem appointmentsItem = null;
	private DashboardItem messagesItem = null;
	private DashboardItem newsItem = null;
	private DashboardItem eventsItem = null;
	private DashboardItem examsItem = null;
	private DashboardItem canteenItem = null;
	private DashboardItem miscellaneousItem = null;
	private DashboardItem identityCardItem = null;
	/**
	 * Created unconditionally in onCreate, unlike the other three repositories, which exist only
	 * when their tile does.
	 */
	private EventDao eventsRepository;
	private AppointmentDao appointmentsRepository;
	private MessageDao messagesRepository;
	private NewsItemDao newsRepository;
	/**
	 * Link taken from the launch intent's "link" extra. openNavigationPath consumes it and sets it
	 * to null, so a later resume does not reopen the same screen.
	 */
	private String pendingLink;
	private SharedPreferences preferences;

	/**
	 * Shared by the five action filters registered in onResume. It branches on the "requestType"
	 * extra rather than on the intent action, and on success it reloads the matching count and
	 * redraws the list.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getBooleanExtra("success", false))
			{
				// Request was successful, so call adapter to update data.
				switch (intent.getStringExtra("requestType"))
				{
					case "GETAPPOINTMENTS":
						appointmentsRepository.open();
						appointmentsItem.count = appointmentsRepository.countToday();
						appointmentsRepository.release();
						break;
					case "GETMESSAGES":
						messagesRepository.open();
						messagesItem.count = messagesRepository.getUnreadCount();
						messagesRepository.close();
						break;
					case "GETEVENTS":
						eventsRepository.open();
						// Each event returned by search(null, null) gets its own detail request.
						// This case changes no tile count.
						List<Event> events = eventsRepository.search(null, null);
						for (Event event : events)
						{
							(new EventDetailsFetcher(event.eventId)).sendRequest();
						}
						eventsRepository.release();
						break;
					case "NEWS":
						// Recording the time here makes the one-hour news check in onResume skip
						// the next sync.
						preferences.edit().putLong("NewsItem_Last_Update", System.currentTimeMillis()).apply();

						newsRepository.open();
						newsItem.count = newsRepository.countUnread();
						newsRepository.close();
						break;
				}
				// Runs after every successful result, including request types with no matching
				// case, so the tiles redraw with any new counts.
				adapter.notifyDataSetChanged();
			}
			else
			{
				// Request failed, so ask for the password or show the error message.
				if (intent.getStringExtra("requestType").equals("LOGINCHECK") || intent.getStringExtra("requestType").equals("GETAPPOINTMENTS") || intent.getStringExtra("requestType").equals("GETMESSAGES") || intent.getStringExtra("requestType").equals("GETEVENTS"))
				{
					// Failures are reported only for the login check and the three request types
					// listed, so a failed news sync stays silent. A password error code opens the
					// modal password dialog with the delivered message, and any other code shows
					// that message as a long toast.
					String errorMessage = intent.getStringExtra("errorMessage");
					RequestException.ErrorCode errorCode = (RequestException.ErrorCode) intent.getSerializableExtra("errorCode");

					switch (errorCode)
					{
						case ReenterPassword:
						case RequirePasswordChange:
							Intent dialogIntent = new Intent(getApplicationContext(), ModalPasswordDialog.class);
							dialogIntent.putExtra("message", errorMessage);
							startActivity(dialogIntent);
							break;
						default:
							Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
							break;
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);

		// This is the same preference file the button order screen reads, and it holds the
		// "dashboardButtonOrder" key that loadButtonOrder writes.
		preferences = getSharedPreferences("campusNet", Context.MODE_PRIVATE);

		// Add customized dashboard buttons
		List<String> buttonNameList = loadButtonOrder();
		ArrayList<DashboardItem> dashboardItems = new ArrayList<>(buttonNameList.size());

		for (String buttonName : buttonNameList)
		{
			// Tiles are created in the loaded order, so the list shows them in that order. Names
			// not matched by the switch still become tiles but get no field.
			DashboardItem item = new DashboardItem(this, buttonName);
			dashboardItems.add(item);

			switch (buttonName)
			{
				case "Appointments":
					appointmentsItem = item;
					break;

				case "Events":
					eventsItem = item;
					break;

				case "Messages":
					messagesItem = item;
					break;

				case "News":
					newsItem = item;
					break;

				case "Exams":
					examsItem = item;
					break;

				case "Lunch":
					canteenItem = item;
					break;

				case "Miscellaneous":
					miscellaneousItem = item;
					break;

				case "IdentityCard":
					identityCardItem = item;
					break;
			}
		}

		// Repositories are created only for tiles that exist, so a non-null tile field also means
		// its repository is available in onResume.
		if (appointmentsItem != null)
		{
			appointmentsRepository = new AppointmentDao(this);
		}
		if (messagesItem != null)
		{
			messagesRepository = new MessageDao(this);
		}
		if (newsItem != null)
		{
			newsRepository = new NewsItemDao(this);
		}
		eventsRepository = new EventDao(this);

		listView = findViewById(R.id.dashboardListView);
		adapter = new DashboardAdapter(this, dashboardItems);
		listView.setAdapter(adapter);

		// Only stored here. It is acted on at the end of the logged-in branch of onResume.
		pendingLink = getIntent().getStringExtra("link");
	}

	@Override
	protected void onDestroy()
	{
		// Lets the adapter drop its own receiver registration before the activity is destroyed.
		adapter.unregisterReceiver();
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Paired with the registrations in onResume, so no result reaches a paused activity. Data
		// that arrives in the meantime shows up through the counts reloaded on the next resume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		boolean isPasswordChangeRequired = preferences.getBoolean("passwordChangeRequired", false);
		boolean passwordChangeInProgress = preferences.getBoolean("passwordChangeInProgress", false);
		// Empty strings count as not set. The logged-in path needs a username, a password and an
		// actor type, with no logout pending.
		boolean isUsernameSet = CredentialStore.getInstance().getValue("username").length() > 0;
		boolean isPasswordSet = CredentialStore.getInstance().getValue("password").length() > 0;
		boolean isActorTypeSet = preferences.getString("actorType", "").length() > 0;
		String acceptedAgreements = preferences.getString("Last_Accepted_Agreements", "");

		Intent nextActivity;

		if (isUsernameSet && isPasswordSet && isActorTypeSet && !AppState.isLogoutPending)
		{
			// The terms count as accepted only if the stored value equals this exact string. Any
			// other value, including the empty default, sends the user to the terms screen.
			if (!acceptedAgreements.equals("2019-06-18"))
			{
				// User did not accept actual terms of use.
				nextActivity = new Intent(this, TermsOfUseActivity.class);
				nextActivity.putExtra("showToolbar", true);
			}
			else if (isPasswordChangeRequired || passwordChangeInProgress)
			{
				// Password change required or in progress.
				nextActivity = new Intent(getApplicationContext(), ModalPasswordDialog.class);

				// The prompt text differs depending on whether an identity server is configured.
				int resourceId = (IdentityServerConfig.isConfigured()) ? R.string.modal_password_text_idsrv : R.string.modal_password_text;
				nextActivity.putExtra("message", getResources().getString(resourceId));
			}
			else
			{
				// User is logged in, so stay on this activity.
				preferences.edit().putLong("LastAppStart", System.currentTimeMillis()).apply();

				// The value is written just above and read straight back, so the logged time is
				// the start time just saved.
				Date lastAppStart = new Date(preferences.getLong("LastAppStart", 0));
				DiagnosticLog.logInfoDetail("DashboardActivity", "Last App Start :: " + lastAppStart);

				NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(4711);

				if (getResources().getBoolean(R.bool.university_allow_background_refresh) && preferences.getBoolean("backgroundRefreshActive", false))
				{
					// From Android 12 on, a PendingIntent must state its mutability. With
					// FLAG_NO_CREATE, getBroadcast returns null instead of creating one when no
					// matching intent exists, so the alarm is scheduled only when none is
					// registered.
					int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
					boolean isAlarmRegistered = (PendingIntent.getBroadcast(this, 0, new Intent(this, BackgroundRefreshReceiver.class), flags | PendingIntent.FLAG_NO_CREATE) != null);
					if (!isAlarmRegistered)
					{
						BackgroundAlarmReceiver.scheduleUpdateAlarm(this);
					}
				}

				// The same receiver is registered once per action, and a single unregister in
				// onPause removes it for all of them.
				LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("LOGINCHECK"));
				LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("GETMESSAGES"));
				LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("GETAPPOINTMENTS"));
				LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("GETEVENTS"));
				LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("NEWS"));

				if (messagesItem != null)
				{
					// Load the number of unread messages.
					messagesRepository.open();
					messagesItem.count = messagesRepository.getUnreadCount();
					messagesRepository.close();

					// Update messages every 5 minutes.
					if ((System.currentTimeMillis() - preferences.getLong("Message_Last_Update", 0)) >= 300000)
					{
						// The stored timestamp defaults to 0, so without an earlier update the
						// elapsed time always exceeds 300000 ms (5 minutes) and the request is
						// sent.
						GetMessagesRequest request = new GetMessagesRequest();
						request.sendRequest();
					}
				}

				if (appointmentsItem != null)
				{
					Calendar currentDate = Calendar.getInstance();
					appointmentsItem.subtitle = currentDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
					// The day of the month is padded to two digits, so 7 becomes "07". The
					// subtitle is the short month name in the device locale.
					appointmentsItem.dayText = String.format("%02d", currentDate.get(Calendar.DATE));

					// Is hiding the date allowed for this University?
					if (getResources().getBoolean(R.bool.university_hide_date_on_appointments_widget))
					{
						// remove month and day text from the widget
						appointmentsItem.subtitle = "";
						appointmentsItem.dayText = "";
					}

					// Load number of appointments for today.
					appointmentsRepository.open();
					appointmentsItem.count = appointmentsRepository.countToday();
					appointmentsRepository.release();

					// Update appointments every 12 Hours.
					if ((System.currentTimeMillis() - preferences.getLong("Appointment_Last_Update", 0)) >= 43200000)
					{
						AppointmentsRequest request = new AppointmentsRequest();
						request.sendRequest();
					}
				}

				if (eventsItem != null)
				{
					// Update events every 12 hours.
					if ((System.currentTimeMillis() - preferences.getLong("Event_Last_Update", 0)) >= 43200000)
					{
						EventsFetcher request = new EventsFetcher();
						request.sendRequest();
					}
				}

				if (examsItem != null)
				{
					// Update exams every 12 hours.
					if ((System.currentTimeMillis() - preferences.getLong("Exam_Last_Update", 0)) >= 43200000)
					{
						ExamsRequest request = new ExamsRequest();
						request.sendRequest();
					}
				}

				if (miscellaneousItem != null)
				{
					// Same 12-hour rule (43200000 ms) as appointments, events and exams.
					// Miscellaneous and canteen data load through tasks executed with this
					// activity.
					if ((System.currentTimeMillis() - preferences.getLong("Miscellaneous_Last_Update", 0)) >= 43200000)
					{
						MiscellaneousDataTask task = new MiscellaneousDataTask();
						task.execute(this);
					}
				}

				if (canteenItem != null)
				{
					if ((System.currentTimeMillis() - preferences.getLong("Canteen_Last_Update", 0)) >= 43200000)
					{
						CanteenTask task = new CanteenTask();
						task.execute(this);
					}
				}

				if (newsItem != null)
				{
					// Load the number of unread news.
					newsRepository.open();
					newsItem.count = newsRepository.countUnread();
					newsRepository.close();

					// Update news every 1 hour.
					if ((System.currentTimeMillis() - preferences.getLong("NewsItem_Last_Update", 0)) >= 3600000)
					{
						new NewsFeedSyncTask().execute(true, this);
					}
				}

				if (identityCardItem != null)
				{
					// Both card image callbacks write this one timestamp. A single successful
					// image therefore holds off reloading both for an hour (3600000 ms).
					if ((System.currentTimeMillis() - preferences.getLong("IdentityCard_Last_Update", 0)) >= 3600000)
					{
						StudentCardImages.getInstance().getIdentityCard(this::onIdentityCardLoaded, false);
						StudentCardImages.getInstance().getIdentityCardQr(this::onQrCodeLoaded, false);
					}
					if ((System.currentTimeMillis() - preferences.getLong("TransportTicket_Last_Update", 0)) >= 3600000)
					{
						StudentCardImages.getInstance().getPublicTransportTicket(this::onTransportTicketLoaded, false);
					}
				}

				adapter.notifyDataSetChanged();
				// Refreshes the home screen widget data together with the tiles.
				CampusNetWidgetProvider.refreshWidgetData();

				// The pending link is handled only here, after the login has been confirmed and
				// the receivers are registered.
				openNavigationPath();

				// Returning skips the startActivity at the end, so only the other branches leave
				// the dashboard.
				return;
			}
		}
		else
		{
			listView.smoothScrollToPosition(0);
			// The outer condition sends a pending logout into this branch even when all
			// credentials are present, and here it takes precedence over the configuration and
			// login screens.
			if (AppState.isLogoutPending)
			{
				nextActivity = new Intent(this, LogoutActivity.class);
			}
			else if (getResources().getBoolean(R.bool.isServerConfigurationAllowed))
			{
				nextActivity = new Intent(this, ServerConfigurationActivity.class);
			}
			else
			{
				nextActivity = new Intent(this, LoginActivity.class);
			}
		}

		startActivity(nextActivity);
	}

	private void openNavigationPath()
	{
		if (pendingLink == null || pendingLink.length() == 0)
		{
			return;
		}
		String[] link = pendingLink.split("/");
		String category = link[2];
		String id = "";
		// Without a fourth segment, the target screen receives an empty navigationPath.
		if (link.length >= 4)
		{
			id = link[3];
		}
		Intent intent;
		switch (category)
		{
			case "events":
				intent = new Intent(this, EventsActivity.class);
				intent.putExtra("navigationPath", id);
				startActivity(intent);
				break;
			case "appointments":
				intent = new Intent(this, AppointmentsActivity.class);
				intent.putExtra("navigationPath", id);
				startActivity(intent);
				break;
			case "messages":
				intent = new Intent(this, MessagesActivity.class);
				intent.putExtra("navigationPath", id);
				startActivity(intent);
				break;
			case "exams":
				intent = new Intent(this, ExamsActivity.class);
				intent.putExtra("navigationPath", id);
				startActivity(intent);
				break;
		}
		pendingLink = null;
	}

	//region Callbacks for loading the identity card images
	private void onIdentityCardLoaded(BitmapResult result, String errorDescription)
	{
		if (errorDescription != null)
		{
			DiagnosticLog.logSevereDetail("IdentityCard", "Unable to load image 'StudentIdentityCard'. Error: " + errorDescription);
			return;
		}
		// The timestamp is written only after a successful load. On error the early return leaves
		// it unchanged, so the hourly check in onResume tries again on the next resume.
		preferences.edit().putLong("IdentityCard_Last_Update", System.currentTimeMillis()).apply();
	}

	private void onQrCodeLoaded(BitmapResult result, String errorDescription)
	{
		if (errorDescription != null)
		{
			DiagnosticLog.logSevereDetail("IdentityCard", "Unable to load image 'QRCode'. Error: " + errorDescription);
			return;
		}
		preferences.edit().putLong("IdentityCard_Last_Update", System.currentTimeMillis()).apply();
	}

	private void onTransportTicketLoaded(BitmapResult result, String errorDescription)
	{
		if (errorDescription != null)
		{
			DiagnosticLog.logSevereDetail("IdentityCard", "Unable to load image 'TransportTicket'. Error: " + errorDescription);
			return;
		}
		// The ticket has its own timestamp, so its reload is timed independently of the identity
		// card images.
		preferences.edit().putLong("TransportTicket_Last_Update", System.currentTimeMillis()).apply();
	}
	//endregion

	private List<String> loadButtonOrder()
	{
		// Builds the tile order from the saved comma-separated list, appends resource-defined
		// tiles missing from it and drops names no longer defined, then saves the result. For
		// example, saved "News,Foo," with the resource list Appointments, News gives News, Foo,
		// then News, Foo, Appointments, then News, Appointments, which is saved as
		// "News,Appointments,".
		String definedButtonOrder = preferences.getString("dashboardButtonOrder", "");
		List<String> orderButtonList = new ArrayList<>();

		// Use the saved order from Shared Preferences, if there is one
		if (definedButtonOrder.length() != 0)
		{
			// put string in list
			orderButtonList = new ArrayList<>(Arrays.asList(definedButtonOrder.split(",")));
		}

		// Build list with all defined buttons
		List<String> allButtonList = Arrays.asList(getResources().getStringArray(R.array.dashboardButtonOrder));

		// fill orderButtonList with missing buttons
		for (String buttonName : allButtonList)
		{
			if (!orderButtonList.contains(buttonName))
			{
				orderButtonList.add(buttonName);
			}
		}

		// Remove unneeded buttons
		List<String> removeButtonList = new ArrayList<>();
		// Names are collected first and removed afterwards, because removing inside the for-each
		// loop would throw a ConcurrentModificationException.
		for (String buttonName : orderButtonList)
		{
			if (!allButtonList.contains(buttonName))
			{
				removeButtonList.add(buttonName);
			}
		}
		orderButtonList.removeAll(removeButtonList);

		// Save buttons in shared preferences
		String saveString = "";
		for (String button : orderButtonList)
		{
			// Every name, including the last, is followed by a comma.
			saveString += button + ",";
		}
		preferences.edit().putString("dashboardButtonOrder", saveString).apply();

		return orderButtonList;
	}
}
