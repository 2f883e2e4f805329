/*
 * Wraps the custom_progressdialog layout in a LinearLayout that starts hidden. show and hide
 * switch the view between VISIBLE and GONE.
 */
package app.background;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.dorsatro.campusnet.tuda.R;

/**
 *  This class handles displaying the progress indicator
 */

public class ProgressOverlay extends LinearLayout {
    private View progressView = null;

    public ProgressOverlay (Context context){
        super (context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // With attachToRoot true, inflate returns the root, so progressView is this overlay itself
        // and each toggle hides or shows the whole overlay.
        progressView = inflater.inflate( R.layout.custom_progressdialog, this, true );
        progressView.setVisibility(View.GONE);
    }

    public void hide() {
        progressView.setVisibility(View.GONE);
    }

    public void show() {
        progressView.setVisibility(View.VISIBLE);
    }
}
