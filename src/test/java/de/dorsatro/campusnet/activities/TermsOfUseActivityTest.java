/*
 * Checks the terms-of-use screen that the dashboard opens when the stored accepted agreement is
 * older than the current one. setUp stores login fields and an older accepted value, then builds
 * the dashboard and checks that it started TermsOfUseActivity. It builds that screen from the very
 * same intent. Accept must store the current value and finish. Decline sets
 * AppState.isLogoutPending and finishes, and the dashboard then starts LogoutActivity once it
 * resumes.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.state.AppState;
import de.dorsatro.campusnet.tuda.R;
import testsupport.LoginSupport;

/** Terms of use: shown for an older accepted version; Accept stores it, Decline logs out. */
@RunWith(RobolectricTestRunner.class)
public class TermsOfUseActivityTest {
  private ActivityController<DashboardActivity> dashboard;
  private TermsOfUseActivity terms;

  @Before
  public void setUp() throws Exception {
    LoginSupport.fresh();
    LoginSupport.chooseServer();
    // The older accepted value is what sends the dashboard to the terms screen right after setup.
    LoginSupport.prefs().edit().putString("username", "idSrvMode").putString("password", "idSrvMode")
        .putString("actorType", "STD").putString("Last_Accepted_Agreements", "2018-01-01").apply();

    dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
    Intent next = shadowOf(dashboard.get()).getNextStartedActivity();
    assertEquals(TermsOfUseActivity.class.getName(), next.getComponent().getClassName());
    // The screen is built from the dashboard's own intent, so any extras the dashboard passed
    // reach it.
    terms = Robolectric.buildActivity(TermsOfUseActivity.class, next).setup().get();
  }

  @Test
  public void acceptStoresCurrentTerms() {
    assertEquals(View.VISIBLE, terms.findViewById(R.id.accept_toolbar).getVisibility());
    // For an older accepted version the screen also shows an AlertDialog whose message is the
    // agreement_change text.
    AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(terms.getString(R.string.agreement_change),
        ((TextView) notice.findViewById(android.R.id.message)).getText().toString());

    terms.findViewById(R.id.acceptButton).performClick();

    assertEquals("2019-06-18", LoginSupport.prefs().getString("Last_Accepted_Agreements", ""));
    assertTrue(terms.isFinishing());
  }

  @Test
  public void declineLogsOut() {
    terms.findViewById(R.id.declineButton).performClick();

    assertTrue(AppState.isLogoutPending);
    assertTrue(terms.isFinishing());
    // The dashboard acts on the logout flag only when it comes back to the front, so it is paused
    // and resumed before its next started activity is read.
    dashboard.pause().resume();
    Intent next = shadowOf(dashboard.get()).getNextStartedActivity();
    assertEquals(LogoutActivity.class.getName(), next.getComponent().getClassName());
  }
}
