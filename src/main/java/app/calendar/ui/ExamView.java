/*
 * Shows one exam result as a list row: a semester header, the exam's context text as the title,
 * its name as the type, and a status icon chosen according to the stored actorType preference. The
 * constructor opens the app's private preferences, inflates exam_item and caches its views.
 * bind(previous) fills the views from the current exam, and setItem only swaps the exam.
 */
package app.calendar.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.campusnet.models.Exam;
import de.dorsatro.campusnet.tuda.R;

public class ExamView extends LinearLayout{
	
	private Exam exam;
	private final TextView headerDate;	
	private final TextView examName;
	private final TextView examType;
	private final ImageView statusIcon;
	private final LinearLayout dateLayout;
	private final SharedPreferences preferences;

	public ExamView(Context context, Exam exam) {
		super(context);
		preferences = context.getSharedPreferences("campusNet", Context.MODE_PRIVATE);
		this.exam = exam;
    	LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	li.inflate(R.layout.exam_item, this, true); 
    	
    	dateLayout = (LinearLayout) this.findViewById(R.id.datelayout);
		headerDate = (TextView)this.findViewById(R.id.txtHeaderDate);
		examName = (TextView)this.findViewById(R.id.txtExamName);
		examType = (TextView)this.findViewById(R.id.txtExamType);
		statusIcon = (ImageView) this.findViewById(R.id.imgExamStatus);
		
	}
	
	/**
	 * The header shows the exam's semesterName and is visible only when there is no previous exam
	 * or the semesterId changes.
	 */
	public void bind(Exam previous_exam){		
		if(previous_exam == null || !this.exam.semesterId.equals(previous_exam.semesterId))
			dateLayout.setVisibility(View.VISIBLE);
		else
			dateLayout.setVisibility(View.GONE);
		
		if(this.getResources().getBoolean(R.bool.university_hide_event_numbers) && this.exam.context!=null && this.exam.context.length() > 0){
			//hide any numbers in front of the exam name
			//search the first space and remove everything up to it
			String examname = this.exam.context;
			int firstspace = examname.indexOf(" ");
			// indexOf returns -1 when there is no space, so substring(0) keeps the whole text.
			// "1234 Analysis" becomes "Analysis".
			examname = examname.substring(firstspace+1);
			examName.setText(examname);
		}else
			examName.setText(this.exam.context);
		
		examType.setText(this.exam.name);
		headerDate.setText(this.exam.semesterName);
		
		// A missing actorType reads as the empty string and takes the non-student branch. There,
		// only statusSystem 2 shows an icon, and every other value hides it with INVISIBLE, which
		// keeps its space in the layout.
		if(preferences.getString("actorType", "").equals("STD")){
			//Student mode
			switch(exam.statusSystem){
			case 0:
				//open
				statusIcon.setImageResource(R.drawable.open);				
				break;
			case 1:
				//pass
				statusIcon.setImageResource(R.drawable.pass);
				break;
			case 2:
			case 3:
				//fail
				statusIcon.setImageResource(R.drawable.fail);
				break;
			case 4:
				//Absent
				statusIcon.setImageResource(R.drawable.absent);
				break;
			}
		}else{
			//Other actor types
			if(exam.statusSystem == 2){
				statusIcon.setVisibility(VISIBLE);
				statusIcon.setImageResource(R.drawable.pass);
			}else{// not finished exams
				statusIcon.setVisibility(INVISIBLE);
			}
		}
		
	}

	public void setItem(Exam exam) {
		this.exam = exam;
	}
	

}
