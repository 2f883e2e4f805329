/*
 * Lists all stored news feeds and reacts to taps. Tapping an official feed flips its display flag
 * and saves it at once, while tapping any other feed opens the add/edit screen with that feed as
 * an extra. The add action opens the same screen empty. After either launch, the list is reloaded
 * from the store when this window regains focus, so changes made there show on return.
 */
package de.dorsatro.campusnet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.models.NewsFeed;
import de.dorsatro.campusnet.tuda.R;

import app.adapter.NewsFeedAdapter;

import app.messages.NewsFeedDao;

public class NewsFeedsActivity extends androidx.appcompat.app.AppCompatActivity {

    private NewsFeedDao feedStore;
    private NewsFeedAdapter feedsAdapter;
    /**
     * Set just before the editor is launched and cleared on the next focus gain, so the reload
     * happens once per visit instead of on every focus change.
     */
    private boolean reloadOnResume = false;

    /**
     * The store is open only around the read. Invalidating the adapter afterwards makes the list
     * rebuild its rows from the new feed list.
     */
    private void reloadFeeds(){
        feedStore.open();
        feedsAdapter.setFeeds(feedStore.getAll());
        feedStore.close();
        feedsAdapter.notifyDataSetInvalidated();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_feeds);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.news_feeds);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        feedStore = new NewsFeedDao(this);
        feedsAdapter = new NewsFeedAdapter(this);
        // Loaded before the adapter is attached, so the first layout of the list already holds the
        // feeds.
        reloadFeeds();
        ListView feedList = findViewById(R.id.listViewFeeds);
        feedList.setAdapter(feedsAdapter);
        feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final NewsFeed feed = feedsAdapter.getItem(position);
                if(feed.officialFeed) {
                    // The flag flips both ways: one tap hides a shown official feed, and the next
                    // tap shows it again. The list is then reloaded from the store.
                    feed.displayFeed = !feed.displayFeed;
                    feedStore.open();
                    feedStore.update(feed);
                    feedStore.close();
                    reloadFeeds();
                } else {
                    reloadOnResume = true;
                    Intent newIntent = new Intent(NewsFeedsActivity.this, NewsFeedAddEditActivity.class);
                    newIntent.putExtra("newsFeed", feed);
                    startActivity(newIntent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_newsfeeds, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btnAddFeed:
                reloadOnResume = true;
                Intent newIntent = new Intent(NewsFeedsActivity.this, NewsFeedAddEditActivity.class);
                startActivity(newIntent);
                break;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && reloadOnResume){
            reloadOnResume = false;
            reloadFeeds();
        }
    }
}
