/*
 * Writes three messages through MessageDao and reads them back by folder, by unread count and by a
 * folder search. Each message is dated minutesAgo minutes before now, so a larger value means an
 * older message.
 */
package app.messages;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import de.dorsatro.campusnet.models.Message;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.CampusServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDaoTest {
  private static Message message(String id, String folder, boolean unread, String subject, int minutesAgo) {
    Message m = new Message();
    m.messageId = id;
    m.folder = folder;
    m.unread = unread;
    m.personFrom = "Lecturer";
    m.subject = subject;
    m.body = "Body of " + subject;
    m.dateAndTime = Calendar.getInstance();
    // A negative offset moves the time into the past; 10 minutes ago is older than 5.
    m.dateAndTime.add(Calendar.MINUTE, -minutesAgo);
    return m;
  }

  @Test
  public void storesAndReadsBackMessagesThroughTheSchema() throws Exception {
    // Clears the shared singletons so that the DAO opens a fresh database rather than one left by
    // another test.
    CampusServer.resetSingletons();
    MessageDao dao = new MessageDao(RuntimeEnvironment.getApplication());
    dao.open();
    dao.insertMessage(message("1", "inbox", true, "Exam room", 10));
    dao.insertMessage(message("2", "inbox", false, "Lecture moved", 5));
    dao.insertMessage(message("3", "sent", false, "Question", 1));

    ArrayList<Message> inbox = dao.getMessages("inbox", null);
    assertEquals(2, inbox.size());
    // The inbox holds message 1 (10 minutes ago) and message 2 (5 minutes ago); "Lecture moved"
    // coming first means the newest is listed first.
    assertEquals("Lecture moved", inbox.get(0).subject);
    // Only message 1 is unread; message 3 is in sent and read.
    assertEquals(1, dao.getUnreadCount());
    // "quest" finds "Question", so the match ignores case.
    assertEquals("3", dao.getMessages("sent", "quest").get(0).messageId);
    dao.close();
  }
}
