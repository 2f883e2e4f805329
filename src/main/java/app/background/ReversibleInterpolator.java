package app.background;

import android.view.animation.AccelerateDecelerateInterpolator;

/**
 *  This class is like an AccelerateDecelerateInterpolator and can be reversed on the fly
 */

public class ReversibleInterpolator extends AccelerateDecelerateInterpolator {
    private boolean reversed = false;

    public void toggleReversed() {
        reversed = !reversed;
    }

    @Override
    public float getInterpolation(float input) {
        // When reversed, the output runs from 1 down to 0. Toggling mid-run jumps to the mirror
        // value, e.g. 0.3 to 0.7.
        if (!reversed)
            return super.getInterpolation(input);
        else
            return Math.abs(1.0f - super.getInterpolation(input));
    }
}
