/*
 * Checks ModalPasswordDialog with LoginSupport.CredentialsModeApplication installed as the app
 * through the class-level Config. Each test stores a username, an encrypted password and a fixed
 * session id in CredentialStore, plus the actor type and accepted agreement preferences. One test
 * lets the dashboard's requests fail for the "locked" user until the dialog is started. The other
 * two build the dialog directly and press Login with the right password, or Logout. Login expects
 * a new session id and a cleared passwordChangeInProgress flag. Logout expects the logout flag,
 * the resultLogout result code and the dialog finishing.
 */
package de.dorsatro.campusnet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.network.CredentialStore;
import app.network.PasswordCipher;
import app.state.AppState;
import de.dorsatro.campusnet.activities.DashboardActivity;
import de.dorsatro.campusnet.tuda.R;
import testsupport.LoginSupport;

/**
 * The password dialog: a locked account (accessdenied.htm) opens it; in credentials mode
 * its Login logs in again and its Logout logs out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginSupport.CredentialsModeApplication.class)
public class ModalPasswordDialogTest {
  @Before
  public void setUp() throws Exception {
    LoginSupport.fresh();
    LoginSupport.chooseServer();
  }

  /** A stored login whose session the stand-in no longer knows. */
  private static void storeLogin(String user, String password) {
    // The cipher is keyed on the package name and the user joined by "|", the same form
    // StandInSession.login uses.
    Context app = RuntimeEnvironment.getApplication();
    CredentialStore.getInstance().put("username", user);
    CredentialStore.getInstance().put("password",
        new PasswordCipher(app.getPackageName() + "|" + user).encrypt(password.getBytes()));
    // A fixed session id, so the Login test can tell whether a new login replaced it.
    CredentialStore.getInstance().put("sessionid", "000000000000042");
    // The accepted agreement value is the one Accept stores in TermsOfUseActivityTest, so the
    // dashboard has no reason to open the terms screen.
    LoginSupport.prefs().edit().putString("actorType", "STD").putString("Last_Accepted_Agreements", "2019-06-18").apply();
  }

  @Test
  public void lockedAccountOpensPasswordDialog() {
    storeLogin("locked", "locked");
    LoginSupport.dashboardRefreshedNow("Message");

    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

    // the dashboard's messages request times out, the re-login gets accessdenied.htm
    LoginSupport.waitUntil("the password dialog", () -> shadowOf(dashboard).peekNextStartedActivity() != null);
    Intent next = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(ModalPasswordDialog.class.getName(), next.getComponent().getClassName());
    ModalPasswordDialog dialog = Robolectric.buildActivity(ModalPasswordDialog.class, next).setup().get();
    assertEquals(dialog.getString(R.string.modal_password_text),
        ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    // In credentials mode the dialog shows its Login button.
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnLogin).getVisibility());
  }

  @Test
  public void loginLogsInAgain() {
    storeLogin("student", "an old password");
    ModalPasswordDialog dialog = Robolectric.buildActivity(ModalPasswordDialog.class).setup().get();
    // Opening the dialog sets passwordChangeInProgress, and a successful login must clear it
    // again.
    assertTrue(LoginSupport.prefs().getBoolean("passwordChangeInProgress", false));

    ((EditText) dialog.findViewById(R.id.edt_password)).setText("student");
    dialog.findViewById(R.id.btnLogin).performClick();

    LoginSupport.waitUntil("the dialog to close", dialog::isFinishing);
    // A session id other than the fixed one shows that a fresh login took place.
    assertNotEquals("000000000000042", CredentialStore.getInstance().get("sessionid"));
    assertFalse(LoginSupport.prefs().getBoolean("passwordChangeInProgress", true));
  }

  @Test
  public void logoutLogsOut() {
    storeLogin("student", "student");
    ModalPasswordDialog dialog = Robolectric.buildActivity(ModalPasswordDialog.class).setup().get();

    dialog.findViewById(R.id.btnLogout).performClick();

    assertTrue(AppState.isLogoutPending);
    // resultLogout is the result code the dialog hands back to the screen that started it.
    assertEquals(ModalPasswordDialog.resultLogout, shadowOf(dialog).getResultCode());
    assertTrue(dialog.isFinishing());
  }
}
