/*
 * Static helpers for reading styled attributes. The color and drawable readers first resolve a
 * referenced resource through AppCompatResources and fall back to the array's own value. Other
 * helpers resolve dimensions through theme attribute references, choose between two attribute
 * indexes, build a TextAppearance from a style reference, and test font scale thresholds.
 */
package app.textstyle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

public class TextAppearanceUtils {

    /**
     * An inline color value has no resource id and goes straight to the array's own lookup. So
     * does a reference that AppCompatResources cannot resolve.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList csl = AppCompatResources.getColorStateList(context, resId);

                if (csl != null) {
                    return csl;
                }
            }
        }

        return typedArray.getColorStateList(index);
    }

    /**
     * Same lookup order as getColorStateList, but reading from a TintTypedArray.
     */
    public static ColorStateList getColorStateListCompat(Context context, TintTypedArray tintTypedArray, int index) {
        if (tintTypedArray.hasValue(index)) {
            int resId = tintTypedArray.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList csl = AppCompatResources.getColorStateList(context, resId);
                if (csl != null) {
                    return csl;
                }
            }
        }
        return tintTypedArray.getColorStateList(index);
    }

    /**
     * Returns defaultValue unchanged when neither the theme nor the array supplies a dimension.
     */
    public static int getDimensionPixelSize(Context context, TypedArray typedArray, int index, int defaultValue) {
        TypedValue tv = new TypedValue();
        // A theme attribute reference stores the attribute id in data, so it is resolved against
        // the current theme. Any other value is read directly from the array.
        if (typedArray.getValue(index, tv) && tv.type == TypedValue.TYPE_ATTRIBUTE) {
            TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[]{tv.data});
            defaultValue = attributes.getDimensionPixelSize(0, defaultValue);
            attributes.recycle();
        } else {
            defaultValue = typedArray.getDimensionPixelSize(index, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Same order as the color readers: a resolvable resource reference first, then the array's own
     * drawable.
     */
    public static Drawable getDrawable(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, resId);

                if (drawable != null) {
                    return drawable;
                }
            }
        }

        return typedArray.getDrawable(index);
    }

    /**
     * Picks index when the array has a value there, otherwise fallbackIndex, without checking
     * fallbackIndex.
     */
    static int resolveAttrIndex(TypedArray typedArray, int index, int fallbackIndex) {
        if (typedArray.hasValue(index)) {
            return index;
        } else {
            return fallbackIndex;
        }
    }

    /**
     * Returns null unless the attribute holds a resource reference. The TextAppearance constructor
     * reads all its attributes immediately.
     */
    public static TextAppearance createTextAppearance(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                return new TextAppearance(context, resId);
            }
        }
        return null;
    }

    /**
     * The thresholds are inclusive: 1.3 counts as large. 1.5 is large but not huge, and 2.0 is
     * both.
     */
    public static boolean isFontScaleLarge(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isFontScaleHuge(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
