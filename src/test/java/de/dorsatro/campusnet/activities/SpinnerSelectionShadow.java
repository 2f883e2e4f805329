package de.dorsatro.campusnet.activities;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own spinner shadow calls the item-selected listener inside every setSelection,
 * even when the selection stays the same, so a listener that selects position 0 again recurses
 * without end. This one leaves setSelection as Android has it: the listener hears of a changed
 * selection on the next layout.
 */
@Implements(AbsSpinner.class)
public class SpinnerSelectionShadow extends ShadowAbsSpinner {
  @RealObject
  private AbsSpinner realSpinner;

  @Implementation
  @Override
  protected void setSelection(int position) {
    reflector(AbsSpinnerReflector.class, realSpinner).setSelection(position);
  }

  @ForType(AbsSpinner.class)
  interface AbsSpinnerReflector {
    @Direct
    void setSelection(int position);
  }
}
