/*
 * Turns a list of Miscellaneous entries into list rows, each showing the entry's name and text. A
 * section header carrying the entry's name is shown only on rows whose order differs from the
 * previous row's. setItems replaces the backing list, and getView reads it by position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.dorsatro.campusnet.models.Miscellaneous;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;

/**
 * Lists the miscellaneous entries in the given order, with the section's name above the first
 * entry of each section.
 */
public class MiscellaneousAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Starts empty, so getCount is 0 until setItems is called.
     */
    private ArrayList<Miscellaneous> items = new ArrayList<>();

    public MiscellaneousAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Miscellaneous getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so they follow the list's current order after setItems.
        return position;
    }

    public void setItems(ArrayList<Miscellaneous> items) {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old texts and header visibility, so every field below is set
        // again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.miscellaneous_item, parent, false);
        }

        TextView txtSection = (TextView) convertView.findViewById(R.id.txtMiscellaneousSection);
        TextView txtEntryName = (TextView) convertView.findViewById(R.id.txtMiscellaneousEntryName);
        TextView txtEntryText = (TextView) convertView.findViewById(R.id.txtMiscellaneousEntryText);

        Miscellaneous item = items.get(position);

        // The header shows where the section changes from the previous row.
        if (position == 0 || items.get(position - 1).order != item.order) {
            txtSection.setText(item.name);
            txtSection.setVisibility(View.VISIBLE);
        } else {
            // For example, orders 1,1,2 show headers on rows 0 and 2 only. This branch must run
            // even on recycled rows that had a visible header.
            txtSection.setVisibility(View.GONE);
        }

        txtEntryName.setText(item.entryName);
        txtEntryText.setText(item.entryText);

        return convertView;
    }
}
