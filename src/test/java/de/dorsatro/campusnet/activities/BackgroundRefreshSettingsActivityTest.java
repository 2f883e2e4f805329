/*
 * Drives the background refresh settings screen through clicks and checks three things together:
 * the stored preferences, which views are visible, and the alarm recorded by Robolectric's alarm
 * shadow. Switching the feature on stores a 30-minute interval and schedules an alarm. Picking
 * another interval replaces that alarm. Reopening the screen shows the stored settings, and the
 * Wi-Fi-only choice matches the preference after the feature is turned off and on. Each test first
 * calls CampusServer.fresh().
 */
package de.dorsatro.campusnet.activities;

import static de.dorsatro.campusnet.activities.DashboardTestSupport.app;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

import app.background.BackgroundRefreshReceiver;
import de.dorsatro.campusnet.tuda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import testsupport.CampusServer;

/** Settings > Background refresh: the switch, the intervals and Wi-Fi only. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshSettingsActivityTest {

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
  }

  /**
   * Shadow of the application's alarm service, through which the tests read what the activity
   * scheduled.
   */
  private static ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
  }

  /** Minutes from now until the scheduled refresh alarm, which must target the refresh receiver. */
  private static long minutesToNextRefresh() {
    // Fails with a NullPointerException rather than an assertion if no alarm is scheduled.
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    // The pending intent's saved intent must name the refresh receiver, so an alarm for any other
    // component fails here.
    assertEquals(BackgroundRefreshReceiver.class.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    // Rounds the gap to whole minutes so the few milliseconds between scheduling and this check
    // don't matter; for example, 1,799,980 ms / 60000 = 29.9997 rounds to 30.
    return Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0);
  }

  @Test
  public void theSwitchTurnsTheHalfHourAlarmOnAndOff() {
    BackgroundRefreshSettingsActivity activity = Robolectric.buildActivity(BackgroundRefreshSettingsActivity.class).setup().get();
    View details = activity.findViewById(R.id.backgroundRefreshDetails);
    assertEquals(View.GONE, details.getVisibility());

    // First click turns the feature on; the details panel with the intervals and Wi-Fi switch is
    // hidden until then.
    activity.findViewById(R.id.backgroundRefreshEnableSwitch).performClick();

    assertTrue(prefs().getBoolean("backgroundRefreshActive", false));
    // 30 * 60 * 1000 = 1,800,000 ms, stored when the feature is switched on for the first time.
    assertEquals(30 * 60 * 1000, prefs().getLong("backgroundRefreshInterval", 0));
    assertEquals(View.VISIBLE, details.getVisibility());
    assertEquals(30, minutesToNextRefresh());

    activity.findViewById(R.id.backgroundRefreshEnableSwitch).performClick();

    assertFalse(prefs().getBoolean("backgroundRefreshActive", true));
    // Switching off must cancel the alarm, not just clear the flag.
    assertNull(alarms().peekNextScheduledAlarm());
    assertEquals(View.GONE, details.getVisibility());
  }

  @Test
  public void anIntervalAndWifiOnlyAreStoredAndTheAlarmRescheduled() {
    BackgroundRefreshSettingsActivity activity = Robolectric.buildActivity(BackgroundRefreshSettingsActivity.class).setup().get();
    activity.findViewById(R.id.backgroundRefreshEnableSwitch).performClick();

    activity.findViewById(R.id.backgroundRefreshIntervalFifteenMinutes).performClick();
    // One click on the Wi-Fi switch after enabling stores false, as checked below.
    activity.findViewById(R.id.backgroundRefreshOnlyWifiSwitch).performClick();

    assertEquals(15 * 60 * 1000, prefs().getLong("backgroundRefreshInterval", 0));
    assertFalse(prefs().getBoolean("backgroundRefreshWifi", true));
    // Still exactly one alarm: the new interval replaces the earlier alarm instead of adding a
    // second.
    assertEquals(1, alarms().getScheduledAlarms().size());
    assertEquals(15, minutesToNextRefresh());
  }

  @Test
  public void reopeningShowsTheStoredSettings() {
    // Preset as a past session would leave them (on, one hour, Wi-Fi-only off); the screen must
    // show these right after creation.
    prefs().edit().putBoolean("backgroundRefreshActive", true).putLong("backgroundRefreshInterval", 60 * 60 * 1000)
        .putBoolean("backgroundRefreshWifi", false).commit();

    BackgroundRefreshSettingsActivity activity = Robolectric.buildActivity(BackgroundRefreshSettingsActivity.class).setup().get();

    assertEquals(View.VISIBLE, activity.findViewById(R.id.backgroundRefreshDetails).getVisibility());
    assertTrue(((RadioButton) activity.findViewById(R.id.backgroundRefreshIntervalOneHour)).isChecked());
    assertFalse(((android.widget.Switch) activity.findViewById(R.id.backgroundRefreshOnlyWifiSwitch)).isChecked());
  }

  @Test
  public void switchingOffAndOnAgainStoresTheWifiOnlyItShows() {
    BackgroundRefreshSettingsActivity activity = Robolectric.buildActivity(BackgroundRefreshSettingsActivity.class).setup().get();
    View enable = activity.findViewById(R.id.backgroundRefreshEnableSwitch);
    enable.performClick();
    activity.findViewById(R.id.backgroundRefreshOnlyWifiSwitch).performClick();
    // Off and then on again, after the Wi-Fi switch was clicked once while on.
    enable.performClick();
    enable.performClick();

    // After re-enabling, the switch shows checked, and the stored preference must agree with what
    // is shown.
    assertTrue(((android.widget.Switch) activity.findViewById(R.id.backgroundRefreshOnlyWifiSwitch)).isChecked());
    assertTrue(prefs().getBoolean("backgroundRefreshWifi", false));
  }
}
