/*
 * Checks the feedback screen's single button under Robolectric. A click does one of two things. It
 * either starts a send intent to the configured address, with the diagnostic report attached as a
 * FileProvider content URI plus a read grant, or it shows a toast naming the address when
 * startActivity finds no matching activity. setUp resets the campus server and the diagnostic log,
 * puts external storage at the parent of the public Download folder, and empties FileProvider's
 * static root cache, so the attachment URI is resolved for the current test's application.
 */
package de.dorsatro.campusnet.activities;

import static de.dorsatro.campusnet.activities.DashboardTestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import app.background.DiagnosticLog;
import de.dorsatro.campusnet.tuda.R;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.CampusServer;

/** Settings > Feedback. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
    // As on a phone: the public Download folder lies in the external storage's root.
    ShadowEnvironment.setExternalStorageDirectory(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    DashboardTestSupport.freshDiagnosticLog();
    // FileProvider keeps the roots it read for an earlier test's application.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    // setAccessible lets reflection read the cache whatever its access. get(null) works because
    // the field is static. Clearing the map makes the provider read its roots again.
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
  }

  @Test
  public void theButtonOpensAMailToTheConfiguredAddressWithTheDiagnosticLogAttached() throws Exception {
    FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();

    activity.findViewById(R.id.btnFeedback).performClick();

    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] {"feedback@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("Feedback: CampusNet - Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("de.dorsatro.campusnet.tuda.GenericFileProvider", attachment.getAuthority());
    // Only the file name is pinned, because the path in front of it depends on the provider's
    // configured root.
    assertTrue(attachment.getPath().endsWith("/diagnostics-report.txt"));
    // Without this grant, the app that receives the intent could not open the content URI.
    assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading the report from its own path shows that the click wrote the file the URI points to.
    String report = new String(Files.readAllBytes(Paths.get(DiagnosticLog.getReportPath())), StandardCharsets.UTF_8);
    assertTrue(report.startsWith("CampusNet Diagnostic Report"));
  }

  @Test
  public void withoutAMailAppAToastNamesTheAddress() {
    // With checkActivities on, starting an activity that nothing resolves throws instead of being
    // recorded. No mail app is registered, so the click reaches the toast branch.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();

    activity.findViewById(R.id.btnFeedback).performClick();

    assertEquals("No mail app is set up. feedback@localhost", ShadowToast.getTextOfLatestToast());
  }
}
