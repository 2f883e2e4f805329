/*
 * Resets state with LoginSupport.fresh and checks that the static application context is the
 * Robolectric application. It then launches the dashboard, which must at once start
 * ServerConfigurationActivity for a user who has not configured a server.
 */
package de.dorsatro.campusnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.dorsatro.campusnet.activities.DashboardActivity;
import de.dorsatro.campusnet.activities.ServerConfigurationActivity;
import testsupport.LoginSupport;

/** The start: the application comes up and the launcher sends a new user to server configuration. */
@RunWith(RobolectricTestRunner.class)
public class CampusNetApplicationTest {
  @Before
  public void setUp() throws Exception {
    LoginSupport.fresh();
  }

  @Test
  public void firstStartOpensServerConfiguration() {
    assertSame(RuntimeEnvironment.getApplication(), CampusNetApplication.getAppContext());

    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

    // The shadow records activities started during setup; this reads the first one and compares
    // its component by class name.
    Intent next = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(ServerConfigurationActivity.class.getName(), next.getComponent().getClassName());
  }
}
