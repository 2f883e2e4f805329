/*
 * Tests the course list, course details and descriptions, and course and appointment materials
 * with their downloads, against the campus server that CampusServer.fresh() returns, using the
 * app's own requests. setUp records every local broadcast of six request actions as the action
 * name, with :failed appended when its success extra is not true, and the tests wait on counts of
 * those records rather than on the screens. Each test first calls login, which sends the start
 * page and login check requests and then clears the record; sync fills the database with courses
 * so that screens can open on stored data.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.messages.EventDao;
import app.messages.EventInfoDao;
import app.network.CredentialStore;
import app.network.EventsFetcher;
import app.network.LoginCheckRequest;
import app.network.PasswordCipher;
import app.network.StartPageDispatchRequest;
import de.dorsatro.campusnet.models.Event;
import de.dorsatro.campusnet.models.Material;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.GenericFileProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import standin.CampusStandIn;
import testsupport.CampusServer;
import testsupport.LoginSupport;

/**
 * Courses, their descriptions and materials, logged in against the campus stand-in with
 * username and password (the application without identity server, so that a re-login takes that path too).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginSupport.CredentialsModeApplication.class)
public class EventsActivityTest {
  /**
   * Kept so that a test can expire the sessions on the server side.
   */
  private CampusStandIn server;
  private Application app;
  private SharedPreferences prefs;
  /**
   * Action names in arrival order, each marked :failed when the broadcast reported no success;
   * login and sync clear it so counts start at zero.
   */
  private final List<String> broadcasts = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = CampusServer.fresh();
    app = RuntimeEnvironment.getApplication();
    prefs = app.getSharedPreferences("campusNet", Context.MODE_PRIVATE);
    BroadcastReceiver recorder = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // A missing success extra counts as failed: GETEVENTS with success true records GETEVENTS,
        // without the extra it records GETEVENTS:failed.
        broadcasts.add(intent.getAction() + (intent.getBooleanExtra("success", false) ? "" : ":failed"));
      }
    };
    // One receiver serves all six actions, so the shared list keeps their relative order, which
    // the expired-session test checks.
    for (String action : new String[] {"STARTPAGE_DISPATCH", "LOGINCHECK", "GETEVENTS", "GETEVENTINFO", "GETMATERIAL", "GETEVENTDOWNLOAD"}) {
      LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter(action));
    }
  }

  // ---- jobs ----

  @Test
  public void pullToRefreshListsAcceptedCoursesUnderSemesterHeadersAndFetchesTheirDescriptions() throws Exception {
    login("student", "STD");
    // A timestamp of now keeps the list from fetching on start, so the single GETEVENTS counted
    // below comes from the pull.
    prefs.edit().putLong("Event_Last_Update", System.currentTimeMillis()).apply();
    EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
    idleFor(1000);
    assertEquals(0, count("GETEVENTS"));

    activity.onRefresh();
    waitUntil(() -> count("GETEVENTS") == 1);

    // The exercise group sits indented under its course, and only the first course of each term
    // shows the term header.
    assertEquals(List.of("Current term|Introduction to Algorithms|Dr. Dana Roth", "|  Algorithms Exercise Group 1|Dr. Dana Roth",
        "|Technical English|Kim Berger", "Previous term|Databases|Dr. Dana Roth", "|Statistics Seminar|Dr. Dana Roth"),
      rows(activity));
    // Descriptions are fetched for these three courses after the list, each leaving its own
    // EventInfo_Last_Update_ key; E101 then holds two subjects and E104 one.
    waitUntil(() -> prefs.contains("EventInfo_Last_Update_E101") && prefs.contains("EventInfo_Last_Update_E104")
      && prefs.contains("EventInfo_Last_Update_E105"));
    assertEquals(List.of("Contents", "Literature"), infoSubjects("E101"));
    assertEquals(List.of("Assessment"), infoSubjects("E104"));
  }

  @Test
  public void filterPicksAStoredSemesterAndSearchMatchesAcrossSemesters() throws Exception {
    login("student", "STD");
    sync();
    EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
    idleFor(600);

    // The filter dialog offers three choices; position 2 is the previous term, and the choice is
    // saved under Event_Semester_Selection.
    toolbarMenu(activity).performIdentifierAction(R.id.btnFilter, 0);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView choices = dialog.getListView();
    assertEquals(3, choices.getAdapter().getCount());
    choices.performItemClick(null, 2, 2);
    idleFor(0);
    assertEquals(List.of("Previous term|Databases|Dr. Dana Roth", "|Statistics Seminar|Dr. Dana Roth"), rows(activity));
    assertEquals("Previous term", prefs.getString("Event_Semester_Selection", null));

    // The search ignores that filter: the query matches two current-term rows although the
    // previous term is selected.
    MenuItem searchItem = toolbarMenu(activity).findItem(R.id.action_search);
    searchItem.expandActionView();
    SearchView searchView = (SearchView) searchItem.getActionView();
    searchView.setQuery("Algorithms", false);
    idleFor(0);
    assertEquals(List.of("Current term|Introduction to Algorithms|Dr. Dana Roth", "|  Algorithms Exercise Group 1|Dr. Dana Roth"), rows(activity));

    // A new list screen starts with the saved previous-term filter and shows its two rows.
    EventsActivity again = Robolectric.buildActivity(EventsActivity.class).setup().get();
    assertEquals(2, rows(again).size());
    assertTrue(rows(again).get(0).startsWith("Previous term|"));
  }

  @Test
  public void navigationPathOpensThatCourse() throws Exception {
    login("student", "STD");
    sync();
    // A navigationPath naming a stored course makes the list start that course's details at once,
    // with the course as the event extra.
    Intent intent = new Intent(app, EventsActivity.class).putExtra("navigationPath", "C1005");
    EventsActivity activity = Robolectric.buildActivity(EventsActivity.class, intent).setup().get();

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(EventDetailsActivity.class.getName(), started.getComponent().getClassName());
    Event event = started.getParcelableExtra("event");
    assertEquals("Databases", event.name);
  }

  @Test
  public void tapOpensDetailsWhoseRowsOpenDescriptionAndMaterials() throws Exception {
    login("student", "STD");
    // No sync here: the list loads on start, and the wait also covers the description fetched
    // after it.
    EventsActivity list = Robolectric.buildActivity(EventsActivity.class).setup().get();
    idleFor(500);
    waitUntil(() -> prefs.contains("EventInfo_Last_Update_E101"));
    ListView listView = list.findViewById(R.id.listEvents);
    // A null view is enough for performItemClick; the tap at position 0 starts the details of
    // Introduction to Algorithms.
    listView.performItemClick(null, 0, 0);
    Intent tap = shadowOf(list).getNextStartedActivity();
    assertEquals(EventDetailsActivity.class.getName(), tap.getComponent().getClassName());

    EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, tap).setup().get();
    assertEquals("Algorithms and Data Structures", text(details, R.id.txt_event_modul));
    assertEquals("[101] Introduction to Algorithms", text(details, R.id.txtEventName));
    assertEquals("Dr. Dana Roth", text(details, R.id.txtInstructorString));
    assertEquals("Compulsory", text(details, R.id.txtCategory));
    // Joins the four title and value fields as title=value pairs so that one assertion checks all
    // of them.
    assertEquals("Hours per week=4 Credits=6 Language=English Max. students=120",
      text(details, R.id.moreDetailsLeftTitle) + "=" + text(details, R.id.moreDetailsLeftDetails) + " "
        + text(details, R.id.moreDetailsRightTitle) + "=" + text(details, R.id.moreDetailsRightDetails) + " "
        + text(details, R.id.moreDetails2LeftTitle) + "=" + text(details, R.id.moreDetails2LeftDetails) + " "
        + text(details, R.id.moreDetails2RightTitle) + "=" + text(details, R.id.moreDetails2RightDetails));
    // A student sees the accepted and listener status and has no menu item to write to the course.
    assertEquals(View.VISIBLE, details.findViewById(R.id.events_status_listener_layout).getVisibility());
    assertEquals("Accepted", text(details, R.id.txtAcceptedStatus));
    assertEquals("No", text(details, R.id.txtListeners));
    assertNull(toolbarMenu(details).findItem(R.id.btn_instructor_write_message));

    details.findViewById(R.id.relativeCourseDescription).performClick();
    Intent infos = shadowOf(details).getNextStartedActivity();
    assertEquals(EventInfosActivity.class.getName(), infos.getComponent().getClassName());
    details.findViewById(R.id.relativeMaterial).performClick();
    Intent materials = shadowOf(details).getNextStartedActivity();
    assertEquals(MaterialListActivity.class.getName(), materials.getComponent().getClassName());
    assertEquals("C1001", materials.getStringExtra("objectId"));
    assertEquals("EVENT", materials.getStringExtra("objectType"));
    assertEquals("Introduction to Algorithms", materials.getStringExtra("objectName"));
  }

  @Test
  public void descriptionShowsStoredInfosAndPullToRefreshFetchesThemAgain() throws Exception {
    login("student", "STD");
    sync();
    Event event = storedEvent("C1001");
    // Marks the description as just fetched, so the screen shows what is stored, which holds no
    // Literature section, until the pull below fetches it.
    prefs.edit().putLong("EventInfo_Last_Update_E101", System.currentTimeMillis()).apply();
    Intent intent = new Intent(app, EventInfosActivity.class).putExtra("event", event);
    EventInfosActivity activity = Robolectric.buildActivity(EventInfosActivity.class, intent).setup().get();
    idleFor(1000);
    WebView webView = activity.findViewById(R.id.webView);
    assertFalse(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Literature"));

    activity.onRefresh();
    waitUntil(() -> count("GETEVENTINFO") == 1);
    String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
    assertTrue(page, page.contains("<p><b>Contents</b><br/>Sorting, searching, graphs and the analysis of running time.</p>"));
    assertTrue(page, page.contains("<b>Literature</b>"));
  }

  @Test
  public void instructorMenuWritesToTheCourse() throws Exception {
    login("dozent", "DOZ");
    sync();
    Intent intent = new Intent(app, EventDetailsActivity.class).putExtra("event", storedEvent("C1005"));
    EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
    // An instructor's details hide the student status block and offer writing a message to the
    // course.
    assertEquals(View.GONE, details.findViewById(R.id.events_status_listener_layout).getVisibility());

    toolbarMenu(details).performIdentifierAction(R.id.btn_instructor_write_message, 0);
    Intent compose = shadowOf(details).getNextStartedActivity();
    assertEquals(MessageNewActivity.class.getName(), compose.getComponent().getClassName());
    assertEquals("C1005", ((Event) compose.getParcelableExtra("event")).courseDataId);
  }

  @Test
  public void materialsOfACourseAreListedAndTheLinkRowOpensTheLink() throws Exception {
    login("student", "STD");
    MaterialListActivity list = materialList("C1001", "EVENT", "Introduction to Algorithms");
    // Each row is subject|file name; the reading list has no file name, so its row is a link.
    assertEquals(List.of("Exercise sheet 1|exercise-sheet-1.txt", "Reading list|"), materialRows(list));

    MaterialDetailsActivity details = openMaterial(list, 1);
    // The link row hides the download part, and tapping its address starts a view intent for that
    // address.
    assertEquals(View.GONE, details.findViewById(R.id.material_download_layout).getVisibility());
    details.findViewById(R.id.material_url_layout).performClick();
    Intent view = shadowOf(details).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://www.example.org/reading-list", view.getDataString());
  }

  @Test
  public void downloadStoresTheFileOpensItAfterwardsAndDeleteRemovesIt() throws Exception {
    login("student", "STD");
    // Downloads go into a folder named after the course under CampusNet in the public Download
    // folder, which login places in external storage.
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CampusNet/Introduction to Algorithms");
    File file = new File(folder, "exercise-sheet-1.txt");
    ActivityController<MaterialListActivity> listController = materialListController("C1001", "EVENT", "Introduction to Algorithms");
    MaterialListActivity list = listController.get();
    ActivityController<MaterialDetailsActivity> controller = openMaterialController(list, 0);
    MaterialDetailsActivity details = controller.get();

    // The first tap downloads once, stores the served file's exact contents, shows the path and
    // makes the delete item visible.
    details.findViewById(R.id.material_download_layout).performClick();
    waitUntil(() -> count("GETEVENTDOWNLOAD") == 1);
    assertTrue(broadcasts.toString(), broadcasts.contains("GETEVENTDOWNLOAD"));
    assertEquals(served("exercise-sheet-1.txt"), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    assertEquals(file.getAbsolutePath(), text(details, R.id.txtFilePath));
    assertTrue(toolbarMenu(details).findItem(R.id.btnDeleteMaterial).isVisible());

    // A second tap on a stored file sends no request and starts a chooser around a view intent for
    // a content URI from GenericFileProvider, typed text/plain by the mapping login registers; the
    // latest toast text is the failure message if no chooser started.
    details.findViewById(R.id.material_download_layout).performClick();
    idleFor(500);
    assertEquals(1, count("GETEVENTDOWNLOAD"));
    Intent chooser = shadowOf(details).getNextStartedActivity();
    assertNotNull(ShadowToast.getTextOfLatestToast(), chooser);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("content", open.getData().getScheme());
    assertEquals(GenericFileProvider.authority, open.getData().getAuthority());
    assertEquals("text/plain", open.getType());

    // Closing the details and resuming the list makes the list reload, and its first material now
    // carries the stored path.
    listController.pause();
    controller.pause().stop().destroy();
    listController.resume();
    idleFor(0);
    Material stored = (Material) ((ListView) list.findViewById(R.id.listMaterials)).getAdapter().getItem(0);
    assertEquals(file.getAbsolutePath(), stored.pathAndFilename);

    MaterialDetailsActivity again = openMaterial(list, 0);
    assertEquals(file.getAbsolutePath(), text(again, R.id.txtFilePath));
    // Deleting after confirming removes the file and the emptied course folder, and the screen
    // offers the download again.
    toolbarMenu(again).performIdentifierAction(R.id.btnDeleteMaterial, 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idleFor(0);
    assertFalse(file.exists());
    assertFalse(folder.exists());
    assertEquals(View.VISIBLE, again.findViewById(R.id.imgDownloadIcon).getVisibility());
  }

  // ---- rules and branches ----

  @Test
  public void startRefreshesWhenTheLastSyncIsTwelveHoursOld() throws Exception {
    login("student", "STD");
    // Twelve hours old is enough for the list to fetch on start and store a new time within the
    // last minute.
    prefs.edit().putLong("Event_Last_Update", System.currentTimeMillis() - 12L * 3600 * 1000).apply();
    EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
    idleFor(500);
    waitUntil(() -> count("GETEVENTS") == 1);
    assertEquals(5, rows(activity).size());
    assertTrue(System.currentTimeMillis() - prefs.getLong("Event_Last_Update", 0) < 60_000);
  }

  @Test
  public void onlyStudentsAreLimitedToAcceptedCourses() throws Exception {
    login("student", "STD");
    sync();
    // A student's search does not find Linear Algebra I, while course C1003 is stored with
    // acceptedStatus 0 and a listener course is still found.
    assertNull(find("Linear Algebra I"));
    Event pending = storedEvent("C1003");
    assertEquals(0, pending.acceptedStatus);
    Event listener = find("Technical English");
    assertTrue(listener.listener);
    assertEquals(7.5f, pending.creditPoints, 0.001f);

    // Only the actorType preference changes, with no new sync, so the limit is applied when the
    // database is queried.
    prefs.edit().putString("actorType", "DOZ").apply();
    assertNotNull(find("Linear Algebra I"));
  }

  @Test
  public void materialsOfAnAppointmentAreListed() throws Exception {
    login("student", "STD");
    // Appointment materials use objectType TIMETABLE with the appointment id.
    MaterialListActivity list = materialList("T100", "TIMETABLE", "Lecture");
    assertEquals(List.of("Lecture 1: Overview|slides-week-1.txt"), materialRows(list));
  }

  @Test
  public void aSecondDownloadOfTheSameNameGetsAFreeName() throws Exception {
    login("student", "STD");
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CampusNet/Introduction to Algorithms");
    // A file of the same name already in the course folder makes the download pick
    // exercise-sheet-1-1.txt and leave the earlier file untouched.
    assertTrue(folder.mkdirs());
    File taken = new File(folder, "exercise-sheet-1.txt");
    Files.write(taken.toPath(), "an earlier file".getBytes(StandardCharsets.UTF_8));
    MaterialListActivity list = materialList("C1001", "EVENT", "Introduction to Algorithms");
    MaterialDetailsActivity details = openMaterial(list, 0);

    details.findViewById(R.id.material_download_layout).performClick();
    waitUntil(() -> count("GETEVENTDOWNLOAD") == 1);
    File second = new File(folder, "exercise-sheet-1-1.txt");
    assertEquals(served("exercise-sheet-1.txt"), new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));
    assertEquals("an earlier file", new String(Files.readAllBytes(taken.toPath()), StandardCharsets.UTF_8));
    assertEquals(second.getAbsolutePath(), text(details, R.id.txtFilePath));
  }

  @Test
  public void aDownloadAfterTheSessionExpiredLogsInAgainAndStoresTheFile() throws Exception {
    login("student", "STD");
    MaterialListActivity list = materialList("C1001", "EVENT", "Introduction to Algorithms");
    MaterialDetailsActivity details = openMaterial(list, 0);
    // With the sessions expired the download first logs in again, so the last two records must be
    // LOGINCHECK and then GETEVENTDOWNLOAD, both successful.
    server.expireSessions();

    details.findViewById(R.id.material_download_layout).performClick();
    waitUntil(() -> count("GETEVENTDOWNLOAD") == 1);
    assertEquals(List.of("LOGINCHECK", "GETEVENTDOWNLOAD"), broadcasts.subList(broadcasts.size() - 2, broadcasts.size()));
    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CampusNet/Introduction to Algorithms/exercise-sheet-1.txt");
    assertEquals(served("exercise-sheet-1.txt"), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    assertEquals(file.getAbsolutePath(), text(details, R.id.txtFilePath));
  }

  // ---- helpers ----

  /** Logs in through the app's requests: server from the stand-in's list, credentials as LoginActivity stores them. */
  private void login(String user, String actorType) throws Exception {
    JSONObject server;
    // The server list is JSON with a list array; its first entry gives the url and apikey the
    // requests use.
    try (InputStream in = new URL(app.getString(R.string.campusNetServerList)).openStream()) {
      server = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("list").getJSONObject(0);
    }
    prefs.edit().putString("cnurl", server.getString("url")).putString("cnkey", server.getString("apikey"))
      .putString("actorType", actorType).apply();
    CredentialStore.getInstance().put("username", user);
    // The stored password is the user name itself, encrypted with a cipher built from the package
    // name and the user.
    CredentialStore.getInstance().put("password", new PasswordCipher(app.getPackageName() + "|" + user).encrypt(user.getBytes()));

    // The start page request must finish before the login check is sent; each is awaited through
    // its broadcast count.
    new StartPageDispatchRequest().sendRequest();
    waitUntil(() -> count("STARTPAGE_DISPATCH") == 1);
    new LoginCheckRequest().sendRequest();
    waitUntil(() -> count("LOGINCHECK") == 1);
    // Requires a successful login check, not one marked failed, and shows the record if it is
    // missing.
    assertTrue(broadcasts.toString(), broadcasts.contains("LOGINCHECK"));
    // Cleared so that each test counts only its own requests.
    broadcasts.clear();

    // Mounted external storage, a txt type mapping and a viewer activity for text/plain view
    // intents let downloads be stored and then opened through a chooser.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // as on a device, the public Download folder lies in the external storage the FileProvider paths name
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
    packages.addActivityIfNotPresent(viewer);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("text/plain");
    packages.addIntentFilterForActivity(viewer, filter);
  }

  /** Syncs the courses through the app's own request, as the dashboard does, then clears the record. */
  private void sync() throws Exception {
    new EventsFetcher().sendRequest();
    waitUntil(() -> count("GETEVENTS") == 1);
    broadcasts.clear();
  }

  private MaterialListActivity materialList(String objectId, String objectType, String objectName) throws Exception {
    return materialListController(objectId, objectType, objectName).get();
  }

  private ActivityController<MaterialListActivity> materialListController(String objectId, String objectType, String objectName) throws Exception {
    Intent intent = new Intent(app, MaterialListActivity.class).putExtra("objectId", objectId)
      .putExtra("objectType", objectType).putExtra("objectName", objectName);
    // The list fetches its materials on start; returning only after one GETMATERIAL record means
    // its rows are in place.
    ActivityController<MaterialListActivity> controller = Robolectric.buildActivity(MaterialListActivity.class, intent).setup();
    idleFor(500);
    waitUntil(() -> count("GETMATERIAL") == 1);
    return controller;
  }

  private MaterialDetailsActivity openMaterial(MaterialListActivity list, int position) {
    return openMaterialController(list, position).get();
  }

  /**
   * Taps the row, checks the target screen and builds MaterialDetailsActivity from that intent,
   * whose material extra is the tapped row's.
   */
  private ActivityController<MaterialDetailsActivity> openMaterialController(MaterialListActivity list, int position) {
    ((ListView) list.findViewById(R.id.listMaterials)).performItemClick(null, position, position);
    Intent tap = shadowOf(list).getNextStartedActivity();
    assertEquals(MaterialDetailsActivity.class.getName(), tap.getComponent().getClassName());
    return Robolectric.buildActivity(MaterialDetailsActivity.class, tap).setup();
  }

  private static List<String> materialRows(MaterialListActivity list) {
    ListView listView = list.findViewById(R.id.listMaterials);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < listView.getAdapter().getCount(); i++) {
      View row = listView.getAdapter().getView(i, null, listView);
      TextView fileName = row.findViewById(R.id.txtMaterialFileName);
      // The file name part is empty when that field is hidden, which marks a link row.
      rows.add(((TextView) row.findViewById(R.id.txtMaterialSubject)).getText() + "|"
        + (fileName.getVisibility() == View.VISIBLE ? fileName.getText() : ""));
    }
    return rows;
  }

  /** Each row as "header|name|instructor", the header empty where the row shows none. */
  private static List<String> rows(EventsActivity activity) {
    ListView listView = activity.findViewById(R.id.listEvents);
    ListAdapter adapter = listView.getAdapter();
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, listView);
      String header = row.findViewById(R.id.datelayout).getVisibility() == View.VISIBLE
        ? ((TextView) row.findViewById(R.id.txtHeaderDate)).getText().toString() : "";
      // A small group is indented below its course.
      String indent = row.findViewById(R.id.contentLayout).getPaddingLeft()
        > activity.getResources().getDimension(R.dimen.default_alignment) ? "  " : "";
      rows.add(header + "|" + indent + ((TextView) row.findViewById(R.id.txtEventName)).getText() + "|"
        + ((TextView) row.findViewById(R.id.txtInstructorString)).getText());
    }
    return rows;
  }

  private Event storedEvent(String courseDataId) {
    EventDao dao = new EventDao(app);
    dao.open();
    // Opens the DAO, looks the course up by its course data id and releases the DAO again.
    Event event = dao.findByCourseDataId(courseDataId);
    dao.release();
    return event;
  }

  private Event find(String name) {
    EventDao dao = new EventDao(app);
    dao.open();
    // Searches with no semester and the given name and returns the first match, or null if none
    // matches.
    ArrayList<Event> events = dao.search(null, name);
    dao.release();
    return events.isEmpty() ? null : events.get(0);
  }

  private List<String> infoSubjects(String eventId) {
    EventInfoDao dao = new EventInfoDao(app);
    dao.open();
    List<String> subjects = new ArrayList<>();
    // Subjects of the stored descriptions of one event, in the order the DAO returns them.
    dao.findByEventId(eventId).forEach(info -> subjects.add(info.strSubject));
    dao.release();
    return subjects;
  }

  private static String served(String name) throws Exception {
    // The exact file the server hands out, read from the files folder under the standin.data
    // system property, or under stubs/data when that property is unset.
    return new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data", "stubs/data"), "files", name)), StandardCharsets.UTF_8);
  }

  private static Menu toolbarMenu(Activity activity) {
    // Idles first so that the toolbar menu is inflated and updated before items are looked up.
    idleFor(0);
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private int count(String action) {
    int n = 0;
    // Counts successful and failed records alike, over a copy of the list.
    for (String b : new ArrayList<>(broadcasts)) {
      if (b.equals(action) || b.equals(action + ":failed")) {
        n++;
      }
    }
    return n;
  }

  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Runs the main looper until the condition holds; requests answer on Volley's and AsyncTask's threads. */
  private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    // Gives up after 30 s of real time; each pass idles the main looper so that answers posted to
    // it get handled.
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // A last idle runs work posted together with the awaited broadcast before the caller checks
    // the screens.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aFetchEndingWhileLeftLetsTheNextPullFetch() throws Exception {
    login("student", "STD");
    sync();
    Intent intent = new Intent(app, EventInfosActivity.class).putExtra("event", storedEvent("C1001"));
    // Each refreshable screen is passed with the id of its refresh layout and the action its fetch
    // broadcasts.
    StandInSession.refreshWhileLeft(Robolectric.buildActivity(EventInfosActivity.class, intent).setup(),
        R.id.refreshEventInfos, "GETEVENTINFO");
    StandInSession.refreshWhileLeft(Robolectric.buildActivity(EventsActivity.class).setup(), R.id.refreshEvents, "GETEVENTS");
  }

  @Test
  public void aDownloadEndingWhileLeftLetsATapOpenTheFile() throws Exception {
    login("student", "STD");
    ActivityController<MaterialDetailsActivity> controller =
        openMaterialController(materialList("C1001", "EVENT", "Introduction to Algorithms"), 0);
    controller.get().findViewById(R.id.material_download_layout).performClick();
    // Paused while the download runs, so its end arrives while the screen is left; after resuming,
    // the progress bar is hidden and a tap opens the file.
    controller.pause();
    waitUntil(() -> count("GETEVENTDOWNLOAD") == 1);
    controller.resume();
    assertEquals(View.GONE, controller.get().findViewById(R.id.downloadProgressBar).getVisibility());
    controller.get().findViewById(R.id.material_download_layout).performClick();
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(controller.get()).getNextStartedActivity().getAction());
  }

  @Test
  public void deletingAFileStoredOutsideTheDownloadFolderKeepsTheScreen() throws Exception {
    login("student", "STD");
    MaterialListActivity list = materialList("C1001", "EVENT", "Introduction to Algorithms");
    ((ListView) list.findViewById(R.id.listMaterials)).performItemClick(null, 0, 0);
    Intent tap = shadowOf(list).getNextStartedActivity();
    Material material = tap.getParcelableExtra("material");
    // The material's path is pointed at a file in the external storage root, outside the Download
    // folder, before the details screen is built from the edited extra.
    File outside = new File(Environment.getExternalStorageDirectory(), "notes.txt");
    Files.write(outside.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
    material.pathAndFilename = outside.getAbsolutePath();
    MaterialDetailsActivity details = Robolectric.buildActivity(MaterialDetailsActivity.class, tap.putExtra("material", material)).setup().get();
    toolbarMenu(details).performIdentifierAction(R.id.btnDeleteMaterial, 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idleFor(0);
    // The file is deleted while the screen stays open and offers the download again.
    assertFalse(outside.exists());
    assertEquals(View.VISIBLE, details.findViewById(R.id.imgDownloadIcon).getVisibility());
  }
}
