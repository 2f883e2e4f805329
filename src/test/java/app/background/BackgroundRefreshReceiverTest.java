/*
 * Drives the background refresh under Robolectric by calling BackgroundRefreshReceiver.onReceive
 * directly, the way the alarm would. Each test starts from CampusServer.fresh, logs in through
 * DashboardTestSupport where it needs to, and sets the refresh preferences. It then reads the
 * outcome from the shadows of the notification, alarm and power managers: notification 4711, the
 * next scheduled alarm, and whether the latest wake lock is still held. The boot test goes through
 * BackgroundAlarmReceiver instead and checks when its alarm fires and what it targets.
 */
package app.background;

import static de.dorsatro.campusnet.activities.DashboardTestSupport.allRefreshedNow;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.app;
import de.dorsatro.campusnet.activities.DashboardTestSupport;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.logIn;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.prefs;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.RequestException;
import de.dorsatro.campusnet.activities.DashboardActivity;
import de.dorsatro.campusnet.activities.MessagesActivity;
import de.dorsatro.campusnet.tuda.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import testsupport.CampusServer;

/** Background refresh: the alarm's receiver and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshReceiverTest {

  @Before
  public void setUp() throws Exception {
    // Each test gets a new CampusServer, so server-side state such as read messages or expired
    // tokens does not carry over between tests.
    CampusServer.fresh();
  }

  @After
  public void tearDown() throws Exception {
    // Later tests that don't start the stand-in must not find this test's database.
    CampusServer.resetSingletons();
  }

  private static void refreshOn() {
    // Turns the refresh on and clears the Wi-Fi-only setting so the request runs here. Setting
    // only the active flag makes the receiver wait for the next alarm, as
    // withoutWifiTheRefreshWaitsForTheNextAlarm shows. commit rather than apply writes the values
    // before the receiver reads them.
    prefs().edit().putBoolean("backgroundRefreshActive", true).putBoolean("backgroundRefreshWifi", false).commit();
  }

  private static void alarmFires() {
    // The call is synchronous, but the request it starts can finish after it returns, which is why
    // the tests poll with waitFor.
    new BackgroundRefreshReceiver().onReceive(app(), new Intent(app(), BackgroundRefreshReceiver.class));
  }

  private static NotificationManager notifications() {
    return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
  }

  private static boolean wakeLockHeld() {
    // Reads the most recent wake lock the shadow power manager recorded; false after a run means
    // the receiver released what it took.
    return ShadowPowerManager.getLatestWakeLock().isHeld();
  }

  @Test
  public void newUnreadMessagesGiveANotificationWhoseTapOpensTheMessages() throws Exception {
    logIn("student", "student");
    refreshOn();

    alarmFires();

    // The notification appears only once the asynchronous refresh has answered, so the test polls
    // for it before reading it.
    waitFor(() -> shadowOf(notifications()).getNotification(4711) != null);
    Notification notification = shadowOf(notifications()).getNotification(4711);
    assertNotNull(notifications().getNotificationChannel(notification.getChannelId()));
    // The student account on CampusServer has two unread messages, so the text counts 2.
    assertEquals("2 new messages", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertFalse(wakeLockHeld());
    // A successful run schedules the next alarm again.
    assertNotNull(alarms().peekNextScheduledAlarm());

    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(DashboardActivity.class.getName(), tap.getComponent().getClassName());
    allRefreshedNow();
    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, tap).setup().get();
    DashboardTestSupport.settle();
    // Tapping the notification opens the dashboard, which then starts MessagesActivity itself, so
    // the test checks the dashboard's next started activity.
    assertEquals(MessagesActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aPasswordErrorGivesThePasswordNotificationAndStopsTheRefresh() throws Exception {
    logIn("student", "student");
    refreshOn();

    alarmFires();
    // As RequestManager reports a password the server no longer accepts.
    LocalBroadcastManager.getInstance(app()).sendBroadcastSync(new Intent("GETMESSAGES")
        .putExtra("success", false)
        .putExtra("requestType", "GETMESSAGES")
        .putExtra("errorCode", RequestException.ErrorCode.ReenterPassword)
        .putExtra("errorMessage", "password"));

    // The ReenterPassword broadcast was sent synchronously, so the password notification, the
    // passwordChangeRequired flag and the cancelled alarm can all be checked at once, without
    // waiting.
    Notification notification = shadowOf(notifications()).getNotification(4711);
    assertEquals(app().getString(R.string.background_password_change_required),
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertNotNull(notifications().getNotificationChannel(notification.getChannelId()));
    assertTrue(prefs().getBoolean("passwordChangeRequired", false));
    assertNull(alarms().peekNextScheduledAlarm());
    assertFalse(wakeLockHeld());

    // A further alarm while passwordChangeRequired stays set takes no lasting wake lock and
    // schedules nothing.
    alarmFires();

    assertFalse(wakeLockHeld());
    assertNull(alarms().peekNextScheduledAlarm());
    // The first alarm's request still ends; its answer must not reach a later test.
    waitFor(() -> prefs().getLong("Message_Last_Update", 0) > 0);
  }

  @Test
  public void anotherErrorOnlySchedulesTheNextRefresh() throws Exception {
    logIn("student", "student");
    refreshOn();
    // Points the campus URL at a path the server does not answer, so the request fails with an
    // error other than the password one.
    prefs().edit().putString("cnurl", "https://localhost:8443/retired").commit();

    alarmFires();

    // The released wake lock marks the end of the failed attempt; only then are the notification,
    // the flag and the alarm checked.
    waitFor(() -> !wakeLockHeld());
    assertNull(shadowOf(notifications()).getNotification(4711));
    assertFalse(prefs().getBoolean("passwordChangeRequired", false));
    assertNotNull(alarms().peekNextScheduledAlarm());
  }

  @Test
  public void withoutWifiTheRefreshWaitsForTheNextAlarm() throws Exception {
    logIn("student", "student");
    // Only the active flag is set here; the Wi-Fi-only setting keeps whatever value it already
    // has.
    prefs().edit().putBoolean("backgroundRefreshActive", true).commit();

    alarmFires();

    assertFalse(wakeLockHeld());
    assertNotNull(alarms().peekNextScheduledAlarm());
  }

  @Test
  public void whenTheRefreshIsOffTheAlarmIsCancelled() {
    // An alarm is scheduled first so that the test can show an alarm firing with the refresh off
    // cancels it.
    BackgroundAlarmReceiver.scheduleUpdateAlarm(app());

    alarmFires();

    assertNull(alarms().peekNextScheduledAlarm());
    assertFalse(wakeLockHeld());
  }

  @Test
  public void theBootReceiverSchedulesTheAlarmAgain() {
    // 60 * 60 * 1000 ms is one hour.
    prefs().edit().putLong("backgroundRefreshInterval", 60 * 60 * 1000).commit();

    new BackgroundAlarmReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));

    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    assertEquals(BackgroundRefreshReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    // An interval of 3,600,000 ms divided by 60000 gives 60 minutes; rounding absorbs the few
    // milliseconds that pass between scheduling and this check.
    assertEquals(60, Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0));
  }
}
