/*
 * Feeds ExamsRequest.parseResponse a minimal GETEXAMS answer holding one studentExam. It then
 * reads exam E1 back through ExamDao, so each test covers both parsing and storage. setUp resets
 * the singletons so that E1 is the only stored exam.
 */
package app.network;

import static org.junit.Assert.assertEquals;

import app.messages.ExamDao;
import de.dorsatro.campusnet.models.Exam;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.CampusServer;

/** The GETEXAMS parser's rules for times and grades. */
@RunWith(RobolectricTestRunner.class)
public class ExamsRequestTest {

  @Before
  public void setUp() throws Exception {
    CampusServer.resetSingletons();
  }

  private static Exam parseOne(String fields) throws Exception {
    // The given fields are placed between context and examID. The first argument is null, so
    // parsing here does not use it.
    new ExamsRequest().parseResponse(null, "<?xml version=\"1.0\"?>\n<mgns1:Message>\n<mgns1:studentExam>\n"
        + "<mgns1:context>Analysis</mgns1:context>\n" + fields
        + "<mgns1:examID>E1</mgns1:examID>\n<mgns1:semesterID>1</mgns1:semesterID>\n"
        + "</mgns1:studentExam>\n</mgns1:Message>\n");
    ExamDao dao = new ExamDao(RuntimeEnvironment.getApplication());
    dao.open();
    Exam exam = dao.getExamById("E1");
    dao.close();
    return exam;
  }

  @Test
  public void timeOfTwentyFourIsReadAsTheEndOfTheDay() throws Exception {
    Exam exam = parseOne("<mgns1:date>12.02.2027</mgns1:date>\n<mgns1:timeFrom>18:00</mgns1:timeFrom>\n"
        + "<mgns1:timeTo>24:00</mgns1:timeTo>\n");
    assertEquals(12, exam.dueDate.get(Calendar.DAY_OF_MONTH));
    // A timeTo of 24:00 becomes 23:59 on the 12th instead of moving on to the next day; the exam's
    // date takes its hour, 18, from timeFrom.
    assertEquals(23, exam.dueDate.get(Calendar.HOUR_OF_DAY));
    assertEquals(59, exam.dueDate.get(Calendar.MINUTE));
    assertEquals(18, exam.date.get(Calendar.HOUR_OF_DAY));
  }

  @Test
  public void gradeIsReadWithADecimalComma() throws Exception {
    Exam exam = parseOne("<mgns1:grade>2,3</mgns1:grade>\n<mgns1:gradeDescription>good</mgns1:gradeDescription>\n");
    // "2,3" with a decimal comma is read as 2.3.
    assertEquals(2.3f, exam.grade, 0.0001f);
  }

  @Test
  public void dateWithoutTimesIsReadAsThatDay() throws Exception {
    Exam exam = parseOne("<mgns1:date>12.02.2027</mgns1:date>\n");
    // With no timeFrom or timeTo, the due date still takes its year and day from the date field.
    assertEquals(2027, exam.dueDate.get(Calendar.YEAR));
    assertEquals(12, exam.dueDate.get(Calendar.DAY_OF_MONTH));
  }
}
