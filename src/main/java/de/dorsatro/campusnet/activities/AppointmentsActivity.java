/*
 * Shows the stored appointments either as a scrolling list or as a month calendar with the chosen
 * day's appointments, and starts network refreshes. Reads go through AppointmentDao, which is
 * opened and released around each access. loadAppointments caches all appointments and works out
 * today's list position. A pull-to-refresh, or onStart when the last update is at least 12 hours
 * old, sends an AppointmentsRequest. Its outcome comes back as a local broadcast to
 * updateReceiver, which reloads on success, asks for the password or shows the error.
 */
package de.dorsatro.campusnet.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.campusnet.models.Appointment;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.ModalPasswordDialog;

import java.util.ArrayList;
import java.util.Calendar;

import app.adapter.AppointmentAdapter;

import app.background.DateChangedListener;

import app.messages.AppointmentDao;

import app.network.AppointmentsRequest;
import app.network.RequestException;

import app.calendar.ui.CalendarView;

public class AppointmentsActivity extends AppCompatActivity implements SwipeRefreshLayout
        .OnRefreshListener, DateChangedListener {
    private Spinner modeSpinner;
    private ListView listView;
    private CalendarView calendarView;
    private SwipeRefreshLayout refreshLayout;
    private Menu optionsMenu;
    /**
     * True for list mode (spinner position 0), false for the month calendar (position 1).
     */
    private boolean showList = true;
    /**
     * Keeps onRefresh from sending a second request while one is pending; updateReceiver and
     * onPause clear it.
     */
    private boolean refreshing = false;
    private AppointmentDao appointmentDatabase;
    private SharedPreferences preferences;
    private AppointmentAdapter appointmentAdapter;
    /**
     * The full appointment list cached by loadAppointments, reused when returning to list mode
     * without another database query.
     */
    private ArrayList<Appointment> loadedAppointments;
    /**
     * List index of the first appointment after today's midnight, used for the initial scroll and
     * by the today button.
     */
    private int todayPosition = 0;
    /**
     * List scroll position saved on leaving list mode and restored on returning to it.
     */
    private int savedPosition = 0;
    /**
     * Runs the delayed first refresh from onStart; onPause drops any run still pending.
     */
    private final Handler refreshHandler = new Handler();

    /**
     * Clears the refreshing flag on every result so the next pull-to-refresh can send again. onPause
     * clears it too, as a result sent while paused is not received.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Disable the ProgressBar
            refreshing = false;
            refreshLayout.setRefreshing(false);

            if (intent.getBooleanExtra("success", false)) {
                loadAppointments();
            }
            else{
                String errorMessage = intent.getStringExtra("errorMessage");
                RequestException.ErrorCode errorCode = (RequestException.ErrorCode) intent.getSerializableExtra("errorCode");

                // Both password errors open ModalPasswordDialog for a result, which
                // onActivityResult handles. Every other code shows the message as a long toast.
                switch (errorCode) {
                    case ReenterPassword:
                    case RequirePasswordChange:
                        Intent modalPasswordDialogIntent = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        modalPasswordDialogIntent.putExtra("message", errorMessage);
                        startActivityForResult(modalPasswordDialogIntent, ModalPasswordDialog.requestCode);
                        break;
                    default:                       
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    
    /**
     * All appointments are loaded and cached in loadedAppointments in both modes. List mode shows
     * them, calendar mode only the selected day. The calendar's day markers are refreshed in both
     * cases. The DAO is opened and released around each access.
     */
    private void loadAppointments() {
        appointmentDatabase.open();
        // A null name returns every appointment, the same call the search filter uses for an empty
        // query.
        loadedAppointments = appointmentDatabase.searchByName(null);
        if (showList) {
            appointmentAdapter.setAppointments(loadedAppointments);
        } else {
            // Builds the selected day at midnight. As in showDate, the month goes to Calendar.set
            // unchanged, so it is counted from zero.
            Calendar date = Calendar.getInstance();
            date.set(calendarView.selectedYear, calendarView.selectedMonth,
                    calendarView.selectedDay, 0, 0, 0);
            appointmentAdapter.setAppointments(appointmentDatabase.findByDate(date));
        }
        calendarView.appointments = appointmentDatabase.listStartDates();
        appointmentDatabase.release();
        appointmentAdapter.notifyDataSetChanged();

        // Checked after the adapter update, so in list mode it means there are no appointments at
        // all.
        boolean emptyAdapter = appointmentAdapter.getCount() <= 0;
        
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        
        // Counts the leading cached appointments that start at or before today's midnight; the list
        // is assumed sorted by start. todayPosition ends as i + 1 for the last such i, which is the
        // index of the first later appointment. For example, starts of yesterday, today 00:00 and
        // today 10:00 give 2. If none qualifies, todayPosition keeps its previous value.
        for (int i=0;i<loadedAppointments.size() && loadedAppointments.get(i).fromDate.getTimeInMillis() <= today.getTimeInMillis();i++){
            todayPosition = i;
            if (loadedAppointments.size() >= todayPosition + 1){
                todayPosition++;
            }
        } 


        // Only list mode with items scrolls to today. The position is also saved, so switching
        // modes later returns to it.
        if (showList && !emptyAdapter){
            listView.setSelection(todayPosition); 
            savedPosition = todayPosition;
        }
    }

    /**
     * Applies showList to the views. List mode reuses the cached appointments, or reloads when the
     * cache is empty, and restores savedPosition. Calendar mode first saves the list position,
     * then shows the selected day.
     */
    private void updateViewMode() {
        if (showList) {
            calendarView.setVisibility(View.GONE);
            appointmentAdapter.setShowPreviousDate(true);
            if (loadedAppointments.size() > 0) {
                appointmentAdapter.setAppointments(loadedAppointments);
                appointmentAdapter.notifyDataSetChanged();
            } else {
                loadAppointments();
            }
            // Posted, so the selection runs after the list has taken the new adapter data.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(savedPosition);
                }
            });


        } else {
            savedPosition = listView.getFirstVisiblePosition();
            calendarView.setVisibility(View.VISIBLE);
            appointmentAdapter.setShowPreviousDate(false);
            showDate(calendarView.selectedYear,
                    calendarView.selectedMonth,
                    calendarView.selectedDay);
        }
    }

    /**
     * Marks the day in the calendar and fills the list with that day's appointments, searched from
     * its midnight; the DAO is opened only for this query.
     */
    private void showDate(int year, int monthOfYear, int dayOfMonth) {
        calendarView.setSelectedDate(year, monthOfYear, dayOfMonth);
        Calendar date = Calendar.getInstance();
        date.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        appointmentDatabase.open();
        appointmentAdapter.setAppointments(appointmentDatabase.findByDate(date));
        appointmentDatabase.release();
        appointmentAdapter.notifyDataSetChanged();
    }

    /**
     * Month changes need no work here; day changes arrive through onDateSelected.
     */
    @Override
    public void onMonthChanged(boolean forward) {

    }

    @Override
    public void onRefresh() {
        // The refresh indicator stays on until updateReceiver or onPause clears refreshing.
        if(!refreshing) {
            refreshing = true;
            refreshLayout.setRefreshing(true);
            AppointmentsRequest appointmentRequest = new AppointmentsRequest();
            appointmentRequest.sendRequest();
        }
    }

    @Override
    public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
        showDate(year, monthOfYear, dayOfMonth);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the logout result closes this screen; any other result from the dialog leaves it as
        // it was.
        if(requestCode == ModalPasswordDialog.requestCode) {
            if (resultCode == ModalPasswordDialog.resultLogout)
                finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointments);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        modeSpinner = (Spinner) findViewById(R.id.spinner);
        // The item order must match onItemSelected: index 0 is the list and index 1 the month
        // view.
        ArrayList<String> spinnerDataList = new ArrayList<>();
        spinnerDataList.add(getResources().getString(R.string.list));
        spinnerDataList.add(getResources().getString(R.string.month));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item, android.R
                .id
                .text1, spinnerDataList);
        modeSpinner.setAdapter(spinnerAdapter);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    showList = true;
                } else if (position == 1) {
                    showList = false;
                }
                updateViewMode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // In landscape the mode spinner is hidden and the title shown; in portrait the spinner
        // takes the title's place.
        if (getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE) {
            modeSpinner.setVisibility(View.GONE);
            getSupportActionBar().setTitle(R.string.dashboard_appointments);
        } else {
            modeSpinner.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The adapter and DAO must exist before the list, the calendar and loadAppointments below
        // use them. The preferences opened next hold the last update time that onStart compares
        // against.
        appointmentAdapter = new AppointmentAdapter(this);
        appointmentDatabase = new AppointmentDao(this);

        //User data - SharedPreferences
        preferences = getSharedPreferences("campusNet", Context.MODE_PRIVATE);

        listView = (ListView) findViewById(R.id.listAppointment);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshAppointments);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.universityBaseColor, R.color.universityBaseColorDark,
                R.color.universitySecondColor, R.color.universityThirdColor);
        listView.setAdapter(appointmentAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped appointment is passed whole as a Parcelable under the key the details
                // screen reads.
                Appointment appointment = appointmentAdapter.getItem(position);

                Intent intent = new Intent(AppointmentsActivity.this, AppointmentDetailsActivity
                        .class);
                intent.putExtra("appointment", appointment);
                startActivity(intent);
            }
        });

        RelativeLayout calendar = (RelativeLayout) findViewById(R.id.calendarlayout);

        // The calendar starts with every appointment start date, so it can mark the days that have
        // appointments.
        appointmentDatabase.open();
        calendarView = new CalendarView(AppointmentsActivity.this, appointmentDatabase.listStartDates());
        appointmentDatabase.release();
        calendarView.setDateChangedListener(this);
        calendar.addView(calendarView);

        // Must run before updateViewMode. Otherwise loadedAppointments would be null when
        // updateViewMode reads its size.
        loadAppointments();
        updateViewMode();

        //Open the appointment given by the intent
        String navigationPath = getIntent().getStringExtra("navigationPath");
        // navigationPath carries an appointment id. A matching appointment opens its details on
        // top of this screen, and an unknown id does nothing.
        if(navigationPath != null && navigationPath.length() > 0){
             appointmentDatabase.open();
             Appointment appointment = appointmentDatabase.findById(navigationPath);
             appointmentDatabase.release();

             if(appointment != null) { 
                 Intent intent = new Intent(this, AppointmentDetailsActivity.class);
                 intent.putExtra("appointment", appointment);
                 startActivity(intent);
             }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_appointments, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Each keystroke and each submit queries the database again, and empty text restores
            // the full list. The DAO is opened and released around every query.
            private void filterAppointments(String filter){
                appointmentDatabase.open();
                if (filter.length() > 0) {
                    appointmentAdapter.setAppointments(appointmentDatabase.searchByName(filter));
                } else {
                    appointmentAdapter.setAppointments(appointmentDatabase.searchByName(null));
                }
                appointmentDatabase.release();
                appointmentAdapter.notifyDataSetChanged();
            }
                    
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterAppointments(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterAppointments(newText);
                return true;
            }
        });

        // Search results are shown in the list, so expanding search forces list mode. Collapsing
        // reloads all appointments and scrolls back to today.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                modeSpinner.setSelection(0);
                showList = true;
                updateViewMode();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                loadAppointments();
                return true;
            }
        });

        // Kept for onSearchRequested, which looks the search item up in it.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware search key toggles the search action open or closed.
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
                this.finish();
                break;
            // List mode scrolls to todayPosition; calendar mode selects the current date.
            case R.id.btnToday:
                if (showList) {
                    listView.setSelection(todayPosition);
                } else {
                    Calendar now = Calendar.getInstance();
                    int year = now.get(Calendar.YEAR);
                    int month = now.get(Calendar.MONTH);
                    int day = now.get(Calendar.DAY_OF_MONTH);
                    showDate(year, month, day);
                }
               
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        // A pending result can no longer arrive, so the refresh ends here; a later start or pull
        // sends it again.
        refreshHandler.removeCallbacksAndMessages(null);
        refreshing = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // One receiver serves both actions. Because it is registered here and unregistered in
        // onPause, results only arrive while the screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("GETAPPOINTMENTS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("LOGINCHECK"));
    }

    @Override
    public boolean onSearchRequested() {
        MenuItem searchItem = optionsMenu.findItem(R.id.action_search);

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

        // 43200000 ms is 12 hours. A missing timestamp reads as 0, so without a stored update the
        // refresh always runs. It waits 500 ms through refreshHandler, which onPause can cancel.
        if (System.currentTimeMillis() - preferences.getLong("Appointment_Last_Update", 0) >= 43200000) {

            // Load appointments on entering the activity
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }
}
