/*
 * Drives the exams list screen and its details screen under Robolectric against a CampusServer
 * that is reset before each test, logging in through ClassicLogin as a student or instructor role
 * before the activity is built. Most tests start the list, wait until its adapter holds the
 * expected number of rows, then check rows, icons, the filter dialog, the search view or the
 * intent that opens ExamDetailsActivity. Details screens are built from that captured intent, so
 * they receive the same parcelled Exam the list passes on. The semester choice and the actor type
 * live in the "campusNet" shared preferences, which the tests read or write directly.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.models.Exam;
import de.dorsatro.campusnet.tuda.R;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.CampusServer;

/** The exams list with semester filter and search, and the exam details per role. */
@RunWith(RobolectricTestRunner.class)
public class ExamsActivityTest {

  @Before
  public void setUp() throws Exception {
    // Resets the server before each test so that counts, such as the six student exams, don't
    // carry over from earlier tests.
    CampusServer.fresh();
  }

  /** Starts the screen logged in; its refresh on start fetches the user's exams for the role. */
  private static ExamsActivity startWithData(String user, String role, int count, Intent intent) throws Exception {
    // Login must come before the build, because setup() runs onCreate through onResume and the
    // refresh on start depends on the login.
    ClassicLogin.as(user, role);
    ExamsActivity activity = Robolectric.buildActivity(ExamsActivity.class, intent).setup().get();
    // Moves the main looper's clock 600 ms ahead so delayed posts from start-up run, then polls
    // until the adapter holds exactly count rows, e.g. 6 for the student.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    ListView list = activity.findViewById(R.id.listExams);
    ClassicLogin.waitFor(() -> list.getAdapter().getCount() == count);
    return activity;
  }

  /**
   * Asks the adapter for a new row view with no recycled view, so each call reflects the data now
   * at that position.
   */
  private static View row(ListView list, int position) {
    return list.getAdapter().getView(position, null, list);
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /**
   * Returns the resource id that Robolectric's shadow records for the drawable, so the result can
   * be compared with R.drawable constants.
   */
  private static int icon(View parent, int id) {
    return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  /**
   * Finds rows by exam id rather than by fixed position, so icon checks don't depend on sort
   * order; an unknown id fails the test.
   */
  private static int positionOf(ListView list, String examId) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (((Exam) list.getAdapter().getItem(i)).examId.equals(examId)) {
        return i;
      }
    }
    throw new AssertionError("no exam " + examId);
  }

  private static ExamDetailsActivity openDetails(ExamsActivity activity, String examId) {
    ListView list = activity.findViewById(R.id.listExams);
    int position = positionOf(list, examId);
    // The click goes through the list's item listener; Robolectric records the started activity
    // instead of launching it, so the intent is read back and built by hand.
    list.performItemClick(row(list, position), position, position);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(ExamDetailsActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(ExamDetailsActivity.class, intent).setup().get();
  }

  @Test
  public void listShowsExamsUnderSemesterHeadersWithTheirStatusIcons() throws Exception {
    ExamsActivity activity = startWithData("student", "STD", 6, new Intent());
    ListView list = activity.findViewById(R.id.listExams);

    // current term first, then the previous one; within a term by context
    assertEquals("Algorithms and Data Structures", text(row(list, 0), R.id.txtExamName));
    assertEquals("Introduction to Algorithms (final exam)", text(row(list, 0), R.id.txtExamType));
    // A visible datelayout marks the first row of a semester group: rows 0 and 2 show it and row 1
    // hides it, so the current term holds two of the six exams.
    assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.datelayout).getVisibility());
    assertEquals("Current term", text(row(list, 0), R.id.txtHeaderDate));
    assertEquals(View.GONE, row(list, 1).findViewById(R.id.datelayout).getVisibility());
    assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.datelayout).getVisibility());
    assertEquals("Previous term", text(row(list, 2), R.id.txtHeaderDate));

    assertEquals(R.drawable.open, icon(row(list, positionOf(list, "X1002")), R.id.imgExamStatus));
    assertEquals(R.drawable.pass, icon(row(list, positionOf(list, "X2001")), R.id.imgExamStatus));
    assertEquals(R.drawable.fail, icon(row(list, positionOf(list, "X2002")), R.id.imgExamStatus));
    assertEquals(R.drawable.fail, icon(row(list, positionOf(list, "X2003")), R.id.imgExamStatus));
    assertEquals(R.drawable.absent, icon(row(list, positionOf(list, "X2004")), R.id.imgExamStatus));
  }

  @Test
  public void filterPicksASemesterAndKeepsIt() throws Exception {
    ExamsActivity activity = startWithData("student", "STD", 6, new Intent());
    shadowOf(activity).clickMenuItem(R.id.btnFilter);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView choices = dialog.getListView();
    // Three choices are offered, and the one at index 2 is "Previous term".
    assertEquals(3, choices.getAdapter().getCount());
    assertEquals("Previous term", text(choices.getAdapter().getView(2, null, choices), R.id.txtchoiceitem));
    choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
    // Lets the work posted by the dialog's choice run before the list is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    ListView list = activity.findViewById(R.id.listExams);
    // Four rows remain: six exams minus the two current-term exams.
    assertEquals(4, list.getAdapter().getCount());
    assertEquals("Previous term", RuntimeEnvironment.getApplication()
        .getSharedPreferences("campusNet", Context.MODE_PRIVATE).getString("Exam_Semester_Selection", null));

    // A second instance is checked with no idling or waitFor and already shows four rows, so the
    // stored choice takes effect when the screen is set up.
    ExamsActivity again = Robolectric.buildActivity(ExamsActivity.class).setup().get();
    assertEquals(4, ((ListView) again.findViewById(R.id.listExams)).getAdapter().getCount());
  }

  @Test
  public void searchMatchesTheContext() throws Exception {
    ExamsActivity activity = startWithData("student", "STD", 6, new Intent());
    ListView list = activity.findViewById(R.id.listExams);
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
    // The item is expanded first so that its SearchView exists; setQuery with submit false only
    // fires the text listener, and the counts are read at once, so filtering must happen
    // synchronously.
    search.expandActionView();
    SearchView searchView = (SearchView) search.getActionView();

    searchView.setQuery("Mathematics", false);
    // Two exams have "Mathematics" in their context.
    assertEquals(2, list.getAdapter().getCount());
    // an exam's own name is not searched
    searchView.setQuery("Databases", false);
    assertEquals(0, list.getAdapter().getCount());
  }

  @Test
  public void navigationPathOpensThatExam() throws Exception {
    startWithData("student", "STD", 6, new Intent());
    // The first start only loads the data; this second instance gets navigationPath X2001 and
    // starts the details for that exam on setup, with no click.
    ExamsActivity linked = Robolectric.buildActivity(ExamsActivity.class,
        new Intent().putExtra("navigationPath", "X2001")).setup().get();
    Intent intent = shadowOf(linked).getNextStartedActivity();
    assertEquals(ExamDetailsActivity.class.getName(), intent.getComponent().getClassName());
    // The exam travels as a Parcelable extra under the key "exam".
    assertEquals("Databases", ((Exam) intent.getParcelableExtra("exam")).name);
  }

  @Test
  public void studentDetailsShowNameTypeLecturerDateStatusAndGrade() throws Exception {
    ExamsActivity activity = startWithData("student", "STD", 6, new Intent());
    ExamDetailsActivity details = openDetails(activity, "X2001");
    View screen = details.getWindow().getDecorView();

    // The details screen shows the context with a "Module:" prefix in txtExamName and the exam's
    // own name in txtExamType.
    assertEquals("Module: Information Systems", text(screen, R.id.txtExamName));
    assertEquals("Databases", text(screen, R.id.txtExamType));
    assertEquals("Dr. Dana Roth", text(screen, R.id.txtExamLecturer));
    assertEquals("Computer Science", text(screen, R.id.txtExamSubjectAttempt));
    assertEquals(View.GONE, details.findViewById(R.id.exam_participants).getVisibility());
    assertEquals("Examination date", text(screen, R.id.txtExamDateTitle));
    // Server dates are relative to today: this exam took place 120 days ago from 09:00 to 11:00,
    // and the expected text uses the locale's date and time formats, as "date from - to".
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DATE, -120);
    day.set(Calendar.HOUR_OF_DAY, 9);
    day.set(Calendar.MINUTE, 0);
    String from = android.text.format.DateFormat.getTimeFormat(details).format(day.getTime());
    String date = android.text.format.DateFormat.getDateFormat(details).format(day.getTime());
    day.set(Calendar.HOUR_OF_DAY, 11);
    String to = android.text.format.DateFormat.getTimeFormat(details).format(day.getTime());
    assertEquals(date + " " + from + " - " + to, text(screen, R.id.txtExamDate));
    assertEquals(R.drawable.pass, icon(screen, R.id.imgStatus));
    assertEquals("passed", text(screen, R.id.txtStatus));
    // The grade appears as a word followed by the value with two decimals in parentheses.
    assertEquals("good (1.70)", text(screen, R.id.txtExamAssessment));
  }

  @Test
  public void studentDetailsOfAnExamPeriodShowBeginAndDueDateWithoutGrade() throws Exception {
    ExamsActivity activity = startWithData("student", "STD", 6, new Intent());
    ExamDetailsActivity details = openDetails(activity, "X1003");
    View screen = details.getWindow().getDecorView();

    // An examination period runs from 20 to 34 days after today and shows dates only; with the
    // open status, the assessment block is hidden.
    Calendar begin = Calendar.getInstance();
    begin.add(Calendar.DATE, 20);
    Calendar due = Calendar.getInstance();
    due.add(Calendar.DATE, 34);
    java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(details);
    assertEquals("Examination period", text(screen, R.id.txtExamDateTitle));
    assertEquals(df.format(begin.getTime()) + " - " + df.format(due.getTime()), text(screen, R.id.txtExamDate));
    assertEquals(R.drawable.open, icon(screen, R.id.imgStatus));
    assertEquals(View.GONE, details.findViewById(R.id.exam_assessment).getVisibility());
  }

  @Test
  public void instructorDetailsShowAttemptParticipantsDateAndTime() throws Exception {
    ExamsActivity activity = startWithData("dozent", "DOZ", 2, new Intent());
    ListView list = activity.findViewById(R.id.listExams);
    // The instructor sees two exams, and each row's status icon is INVISIBLE, which keeps its
    // space in the layout.
    assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.imgExamStatus).getVisibility());
    ExamDetailsActivity details = openDetails(activity, "X1002");
    View screen = details.getWindow().getDecorView();
    Exam exam = details.getIntent().getParcelableExtra("exam");

    assertEquals(View.VISIBLE, details.findViewById(R.id.exam_subject_attempt).getVisibility());
    // For instructors the attempt row is visible and shows exam.attempt formatted into the
    // exam_examination_period string.
    assertEquals(details.getString(R.string.exam_examination_period, exam.attempt), text(screen, R.id.txtExamSubjectAttempt));
    assertEquals("42 participants", text(screen, R.id.txtExamParticipants));
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DATE, 7);
    // Unlike the student case, this expectation uses a fixed dd.MM.yyyy pattern with 24-hour
    // times, for an exam 7 days ahead.
    assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(day.getTime()) + " 10:00 - 12:00",
        text(screen, R.id.txtExamDate));
    assertEquals("scheduled", text(screen, R.id.txtStatus));
    assertEquals(View.GONE, details.findViewById(R.id.exam_assessment).getVisibility());
  }

  @Test
  public void aRefreshEndingWhileLeftLetsTheNextPullRefresh() throws Exception {
    ClassicLogin.as("student", "STD");
    // Hands the built controller, the swipe layout id and the "GETEXAMS" request name to
    // StandInSession.refreshWhileLeft, which holds the actual checks.
    StandInSession.refreshWhileLeft(Robolectric.buildActivity(ExamsActivity.class).setup(), R.id.refreshExams, "GETEXAMS");
  }

  @Test
  public void instructorDetailsOfAnExamWithoutEndShowItsStart() {
    // Sets the actor type directly and commits it synchronously, so the details screen takes the
    // instructor path without a login or server data.
    RuntimeEnvironment.getApplication().getSharedPreferences("campusNet", Context.MODE_PRIVATE).edit().putString("actorType", "DOZ").commit();
    Exam exam = new Exam();
    exam.context = "Languages";
    exam.date = Calendar.getInstance();
    // With no end date, the text is only the start, "04.03.2030 09:00", in a dd.MM.yyyy HH:mm form
    // with no " - " range.
    exam.date.set(2030, Calendar.MARCH, 4, 9, 0);
    ExamDetailsActivity details = Robolectric.buildActivity(ExamDetailsActivity.class, new Intent().putExtra("exam", exam)).setup().get();
    assertEquals("04.03.2030 09:00", text(details.getWindow().getDecorView(), R.id.txtExamDate));
  }
}
