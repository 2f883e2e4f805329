/*
 * Shows the dishes of one canteen, passed in as a parcelable extra, in a pull-to-refresh list, and
 * opens a detail screen for a tapped dish. reloadDishes fills the adapter from a local store with
 * the canteen's dishes and the favourite names. DishLoadTask sends additive and dish requests
 * through the sync manager off the main thread, then re-reads the store when the dish request
 * succeeds. onStart schedules a refresh when the canteen's stored last-update time is 12 hours old
 * or more. onResume re-reads favourites only when a shared flag marks them as changed.
 */
package de.dorsatro.campusnet.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.campusnet.models.Canteen;
import de.dorsatro.campusnet.tuda.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.state.AppState;
import app.adapter.DishAdapter;
import app.messages.CanteenDao;
import app.network.CampusNetException;
import app.network.DataSyncManager;

public class DishesActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private CanteenDao dishStore;
    private DishAdapter dishAdapter;
    private ListView dishList;
    private SharedPreferences prefs;
    private Canteen canteen;
    private SwipeRefreshLayout refreshLayout;
    /**
     * List position used for the first selection and by the Today button. reloadDishes sets it to
     * one past the index of the first dish dated today, and leaves it unchanged (0 at first) when
     * no dish is dated today.
     */
    private int todayPosition = 0;
    /**
     * True from onPreExecute until onPostExecute of a load task; onRefresh checks it, so pulling
     * during a running load starts no second task.
     */
    private boolean loading = false;

    /**
     * Reports its outcome as a map: empty when the dish request succeeded, or holding errorCode
     * and errorMessage when it threw.
     */
    private class DishLoadTask extends AsyncTask<Void, Void, HashMap> {
        @Override
        protected HashMap doInBackground(Void... params) {
            HashMap resultSet = new HashMap();

            // A failed additive request is only printed; it never reaches the result map, so the
            // dish request still runs and no toast follows.
            try {
                DataSyncManager.getInstance().requestData("GetAdditiveData", null);
            } catch (CampusNetException e) {
                e.printStackTrace();
            }

            try {
                // The dish request is limited to this screen's canteen through the canteenId
                // option.
                LinkedHashMap<String, Object> options = new LinkedHashMap<String, Object>();
                options.put("canteenId", canteen.canteenId);
                DataSyncManager.getInstance().requestData("GetDishData", options);
            } catch (CampusNetException e) {
                resultSet.put("errorCode", e.type);
                resultSet.put("errorMessage", e.getLocalizedMessage());
            }

            return resultSet;
        }

        @Override
        protected void onPostExecute(HashMap result) {
            loading = false;
            refreshLayout.setRefreshing(false);

            // An empty map means the dish request didn't throw, so the adapter is refilled from
            // the store.
            if (result.isEmpty()) {
                reloadDishes();
            } else {
                // Only the listed error types show a toast with the exception's message; any other
                // type is dropped without notice.
                switch ((CampusNetException.ErrorType) result.get("errorCode")) {
                    case NoInternetConnection:
                    case ServerUnavailable:
                    case UnknownError:
                    case InvalidResponse:
                    case UnableToParseData:
                        Toast.makeText(getApplicationContext(), result.get("errorMessage").toString(), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            loading = true;
            refreshLayout.setRefreshing(true);
        }
    }

    /**
     * Days are compared as yyyy-MM-dd strings, so only the calendar date counts and the time of
     * day is ignored.
     */
    private void reloadDishes() {
        // The store stays open just for the two reads and is closed before the adapter is
        // notified.
        dishStore.open();

        dishAdapter.setDishes(dishStore.getDishes(canteen.canteenId));

        dishAdapter.setFavoriteDishNames(dishStore.getFavoriteDishes());

        dishStore.close();

        dishAdapter.notifyDataSetChanged();

        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(now.getTime());
        // Example: if the dishes at indexes 0 to 2 are from earlier days and index 3 is dated
        // today, the loop stops with todayPosition 4.
        for(int i = 0; i < dishAdapter.getCount(); i++) {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (sdf.format(dishAdapter.getItem(i).day.getTime()).equals(today)) {
                todayPosition = i + 1;
                break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // Both the pull gesture and the delayed call from onStart come through here.
        if (!loading) {
            new DishLoadTask().execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dishes);

        // The canteen extra is required: its name titles the toolbar, and its id keys both the
        // dish query and the last-update preference.
        canteen = getIntent().getParcelableExtra("canteen");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(canteen.name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dishStore = new CanteenDao(this);
        dishAdapter = new DishAdapter(this);
        prefs = getSharedPreferences("campusNet", MODE_PRIVATE);

        dishList = findViewById(R.id.listDishes);

        refreshLayout = findViewById(R.id.refreshDishes);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.universityBaseColor, R.color.universityBaseColorDark, R.color.universitySecondColor, R.color.universityThirdColor);

        dishList.setAdapter(dishAdapter);
        dishList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DishesActivity.this, DishDetailsActivity.class);
                // The clicked dish and its favourite state go to the detail screen as extras.
                intent.putExtra("dish", dishAdapter.getItem(position));
                intent.putExtra("favorite", dishAdapter.isFavorite(position));
                startActivity(intent);
            }
        });

        // The store is read synchronously before setSelection, so todayPosition is already
        // computed when the list is positioned.
        reloadDishes();
        dishList.setSelection(todayPosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_dishes, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btnToday:
                // Uses the position from the most recent reload.
                dishList.smoothScrollToPosition(todayPosition);
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the favourite names are re-read here, not the dish list. Resetting the flag makes
        // later resumes skip the read until it is set again.
        if (AppState.dishesChanged) {
            dishStore.open();
            dishAdapter.setFavoriteDishNames(dishStore.getFavoriteDishes());
            dishStore.close();
            dishAdapter.notifyDataSetChanged();
            AppState.dishesChanged = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A missing preference reads as 0, so a canteen with no stored update time always passes
        // the age check below.
        long lastUpdate = prefs.getLong("Dish_Last_Update_" + canteen.canteenId, 0);
        // 43200000 ms is 12 × 60 × 60 × 1000, twelve hours. For example, an update stored 13 hours
        // ago triggers a refresh, and one from 11 hours ago doesn't.
        if (System.currentTimeMillis() - lastUpdate >= 43200000) { // more than 12 hours
            // The handler is created on the main thread, so onRefresh runs there 500 ms after
            // onStart has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }
}
