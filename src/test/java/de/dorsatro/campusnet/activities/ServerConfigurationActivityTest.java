/*
 * Checks the server configuration screen. The spinner fills only after the server list arrives,
 * and it shows two servers. Choosing one copies its URL and key into the two fields. Continue
 * writes them to the "cnurl" and "cnkey" preferences, starts LoginActivity and finishes the
 * screen. A second test destroys the screen and then broadcasts an empty SERVERLIST result,
 * checking that the spinner still holds its two entries afterwards.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.dorsatro.campusnet.tuda.R;
import testsupport.LoginSupport;

/** Server configuration: the stand-in's server list, the choice, and the way on to login. */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigurationActivityTest {
  @Before
  public void setUp() throws Exception {
    LoginSupport.fresh();
  }

  @Test
  public void choosingAServerStoresItAndOpensLogin() {
    ServerConfigurationActivity activity = Robolectric.buildActivity(ServerConfigurationActivity.class).setup().get();
    Spinner spinner = activity.findViewById(R.id.serverListSpinner);
    EditText url = activity.findViewById(R.id.edt_url);
    EditText key = activity.findViewById(R.id.edt_key);

    // The adapter starts out null and is set only once the server list has come in, so the test
    // waits for it rather than reading the spinner straight after setup.
    LoginSupport.waitUntil("the server list", () -> spinner.getAdapter() != null);
    assertEquals(2, spinner.getAdapter().getCount());
    assertEquals("Campus", spinner.getAdapter().getItem(0));
    assertEquals("Campus (test system)", spinner.getAdapter().getItem(1));

    // The fields are not filled inside setSelection but once the selection change reaches the
    // listener, so the test waits on the key field before checking the URL.
    spinner.setSelection(1);
    LoginSupport.waitUntil("the choice to fill the fields", () -> key.getText().toString().equals(LoginSupport.OTHER_KEY));
    assertEquals("https://localhost:8443/campusnet-test", url.getText().toString());

    // Continue both stores the chosen server and moves on. The asserts below check the stored
    // preferences, the next started activity and that this screen is finishing.
    activity.findViewById(R.id.btn_continue).performClick();

    assertEquals("https://localhost:8443/campusnet-test", LoginSupport.prefs().getString("cnurl", ""));
    assertEquals(LoginSupport.OTHER_KEY, LoginSupport.prefs().getString("cnkey", ""));
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aClosedScreenTakesNoLaterServerList() {
    // The controller is kept instead of the activity so the test can drive the lifecycle on to
    // destroy.
    ActivityController<ServerConfigurationActivity> controller = Robolectric.buildActivity(ServerConfigurationActivity.class).setup();
    Spinner spinner = controller.get().findViewById(R.id.serverListSpinner);
    LoginSupport.waitUntil("the server list", () -> spinner.getAdapter() != null);
    // Pause, stop and destroy come before the broadcast, so the spinner must keep what it had
    // before the screen closed.
    controller.pause().stop().destroy();

    // sendBroadcastSync delivers on this thread before it returns. Any receiver still registered
    // would have handled the empty list before the assert, and the count would then no longer be
    // 2.
    LocalBroadcastManager.getInstance(controller.get())
        .sendBroadcastSync(new Intent("SERVERLIST").putExtra("result", new ArrayList<HashMap<String, String>>()));
    assertEquals(2, spinner.getAdapter().getCount());
  }
}
