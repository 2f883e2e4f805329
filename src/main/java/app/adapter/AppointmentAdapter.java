/*
 * Feeds a list of Appointment objects to a list view, creating or reusing an AppointmentView for
 * each row and binding it with that row's appointment and a comparison date. The comparison date
 * is normally the start date of the row above, or the current time for the first row. When
 * showPreviousDate is off, each row is compared with its own start date instead. setAppointments
 * swaps in the new list without calling notifyDataSetChanged, so refreshing the view is left to
 * the caller.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.calendar.ui.AppointmentView;
import de.dorsatro.campusnet.models.Appointment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AppointmentAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<Appointment> appointments = new ArrayList<>();
    /**
     * When true, each row is bound against the previous row's fromDate; when false, against its
     * own fromDate.
     */
    private boolean showPreviousDate = true;

    public AppointmentAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return appointments.size();
    }

    @Override
    public Appointment getItem(int position) {
        return appointments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setAppointments(ArrayList<Appointment> appointments) {
        this.appointments = appointments;
    }

    public void setShowPreviousDate(boolean showPreviousDate) {
        this.showPreviousDate = showPreviousDate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppointmentView av;

        // A reused view is cast directly to AppointmentView, so every view this list hands back
        // has to be one built here.
        if (convertView == null) {
            av = new AppointmentView(context, appointments.get(position));
        } else {
            av = (AppointmentView)convertView;
        }

        Calendar previousDate;
        if (showPreviousDate) {
            int previousIndex = position - 1;

            if (previousIndex < 0) {
                previousDate = new GregorianCalendar();
            } else {
                previousDate = appointments.get(previousIndex).fromDate;
            }
        } else {
            previousDate = appointments.get(position).fromDate;
        }

        av.setItem(appointments.get(position));
        av.bind(previousDate);

        return av;
    }
}
