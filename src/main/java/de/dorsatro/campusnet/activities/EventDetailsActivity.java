/*
 * Shows the details of one event, passed in as a parcelable extra, and links on to its description
 * and material screens. onCreate fills the header fields. It shows the accepted and listener
 * status only when the stored actor type is STD. It fills up to two rows of title/value pairs in
 * the order given by a string-array resource of option names. It shows the description and
 * material entries only when stored event infos or material are present. onClick builds the intent
 * for whichever entry was tapped. DOZ users get a compose-message menu item when a boolean
 * resource allows it; everyone else gets an empty menu.
 */
package de.dorsatro.campusnet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.models.Event;
import de.dorsatro.campusnet.models.EventInfo;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;

import app.messages.EventInfoDao;

public class EventDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate from the intent; onClick and the compose menu item pass it on to other
     * screens.
     */
    private Event event;

    @Override
    public void onClick(View v) {
        // Only the two registered layouts lead to a screen; any other id returns before
        // startActivity.
        Intent target;
        switch (v.getId()) {
            case R.id.relativeCourseDescription:
                target = new Intent(EventDetailsActivity.this, EventInfosActivity.class);
                target.putExtra("event", event);
                break;
            case R.id.relativeMaterial:
                // The material list gets the event's courseDataId rather than its eventId, tagged
                // with object type EVENT and the event's name.
                target = new Intent(this, MaterialListActivity.class);
                target.putExtra("objectId", event.courseDataId);
                target.putExtra("objectType", "EVENT");
                target.putExtra("objectName", event.name);
                break;
            default:
                return;
        }
        startActivity(target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RelativeLayout eventModul = findViewById(R.id.event_modul_layout);
        RelativeLayout eventStatus = findViewById(R.id.events_status_listener_layout);
        RelativeLayout relativeCourseDescription = findViewById(R.id.relativeCourseDescription);
        RelativeLayout relativeMaterial = findViewById(R.id.relativeMaterial);

        TextView txtEventModul = findViewById(R.id.txt_event_modul);
        TextView txtEventName = findViewById(R.id.txtEventName);
        TextView txtInstructor = findViewById(R.id.txtInstructorString);
        TextView txtCategory = findViewById(R.id.txtCategory);
        TextView txtAcceptedStatus = findViewById(R.id.txtAcceptedStatus);
        TextView txtListeners = findViewById(R.id.txtListeners);

        RelativeLayout moreDetails = findViewById(R.id.moreDetails);
        TextView moreDetailsLeftTitle = findViewById(R.id.moreDetailsLeftTitle);
        TextView moreDetailsLeftDetails = findViewById(R.id.moreDetailsLeftDetails);
        TextView moreDetailsRightTitle = findViewById(R.id.moreDetailsRightTitle);
        TextView moreDetailsRightDetails = findViewById(R.id.moreDetailsRightDetails);
        RelativeLayout moreDetails2 = findViewById(R.id.moreDetails2);
        TextView moreDetails2LeftTitle = findViewById(R.id.moreDetails2LeftTitle);
        TextView moreDetails2LeftDetails = findViewById(R.id.moreDetails2LeftDetails);
        TextView moreDetails2RightTitle = findViewById(R.id.moreDetails2RightTitle);
        TextView moreDetails2RightDetails = findViewById(R.id.moreDetails2RightDetails);

        // The views are stored in pairs, title then value, so option i uses slots 2i and 2i+1.
        // Options 0 and 1 fill the left and right halves of the first row, and options 2 and 3
        // fill the second row.
        ArrayList<TextView> moreDetailsList = new ArrayList<>(8);
        moreDetailsList.add(moreDetailsLeftTitle);
        moreDetailsList.add(moreDetailsLeftDetails);
        moreDetailsList.add(moreDetailsRightTitle);
        moreDetailsList.add(moreDetailsRightDetails);
        moreDetailsList.add(moreDetails2LeftTitle);
        moreDetailsList.add(moreDetails2LeftDetails);
        moreDetailsList.add(moreDetails2RightTitle);
        moreDetailsList.add(moreDetails2RightDetails);

        relativeCourseDescription.setOnClickListener(this);
        relativeMaterial.setOnClickListener(this);

        event = getIntent().getParcelableExtra("event");

        // An empty module name hides the whole module row.
        if (event.moduleName.length() > 0) {
            eventModul.setVisibility(View.VISIBLE);
            txtEventModul.setText(event.moduleName);
        } else {
            eventModul.setVisibility(View.GONE);
        }

        String eventname;
        // The number is prefixed in brackets only when the resource flag doesn't hide it and the
        // number isn't empty; for example, number 1234 and name Algebra give "[1234] Algebra".
        if (!getResources().getBoolean(R.bool.university_hide_event_numbers) && event.number.length() != 0)
            eventname = "[" + event.number + "] " + event.name;
        else
            eventname = event.name;
        txtEventName.setText(eventname);
        txtInstructor.setText(event.instructor);
        txtCategory.setText(event.category);

        // A missing actor type reads as the empty string and matches neither branch, so the status
        // row keeps the visibility set in the layout.
        String userType = getSharedPreferences("campusNet", MODE_PRIVATE).getString("actorType", "");

        if (userType.equals("STD")) {
            eventStatus.setVisibility(View.VISIBLE);

            String accepted;
            // acceptedStatus 0 means pending; any other value shows as accepted.
            if (event.acceptedStatus == 0)
                accepted = getResources().getString(R.string.event_status_pending);
            else
                accepted = getResources().getString(R.string.event_status_accepted);
            txtAcceptedStatus.setText(accepted);

            String listener;
            if (event.listener)
                listener = getResources().getString(R.string.confirm_yes);
            else
                listener = getResources().getString(R.string.confirm_no);
            txtListeners.setText(listener);
        } else if (userType.equals("DOZ")){
            eventStatus.setVisibility(View.GONE);
        }

        // The resource array decides which details appear and in which slot. An unknown option
        // name still makes its two slots visible but leaves their text as it is in the layout.
        int optionCount = getResources().getStringArray(R.array.eventDetailOptions).length;
        for (int i = 0; i < optionCount; i++) {
            String option = getResources().getStringArray(R.array.eventDetailOptions)[i];
            moreDetailsList.get(2 * i).setVisibility(View.VISIBLE);
            moreDetailsList.get(2 * i + 1).setVisibility(View.VISIBLE);

            switch(option) {
                case "CreditHours":
                    moreDetailsList.get(2 * i).setText(R.string.hours_per_week);
                    moreDetailsList.get(2 * i + 1).setText(String.valueOf(event.hoursPerWeek));
                    break;
                case "CreditPoints":
                    moreDetailsList.get(2 * i).setText(R.string.credits);
                    String credits;
                    // Whole-number credits print with no decimals and others with one, using the
                    // default locale: 6.0 shows as 6, and 4.5 shows as 4.5 (or 4,5 in a locale
                    // that uses a decimal comma).
                    if (event.creditPoints % 1 == 0)
                        credits = String.format("%.0f", event.creditPoints);
                    else
                        credits = String.format("%.1f", event.creditPoints);
                    moreDetailsList.get(2 * i + 1).setText(credits);
                    break;
                case "Language":
                    moreDetailsList.get(2 * i).setText(R.string.language);
                    moreDetailsList.get(2 * i + 1).setText(event.language);
                    break;
                case "MaxStudents":
                    moreDetailsList.get(2 * i).setText(R.string.max_students);
                    moreDetailsList.get(2 * i + 1).setText(String.valueOf(event.maxStudents));
                    break;
            }
        }

        // Two options fit per row, so rows is count / 2 rounded up: three options give 2 rows, one
        // gives 1, and none gives 0, which hides both rows.
        double rows = Math.ceil((double)optionCount / 2);
        if (rows == 2) {
            moreDetails.setVisibility(View.VISIBLE);
            moreDetails2.setVisibility(View.VISIBLE);
        } else if (rows == 1) {
            moreDetails.setVisibility(View.VISIBLE);
            moreDetails2.setVisibility(View.GONE);
        } else {
            moreDetails.setVisibility(View.GONE);
            moreDetails2.setVisibility(View.GONE);
        }

        EventInfoDao store = new EventInfoDao(this);
        store.open();
        // Only the number of stored infos is used here; the description screen reads them itself.
        ArrayList<EventInfo> eventInfos = store.findByEventId(event.eventId);
        store.release();

        if (eventInfos.size() > 0)
            relativeCourseDescription.setVisibility(View.VISIBLE);
        else
            relativeCourseDescription.setVisibility(View.GONE);

        // The divider is made visible only when both entries show; otherwise it keeps the
        // visibility set in the layout.
        if (eventInfos.size() > 0 && event.materialPresent)
            findViewById(R.id.divider).setVisibility(View.VISIBLE);

        if (event.materialPresent)
            relativeMaterial.setVisibility(View.VISIBLE);
        else
            relativeMaterial.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String userType = getSharedPreferences("campusNet", MODE_PRIVATE).getString("actorType", "");
        // Only DOZ users with the write-message permission resource set get the compose item; the
        // first branch lets the superclass add its items as well.
        if (userType.equals("DOZ") && getResources().getBoolean(R.bool.permission_write_message_instructor)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.actionbar_events_compose_message, menu);

            return super.onCreateOptionsMenu(menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.actionbar_empty_menu, menu);

            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        System.out.println("onOptionsItemSelected :: " + item.getItemId());
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // The compose screen receives the whole event.
            case R.id.btn_instructor_write_message:
                Intent target = new Intent(this, MessageNewActivity.class);
                target.putExtra("event", event);
                startActivity(target);
                break;
        }
        return true;
    }
}
