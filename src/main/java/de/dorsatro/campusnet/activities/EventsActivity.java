/*
 * Shows the user's events from a local store (EventDao), filtered either by a semester saved in
 * shared preferences or by a search query. A pull-to-refresh, or an automatic refresh from onStart
 * when the stored "Event_Last_Update" time is at least 12 hours old, sends an EventsFetcher
 * request. The result comes back as a local broadcast to updateReceiver, which is registered in
 * onResume and unregistered in onPause. On success it reloads the list and requests details for
 * every stored event. The loading flag links these steps, and each store access is wrapped in
 * open() and release().
 */
package de.dorsatro.campusnet.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.EventAdapter;
import app.messages.EventDao;
import app.network.EventDetailsFetcher;
import app.network.EventsFetcher;
import app.network.RequestException;

import de.dorsatro.campusnet.models.Event;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.ModalPasswordDialog;

import java.util.ArrayList;
import java.util.List;

public class EventsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private EventDao eventStore;
    private EventAdapter eventAdapter;
    /**
     * Feeds the filter dialog. Position 0 means all semesters, and position n shows
     * semesters.get(n - 1).
     */
    private SemesterAdapter semesterAdapter;
    private SharedPreferences preferences;
    private SwipeRefreshLayout swipeRefresh;
    private Menu optionsMenu;
    /**
     * Kept so the dialog's click listener can dismiss the dialog it belongs to; it is assigned
     * from builder.show().
     */
    private AlertDialog semesterDialog = null;
    /**
     * Refilled by reloadEvents from the store. The filter dialog indexes it with which - 1, so it
     * must match the list that semesterAdapter displayed.
     */
    private ArrayList<String> semesters = new ArrayList<String>();
    /**
     * True from the start of a fetch until updateReceiver gets a result or the screen pauses. It
     * keeps a second swipe from starting another fetch while one is running.
     */
    private boolean loading = false;
    /**
     * Delays the automatic refresh from onStart. onPause removes pending posts so a refresh cannot
     * start while updateReceiver is unregistered.
     */
    private final Handler refreshHandler = new Handler();

    /**
     * Handles both the GETEVENTS and LOGINCHECK broadcasts. The boolean extra "success" chooses
     * between reloading the list and reporting the error.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared before branching, so the next pull can fetch again whether this result
            // succeeded or failed.
            loading = false;
            swipeRefresh.setRefreshing(false);
            if (intent.getBooleanExtra("success", false)) {
                // The list is refreshed from the store first, so new events are visible before the
                // detail downloads begin.
                reloadEvents();

                // Lade die Details aller Veranstaltungen nach.
                eventStore.open();
                // The semester is null here, so details are requested for all events, not only
                // those in the saved filter. With 30 events this sends 30 separate detail
                // requests.
                List<Event> events = eventStore.search(null, null);

                for (Event event : events) {
                    // Details herunterladen
                    EventDetailsFetcher fetcher = new EventDetailsFetcher(event.eventId);
                    fetcher.sendRequest();
                }
                eventStore.release();
            }
            else {
                String errorMessage = intent.getStringExtra("errorMessage");
                RequestException.ErrorCode errorCode = (RequestException.ErrorCode)intent.getSerializableExtra("errorCode");

                // Password errors open ModalPasswordDialog for a result, and onActivityResult
                // closes this screen if the user logs out there. Every other error code is shown
                // as a long toast.
                switch (errorCode) {
                    case ReenterPassword:
                    case RequirePasswordChange:
                        Intent passwordDialogIntent = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        passwordDialogIntent.putExtra("message", errorMessage);
                        startActivityForResult(passwordDialogIntent, ModalPasswordDialog.requestCode);
                        break;

                    default:
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    /**
     * Reapplies the saved semester filter (a missing key reads as null, which the filter dialog
     * uses for "all semesters") and refreshes the semester list. The adapter is notified only
     * after the store is released.
     */
    private void reloadEvents() {
        eventStore.open();
        eventAdapter.setEvents(eventStore.search(preferences.getString("Event_Semester_Selection", null), null));
        semesters = eventStore.listSemesterNames();
        eventStore.release();
        eventAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // Refresh requests are ignored while a fetch runs. The flag is cleared in updateReceiver
        // and onPause.
        if (!loading) {
            // Set before the request is sent, so a swipe during the fetch is ignored.
            loading = true;
            swipeRefresh.setRefreshing(true);

            // Veranstaltungen abfragen
            EventsFetcher fetcher = new EventsFetcher();
            fetcher.sendRequest();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the logout result closes this screen; any other result leaves it open.
        if (requestCode == ModalPasswordDialog.requestCode && resultCode == ModalPasswordDialog.resultLogout)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.dashboard_events);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        eventAdapter = new EventAdapter(this);
        semesterAdapter = new SemesterAdapter(this);
        ListView listview = (ListView) findViewById(R.id.listEvents);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refreshEvents);
        // Must be assigned before reloadEvents below, which reads the semester selection from
        // these preferences.
        preferences = getSharedPreferences("campusNet", MODE_PRIVATE);

        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                R.color.universityBaseColor,
                R.color.universityBaseColorDark,
                R.color.universitySecondColor,
                R.color.universityThirdColor);

        // Liste initialisieren
        listview.setAdapter(eventAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Navigiere zu den Details der Veranstaltung
                Intent intent = new Intent(EventsActivity.this, EventDetailsActivity.class);
                // The detail screen reads the event from the "event" extra.
                intent.putExtra("event", eventAdapter.getItem(position));
                startActivity(intent);
            }
        });

        // Daten
        eventStore = new EventDao(this);

        // Needs eventStore, which is created just above.
        reloadEvents();

        // Öffne direkt die Veranstaltung, insofern ein Navigationspfad angegeben ist.
        String navigationPath = getIntent().getStringExtra("navigationPath");
        // Opens the matching event directly on top of the list. If the course data id has no
        // match, only the list is shown.
        if (navigationPath != null && navigationPath.length() > 0) {
            eventStore.open();
            Event event = eventStore.findByCourseDataId(navigationPath);
            eventStore.release();

            if (event != null) {
                Intent intent = new Intent(this, EventDetailsActivity.class);
                intent.putExtra("event", event);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_filter_and_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // A non-empty query searches across all semesters. An empty query restores the
            // saved-semester list, so typing "a" and then deleting it brings back the filtered
            // list.
            private void updateSearch(String query) {
                // Suchanfrage stellen
                eventStore.open();
                if (query.length() > 0) {
                    eventAdapter.setEvents(eventStore.search(null, query));
                }
                else {
                    eventAdapter.setEvents(eventStore.search(preferences.getString("Event_Semester_Selection", null), null));
                }
                eventStore.release();
                eventAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                updateSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                updateSearch(newText);
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search restores the semester-filtered list and also refreshes the
                // semester names.
                reloadEvents();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }
        });

        // Kept for onSearchRequested, which toggles the search item. The field is null until the
        // menu has been created.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                onSearchRequested();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.btnFilter:
                AlertDialog.Builder builder = new AlertDialog.Builder(EventsActivity.this, R.style.AlertDialog);
                builder.setTitle(getResources().getString(R.string.select_semester));
                // Position 0 starts checked. The listener applies a choice immediately and then
                // closes the dialog.
                builder.setSingleChoiceItems(semesterAdapter, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        eventStore.open();
                        SharedPreferences.Editor editor;
                        // Choice 0 removes the key, so later reloads read null and show all
                        // events. Otherwise the choice shifts by one: which = 2 selects
                        // semesters.get(1), the second semester name.
                        if (which == 0) {
                            eventAdapter.setEvents(eventStore.search(null, null));
                            editor = preferences.edit().remove("Event_Semester_Selection");
                        }
                        else {
                            eventAdapter.setEvents(eventStore.search(semesters.get(which - 1), null));
                            editor = preferences.edit().putString("Event_Semester_Selection", semesters.get(which - 1));
                        }

                        // apply() writes the preference in the background; the list is updated
                        // without waiting for it.
                        editor.apply();
                        eventStore.release();
                        eventAdapter.notifyDataSetChanged();
                        semesterDialog.dismiss();
                    }
                });

                semesterDialog = builder.show();
        }

        // Returns true for every item, including items not handled above.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, broadcasts no longer reach updateReceiver, so a running fetch can never
        // clear its own flag.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        // A pending result can no longer arrive, so the fetch ends here; a later start or pull
        // sends it again.
        refreshHandler.removeCallbacksAndMessages(null);
        loading = false;
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver is registered once for each action, because each IntentFilter here
        // names a single action.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("GETEVENTS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("LOGINCHECK"));
    }

    @Override
    public boolean onSearchRequested() {
        MenuItem searchMenuItem = optionsMenu.findItem(R.id.action_search);
        if (MenuItemCompat.isActionViewExpanded(searchMenuItem))
            MenuItemCompat.collapseActionView(searchMenuItem);
        else
            MenuItemCompat.expandActionView(searchMenuItem);

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 12 × 3600 × 1000 = 43,200,000 ms. The default of 0 means an event list that was never
        // updated always triggers a refresh, which starts 500 ms later.
        if (System.currentTimeMillis() - preferences.getLong("Event_Last_Update", 0) >= 12L * 3600L * 1000L) {
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }

    /**
     * The count is semesters.size() + 1 because row 0 is "all semesters". getItem and getItemId
     * return constants, since the dialog only uses the clicked position.
     */
    class SemesterAdapter extends BaseAdapter {
        final LayoutInflater inflater;

        public SemesterAdapter(Context context) {
            // Cache the LayoutInflater to avoid asking for a new one each time.
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return semesters.size() + 1;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; only its text is replaced.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.singlechoice_item, null);
            }

            TextView text = (TextView)convertView.findViewById(R.id.txtchoiceitem);
            // Row 0 shows the "all semesters" label, and row n shows the semester at n - 1.
            text.setText(position == 0 ? getResources().getString(R.string.all_semester) : semesters.get(position - 1));
            return convertView;
        }
    }
}
