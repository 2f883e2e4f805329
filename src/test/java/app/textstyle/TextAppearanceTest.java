/*
 * Verifies the text appearance reader and its helper utilities under a Material light theme. A
 * TextAppearance is built from an app style and its parsed fields are checked. updateDrawState
 * then copies size, colour, letter spacing and typeface onto a TextPaint. The utilities are
 * checked against a TypedArray taken from the theme, and the font scale helpers against scales set
 * on the runtime environment.
 */
package app.textstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextAppearanceTest {

    /**
     * Wraps the application in the Material Components light theme, so theme attributes referenced
     * by the styles resolve.
     */
    private static Context themed() {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
    }

    @Test
    public void readsAStyleAndAppliesItToAPaint() {
        Context context = themed();
        // The style comes from the app's own R class, while the theme comes from the Material R
        // imported above.
        TextAppearance appearance = new TextAppearance(context, de.dorsatro.campusnet.tuda.R.style.FullTextAppearance);
        assertEquals(Typeface.ITALIC, appearance.textStyle);
        assertEquals(3, appearance.typefaceIndex);
        assertEquals("sans-serif-condensed", appearance.fontFamily);
        assertTrue(appearance.allCaps);
        assertEquals(0xFF445566, appearance.shadowColor.getDefaultColor());
        assertEquals(1f, appearance.shadowDx, 0f);
        assertEquals(2f, appearance.shadowDy, 0f);
        assertEquals(3f, appearance.shadowRadius, 0f);

        TextPaint paint = new TextPaint();
        // Both callback methods do nothing, so the typeface assertion below holds only if the
        // typeface is applied to the paint during this call.
        appearance.updateDrawState(context, paint, new FontLoadCallback() {
            @Override
            public void onFontLoaded(Typeface typeface, boolean fontResolvedSynchronously) {}

            @Override
            public void onFontLoadFailed(int reason) {}
        });
        // The style's size is given in sp and scaled by scaledDensity; at a scaledDensity of 2,
        // for example, the paint would hold 40 pixels.
        assertEquals(20 * context.getResources().getDisplayMetrics().scaledDensity, paint.getTextSize(), 0.01f);
        assertEquals(0xFF112233, paint.getColor());
        // Letter spacing is compared in ems, with a small tolerance for float rounding.
        assertEquals(0.1f, paint.getLetterSpacing(), 0.0001f);
        assertEquals(Typeface.ITALIC, paint.getTypeface().getStyle());
    }

    @Test
    public void utilsReadColorsDrawablesAndDimensions() {
        Context context = themed();
        TypedArray attributes = context.obtainStyledAttributes(new int[] {
            android.R.attr.textColorPrimary, android.R.attr.listDivider, R.attr.actionBarSize});
        // The theme's primary text colour: black at 87 %.
        assertEquals(0xDE000000, TextAppearanceUtils.getColorStateList(context, attributes, 0).getDefaultColor());
        assertNotNull(TextAppearanceUtils.getDrawable(context, attributes, 1));
        // The helper must agree with the TypedArray's own pixel size, with -1 as the default when
        // the attribute is missing.
        assertEquals(attributes.getDimensionPixelSize(2, -1),
                TextAppearanceUtils.getDimensionPixelSize(context, attributes, 2, -1));
        // Recycled only after every helper has read from it.
        attributes.recycle();
    }

    @Test
    public void tellsLargeAndHugeFontScales() {
        // Together with the scale set below, this bounds the thresholds: large is reached at or
        // below 1.3, and huge lies above 1.3 and at or below 2.
        RuntimeEnvironment.setFontScale(1.3f);
        assertTrue(TextAppearanceUtils.isFontScaleLarge(RuntimeEnvironment.getApplication()));
        assertFalse(TextAppearanceUtils.isFontScaleHuge(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setFontScale(2f);
        assertTrue(TextAppearanceUtils.isFontScaleHuge(RuntimeEnvironment.getApplication()));
    }
}
