/*
 * Shows Event objects as EventView rows and binds each one against the event in the row above. The
 * public events field can be read or replaced directly as well as through setEvents, and neither
 * path triggers a redraw.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.calendar.ui.EventView;
import de.dorsatro.campusnet.models.Event;

import java.util.ArrayList;

public class EventAdapter extends BaseAdapter {
    private final Context context;
    public ArrayList<Event> events = new ArrayList<>();

    public EventAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Event getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setEvents(ArrayList<Event> events) {
        this.events = events;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventView ev;

        if (convertView == null) {
            ev = new EventView(context, events.get(position));
        } else {
            ev = (EventView)convertView;
        }

        Event prevEvent;
        int previousIndex = position - 1;

        if (previousIndex >= 0) {
            prevEvent = events.get(previousIndex);
        } else {
            // The first row has no predecessor, so the view is bound with null.
            prevEvent = null;
        }

        ev.setItem(events.get(position));
        ev.bind(prevEvent);

        return ev;
    }
}
