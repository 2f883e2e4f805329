/*
 * Fills a details screen from the Exam passed as the "exam" parcelable extra. Which rows appear
 * depends on the "actorType" preference. "STD" shows the subject, a date or period, a status icon
 * and the grade. "DOZ" shows the attempt, the participant count, the examination date and a pass
 * icon only for status system 2. Other actor types set only the name, type, lecturer and status
 * text, and leave the remaining rows as the layout defines them. Nothing is fetched; the screen
 * only reads the intent and the preferences.
 */
package de.dorsatro.campusnet.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import de.dorsatro.campusnet.models.Exam;
import de.dorsatro.campusnet.tuda.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ExamDetailsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // arguments
        Exam exam = getIntent().getParcelableExtra("exam");

        // views
        TextView txtExamName = (TextView)findViewById(R.id.txtExamName);
        TextView txtExamType = (TextView)findViewById(R.id.txtExamType);
        TextView txtExamStatus = (TextView)findViewById(R.id.txtStatus);
        ImageView imgExamStatus = (ImageView)findViewById(R.id.imgStatus);
        TextView txtExamLecturer = (TextView)findViewById(R.id.txtExamLecturer);
        TextView txtExamSubjectAttempt = (TextView)findViewById(R.id.txtExamSubjectAttempt);
        TextView txtExamParticipants = (TextView)findViewById(R.id.txtExamParticipants);
        TextView txtExamDateTitle = (TextView)findViewById(R.id.txtExamDateTitle);
        TextView txtExamDate = (TextView)findViewById(R.id.txtExamDate);
        TextView txtExamAssessmentHeader = (TextView)findViewById(R.id.exam_assessment_header);
        TextView txtExamAssessment = (TextView)findViewById(R.id.txtExamAssessment);
        RelativeLayout rlaExamSubjectAttempt = (RelativeLayout)findViewById(R.id.exam_subject_attempt);
        RelativeLayout rlaExamParticipants = (RelativeLayout)findViewById(R.id.exam_participants);
        RelativeLayout rlaExamDate = (RelativeLayout)findViewById(R.id.exam_date);
        RelativeLayout rlaExamAssessment = (RelativeLayout)findViewById(R.id.exam_assessment);

        // exam prefix
        String examPrefix = "";
        // Only "course" and "module" select a prefix. Any other or null context type leaves it
        // empty, so the name starts with ": ".
        if  (exam.contextType != null) {
            if (exam.contextType.equals("course"))
                examPrefix = getResources().getString(R.string.exam_course);
            else if (exam.contextType.equals("module"))
                examPrefix = getResources().getString(R.string.exam_module);
        }

        String examName;
        // When event numbers are hidden, everything up to the first space is dropped, so "11-00
        // Algorithms" becomes ": Algorithms" after the prefix. With no space, indexOf gives -1,
        // the substring starts at 0 and the whole context is kept.
        if (getResources().getBoolean(R.bool.university_hide_event_numbers)) {
            examName = exam.context;
            examName = examPrefix + ": " + examName.substring(examName.indexOf(" ") + 1);
        }
        else {
            examName = examPrefix + ": " + exam.context;
        }

        txtExamName.setText(examName);

        // lecturer
        if (exam.instructor != null && exam.instructor.length() > 0)
            txtExamLecturer.setText(exam.instructor);
        else
            txtExamLecturer.setVisibility(View.GONE);

        // exam name
        txtExamType.setText(exam.name);

        // role differences
        SharedPreferences preferences = getSharedPreferences("campusNet", MODE_PRIVATE);
        String actorType = preferences.getString("actorType", "");
        if (actorType.equals("STD")) {
            // Thema
            if (exam.subject != null && exam.subject.length() > 0) {
                rlaExamSubjectAttempt.setVisibility(View.VISIBLE);
                txtExamSubjectAttempt.setText(exam.subject);
            }
            else
                rlaExamSubjectAttempt.setVisibility(View.GONE);

            // Teilnehmer
            rlaExamParticipants.setVisibility(View.GONE);

            // Datum
            if (exam.date == null&& exam.dueDate == null)
                rlaExamDate.setVisibility(View.GONE);
            else {
                rlaExamDate.setVisibility(View.VISIBLE);

                // These formats follow the device's locale and 12/24-hour setting.
                java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this);
                java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
                String dateString = "";

                if (exam.date != null) {
                    int startDay = exam.date.get(Calendar.DAY_OF_MONTH);
                    int startMonth = exam.date.get(Calendar.MONTH);
                    int startYear = exam.date.get(Calendar.YEAR);

                    dateString = df.format(exam.date.getTime());
                    if (exam.dueDate != null) {
                        int endDay = exam.dueDate.get(Calendar.DAY_OF_MONTH);
                        int endMonth = exam.dueDate.get(Calendar.MONTH);
                        int endYear = exam.dueDate.get(Calendar.YEAR);

                        // On the same calendar day the result is one date with a time range, such
                        // as a start at 10:00 and an end at 12:00 giving "<date> 10:00 - 12:00".
                        // On different days it is a revision period "start - end". Only a start
                        // gives an open period "start - ", and only a due date gives an
                        // appointment.
                        if (startDay == endDay && startMonth == endMonth && startYear == endYear) {
                            txtExamDateTitle.setText(getString(R.string.exam_examination_date));
                            dateString = dateString + " " + tf.format(exam.date.getTime()) + " - " + tf.format(exam.dueDate.getTime());
                        }
                        else {
                            txtExamDateTitle.setText(getString(R.string.exam_revision_period));
                            dateString = dateString + " - " + df.format(exam.dueDate.getTime());
                        }
                    }
                    else {
                        txtExamDateTitle.setText(getString(R.string.exam_revision_period));
                        dateString = dateString + " - ";
                    }
                }
                else {
                    txtExamDateTitle.setText(getString(R.string.exam_appointment));
                    dateString = df.format(exam.dueDate.getTime());
                }

                txtExamDate.setText(dateString);
            }

            // bewertung
            switch (exam.statusSystem) {
                case 0:
                    imgExamStatus.setImageResource(R.drawable.open);
                    break;

                case 1:
                    imgExamStatus.setImageResource(R.drawable.pass);
                    break;

                case 2:
                case 3:
                    imgExamStatus.setImageResource(R.drawable.fail);
                    break;

                case 4:
                    imgExamStatus.setImageResource(R.drawable.absent);
                    break;
            }

            // The assessment is hidden when there is no numeric grade and the description is
            // either missing or just repeats the status text.
            if (exam.grade == 0.0 && (exam.gradeDescription == null || exam.status.equals(exam.gradeDescription))) {
                txtExamAssessmentHeader.setVisibility(View.GONE);
                rlaExamAssessment.setVisibility(View.GONE);
            }
            else {
                // A grade of 0.0 or positive infinity is treated as no numeric grade, so only the
                // description is shown.
                if (exam.grade == 0.0 || exam.grade == Float.POSITIVE_INFINITY) {
                    txtExamAssessment.setText(exam.gradeDescription);
                }
                else {
                    // The default locale may use a comma as the decimal separator, so it is
                    // replaced by a dot: a grade of 1.3 formats as "1,30" and becomes "1.30".
                    String grade = String.format("%.02f", exam.grade).replace(",", ".");
                    txtExamAssessment.setText(exam.gradeDescription + " (" + grade + ")");
                }
            }
        }
        else if (actorType.equals("DOZ")) {
            // prüfungszeitraum
            rlaExamSubjectAttempt.setVisibility(View.VISIBLE);
            // For lecturers, this row shows the attempt through a format string instead of the
            // subject.
            txtExamSubjectAttempt.setText(getResources().getString(R.string.exam_examination_period, exam.attempt));

            // teilnehmeranzahl
            txtExamParticipants.setText(getResources().getString(R.string.exam_participants, exam.participants));

            // termin
            if (exam.date == null) {
                rlaExamDate.setVisibility(View.GONE);
            }
            else {
                rlaExamDate.setVisibility(View.VISIBLE);

                txtExamDateTitle.setText(getResources().getString(R.string.exam_examination_date));
                // These fixed patterns ignore the device locale. The end is shown only as a time,
                // so the text reads "dd.MM.yyyy HH:mm - HH:mm".
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

                String content = df.format(exam.date.getTime());
                if (exam.dueDate != null)
                    content += " - " + tf.format(exam.dueDate.getTime());
                txtExamDate.setText(content);
            }

            // bewertung
            if (exam.statusSystem == 2)
                imgExamStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.pass));
            else
                imgExamStatus.setVisibility(View.GONE);

            // Grades are never shown for lecturers.
            txtExamAssessmentHeader.setVisibility(View.GONE);
            rlaExamAssessment.setVisibility(View.GONE);
        }

        // Set for every actor type, including types that match neither branch.
        txtExamStatus.setText(exam.status);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
        // The menu has no items; returning true still shows the action bar with its up button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this screen and returns to the caller.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }
}
