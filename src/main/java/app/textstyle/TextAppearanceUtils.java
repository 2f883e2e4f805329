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
     * Tries the resource id through AppCompatResources first. Falls back to the array's own value
     * when the attribute holds no resource id, such as a literal color, or when the lookup returns
     * null.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray typedArray, int i) {
        if (typedArray.hasValue(i)) {
            int n = typedArray.getResourceId(i, 0);
            if (n != 0) {
                ColorStateList csl = AppCompatResources.getColorStateList(context, n);

                if (csl != null) {
                    return csl;
                }
            }
        }

        return typedArray.getColorStateList(i);
    }

    /**
     * Same lookup order as getColorStateList, for a TintTypedArray.
     */
    public static ColorStateList getColorStateListCompat(Context context, TintTypedArray tintTypedArray, int i) {
        if (tintTypedArray.hasValue(i)) {
            int n = tintTypedArray.getResourceId(i, 0);
            if (n != 0) {
                ColorStateList csl = AppCompatResources.getColorStateList(context, n);
                if (csl != null) {
                    return csl;
                }
            }
        }
        return tintTypedArray.getColorStateList(i);
    }

    /**
     * Returns i2 unchanged when neither the theme nor the array supplies a dimension.
     */
    public static int getDimensionPixelSize(Context context, TypedArray typedArray, int i, int i2) {
        TypedValue tv = new TypedValue();
        // Type 2 is an attribute reference, resolved against the current theme.
        if (typedArray.getValue(i, tv) && tv.type == 2) {
            // For an attribute reference, tv.data holds the referenced attribute id.
            TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[]{tv.data});
            i2 = attributes.getDimensionPixelSize(0, i2);
            attributes.recycle();
        } else {
            i2 = typedArray.getDimensionPixelSize(i, i2);
        }
        return i2;
    }

    /**
     * Same lookup order as getColorStateList, for drawables.
     */
    public static Drawable getDrawable(Context context, TypedArray typedArray, int i) {
        if (typedArray.hasValue(i)) {
            int n = typedArray.getResourceId(i, 0);
            if (n != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, n);

                if (drawable != null) {
                    return drawable;
                }
            }
        }

        return typedArray.getDrawable(i);
    }

    /**
     * Picks i when the array has a value there, otherwise i2, without checking i2.
     */
    static int resolveAttrIndex(TypedArray typedArray, int i, int i2) {
        if (typedArray.hasValue(i)) {
            return i;
        } else {
            return i2;
        }
    }

    /**
     * Returns null when the attribute is missing or is not a resource reference.
     */
    public static TextAppearance createTextAppearance(Context context, TypedArray typedArray, int i) {
        if (typedArray.hasValue(i)) {
            int n = typedArray.getResourceId(i, 0);
            if (n != 0) {
                return new TextAppearance(context, n);
            }
        }
        return null;
    }

    /**
     * A scale of 2.0 passes both this check and isFontScaleHuge.
     */
    public static boolean isFontScaleLarge(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isFontScaleHuge(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
