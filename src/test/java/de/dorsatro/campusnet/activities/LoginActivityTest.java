/*
 * Exercises the login screen under Robolectric in two modes. With the default application it uses
 * the OpenID login through AppAuth and hides the username and password fields. Tests configured
 * with CredentialsModeApplication show those fields and log in with a username and password. setUp
 * resets state through LoginSupport, chooses the server and builds LoginActivity, keeping the
 * controller so tests can recreate or destroy it. Success is judged by the actor values and
 * accepted agreements stored in preferences, and by a freshly built dashboard that starts nothing
 * and lists buttons. Failures are judged by error-coloured backgrounds and the latest dialog's
 * message.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.dorsatro.campusnet.tuda.R;
import testsupport.LoginSupport;

/** The login screen: OpenID login (shipped), credentials login, the agreement and the role choice. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
  /**
   * Kept so that tests can recreate the screen mid-login, and so assertOnDashboard can destroy it
   * before the dashboard is built.
   */
  private ActivityController<LoginActivity> controller;
  private LoginActivity login;

  @Before
  public void setUp() throws Exception {
    LoginSupport.fresh();
    LoginSupport.chooseServer();
    controller = Robolectric.buildActivity(LoginActivity.class).setup();
    login = controller.get();
  }

  private CheckBox agreementBox() {
    return login.findViewById(R.id.agreementBox);
  }

  private void type(int field, String text) {
    ((EditText) login.findViewById(field)).setText(text);
  }

  private void clickLogin() {
    login.findViewById(R.id.btn_login).performClick();
  }

  /**
   * Returns 0 for any background that is not a ColorDrawable, so fields without an error colour
   * compare unequal instead of throwing.
   */
  private static int background(View view) {
    return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
  }

  /**
   * Assumes the latest dialog is an AlertDialog with a standard message view. If no dialog was
   * shown, this throws.
   */
  private String dialogMessage() {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  /**
   * The login screen is destroyed first. Then the dashboard is marked refreshed and built. If
   * nothing is started, the dashboard did not send the user away, and a non-empty list shows its
   * buttons.
   */
  private void assertOnDashboard() {
    controller.pause().stop().destroy();
    LoginSupport.dashboardRefreshedNow();
    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    assertNull(shadowOf(dashboard).getNextStartedActivity());
    ListView buttons = dashboard.findViewById(R.id.dashboardListView);
    assertTrue(buttons.getAdapter().getCount() > 0);
  }

  @Test
  public void openIdLoginLeadsToDashboard() throws Exception {
    assertEquals(View.GONE, login.findViewById(R.id.edt_username).getVisibility());
    assertEquals(View.GONE, login.findViewById(R.id.edt_password).getVisibility());
    agreementBox().setChecked(true);
    clickLogin();

    // Completes the authorization request the click started, using the LoginSupport helper.
    LoginSupport.signInAtStandIn(login, null);

    LoginSupport.waitUntil("the login to finish", login::isFinishing);
    // The stored actor id, actor type and agreements value must match the server's default user,
    // which proves the login wrote the session data.
    assertEquals(1001, LoginSupport.prefs().getLong("actorId", 0));
    assertEquals("STD", LoginSupport.prefs().getString("actorType", ""));
    assertEquals("2019-06-18", LoginSupport.prefs().getString("Last_Accepted_Agreements", ""));
    assertOnDashboard();
  }

  @Test
  public void openIdLoginFinishesWhenTheScreenWasRecreatedMeanwhile() throws Exception {
    agreementBox().setChecked(true);
    clickLogin();
    // Waits until the authorization request has been started for a result, then takes its intent
    // before the screen is recreated.
    LoginSupport.waitUntil("the authorization request", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
    Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
    login = controller.recreate().get();

    AuthorizationManagementActivity browser = LoginSupport.completeInBrowser(request, null);
    // The result goes to the recreated instance, so the login must finish even though the activity
    // that sent the request is gone.
    shadowOf(login).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

    LoginSupport.waitUntil("the login to finish", login::isFinishing);
    assertEquals("STD", LoginSupport.prefs().getString("actorType", ""));
  }

  @Test
  public void openIdLoginWithoutAgreementIsRefused() {
    // Without the agreement ticked, the box turns the error colour, a dialog explains why, and no
    // authorization request is started.
    clickLogin();

    assertEquals(login.getResources().getColor(R.color.universityErrorColor), background(agreementBox()));
    assertEquals(login.getString(R.string.error_accept_agreements), dialogMessage());
    assertNull(shadowOf(login).getNextStartedActivityForResult());
  }

  @Test
  @Config(application = LoginSupport.CredentialsModeApplication.class)
  public void credentialsLoginLeadsToDashboard() {
    assertEquals(View.VISIBLE, login.findViewById(R.id.edt_username).getVisibility());
    type(R.id.edt_username, "student");
    type(R.id.edt_password, "student");
    agreementBox().setChecked(true);
    clickLogin();

    LoginSupport.waitUntil("the login to finish", login::isFinishing);
    assertEquals("STD", LoginSupport.prefs().getString("actorType", ""));
    assertEquals("2019-06-18", LoginSupport.prefs().getString("Last_Accepted_Agreements", ""));
    assertOnDashboard();
  }

  @Test
  @Config(application = LoginSupport.CredentialsModeApplication.class)
  public void credentialsLoginHighlightsWhatIsMissing() {
    type(R.id.edt_username, "student");
    clickLogin();

    int error = login.getResources().getColor(R.color.universityErrorColor);
    // Only the empty or unchecked inputs are flagged. The typed username keeps its normal
    // background.
    assertFalse(error == background(login.findViewById(R.id.edt_username)));
    assertEquals(error, background(login.findViewById(R.id.edt_password)));
    assertEquals(error, background(agreementBox()));
    assertEquals(login.getString(R.string.error_incomplete_login_data), dialogMessage());
  }

  @Test
  @Config(application = LoginSupport.CredentialsModeApplication.class)
  public void wrongPasswordIsRefused() {
    type(R.id.edt_username, "student");
    type(R.id.edt_password, "wrong");
    agreementBox().setChecked(true);
    clickLogin();

    // The refusal arrives as a dialog once the request answers. The screen stays open, stores no
    // actor type and hides its loading overlay.
    LoginSupport.waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != null);
    assertEquals(login.getString(R.string.alert_logindata_incorrect), dialogMessage());
    assertFalse(login.isFinishing());
    assertEquals("", LoginSupport.prefs().getString("actorType", ""));
    assertEquals(View.GONE, login.findViewById(R.id.loadingOverlay).getVisibility());

    // A second attempt with the right password succeeds, so a failed attempt leaves the screen
    // usable.
    ShadowDialog.getLatestDialog().dismiss();
    type(R.id.edt_password, "student");
    clickLogin();

    LoginSupport.waitUntil("the second attempt", login::isFinishing);
    assertEquals("STD", LoginSupport.prefs().getString("actorType", ""));
  }

  @Test
  @Config(application = LoginSupport.CredentialsModeApplication.class)
  public void userWithBothRolesChoosesOne() {
    // The "both" account holds two roles, so login waits for a choice instead of finishing.
    type(R.id.edt_username, "both");
    type(R.id.edt_password, "both");
    agreementBox().setChecked(true);
    clickLogin();

    LoginSupport.waitUntil("the role dialog", () -> ShadowDialog.getLatestDialog() != null);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView roles = dialog.getListView();
    assertEquals(2, roles.getAdapter().getCount());
    assertEquals(login.getString(R.string.role_STD), roles.getAdapter().getItem(0).toString());
    assertEquals(login.getString(R.string.role_DOZ), roles.getAdapter().getItem(1).toString());
    assertFalse(login.isFinishing());

    // Position 1 with id 1 picks the second entry, the DOZ role, which is stored before the screen
    // finishes.
    roles.performItemClick(null, 1, 1);

    assertEquals("DOZ", LoginSupport.prefs().getString("actorType", ""));
    assertTrue(login.isFinishing());
  }
}
