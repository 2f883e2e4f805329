/*
 * Shows one appointment, received as the Parcelable extra "appointment": its name, instructor,
 * date, time range, type, rooms and a link to its material. onCreate fills every view once from
 * that object. A click on the material row opens MaterialListActivity for this appointment. The
 * toolbar's home button closes the screen.
 */
package de.dorsatro.campusnet.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.models.Appointment;
import de.dorsatro.campusnet.tuda.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppointmentDetailsActivity extends AppCompatActivity implements View.OnClickListener{

    private Appointment appointment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //define texts
        TextView appointmentName = (TextView) findViewById(R.id.txt_appointmentName);
        TextView instructorName = (TextView) findViewById(R.id.txt_instructorName);
        TextView date = (TextView) findViewById(R.id.txt_date);
        TextView time = (TextView) findViewById(R.id.txt_time);
        TextView type = (TextView) findViewById(R.id.txt_appointmentType);

        //layouts
        LinearLayout typeLayout = (LinearLayout) findViewById(R.id.typeLayout);
        LinearLayout roomLayout = (LinearLayout) findViewById(R.id.roomLayout);

        //headers
        TextView roomHeader = (TextView) findViewById(R.id.roomHeader);

        //buttons
        RelativeLayout relativeMaterial = (RelativeLayout) findViewById(R.id.relativeMaterial);
        relativeMaterial.setOnClickListener(this);

        // The extra must be present, because every line below reads appointment without a null
        // check.
        appointment = getIntent().getParcelableExtra("appointment");

        // Formats the date in the device locale with full weekday and month names: weekday, day
        // with a dot, month name and four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault());
        String dateStr = dateFormat.format(appointment.fromDate.getTime());


        // Times follow the device's 12- or 24-hour setting and are joined as "from - to".
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        String fromTime = timeFormat.format(appointment.fromDate.getTime());
        String toTime = timeFormat.format(appointment.toDate.getTime());

        appointmentName.setText(appointment.name);
        instructorName.setText(appointment.instructor);
        date.setText(dateStr);
        time.setText(fromTime + " - " + toTime);
        // Only "course" and "exam" set the type row. For any other type the row keeps its layout
        // visibility, and typeName must not be null for equals to be called.
        if(appointment.typeName.equals("course")){
            typeLayout.setVisibility(View.GONE);
        }
        else if(appointment.typeName.equals("exam")){
            typeLayout.setVisibility(View.VISIBLE);
            type.setText(getResources().getString(R.string.appointment_type_exam));
        }

        
        // Several rooms are kept in one string separated by ';', and each gets its own inflated
        // row tagged with its name, so "A1;B2" gives two rows. A null or empty string hides both
        // the room list and its header.
        if(appointment.room != null && appointment.room.length() > 0){
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            String[] rooms = appointment.room.split(";");
            for (String room : rooms) {
                View roomView = inflater.inflate(R.layout.room_name, null);
                roomView.setTag(room);
                TextView roomName = (TextView) roomView.findViewById(R.id.txt_roomString);
                roomName.setText(room);
                roomLayout.addView(roomView);
            }
        }
        else{
            roomLayout.setVisibility(View.GONE);
            roomHeader.setVisibility(View.GONE);
        }

        // The material row is shown only when material exists, so onClick can only open the list
        // for such appointments.
        if (appointment.materialPresent){
            relativeMaterial.setVisibility(View.VISIBLE);
        }
        else{
            relativeMaterial.setVisibility(View.GONE);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            this.finish();
        }
        // Returns true for every item, so all selections count as handled, not just home.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Opens the material list for this appointment, identified by its id and the object type
        // "TIMETABLE", with its name passed along.
        if(v.getId() == R.id.relativeMaterial){
            Intent intent = new Intent(this, MaterialListActivity.class);
            intent.putExtra("objectId", appointment.appointment_id);
            intent.putExtra("objectType", "TIMETABLE");
            intent.putExtra("objectName", appointment.name);
            startActivity(intent);
        }
    }
}
