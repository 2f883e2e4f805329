/*
 * Lists dashboard button names with up and down arrows for reordering, followed by one footer row.
 * Each move swaps two neighbouring names in the list, then broadcasts "dashboardOrderChange" so
 * that DashboardAdapter makes the same swap in its items. It then saves the new order under
 * "dashboardButtonOrder" in the "campusNet" preferences and redraws. Every row is built as a new
 * view, and convertView is never reused.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.calendar.ui.DashboardButton;
import app.calendar.ui.SectionFooterView;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;
import java.util.Collections;

public class DashboardEditAdapter extends BaseAdapter {
    private final Context context;
    private final SharedPreferences preferences;
    private ArrayList<String> buttonNames;

    public DashboardEditAdapter(Context context, ArrayList<String> buttonNames) {
        this.context = context;
        this.buttonNames = buttonNames;
        this.preferences = context.getSharedPreferences("campusNet", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        // The extra row is the footer, which always sits at index buttonNames.size().
        return buttonNames.size() + 1;
    }

    @Override
    public String getItem(int position) {
        return buttonNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void swapButtons(int first, int second) {
        Collections.swap(buttonNames, first, second);

        Intent intent = new Intent("dashboardOrderChange");
        intent.putExtra("oldPos", first);
        intent.putExtra("newPos", second);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        String order = "";

        for (String name : buttonNames) {
            // Every name is followed by a comma, so ["a","b"] is saved as "a,b," with a trailing
            // comma.
            order += name + ",";
        }

        preferences.edit().putString("dashboardButtonOrder", order).apply();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (position < getCount() - 1) {
            v = new DashboardButton(context, buttonNames.get(position));
            DashboardButton theButton = (DashboardButton)v;
            theButton.setItem(buttonNames.get(position));

            ImageButton buttonDown = (ImageButton)theButton.findViewById(R.id.buttonDown);
            ImageButton buttonUp = (ImageButton)theButton.findViewById(R.id.buttonUp);

            buttonDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getCount()-2 is the index of the last button, so that button cannot move
                    // down. With 3 names, the count is 4 and down works only for rows 0 and 1.
                    if (position < getCount() - 2) {
                        swapButtons(position, position + 1);
                    }
                }
            });

            buttonUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position > 0) {
                        swapButtons(position, position - 1);
                    }
                }
            });
        } else {
            v = new SectionFooterView(context);
            SectionFooterView footer = (SectionFooterView)v;
            footer.setFooterText(context.getResources().getString(R.string.dashboard_order_footer_text));
        }

        return v;
    }
}
