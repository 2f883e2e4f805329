/*
 * Tints a colour to show elevation when the theme enables elevation overlays and the colour
 * matches the theme background, ignoring alpha. The overlay colour is layered on at an opacity
 * that grows with the logarithm of elevation in dp, followed by a faint layer of the surface
 * colour. The Context constructor resolves these values from theme attributes, falling back to
 * false or 0 when an attribute is missing; the other constructor takes them as given.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlay {
    /**
     * round(63 * 0.081) = round(5.103) = 5, an alpha of 5 out of 255 for the faint surface layer.
     */
    private static final int SURFACE_LAYER_ALPHA = (int) Math.round(63 * 0.081D);
    private final boolean enabled;
    private final int overlayColor;
    private final int backgroundColor;
    private final int surfaceColor;

    private final float displayDensity;


    public ElevationOverlay(Context context) {
        this(
                MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
                MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
                MaterialColors.getColor(context, R.attr.colorSurface, 0),
                MaterialColors.getColor(context, android.R.attr.colorBackground, 0),
                context.getResources().getDisplayMetrics().density);
    }


    public ElevationOverlay(
            boolean enabled,
            int overlayColor,
            int surfaceColor,
            int backgroundColor,
            float displayDensity) {
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.surfaceColor = surfaceColor;
        this.backgroundColor = backgroundColor;
        this.displayDensity = displayDensity;
    }

    private boolean isBackgroundColor(int color) {
        // Both sides are compared as opaque colours, so a half-transparent version of the
        // background still counts as the background.
        return ColorUtils.setAlphaComponent(color, 255) == this.backgroundColor;
    }


    public float calculateOverlayAlpha(float elevation) {
        // A zero or negative density or elevation gives no overlay and also keeps the division and
        // the logarithm below well defined.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0;
        }

        // Dividing by density turns pixels into dp, giving a percentage of 4.5 * ln(1 + dp) + 2.
        // For example, 8 px at density 2 is 4 dp, so 4.5 * ln 5 ≈ 7.24, plus 2 gives 9.24, and
        // 0.0924 is returned; the result is capped at 1.
        float alphaPercent = 4.5f * (float) Math.log1p(elevation / displayDensity) + 2f;
        return Math.min(alphaPercent / 100, 1f);
    }

    public int compositeOverlay(int colorSurface, float elevation) {
        float overlayAlphaFraction = calculateOverlayAlpha(elevation);
        int surfaceAlpha = Color.alpha(colorSurface);

        int compositeColor;
        // Layering is done on an opaque copy, and the original alpha is put back at the end, so a
        // 50% transparent surface stays 50% transparent.
        int opaqueColorSurface = ColorUtils.setAlphaComponent(colorSurface, 255);
        compositeColor = MaterialColors.layer(opaqueColorSurface, overlayColor, overlayAlphaFraction);


        // The surface layer is added only when some overlay is drawn and a surface colour was
        // resolved, since 0 is what a missing attribute gives.
        if (overlayAlphaFraction > 0f && surfaceColor != 0) {
            int surfaceLayerColor = ColorUtils.setAlphaComponent(surfaceColor, SURFACE_LAYER_ALPHA);
            compositeColor = MaterialColors.layer(compositeColor, surfaceLayerColor);
        }

        return ColorUtils.setAlphaComponent(compositeColor, surfaceAlpha);
    }

    public int overlayWithElevation(int color, float elevation) {
        // Any colour other than the background, or any colour while overlays are disabled, is
        // returned unchanged.
        return enabled && isBackgroundColor(color) ? compositeOverlay(color, elevation) : color;
    }

    public int backgroundOverlayColor(float elevation) {
        return overlayWithElevation(backgroundColor, elevation);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
