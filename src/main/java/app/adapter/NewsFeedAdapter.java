/*
 * Lists news feeds as news_feed_item rows with a title and, for official feeds, a checkbox showing
 * whether the feed is displayed. setFeeds replaces the list by reference without notifying.
 * getView reads the feed at the position and reuses a recycled row when one is passed in.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.dorsatro.campusnet.models.NewsFeed;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;

public class NewsFeedAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<NewsFeed> feeds = new ArrayList<>();

    public NewsFeedAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return feeds.size();
    }

    @Override
    public NewsFeed getItem(int position) {
        return feeds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow a feed when the list changes.
        return position;
    }

    public void setFeeds(ArrayList<NewsFeed> feeds) {
        this.feeds = feeds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.news_feed_item, parent, false);
        }
        NewsFeed feed = feeds.get(position);

        TextView title = (TextView) row.findViewById(R.id.txtFeedTitle);
        CheckBox displayed = (CheckBox) row.findViewById(R.id.chkFeedDisplayed);

        // A feed not fetched yet has no title: its link stands in.
        title.setText(feed.title != null && feed.title.length() > 0 ? feed.title : feed.link);
        // Only official feeds are switched on and off here; own feeds open for editing.
        if (feed.officialFeed) {
            displayed.setVisibility(View.VISIBLE);
            // The box only mirrors displayFeed; nothing in this adapter writes a change back to
            // the feed.
            displayed.setChecked(feed.displayFeed);
        } else {
            // Rows are recycled, so the box is hidden explicitly rather than left over from an
            // official feed shown in this row before.
            displayed.setVisibility(View.GONE);
        }

        return row;
    }
}
