/*
 * Renders a month grid from CalendarDay entries that are added with addDay and removed with
 * clearDays. Each cell is styled by its selection state, whether it lies in the shown month,
 * whether it has an appointment and whether it is today. Tapping a cell's background layout passes
 * that day to CalendarView.selectDate, which owns the selection. Cells are inflated from
 * calendar_item and reused, and the text colour, dot and background image are set again on every
 * getView. The day list is changed in place, so notifyDataSetChanged is the caller's job after
 * edits.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.background.CalendarDay;
import app.calendar.ui.CalendarView;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A grid of days built from CalendarDay entries.
 */
public class CalendarAdapter extends BaseAdapter {
    private final CalendarView calendarView;
    private final LayoutInflater inflater;
    private ArrayList<CalendarDay> days = new ArrayList<>();

    public CalendarAdapter(Context context, CalendarView calendarView) {
        this.calendarView = calendarView;
        inflater = LayoutInflater.from(context);
    }

    public void addDay(CalendarDay day) {
        days.add(day);
    }

    public void clearDays() {
        days.clear();
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.calendar_item, null);
        }

        RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.backLayout);
        // A new listener replaces the old one on every bind, so a reused cell selects the day it
        // shows now. The captured position is looked up in days at click time, so a later
        // clearDays changes what that index refers to.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.selectDate(days.get(position));
            }
        });

        TextView txtDay = (TextView)convertView.findViewById(R.id.txtDay);
        ImageView imgDot = (ImageView)convertView.findViewById(R.id.imgDot);
        ImageView imgBackground = (ImageView)convertView.findViewById(R.id.imgBackground);

        //set for all
        txtDay.setText(String.valueOf(days.get(position).day));
        // INVISIBLE keeps the dot's space in the layout, unlike GONE, so cells with and without
        // appointments take the same room.
        imgDot.setVisibility(days.get(position).hasAppointment() ? View.VISIBLE : View.INVISIBLE);

        Drawable dot;
        // The selected style takes precedence over the text colors of days in and outside the
        // shown month.
        if (days.get(position).isSelected()) {
            //selection ist always on top
            imgBackground.setImageResource(R.drawable.calendar_selected_bg);
            txtDay.setTextColor(Color.WHITE);
            dot = ContextCompat.getDrawable(convertView.getContext(), R.drawable.white_dot);
        } else {
            imgBackground.setImageResource(R.drawable.calendar_normal_bg);

            if (days.get(position).isInShownMonth()) {
                txtDay.setTextColor(0xFF364351);
            } else {
                txtDay.setTextColor(0xFF808080);
            }

            dot = ContextCompat.getDrawable(convertView.getContext(), R.drawable.black_dot);
        }

        imgDot.setImageDrawable(dot);

        //set current day background in calendar
        Calendar now = Calendar.getInstance();

        // Calendar.MONTH counts from zero (January is 0), so month must count from zero to match.
        // A selected day keeps its selection style even on today.
        if (days.get(position).year == now.get(Calendar.YEAR) &&
                days.get(position).month == now.get(Calendar.MONTH) &&
                days.get(position).day == now.get(Calendar.DAY_OF_MONTH)
                && !days.get(position).isSelected()) {
            // Clearing the image lets the grey background colour show through. For example,
            // today's cell, when not selected, gets a grey background and a white dot in place of
            // the normal background and black dot.
            imgBackground.setImageDrawable(null);
            imgBackground.setBackgroundColor(Color.parseColor("#8e9196"));
            imgDot.setImageDrawable(ContextCompat.getDrawable(convertView.getContext(), R.drawable.white_dot));
        }

        return convertView;
    }
}
