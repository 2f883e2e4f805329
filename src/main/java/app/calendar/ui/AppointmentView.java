/*
 * Renders one Appointment as a list row inflated from a layout, keeping references to its child
 * views. The constructor inflates the layout and looks up the views once, and bind then fills them
 * for a given reference day. setItem swaps the appointment so a row can be reused, but the screen
 * only changes after the next bind call.
 */
package app.calendar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.models.Appointment;
import de.dorsatro.campusnet.tuda.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AppointmentView extends LinearLayout {

    private final LinearLayout dateLayout, examIndicator;
    private final TextView headerDateView, dateTimeView, titleView, locationView;
    private Appointment appointment;

    public AppointmentView(Context context, Appointment item) {
        super(context);

        appointment = item;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.appointment_item, this, true);

        dateLayout = findViewById(R.id.datelayout);
        headerDateView = findViewById(R.id.txtHeaderDate);
        dateTimeView = findViewById(R.id.txt_datetime);
        titleView = findViewById(R.id.txt_title);
        locationView = findViewById(R.id.txt_location);
        examIndicator = findViewById(R.id.examIndicator);
    }

    public void bind(Calendar date) {
        // Day, month and year are compared separately, so the date header hides only when the
        // appointment starts on the passed day. For example, a start on the 3rd with a date on the
        // 3rd of the same month hides it, while a date on the 4th shows it.
        if (appointment.fromDate.get(Calendar.DATE) == date.get(Calendar.DATE) &&
                appointment.fromDate.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                appointment.fromDate.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
            dateLayout.setVisibility(GONE);
        } else {
            dateLayout.setVisibility(VISIBLE);
        }

        // The header uses the default locale's full weekday and month names, while the time range
        // follows the device's 12/24-hour setting read through the application context.
        SimpleDateFormat df = new SimpleDateFormat("EEEE, d. MMMM", Locale.getDefault());
        String dateText = df.format(appointment.fromDate.getTime());

        DateFormat tf = android.text.format.DateFormat.getTimeFormat(CampusNetApplication.getAppContext());
        String fromTime = tf.format(appointment.fromDate.getTime());
        String toTime = tf.format(appointment.toDate.getTime());
        String timeText = fromTime + " - " + toTime;

        headerDateView.setText(dateText);
        dateTimeView.setText(timeText);
        titleView.setText(appointment.name);

        // The "no room" text is used when room is null or empty.
        String roomText = getResources().getString(R.string.no_room_specified);
        if (appointment.room != null && appointment.room.length() > 0) {
            roomText = appointment.room;
        }

        // Only the exact typeName "exam" shows the indicator and prefixes the location with the
        // exam label. INVISIBLE rather than GONE keeps the indicator's space, so rows line up.
        if (appointment.typeName.equals("exam")) {
            examIndicator.setVisibility(VISIBLE);
            locationView.setText(getResources().getString(R.string.appointment_type_exam) + ", " + roomText);
        } else {
            examIndicator.setVisibility(INVISIBLE);
            locationView.setText(roomText);
        }
    }

    /**
     * Does not redraw; bind must be called afterwards for the new appointment to appear.
     */
    public void setItem(Appointment item){
        appointment = item;
    }
}
