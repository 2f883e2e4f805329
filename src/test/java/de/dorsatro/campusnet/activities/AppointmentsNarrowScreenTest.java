/*
 * Checks that, on a narrow portrait screen with native text measuring, choosing the second entry
 * of the appointments mode spinner shows the label Month on a single line. The appointment update
 * time is written as now before the screen starts, and the test then reads the spinner's selected
 * view after letting the main looper run.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import de.dorsatro.campusnet.tuda.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The appointments screen on a 320 dp wide phone, with real text measuring. It needs no server, so
 * it runs in this graphics mode's own sandbox without the campus stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h560dp-port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppointmentsNarrowScreenTest {

  @Test
  public void modeSpinnerLabelStaysOnOneLine() {
    // commit writes synchronously, so the value is in place before the activity is built on the
    // next line.
    RuntimeEnvironment.getApplication().getSharedPreferences("campusNet", Context.MODE_PRIVATE).edit()
        .putLong("Appointment_Last_Update", System.currentTimeMillis()).commit();
    AppointmentsActivity activity = Robolectric.buildActivity(AppointmentsActivity.class).setup().visible().get();
    Spinner spinner = activity.findViewById(R.id.spinner);
    spinner.setSelection(1);
    // Runs main looper work for 100 ms so the selected view reflects the new selection before it
    // is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    TextView label = (TextView) spinner.getSelectedView();
    assertEquals("Month", label.getText().toString());
    // With native graphics the label is really measured at 320 dp, so a wrapped label would report
    // two or more lines.
    assertEquals(1, label.getLineCount());
  }
}
