/*
 * Shows news items as news_item rows with a title, a date, a snippet and an unread mark. setItems
 * replaces the list by reference without notifying, so the caller refreshes the view. getView
 * reads the item at the position and reuses a recycled row when one is passed in.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.dorsatro.campusnet.models.NewsItem;
import de.dorsatro.campusnet.tuda.R;

import java.text.DateFormat;
import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<NewsItem> items = new ArrayList<>();

    public NewsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NewsItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item across list changes.
        return position;
    }

    public void setItems(ArrayList<NewsItem> items) {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.news_item, parent, false);
        }
        NewsItem item = items.get(position);

        TextView title = (TextView) row.findViewById(R.id.txtNewsTitle);
        TextView date = (TextView) row.findViewById(R.id.txtNewsDate);
        TextView snippet = (TextView) row.findViewById(R.id.txtNewsSnippet);
        ImageView unreadMark = (ImageView) row.findViewById(R.id.imgNewsUnread);

        title.setText(item.title);
        // Unread items are bold and marked; the mark keeps its space so the rows stay aligned.
        title.setTypeface(null, item.read ? Typeface.NORMAL : Typeface.BOLD);
        unreadMark.setVisibility(item.read ? View.INVISIBLE : View.VISIBLE);
        // The medium date format follows the device's locale and date settings and is looked up
        // again on each bind.
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        date.setText(dateFormat.format(item.date.getTime()));
        // The snippet is the item's strippedContent, not its raw content.
        snippet.setText(item.strippedContent);

        return row;
    }
}
