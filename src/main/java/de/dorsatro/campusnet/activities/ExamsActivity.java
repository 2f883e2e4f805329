/*
 * Shows the locally stored exams in a list, filtered either by a semester saved in shared
 * preferences or by a search query. Tapping an exam opens a details screen, and so does an exam id
 * passed in the launching intent. A refresh comes from a swipe, or from onStart when the stored
 * last-update time is at least 12 hours old, and sends an ExamsRequest. Its outcome returns as a
 * local broadcast, listened to only between onResume and onPause, which reloads the list or
 * reports the error. Every read opens and closes the ExamDao around one query. The semester names
 * loaded by reloadExams feed both the filter dialog and SemesterAdapter, where position 0 means
 * all semesters and position n maps to semesters[n - 1].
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

import app.adapter.ExamAdapter;
import app.messages.ExamDao;
import app.network.ExamsRequest;
import app.network.RequestException;
import de.dorsatro.campusnet.models.Exam;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.ModalPasswordDialog;

import java.util.ArrayList;

public class ExamsActivity
extends AppCompatActivity
implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Filled by reloadExams, the search listener and the filter dialog; item clicks read the
     * tapped exam back from it, so a click always sees the list currently shown.
     */
    private ExamAdapter examAdapter;
    private SemesterAdapter semesterAdapter;
    /**
     * Holds the dialog returned by builder.show() so the choice listener can dismiss it; null
     * until the filter is first opened.
     */
    private AlertDialog filterDialog = null;
    private ExamDao examStore;
    /**
     * Replaced only by reloadExams; starts empty, so the filter dialog offers just the
     * all-semesters row until the first load.
     */
    private ArrayList<String> semesters = new ArrayList<>();
    /**
     * Saved in onCreateOptionsMenu so onSearchRequested can find the search item.
     */
    private Menu menu;
    private SharedPreferences prefs;
    private SwipeRefreshLayout swipeRefresh;
    private boolean refreshing = false;
    /**
     * Carries the delayed automatic refresh from onStart; onPause clears it so a refresh is never
     * sent while the screen is paused.
     */
    private final Handler refreshHandler = new Handler();
    /**
     * Handles both the GETEXAMS and LOGINCHECK broadcasts, and either one ends the running
     * refresh. On success the list is rebuilt from the store; on failure the error code decides
     * between the password dialog and a toast.
     */
    private BroadcastReceiver examsReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            ExamsActivity.this.refreshing = false;
            ExamsActivity.this.swipeRefresh.setRefreshing(false);
            // A missing success extra counts as failure.
            if (intent.getBooleanExtra("success", false)) {
                ExamsActivity.this.reloadExams();
            } else {
                String errorMessage = intent.getStringExtra("errorMessage");
                RequestException.ErrorCode errorCode = (RequestException.ErrorCode) intent.getSerializableExtra("errorCode");
                switch (errorCode) {
                    case ReenterPassword:
                    case RequirePasswordChange: {
                        // Started for a result; onActivityResult closes this screen if the dialog
                        // reports a logout.
                        Intent passwordDialogIntent = new Intent(ExamsActivity.this.getApplicationContext(), ModalPasswordDialog.class);
                        passwordDialogIntent.putExtra("message", errorMessage);
                        ExamsActivity.this.startActivityForResult(passwordDialogIntent, ModalPasswordDialog.requestCode);
                        break;
                    }
                    default: {
                        Toast.makeText(ExamsActivity.this.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Reads the exams for the saved semester, where a missing key gives null and so no semester
     * filter, with no search query. It also refreshes the semester names before notifying the
     * adapter.
     */
    private void reloadExams() {
        this.examStore.open();
        this.examAdapter.setExams(this.examStore.getExams(this.prefs.getString("Exam_Semester_Selection", null), null));
        // Re-read here so the filter dialog lists the semesters as they stand after the latest
        // refresh.
        this.semesters = this.examStore.getSemesterNames();
        this.examStore.close();
        this.examAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // Only one ExamsRequest runs at a time; the flag is reset by the broadcast receiver and in
        // onPause.
        if (!this.refreshing) {
            this.refreshing = true;
            this.swipeRefresh.setRefreshing(true);
            // The request returns nothing here; its result arrives later through examsReceiver.
            new ExamsRequest().sendRequest();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a logout from the password dialog closes the screen; any other result leaves it as
        // it is.
        if (requestCode == ModalPasswordDialog.requestCode && resultCode == ModalPasswordDialog.resultLogout) {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_exams);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.dashboard_exams);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.examAdapter = new ExamAdapter(this);
        this.semesterAdapter = new SemesterAdapter(this);
        ListView listView = (ListView)this.findViewById(R.id.listExams);
        this.swipeRefresh = (SwipeRefreshLayout)this.findViewById(R.id.refreshExams);
        // The same preferences hold the semester selection and the last-update time read in
        // onStart.
        this.prefs = this.getSharedPreferences("campusNet", Context.MODE_PRIVATE);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(R.color.universityBaseColor, R.color.universityBaseColorDark, R.color.universitySecondColor, R.color.universityThirdColor);
        listView.setAdapter(this.examAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(ExamsActivity.this, ExamDetailsActivity.class);
                intent.putExtra("exam", ExamsActivity.this.examAdapter.getItem(position));
                ExamsActivity.this.startActivity(intent);
            }
        });
        // Must be created before reloadExams on the next line, which opens it.
        this.examStore = new ExamDao(this);
        this.reloadExams();
        // The path is used as an exam id; a null or empty value skips the lookup, and an unknown
        // id leaves the list shown.
        String navigationPath = this.getIntent().getStringExtra("navigationPath");
        if (navigationPath != null && navigationPath.length() > 0) {
            this.examStore.open();
            Exam exam = this.examStore.getExamById(navigationPath);
            this.examStore.close();
            if (exam != null) {
                Intent intent = new Intent(this, ExamDetailsActivity.class);
                intent.putExtra("exam", exam);
                this.startActivity(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.actionbar_filter_and_search, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        ((SearchView)MenuItemCompat.getActionView(menuItem)).setOnQueryTextListener(new SearchView.OnQueryTextListener(){

            // A non-empty query searches across all semesters and ignores the saved filter. An
            // empty query, for example after the text is cleared, brings back the saved semester
            // selection.
            private void search(String query) {
                ExamsActivity.this.examStore.open();
                if (query.length() > 0) {
                    ExamsActivity.this.examAdapter.setExams(ExamsActivity.this.examStore.getExams(null, query));
                } else {
                    ExamsActivity.this.examAdapter.setExams(ExamsActivity.this.examStore.getExams(ExamsActivity.this.prefs.getString("Exam_Semester_Selection", null), null));
                }
                ExamsActivity.this.examStore.close();
                ExamsActivity.this.examAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                this.search(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                this.search(query);
                return true;
            }
        });
        // Collapsing the search view calls reloadExams, restoring the semester-filtered list
        // whatever the last query was.
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener(){

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                ExamsActivity.this.reloadExams();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }
        });
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the hardware search key toggles the search view; every other key goes to the
        // default handling.
        if (keyCode != KeyEvent.KEYCODE_SEARCH) {
            return super.onKeyDown(keyCode, event);
        }
        this.onSearchRequested();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The default case returns true without acting, home closes the screen, and btnFilter
        // leaves the switch to build the filter dialog below.
        switch (menuItem.getItemId()) {
            default: {
                return true;
            }
            case android.R.id.home: {
                this.finish();
                return true;
            }
            case R.id.btnFilter: 
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(this.getResources().getString(R.string.select_semester));
        // Position 0 is always checked when the dialog opens, whatever semester is saved.
        builder.setSingleChoiceItems(this.semesterAdapter, 0, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                SharedPreferences.Editor editor;
                ExamsActivity.this.examStore.open();
                // Row 0 clears the saved selection and shows all exams. Row n saves and shows
                // semesters[n - 1]; with semesters ["A", "B"], row 2 selects "B".
                if (which == 0) {
                    ExamsActivity.this.examAdapter.setExams(ExamsActivity.this.examStore.getExams(null, null));
                    editor = ExamsActivity.this.prefs.edit().remove("Exam_Semester_Selection");
                } else {
                    ExamsActivity.this.examAdapter.setExams(ExamsActivity.this.examStore.getExams(ExamsActivity.this.semesters.get(which - 1), null));
                    editor = ExamsActivity.this.prefs.edit().putString("Exam_Semester_Selection", ExamsActivity.this.semesters.get(which - 1));
                }
                editor.apply();
                ExamsActivity.this.examStore.close();
                ExamsActivity.this.examAdapter.notifyDataSetChanged();
                // filterDialog is set by builder.show() below before any choice can be clicked.
                ExamsActivity.this.filterDialog.dismiss();
            }
        });
        this.filterDialog = builder.show();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // One call removes the receiver for both actions it was registered for in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.examsReceiver);
        // A pending result can no longer arrive, so the refresh ends here; a later start or pull
        // sends it again.
        this.refreshHandler.removeCallbacksAndMessages(null);
        this.refreshing = false;
        this.swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver is registered for two actions, so a LOGINCHECK broadcast is handled
        // like an exam result.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.examsReceiver, new IntentFilter("GETEXAMS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.examsReceiver, new IntentFilter("LOGINCHECK"));
    }

    @Override
    public boolean onSearchRequested() {
        // Toggles the search item: collapses it if open, expands it otherwise.
        MenuItem menuItem = this.menu.findItem(R.id.action_search);
        if (MenuItemCompat.isActionViewExpanded(menuItem)) {
            MenuItemCompat.collapseActionView(menuItem);
        } else {
            MenuItemCompat.expandActionView(menuItem);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A missing value gives 0, so a screen that has no stored update time always refreshes.
        long lastUpdate = this.prefs.getLong("Exam_Last_Update", 0);
        // refresh automatically when the last update is at least 12 hours old
        if (System.currentTimeMillis() - lastUpdate >= 43200000) {
            // Posted through refreshHandler so onPause can cancel it if the screen pauses within
            // the 500 ms delay.
            this.refreshHandler.postDelayed(new Runnable(){

                @Override
                public void run() {
                    ExamsActivity.this.onRefresh();
                }
            }, 500);
        }
    }

    /**
     * Supplies the rows of the filter dialog: one row more than there are semester names, with row
     * 0 for all semesters. getItem and getItemId return placeholders, because the dialog's
     * listener works only with the row position.
     */
    class SemesterAdapter
    extends BaseAdapter {
        final LayoutInflater inflater;

        public SemesterAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return ExamsActivity.this.semesters.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Reuses a recycled row view when one is passed in and inflates a new one only
            // otherwise.
            if (view == null) {
                view = this.inflater.inflate(R.layout.singlechoice_item, null);
            }
            TextView textView = (TextView)view.findViewById(R.id.txtchoiceitem);
            if (position == 0) {
                textView.setText(ExamsActivity.this.getResources().getString(R.string.all_semester));
            } else {
                textView.setText(ExamsActivity.this.semesters.get(position - 1));
            }
            return view;
        }
    }

}
