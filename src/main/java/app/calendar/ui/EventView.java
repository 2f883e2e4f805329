/*
 * Shows one course event as a list row with an optional semester header, the event name, its
 * instructor and a left indent that marks small groups. The constructor inflates event_item and
 * caches its views. setItem swaps the event and bind(previous) writes it into them, so bind must
 * follow each setItem.
 */
package app.calendar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.campusnet.models.Event;
import de.dorsatro.campusnet.tuda.R;

public class EventView extends LinearLayout {
	
	private Event event;
	
	private final  LinearLayout dateLayout;
	private final LinearLayout contentLayout;
	private final TextView headerDate;
	
	private final TextView eventName;
	private final TextView instructorText;
	

	public EventView(Context context, Event event) {
		super(context);
		this.event = event;
    	LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	li.inflate(R.layout.event_item, this, true); 
    	
    	dateLayout = (LinearLayout) this.findViewById(R.id.datelayout);
    	contentLayout = (LinearLayout) this.findViewById(R.id.contentLayout);
		headerDate = (TextView)this.findViewById(R.id.txtHeaderDate);
		eventName = (TextView)this.findViewById(R.id.txtEventName);
		instructorText = (TextView)this.findViewById(R.id.txtInstructorString);
	}
	
	public void bind(Event previous_event){

		// The semester header appears only on the first row of a semester, that is, when there is
		// no previous event or its semesterId differs. The header text is set only in this branch.
		if(previous_event == null || !this.event.semesterId.equals(previous_event.semesterId)){
			dateLayout.setVisibility(View.VISIBLE);
			headerDate.setText(this.event.semesterName);
		}else{
			dateLayout.setVisibility(View.GONE);
		}
		
		eventName.setText(event.name);		
		instructorText.setText(event.instructor);
		
		
		int defaultIconPadding = (int) getResources().getDimension(R.dimen.default_alignment);
		int padding;
		// Small groups that name a master event get twice the default left padding. Only the left
		// edge changes; top, right and bottom keep their current values.
		if(event.smallGroups && event.smallGroupsMasterName!=null){//it is a small group with parent event 
			padding=2*defaultIconPadding;
		}else{//it is a normal subject
			padding=defaultIconPadding;
		}
		contentLayout.setPadding(padding, contentLayout.getPaddingTop(), contentLayout.getPaddingRight(),contentLayout.getPaddingBottom());
	}

	public void setItem(Event event) {
		this.event = event;
	}

}
