/*
 * Checks the settings screen. Each row, when clicked, starts its own screen, and the terms and
 * acknowledgement rows both open WebViewActivity, told apart by their extras. The version label
 * shows the app's version text. The logout test builds a logged-in dashboard, pauses it, and
 * presses Logout in settings. Settings only sets AppState.isLogoutPending and finishes; the
 * dashboard starts LogoutActivity once it resumes.
 */
package de.dorsatro.campusnet.activities;

import static de.dorsatro.campusnet.activities.DashboardTestSupport.allRefreshedNow;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.state.AppState;
import de.dorsatro.campusnet.tuda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.CampusServer;

/** Settings: its rows, the app version and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
  }

  /**
   * Clicks a row and returns the intent it started. getNextStartedActivity removes the intent it
   * returns, so each call sees only the latest row's intent.
   */
  private static Intent open(SettingsActivity activity, int rowId) {
    activity.findViewById(rowId).performClick();
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void eachRowOpensItsScreenAndTheVersionShows() {
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    assertEquals(DashboardButtonOrderActivity.class.getName(), open(activity, R.id.relativeDashboard).getComponent().getClassName());
    assertEquals(WidgetSettingsActivity.class.getName(), open(activity, R.id.relativeWidget).getComponent().getClassName());
    assertEquals(BackgroundRefreshSettingsActivity.class.getName(), open(activity, R.id.relativeBackgroundRefresh).getComponent().getClassName());
    assertEquals(FeedbackActivity.class.getName(), open(activity, R.id.relativeFeedback).getComponent().getClassName());
    // Terms and acknowledgement share WebViewActivity, so the HeaderTitle extra tells them apart.
    // The acknowledgement's HTML travels in the PageData extra.
    Intent terms = open(activity, R.id.relativeTermOfUse);
    assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
    assertEquals("Terms of use", terms.getStringExtra("HeaderTitle"));
    Intent acknowledgement = open(activity, R.id.relativeAcknowledgement);
    assertEquals(WebViewActivity.class.getName(), acknowledgement.getComponent().getClassName());
    assertEquals("Acknowledgement", acknowledgement.getStringExtra("HeaderTitle"));
    assertTrue(acknowledgement.getStringExtra("PageData").contains("<h2>Acknowledgement</h2>"));
    assertEquals("CampusNet 1.0", ((TextView) activity.findViewById(R.id.txtAppVersion)).getText().toString());
  }

  @Test
  public void logoutSetsTheFlagAndTheDashboardThenRunsTheLogout() throws Exception {
    logIn("student", "student");
    allRefreshedNow();
    ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    // The dashboard is paused as if settings had been opened over it. The resume after the click
    // is what lets it act on the pending logout.
    dashboard.pause();

    settings.findViewById(R.id.btnLogout).performClick();
    dashboard.resume();

    assertTrue(AppState.isLogoutPending);
    assertTrue(settings.isFinishing());
    // The LogoutActivity intent is read from the dashboard's shadow, not from settings, because
    // settings only sets the flag and finishes.
    assertEquals(LogoutActivity.class.getName(), shadowOf(dashboard.get()).getNextStartedActivity().getComponent().getClassName());
  }
}
