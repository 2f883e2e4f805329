/*
 * Lists the materials of one object, identified by objectId and objectType from the intent,
 * reading them from the local MaterialDao store and refreshing them from the network. A swipe, or
 * the automatic check in onStart, calls onRefresh, which sends GetMaterialRequest. resultReceiver
 * then reloads the list from the store or handles the error. Tapping an entry opens
 * MaterialDetailsActivity with that material and the object name.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.ModalPasswordDialog;

import app.adapter.MaterialAdapter;

import app.messages.MaterialDao;

import app.network.GetMaterialRequest;
import app.network.RequestException;
import app.state.AppState;

public class MaterialListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private String objectId = "";
    private String objectType = "";
    private String objectName = "";
    /**
     * Set by onRefresh and cleared by resultReceiver, so a swipe or timer during a running request
     * sends no second one.
     */
    private boolean loading = false;
    private MaterialDao materialStore;
    private MaterialAdapter materialAdapter;
    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences preferences;

    /**
     * Opens the store, queries it by objectId and objectType, and closes it before telling the
     * adapter to redraw, all on the calling thread.
     */
    private void reloadMaterials() {
        materialStore.open();
        materialAdapter.setMaterials(materialStore.getMaterials(objectId, objectType));
        materialStore.close();
        materialAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        if(!loading) {
            loading = true;
            refreshLayout.setRefreshing(true);
            new GetMaterialRequest(objectId, objectType).sendRequest();
        }
    }

    /**
     * A logout chosen in the password dialog closes the list; other results are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ModalPasswordDialog.requestCode && resultCode == ModalPasswordDialog.resultLogout) {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_list);

        Toolbar appToolbar = (Toolbar) findViewById(R.id.toolbar);
        appToolbar.setTitle(R.string.material);
        setSupportActionBar(appToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        objectId = intent.getStringExtra("objectId");
        objectType = intent.getStringExtra("objectType");
        objectName = intent.getStringExtra("objectName");

        materialStore = new MaterialDao(this);
        materialAdapter = new MaterialAdapter(this);
        ListView materialsList = (ListView)findViewById(R.id.listMaterials);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refreshMaterials);
        // The private "campusNet" preferences hold the last update time for each object, which
        // onStart reads.
        preferences = getSharedPreferences("campusNet", MODE_PRIVATE);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.universityBaseColor, R.color.universityBaseColorDark, R.color.universitySecondColor, R.color.universityThirdColor);
        materialsList.setAdapter(materialAdapter);
        materialsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent materialIntent = new Intent(MaterialListActivity.this, MaterialDetailsActivity.class);
                materialIntent.putExtra("material", materialAdapter.getItem(position));
                materialIntent.putExtra("objectName", objectName);
                startActivity(materialIntent);
            }
        });
        // Shows what is already stored straight away, before any network refresh.
        reloadMaterials();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Clears the loading flag and spinner before anything else, whatever the result. On success
     * the list is reloaded from the store; a password error opens ModalPasswordDialog, and any
     * other error is shown as a toast.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loading = false;
            refreshLayout.setRefreshing(false);
            if(intent.getBooleanExtra("success", false)) {
                reloadMaterials();
            } else {
                String errorMessage = intent.getStringExtra("errorMessage");
                RequestException.ErrorCode errorCode = (RequestException.ErrorCode) intent.getSerializableExtra("errorCode");
                switch(errorCode) {
                    case ReenterPassword:
                    case RequirePasswordChange:
                        Intent passwordDialogIntent = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        passwordDialogIntent.putExtra("message", errorMessage);
                        startActivityForResult(passwordDialogIntent, ModalPasswordDialog.requestCode);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so each time it is set it causes exactly one
        // reload.
        if(AppState.materialsChanged) {
            AppState.materialsChanged = false;
            reloadMaterials();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("GETMATERIAL"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("LOGINCHECK"));
    }

    public void onStart() {
        super.onStart();
        // For objectId "42" and type "course" the key is "Material_Last_Update_42_course"; a
        // missing key reads as 0, so the first visit always refreshes.
        long lastUpdate = preferences.getLong("Material_Last_Update_" + objectId + '_' + objectType, 0);
        long now = System.currentTimeMillis();
        // refresh automatically when the last update is at least 12 hours old
        if (now - lastUpdate >= 43200000) {
            // onStart also runs when the user returns from the details screen, so the age check
            // happens each time. The 500 ms post runs onRefresh on the main looper after the start
            // has finished, normally after onResume has registered the receiver.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }
}
