/*
 * Shows an event's stored descriptions as HTML in a WebView and requests fresh data on
 * pull-to-refresh. onRefresh starts a fetch whose outcome arrives as a local broadcast. The
 * receiver is registered only between onResume and onPause; it either redraws from the store or
 * reports the error, and credential errors open a password dialog. onStart schedules a refresh 500
 * ms later when the event's stored last-update time is 12 hours old or more. onPause cancels that
 * pending call and clears the loading state.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.dorsatro.campusnet.models.Event;
import de.dorsatro.campusnet.models.EventInfo;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.ModalPasswordDialog;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.messages.EventInfoDao;
import app.network.EventDetailsFetcher;
import app.network.RequestException;

public class EventInfosActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private EventInfoDao eventStore;
    private Event event;
    private WebView eventWebView;
    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences prefs;
    /**
     * Set by onRefresh, and cleared by the receiver or by onPause; while it is true, further pulls
     * are ignored.
     */
    private boolean loading = false;
    /**
     * Holds the delayed start-up refresh, so onPause can cancel it before it runs.
     */
    private final Handler refreshHandler = new Handler();

    /**
     * Handles GETEVENTINFO and LOGINCHECK broadcasts the same way: a success extra of true redraws
     * from the store, and anything else is read as an error code and message.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loading = false;
            refreshLayout.setRefreshing(false);
            if (intent.getBooleanExtra("success", false) == true) {
                showEventInfos();
            } else {
                String errorMessage = intent.getStringExtra("errorMessage");
                RequestException.ErrorCode errorCode = (RequestException.ErrorCode)intent.getSerializableExtra("errorCode");

                switch (errorCode) {
                    // Both credential errors open the password dialog for a result instead of
                    // showing a toast.
                    case ReenterPassword:
                    case RequirePasswordChange:
                        Intent modal = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        modal.putExtra("message", errorMessage);
                        startActivityForResult(modal, ModalPasswordDialog.requestCode);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        // Only the logout result closes this screen; any other result leaves it open and starts no
        // new fetch.
        if (requestCode == ModalPasswordDialog.requestCode) {
            if (resultCode == ModalPasswordDialog.resultLogout){
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventinfo);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.description);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        event=getIntent().getParcelableExtra("event");

        eventStore = new EventInfoDao(this);

        eventWebView = findViewById(R.id.webView);

        refreshLayout = findViewById(R.id.refreshEventInfos);
        prefs = getSharedPreferences("campusNet", MODE_PRIVATE);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.universityBaseColor, R.color.universityBaseColorDark, R.color.universitySecondColor, R.color.universityThirdColor);

        // The stored content is shown at once, before any fetch has run.
        showEventInfos();
    }

    /**
     * Each stored info becomes one paragraph with its subject in bold, followed by its
     * description. The paragraphs are then placed into the asset template.
     */
    private void showEventInfos() {
        eventStore.open();

        String eventInfos = "", info,
                template,
                contentTag = "";

        ArrayList<EventInfo> eventInfoList = eventStore.findByEventId(event.eventId);

        eventStore.release();

        for (EventInfo eventInfo : eventInfoList) {
            contentTag += "<p><b>" + eventInfo.strSubject + "</b><br/>";
            contentTag += eventInfo.strDescription + "</p>";
        }

        template = WebViewActivity.readAsset(this, "webViewTemplate.html");

        // The mask removes the alpha byte, so only the RGB part is turned into hex; for example,
        // opaque 0xFF336699 becomes 336699.
        int hexColor = getResources().getColor(R.color.universityThirdColor) & 0x00FFFFFF;
        // remove the background color from the body style, before the placeholder is filled
        info = template.replace("background-color:%BACKGROUNDCOLOR%;", "");
        // This fills any %BACKGROUNDCOLOR% placeholders that remain after the body rule is
        // removed.
        info = info.replace("%BACKGROUNDCOLOR%", "#" + Integer.toHexString(hexColor));
        info = info.replace("%CONTENT%", contentTag);

        eventInfos += info;

        eventWebView.loadDataWithBaseURL("", eventInfos, "text/html", "utf-8",null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_empty_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        // A pending result can no longer arrive, so the fetch ends here; a later start or pull
        // sends it again.
        refreshHandler.removeCallbacksAndMessages(null);
        loading = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver is registered for two actions, and the single unregister call in
        // onPause removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("GETEVENTINFO"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("LOGINCHECK"));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The key is per event. A missing value reads as 0, so an event with no stored update time
        // refreshes on every start.
        long lastUpdate = prefs.getLong("EventInfo_Last_Update_" + event.eventId, 0);
        // 43200000 ms is 12 × 60 × 60 × 1000, twelve hours; for example, data stored 13 hours ago
        // triggers the delayed refresh.
        if (System.currentTimeMillis() - lastUpdate >= 43200000) { // more than 12 hours
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }

    @Override
    public void onRefresh() {
        // The broadcast receiver and onPause clear loading, so a refresh stays marked as running
        // until a result broadcast arrives or the screen pauses.
        if (!loading) {
            loading = true;
            refreshLayout.setRefreshing(true);

            // The fetcher is given only the event id; its outcome comes back through
            // resultReceiver, not as a return value.
            EventDetailsFetcher fetcher = new EventDetailsFetcher(event.eventId);
            fetcher.sendRequest();
        }
    }
}
