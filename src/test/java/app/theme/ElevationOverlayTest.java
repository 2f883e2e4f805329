/*
 * Checks ElevationOverlay against Material's own colour helpers in a dark and a light Material
 * Components theme. In the dark theme, the expected background at elevation 8 is built in two
 * layers: ElevationOverlayProvider's composite over colorBackground, then colorSurface with alpha
 * 5 layered on top. In the light theme the background comes back unchanged.
 */
package app.theme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.elevation.ElevationOverlayProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ElevationOverlayTest {

    private static Context themed(int theme) {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
    }

    @Test
    public void tintsTheBackgroundByElevationWhenTheThemeEnablesIt() {
        Context dark = themed(R.style.Theme_MaterialComponents);
        int background = MaterialColors.getColor(dark, android.R.attr.colorBackground, 0);
        int surface = MaterialColors.getColor(dark, R.attr.colorSurface, 0);
        // Material's own overlay of elevationOverlayColor, then the surface colour at alpha 5 on top.
        int expected = MaterialColors.layer(
                new ElevationOverlayProvider(dark).compositeOverlay(background, 8f),
                ColorUtils.setAlphaComponent(surface, 5));
        // Compared as hex strings, so a failure shows which colour channels differ.
        assertEquals(Integer.toHexString(expected),
                Integer.toHexString(new ElevationOverlay(dark).backgroundOverlayColor(8f)));

        Context light = themed(R.style.Theme_MaterialComponents_Light);
        int lightBackground = MaterialColors.getColor(light, android.R.attr.colorBackground, 0);
        // The light theme does not enable the overlay, so the plain background colour is returned.
        assertEquals(lightBackground, new ElevationOverlay(light).backgroundOverlayColor(8f));
        assertEquals(Color.RED, new ElevationOverlay(dark).overlayWithElevation(Color.RED, 8f));
    }
}
