package app.textstyle;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.fonts.FontStyle;
import android.os.Build;

final class TypefaceAdjuster {

  private TypefaceAdjuster() {}

  /**
   * Returns the typeface with the system's font weight adjustment (the bold text setting) added,
   * or null when there is no adjustment to make.
   */
  static Typeface maybeAdjust(Context context, Typeface typeface) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return null;
    }
    int adjustment = context.getResources().getConfiguration().fontWeightAdjustment;
    if (adjustment == Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED || adjustment == 0) {
      return null;
    }
    int weight = Math.max(FontStyle.FONT_WEIGHT_MIN,
        Math.min(FontStyle.FONT_WEIGHT_MAX, typeface.getWeight() + adjustment));
    return Typeface.create(typeface, weight, typeface.isItalic());
  }
}
