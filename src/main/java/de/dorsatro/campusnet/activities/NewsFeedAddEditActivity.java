/*
 * Lets the user add a custom news feed by URL, or edit or delete an existing one. An incoming
 * "newsFeed" extra switches the screen into edit mode, which shows the delete row and the edit
 * action instead of the add action. Saving checks the URL and refuses a link already stored under
 * another feed. It then creates or updates the feed object in memory and hands it to a background
 * task, which requests the feed data through the sync manager. The screen closes when that request
 * succeeds or the feed is deleted, while a fetch error only shows a toast.
 */
package de.dorsatro.campusnet.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.models.NewsFeed;
import de.dorsatro.campusnet.tuda.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

import app.messages.NewsFeedDao;
import app.messages.NewsItemDao;

import app.network.CampusNetException;
import app.network.DataSyncManager;

public class NewsFeedAddEditActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
    /**
     * Null means add mode. The field is set from the intent in onCreate and, in add mode, by the
     * first save.
     */
    private NewsFeed editingFeed = null;
    private TextView urlInput;
    private NewsFeedDao feedStore;
    private NewsItemDao itemStore;

    private void saveFeed()
    {
        String url;
        try {
            url = urlInput.getText().toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        // Empty or malformed input only gets the invalid-URL toast, and nothing is looked up or
        // fetched.
        if (url.length() > 0 && URLUtil.isValidUrl(url)) {
            // do not allow to enter one feed twice!
            feedStore.open();
            final NewsFeed existingFeed = feedStore.getByLink(url);
            feedStore.close();
            // A match counts as a duplicate unless it has the id of the feed being edited. So
            // re-saving an unchanged link in edit mode passes, while the same link under another
            // id is refused.
            if(existingFeed != null && (editingFeed == null || existingFeed.id != editingFeed.id))
            {
                Toast.makeText(getApplicationContext(), R.string.news_url_already_exists, Toast.LENGTH_LONG).show();
                return;
            }
            // update
            if (editingFeed == null) {
                // New feeds start visible and not official. The feed list uses that flag to open
                // such feeds in this editor instead of toggling them.
                editingFeed = new NewsFeed(url);
                editingFeed.displayFeed = true;
                editingFeed.officialFeed = false;
            } else {
                editingFeed.link = url;
            }
            // Nothing is written to the feed store here; the feed object goes to the fetch task.
            // After a failed fetch, editingFeed stays assigned, so the next save takes the update
            // branch and only replaces the link.
            new FeedFetchTask().execute();
        } else {
            Toast.makeText(getApplicationContext(), R.string.news_invalid_url, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This runs only in edit mode, because the delete row is hidden otherwise. The items are
     * removed before their feed, with both stores opened first and closed afterwards.
     */
    private void deleteFeed(){
        feedStore.open();
        itemStore.open();
        itemStore.deleteByFeedId(editingFeed.id);
        feedStore.deleteById(editingFeed.id);
        itemStore.close();
        feedStore.close();
        closeScreen();
    }

    private void closeScreen(){
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnDeleteFeed:
                deleteFeed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_feed_addedit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RelativeLayout deleteFeedButton = findViewById(R.id.btnDeleteFeed);
        deleteFeedButton.setVisibility(View.GONE);
        deleteFeedButton.setOnClickListener(this);
        urlInput = findViewById(R.id.editText);
        itemStore = new NewsItemDao(this);
        feedStore = new NewsFeedDao(this);
        editingFeed = getIntent().getParcelableExtra("newsFeed");
        if(editingFeed != null) {
            getSupportActionBar().setTitle(R.string.news_edit_feed);
            urlInput.setText(editingFeed.link);
            deleteFeedButton.setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().setTitle(R.string.news_add_feed);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_newsfeeds_addedit, menu);
        MenuItem itemAdd = menu.findItem(R.id.btnAddFeed);
        MenuItem itemEdit = menu.findItem(R.id.btnEditFeed);

        // Exactly one of the two actions is visible, and both end up in saveFeed.
        if (editingFeed == null) {
            itemEdit.setVisible(false);
        } else {
            itemAdd.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btnAddFeed:
            case R.id.btnEditFeed:
                saveFeed();
                break;
        }
        return true;
    }

    private class FeedFetchTask extends AsyncTask<Void, Void, HashMap> {

        @Override
        protected HashMap doInBackground(Void... params) {
            // An empty map means success. Only a CampusNetException fills it, with its error type
            // and localized message.
            HashMap resultMap = new HashMap();
            try{
                LinkedHashMap map = new LinkedHashMap();
                map.put("NewsFeed", editingFeed);
                DataSyncManager.getInstance().requestData("GetNewsFeedData", map);
            }catch (CampusNetException e){
                resultMap.put("errorCode", e.type);
                resultMap.put("errorMessage", e.getLocalizedMessage());
            }
            return resultMap;
        }

        @Override
        protected void onPostExecute(HashMap resultMap){
            if(resultMap.isEmpty()){
                closeScreen();
            }
            else {
                // Each listed error type shows the same not-found toast and keeps the screen open.
                // Any other type leaves the screen without a message.
                switch((CampusNetException.ErrorType) resultMap.get("errorCode")){
                    case NoInternetConnection:
                    case ServerUnavailable:
                    case UnknownError:
                    case InvalidResponse:
                    case UnableToParseData:
                    {
                        Toast.makeText(getApplicationContext(), R.string.news_no_feed_found, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }
        }
    }
}
