/*
 * Runs the messages list, details and compose screens under Robolectric with
 * CredentialsModeApplication, logging in through StandInSession.login. Each test checks what the
 * screens show and also what the server then holds, read back through StandInSession.stored and
 * fetchMessages. The tests follow whole flows: loading and searching the inbox and sent folders,
 * marking a message read, deleting, replying, writing to a course, the dashboard badge and link,
 * and leaving out system messages by a bool resource. AppState.messagesChanged is set by the
 * details and compose screens and cleared when the list resumes. setUp resets it, the server and
 * the bool overrides so no test sees another's state. One test calls four request parsers
 * directly.
 */
package de.dorsatro.campusnet.activities;

import static de.dorsatro.campusnet.activities.StandInSession.acceptTermsAndQuietOtherAreas;
import static de.dorsatro.campusnet.activities.StandInSession.await;
import static de.dorsatro.campusnet.activities.StandInSession.badge;
import static de.dorsatro.campusnet.activities.StandInSession.fetchMessages;
import static de.dorsatro.campusnet.activities.StandInSession.login;
import static de.dorsatro.campusnet.activities.StandInSession.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.network.DeleteMessageRequest;
import app.network.ReplyMessageRequest;
import app.network.RequestException;
import app.network.SendMessageCourseRequest;
import app.network.SetMessageStatusRequest;
import app.network.CampusNetRequest;
import app.state.AppState;

import de.dorsatro.campusnet.models.Event;
import de.dorsatro.campusnet.models.Message;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.CampusServer;
import testsupport.LoginSupport;

/** The messages screens against the stand-in, logged in through the app's requests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginSupport.CredentialsModeApplication.class)
public class MessagesActivityTest {

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
    // The overrides map replaces bool resources per test. Clearing it keeps the system-message
    // filter from one test out of the next.
    LoginSupport.CredentialsModeApplication.bools.clear();
    // A static flag that outlives activities, so each test starts with it off.
    AppState.messagesChanged = false;
  }

  /**
   * Builds a fresh row for every adapter position and reads its subject. This reflects the
   * adapter's current filtered content, not what is laid out on screen.
   */
  private static List<String> subjects(ListView list) {
    List<String> subjects = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      subjects.add(text(row(list, i), R.id.txt_subject));
    }
    return subjects;
  }

  /**
   * Asks the adapter for a new view with no view to reuse. This works without layout passes and
   * always shows the current data.
   */
  private static View row(ListView list, int position) {
    return list.getAdapter().getView(position, null, list);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private static int position(ListView list, String subject) {
    int position = subjects(list).indexOf(subject);
    // The failure message lists all subjects, so a missing row shows what the list held instead.
    assertTrue(subject + " in " + subjects(list), position >= 0);
    return position;
  }

  private static MenuItem menuItem(android.app.Activity activity, int id) {
    // Idles 100 ms first, so any menu work posted to the main looper has run before the toolbar
    // menu is read. findItem returns null for an absent id.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    return menu.findItem(id);
  }

  /** Taps the row with that subject and starts the details screen the tap asks for. */
  private static ActivityController<MessageDetailsActivity> open(MessagesActivity messages, String subject) {
    ListView list = messages.findViewById(R.id.listMessages);
    int position = position(list, subject);
    // The position also serves as the row id. Robolectric records the started intent without
    // running it, so the details screen is built from that intent.
    list.performItemClick(null, position, position);
    Intent next = shadowOf(messages).getNextStartedActivity();
    assertEquals(MessageDetailsActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(MessageDetailsActivity.class, next).setup();
  }

  /**
   * Calls onRefresh directly. The indicator must be on at once and is then awaited until the
   * GETMESSAGES answer turns it off.
   */
  private static void refresh(MessagesActivity messages) {
    SwipeRefreshLayout refresh = messages.findViewById(R.id.refreshMessages);
    messages.onRefresh();
    assertTrue(refresh.isRefreshing());
    await("GETMESSAGES result", () -> !refresh.isRefreshing());
  }

  /**
   * A recent "Message_Last_Update" stops the list from refreshing on start, as the next test
   * shows.
   */
  private static void markFresh() {
    RuntimeEnvironment.getApplication().getSharedPreferences("campusNet", 0).edit()
        .putLong("Message_Last_Update", System.currentTimeMillis()).commit();
  }

  @Test
  public void listLoadsOnStartSwitchesFoldersAndSearches() throws Exception {
    login("student", "student");
    MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    ListView list = messages.findViewById(R.id.listMessages);
    // Empty right after setup, because the refresh on start has not been answered yet.
    assertEquals(0, list.getAdapter().getCount());

    // no stored update yet: the refresh on start sends GETMESSAGES
    await("messages on start", () -> list.getAdapter().getCount() == 4);
    // Row 1 is unread and shows its mark; row 2 is read and hides it, which keeps the layout
    // space.
    assertEquals(Arrays.asList("Welcome to the campus app", "Study group", "Exercise sheet 1 is online",
        "Q&A session moved to Room 2.101"), subjects(list));
    View unread = row(list, 1);
    assertEquals("Kim Berger", text(unread, R.id.txt_sender));
    assertEquals(View.VISIBLE, unread.findViewById(R.id.imgUnreadMark).getVisibility());
    assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.imgUnreadMark).getVisibility());
    assertEquals("System", text(row(list, 0), R.id.txt_sender));

    Spinner spinner = messages.findViewById(R.id.spinner);
    // Spinner position 1 is the sent folder, which holds one message; position 0 returns to the
    // inbox.
    spinner.setSelection(1);
    await("sent folder", () -> list.getAdapter().getCount() == 1);
    assertEquals("Question about the exam", text(row(list, 0), R.id.txt_subject));
    assertEquals("Dr. Dana Roth", text(row(list, 0), R.id.txt_sender));
    spinner.setSelection(0);
    await("inbox", () -> list.getAdapter().getCount() == 4);

    MenuItem search = menuItem(messages, R.id.action_search);
    search.expandActionView();
    SearchView searchView = (SearchView) search.getActionView();
    // Search matches text in bodies as well as subjects. "welcome" finding "Welcome…" shows the
    // match ignores case, at least here. Collapsing the search restores all four rows.
    searchView.setQuery("library", false); // in a body
    assertEquals(Arrays.asList("Study group"), subjects(list));
    searchView.setQuery("welcome", false); // in a subject
    assertEquals(Arrays.asList("Welcome to the campus app"), subjects(list));
    search.collapseActionView();
    assertEquals(4, list.getAdapter().getCount());
  }

  @Test
  public void pullToRefreshFetchesWhenTheLastUpdateIsRecent() throws Exception {
    login("student", "student");
    markFresh();
    MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    ListView list = messages.findViewById(R.id.listMessages);
    // Two seconds of virtual time pass with no request, because the stored update is recent.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    assertEquals("no refresh on start within 5 minutes", 0, list.getAdapter().getCount());

    refresh(messages);
    assertEquals(4, list.getAdapter().getCount());
  }

  @Test
  public void openingAnUnreadMessageShowsItAndMarksItRead() throws Exception {
    login("student", "student");
    // Stores the server's messages beforehand, so the list shows them at once without waiting for
    // a refresh.
    fetchMessages();
    ActivityController<MessagesActivity> listScreen = Robolectric.buildActivity(MessagesActivity.class).setup();
    MessagesActivity messages = listScreen.get();
    ListView list = messages.findViewById(R.id.listMessages);

    ActivityController<MessageDetailsActivity> details = open(messages, "Study group");
    // Stops the list like leaving it, so restart and resume later run the path that reacts to
    // messagesChanged.
    listScreen.pause().stop();
    MessageDetailsActivity detail = details.get();
    assertEquals("From:", text(detail.getWindow().getDecorView(), R.id.txtToOrFrom));
    assertEquals("Kim Berger", text(detail.getWindow().getDecorView(), R.id.txtSenderOrRecpName));
    assertEquals("Study group", text(detail.getWindow().getDecorView(), R.id.txtSubject));
    assertTrue(text(detail.getWindow().getDecorView(), R.id.txt_message_body).contains("in the library?"));
    assertTrue(text(detail.getWindow().getDecorView(), R.id.txtDateTime).contains("12:05"));

    // Opening an unread message sends SETMESSAGESTATUS. Its stored copy turns read and the shared
    // flag is raised.
    await("SETMESSAGESTATUS", () -> !stored("inbox", "Study group").unread);
    assertTrue(AppState.messagesChanged);
    details.pause().stop().destroy();
    listScreen.restart().resume();
    // Resuming the list consumes the flag and redraws the row as read.
    assertFalse(AppState.messagesChanged);
    int position = position(list, "Study group");
    assertEquals(View.INVISIBLE, row(list, position).findViewById(R.id.imgUnreadMark).getVisibility());

    // the stand-in has it as read too
    refresh(messages);
    assertFalse(stored("inbox", "Study group").unread);
    assertEquals(View.INVISIBLE, row(list, position(list, "Study group")).findViewById(R.id.imgUnreadMark).getVisibility());
  }

  @Test
  public void deleteAsksRemovesTheMessageAndClosesTheScreen() throws Exception {
    login("student", "student");
    fetchMessages();
    ActivityController<MessagesActivity> listScreen = Robolectric.buildActivity(MessagesActivity.class).setup();
    MessagesActivity messages = listScreen.get();
    ListView list = messages.findViewById(R.id.listMessages);

    ActivityController<MessageDetailsActivity> details = open(messages, "Exercise sheet 1 is online");
    listScreen.pause().stop();
    // Delete asks first. Only the positive button sends DELETEMESSAGE, after which the details
    // screen finishes and the stored copy is gone.
    assertTrue(shadowOf(details.get()).clickMenuItem(R.id.btnDeleteMessage));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    await("DELETEMESSAGE", () -> details.get().isFinishing());
    assertNull(stored("inbox", "Exercise sheet 1 is online"));
    details.pause().stop().destroy();
    listScreen.restart().resume();
    assertEquals(3, list.getAdapter().getCount());
    assertFalse(subjects(list).contains("Exercise sheet 1 is online"));

    refresh(messages);
    // A fresh fetch from the server still shows three, so the server deleted it too, not just the
    // local copy.
    assertEquals("the stand-in removed it", 3, list.getAdapter().getCount());
  }

  @Test
  public void replySendsToTheSenderAndFetchesTheMessagesAgain() throws Exception {
    login("student", "student");
    fetchMessages();
    MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    MessageDetailsActivity detail = open(messages, "Study group").get();
    // Reply is offered for a message from a person; system messages hide it.
    assertTrue(menuItem(detail, R.id.btnReplyMessage).isVisible());

    assertTrue(shadowOf(detail).clickMenuItem(R.id.btnReplyMessage));
    Intent next = shadowOf(detail).getNextStartedActivity();
    assertEquals(MessageNewActivity.class.getName(), next.getComponent().getClassName());
    MessageNewActivity compose = Robolectric.buildActivity(MessageNewActivity.class, next).setup().get();
    assertEquals("Kim Berger", ((TextView) compose.findViewById(R.id.txtPersonTo)).getText().toString());
    EditText subject = compose.findViewById(R.id.edt_message_subject);
    EditText body = compose.findViewById(R.id.edt_message_body);
    assertEquals("Re: Study group", subject.getText().toString());
    assertTrue(body.getText().toString().contains("at 12:05, Kim Berger wrote:\nHi Sam,"));
    // The reply text goes in front of the quoted original, as a user would type it above the
    // quote.
    body.getText().insert(0, "Thursday is fine, see you.");

    assertTrue(shadowOf(compose).clickMenuItem(R.id.btnSend));
    await("REPLYMESSAGE", compose::isFinishing);
    // Sending finishes the compose screen and triggers a new fetch, which brings the reply into
    // the sent folder addressed to the original sender.
    await("messages fetched again", () -> stored("sent", "Re: Study group") != null);
    assertEquals("Kim Berger", stored("sent", "Re: Study group").personTo);
    assertTrue(AppState.messagesChanged);

    // Logging in as the other account and fetching shows the reply in that inbox: unread, from the
    // student's name, with the typed text first and the quote after.
    login("both", "both");
    fetchMessages();
    Message received = stored("inbox", "Re: Study group");
    assertNotNull(received);
    assertEquals("Sam Sander", received.personFrom);
    assertTrue(received.unread);
    assertTrue(received.body, received.body.startsWith("Thursday is fine, see you.\n"));
    assertTrue(received.body.contains("Kim Berger wrote:\nHi Sam,\nshall we meet"));
  }

  @Test
  public void writingToACourseReachesItsParticipants() throws Exception {
    login("dozent", "dozent");
    Event event = new Event();
    event.courseDataId = "C1001";
    event.name = "Introduction to Algorithms";
    // An Event extra makes the compose screen address the course: its name is shown as the
    // recipient and its course id is used for SENDMESSAGECOURSE.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageNewActivity.class).putExtra("event", event);
    MessageNewActivity compose = Robolectric.buildActivity(MessageNewActivity.class, intent).setup().get();
    assertEquals("Introduction to Algorithms", ((TextView) compose.findViewById(R.id.txtPersonTo)).getText().toString());
    ((EditText) compose.findViewById(R.id.edt_message_subject)).setText("Room change");
    ((EditText) compose.findViewById(R.id.edt_message_body)).setText("On Monday, the lecture is in Room 3.14.\nSee you there.");

    assertTrue(shadowOf(compose).clickMenuItem(R.id.btnSend));
    await("SENDMESSAGECOURSE", compose::isFinishing);
    await("messages fetched again", () -> stored("sent", "Room change") != null);
    assertEquals("Introduction to Algorithms", stored("sent", "Room change").personTo);

    // A participant of the course then receives the message from the lecturer, with the body
    // unchanged including the line break.
    login("student", "student");
    fetchMessages();
    Message received = stored("inbox", "Room change");
    assertNotNull(received);
    assertEquals("Dr. Dana Roth", received.personFrom);
    assertEquals("On Monday, the lecture is in Room 3.14.\nSee you there.", received.body);
  }

  @Test
  public void dashboardBadgeCountsTheUnreadMessages() throws Exception {
    login("student", "student");
    acceptTermsAndQuietOtherAreas();
    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    // Nothing started means the dashboard stays, so the badge is read from its own list.
    assertNull(shadowOf(dashboard).getNextStartedActivity());

    // The badge shows the unread count fetched by GETMESSAGES from the dashboard.
    await("GETMESSAGES from the dashboard", () -> "2".equals(badge(dashboard, "Messages")));
  }

  @Test
  public void dashboardLinkOpensThatMessage() throws Exception {
    login("student", "student");
    fetchMessages();
    acceptTermsAndQuietOtherAreas();
    Intent link = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("link", "campusnet://messages/3");
    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, link).setup().get();
    Intent intent = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(MessagesActivity.class.getName(), intent.getComponent().getClassName());
    // The dashboard turns the link into a MessagesActivity start whose navigation path holds only
    // the message id.
    assertEquals("3", intent.getStringExtra("navigationPath"));
    MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();

    // Given that path, the list screen opens the details of that message itself, passing the
    // message as a parcelable.
    Intent next = shadowOf(messages).getNextStartedActivity();
    assertEquals(MessageDetailsActivity.class.getName(), next.getComponent().getClassName());
    Message message = next.getParcelableExtra("message");
    assertEquals("3", message.messageId);
    assertEquals("Study group", message.subject);
  }

  @Test
  public void aStatusAnswerWithoutStatusTextIsAnInvalidResponse() {
    // A well-formed answer with the message root but no statusText element.
    String answer = "<?xml version=\"1.0\"?>\n<mgns1:Message xmlns:mgns1=\"urn:x\">\n</mgns1:Message>\n";
    CampusNetRequest[] requests = {
        new SetMessageStatusRequest("3", true), new DeleteMessageRequest("3"),
        new ReplyMessageRequest("3", "Re: x", "y"), new SendMessageCourseRequest("C1001", "x", "y")};
    for (CampusNetRequest request : requests) {
      try {
        request.parseResponse(new HashMap<>(), answer);
        // fail throws AssertionError, which the catch below does not take, so a parser that
        // accepts the answer fails the test.
        fail(request.requestName + " accepted an answer without statusText");
      } catch (RequestException e) {
        assertEquals(request.requestName, RequestException.ErrorCode.InvalidResponse, e.errorCode);
      }
    }
  }

  @Test
  public void systemMessagesAreLeftOutWhenTheBoolSaysSo() throws Exception {
    // With this bool on, messages from the system are dropped, leaving the two that people sent.
    LoginSupport.CredentialsModeApplication.bools.put(R.bool.university_remove_system_messages, true);
    login("student", "student");
    fetchMessages();
    MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    ListView list = messages.findViewById(R.id.listMessages);
    assertEquals(Arrays.asList("Study group", "Exercise sheet 1 is online"), subjects(list));
  }

  @Test
  public void replyIsHiddenForSystemMessages() throws Exception {
    login("student", "student");
    fetchMessages();
    MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    MessageDetailsActivity system = open(messages, "Welcome to the campus app").get();
    // A system message hides reply but still allows delete.
    assertFalse(menuItem(system, R.id.btnReplyMessage).isVisible());
    assertTrue(menuItem(system, R.id.btnDeleteMessage).isVisible());
  }

  @Test
  public void replyPrefillQuotesTheMessageBelowAnEmptyLine() {
    Message message = new Message();
    message.messageId = "2";
    message.folder = "inbox";
    message.personFrom = "Dr. Dana Roth";
    message.personTo = "Sam Sander";
    message.subject = "Exercise sheet 1 is online";
    message.body = "Dear students,\nthe sheet is online.";
    message.dateAndTime = Calendar.getInstance();
    // The message is built locally without the server. Its date and time feed the quote header
    // below.
    message.dateAndTime.set(2025, Calendar.MARCH, 5, 16, 20);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageNewActivity.class).putExtra("message", message);
    MessageNewActivity compose = Robolectric.buildActivity(MessageNewActivity.class, intent).setup().get();

    EditText body = compose.findViewById(R.id.edt_message_body);
    assertEquals("Re: Exercise sheet 1 is online", ((EditText) compose.findViewById(R.id.edt_message_subject)).getText().toString());
    // The body starts with an empty line above the quote, with the cursor at 0 and focus on the
    // field, so typing goes above the quote.
    assertEquals("\nOn 05.03.2025 at 16:20, Dr. Dana Roth wrote:\nDear students,\nthe sheet is online.", body.getText().toString());
    assertEquals(0, body.getSelectionStart());
    assertTrue(body.hasFocus());
  }

  @Test
  public void aRefreshEndingWhileLeftLetsTheNextPullRefresh() throws Exception {
    login("student", "student");
    // Hands the list screen, its refresh layout id and the request name to
    // StandInSession.refreshWhileLeft, which runs the scenario named by this test.
    StandInSession.refreshWhileLeft(Robolectric.buildActivity(MessagesActivity.class).setup(), R.id.refreshMessages, "GETMESSAGES");
  }
}
