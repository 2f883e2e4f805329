/*
 * Holds one text appearance style: attributes are read from a style resource once in the
 * constructor, and the typeface is resolved lazily. resolveTypeface builds a fallback from the
 * family name or typeface index. loadTypeface loads the font resource synchronously, and fetchFont
 * loads it asynchronously through callbacks. The typeface and fontLoaded fields are shared by
 * these paths, so whichever finishes first fixes the cached typeface. updateDrawState and
 * updateMeasureState apply the result, size, colors and shadow to a TextPaint.
 */
package app.textstyle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat;

import com.google.android.material.R;
import com.google.android.material.resources.TextAppearanceConfig;

public class TextAppearance {

  public final int textStyle;
  public final int typefaceIndex;
  private final int fontFamilyResId;
  public final String fontFamily;
  public final boolean allCaps;
  public final float shadowDx;
  public final float shadowDy;
  public final float shadowRadius;
  public final ColorStateList shadowColor;
  public final boolean hasLetterSpacing;
  public final float letterSpacing;
  public final ColorStateList textColorHint;
  public final ColorStateList textColorLink;
  /**
   * Set after any load attempt, whether it succeeds or fails. Once true, loadTypeface returns the
   * cached typeface and fetchFont calls back at once without retrying.
   */
  private boolean fontLoaded = false;
  /**
   * Null until first resolved or loaded. Later resolves keep the value already cached.
   */
  private Typeface typeface;

  private float textSize;
  private ColorStateList textColor;

  public TextAppearance(Context context, int resId) {
    TypedArray attributes =
        context.obtainStyledAttributes(
            resId, R.styleable.TextAppearance);
    // Defaults to 0 when the style sets no size.
    this.setTextSize(attributes.getDimension(R.styleable.TextAppearance_android_textSize, 0));
    this.setTextColor(
        TextAppearanceUtils.getColorStateList(
           context,
            attributes,
            R.styleable.TextAppearance_android_textColor));
    this.textColorHint = TextAppearanceUtils.getColorStateList(
       context,
        attributes,
        R.styleable.TextAppearance_android_textColorHint);
    this.textColorLink = TextAppearanceUtils.getColorStateList(
       context,
        attributes,
        R.styleable.TextAppearance_android_textColorLink);
    this.textStyle = attributes.getInt(R.styleable.TextAppearance_android_textStyle, Typeface.NORMAL);
    // Defaults to 1, which resolveTypeface maps to sans serif.
    this.typefaceIndex = attributes.getInt(R.styleable.TextAppearance_android_typeface, 1);
    // Prefers the app fontFamily attribute over android:fontFamily. If the chosen value is not a
    // resource reference, fontFamilyResId stays 0, and fetchFont treats that as having nothing to
    // load.
    final int fontFamilyAttr =
        TextAppearanceUtils.resolveAttrIndex(attributes, R.styleable.TextAppearance_fontFamily, R.styleable.TextAppearance_android_fontFamily);
    this.fontFamilyResId = attributes.getResourceId(fontFamilyAttr, 0);
    this.fontFamily = attributes.getString(fontFamilyAttr);
    this.allCaps = attributes.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
    this.shadowColor = TextAppearanceUtils.getColorStateList(
       context,
        attributes,
        R.styleable.TextAppearance_android_shadowColor);
    this.shadowDx = attributes.getFloat(R.styleable.TextAppearance_android_shadowDx, 0);
    this.shadowDy = attributes.getFloat(R.styleable.TextAppearance_android_shadowDy, 0);
    this.shadowRadius = attributes.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0);
    attributes.recycle();

    // Letter spacing is only read on Lollipop and later, matching applyTypeface, which only sets
    // it there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      attributes = context.obtainStyledAttributes(resId, R.styleable.MaterialTextAppearance);
      final int letterSpacingIndex = R.styleable.MaterialTextAppearance_android_letterSpacing;
      // Kept apart from the value so that an explicit 0 can be told from an absent attribute.
      this.hasLetterSpacing = attributes.hasValue(letterSpacingIndex);
      this.letterSpacing = attributes.getFloat(letterSpacingIndex, 0);
      attributes.recycle();
    } else {
      this.hasLetterSpacing = false;
      this.letterSpacing = 0;
    }
  }

  /**
   * Tries the family name first, then falls back to the index. For example, index 2 with BOLD
   * gives Typeface.create(SERIF, BOLD). Does nothing once a typeface is cached.
   */
  private void resolveTypeface() {
    if (typeface == null && fontFamily != null) {
      typeface = Typeface.create(fontFamily, textStyle);
    }

    if (typeface == null) {
      // android:typeface values: 1 sans, 2 serif, 3 monospace
      switch (typefaceIndex) {
        case 1:
          typeface = Typeface.SANS_SERIF;
          break;
        case 2:
          typeface = Typeface.SERIF;
          break;
        case 3:
          typeface = Typeface.MONOSPACE;
          break;
        default:
          typeface = Typeface.DEFAULT;
          break;
      }

      typeface = Typeface.create(typeface, textStyle);
    }
  }

  /**
   * True when synchronous loading is configured. Otherwise it is true only if a font resource id
   * exists and is already in ResourcesCompat's cache, so uncached fonts take the asynchronous
   * path.
   */
  private boolean isFontAvailable(Context context) {
    if (TextAppearanceConfig.shouldLoadFontSynchronously()) {
      return true;
    }
    final int resId = fontFamilyResId;
    return (resId != 0) && (ResourcesCompat.getCachedFont(context, resId) != null);
  }

  public Typeface getTypeface() {
    resolveTypeface();
    return typeface;
  }

  /**
   * Synchronous load. On a restricted context, a thrown exception or a null font, it falls back to
   * resolveTypeface. A resource id of 0 fails inside the try block and ends up in that fallback.
   */
  public Typeface loadTypeface(Context context) {
    if (fontLoaded) {
      return typeface;
    }

    if (!context.isRestricted()) {
      try {
        typeface = ResourcesCompat.getFont(context, fontFamilyResId);
        if (typeface != null) {
          typeface = Typeface.create(typeface, textStyle);
        }
      } catch (Exception ignored) {
      }
    }
    resolveTypeface();
    // Marked loaded even when only the fallback resolved, so later calls don't retry the resource.
    fontLoaded = true;

    return typeface;
  }

  /**
   * Applies the current, possibly fallback, typeface at once and applies again when the fetch
   * delivers a font. A failure is only forwarded, and the paint keeps the fallback.
   */
  public void updateDrawStateAsync(
      Context context, TextPaint textPaint, FontLoadCallback callback) {
    applyTypeface(context, textPaint, this.getTypeface());
    fetchFont(
        context,
        new FontLoadCallback() {
          @Override
          public void onFontLoaded(Typeface typeface, boolean fontResolvedSynchronously) {
            applyTypeface(context, textPaint, typeface);

            callback.onFontLoaded(typeface, fontResolvedSynchronously);
          }

          @Override
          public void onFontLoadFailed(int reason) {
              callback.onFontLoadFailed(reason);
          }
        });
  }

  /**
   * Order matters: a typeface is resolved first so that it is non-null before any callback. With
   * no font resource, or once loaded, the callback runs synchronously with true. Otherwise
   * ResourcesCompat fetches the font and reports later with false.
   */
  public void fetchFont(
      Context context, FontLoadCallback callback) {
    if (isFontAvailable(context)) {
      loadTypeface(context);
    } else {
      resolveTypeface();
    }

    if (fontFamilyResId == 0) {
      fontLoaded = true;
    }

    if (fontLoaded) {
      callback.onFontLoaded(typeface, true);
      return;
    }

    try {
      ResourcesCompat.getFont(context, fontFamilyResId,
             new ResourcesCompat.FontCallback() {
                @Override
                public void onFontRetrievalFailed(int reason) {
                  // Failure still ends loading, leaving the fallback typeface cached.
                  fontLoaded = true;
                  callback.onFontLoadFailed(reason);
                }
                @Override
                public void onFontRetrieved(Typeface typeface) {
                  // The fetched font is re-created with textStyle before it is cached and
                  // reported.
                  TextAppearance.this.typeface = Typeface.create(typeface, textStyle);
                  fontLoaded = true;
                  callback.onFontLoaded(TextAppearance.this.typeface, false);
                }
              },
              null);
    } catch (Resources.NotFoundException e) {
      fontLoaded = true;
      callback.onFontLoadFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND);
    } catch (Exception e) {
      fontLoaded = true;
      callback.onFontLoadFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
    }
  }

  public float getTextSize() {
    return textSize;
  }

  public void setTextSize(float textSize) {
    this.textSize = textSize;
  }

  public ColorStateList getTextColor() {
    return textColor;
  }

  public void setTextColor(ColorStateList textColor) {
    this.textColor = textColor;
  }

  /**
   * Sets the typeface and size first, then resolves colors against the paint's drawableState. Text
   * defaults to black when no color is set. Shadow color defaults to 0 (fully transparent) when
   * absent.
   */
  public void updateDrawState(
      Context context,
      TextPaint textPaint,
      FontLoadCallback callback) {
    updateMeasureState(context, textPaint, callback);

    ColorStateList textColor = getTextColor();
    int textColorInt = Color.BLACK;
    if (textColor != null) {
      textColorInt = textColor.getColorForState(textPaint.drawableState, textColor.getDefaultColor());
    }
    textPaint.setColor(textColorInt);
    float shadowRadius = this.shadowRadius;
    float shadowDx = this.shadowDx;
    float shadowDy = this.shadowDy;
    ColorStateList shadowColor = this.shadowColor;
    int shadowColorInt = 0;
    if (shadowColor != null) {
      shadowColorInt = shadowColor.getColorForState(textPaint.drawableState, shadowColor.getDefaultColor());
    }
    textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColorInt);
  }

  /**
   * A cached or synchronously loadable font is applied directly. Otherwise the asynchronous path
   * applies a fallback now and may call back later.
   */
  public void updateMeasureState(
      Context context, TextPaint textPaint, FontLoadCallback callback) {
    if (isFontAvailable(context)) {
      applyTypeface(context, textPaint, this.loadTypeface(context));
    } else {
      updateDrawStateAsync(context, textPaint, callback);
    }
  }

  public void applyTypeface(
      Context context, TextPaint tp, Typeface typeface) {
    // The adjuster's result replaces the typeface only when it is non-null.
    Typeface appliedTypeface = TypefaceAdjuster.maybeAdjust(context, typeface);
    if (appliedTypeface != null) {
      typeface = appliedTypeface;
    }

    tp.setTypeface(typeface);
    // Styles the typeface itself lacks are faked on the paint.
    int fake = textStyle & ~typeface.getStyle();

    tp.setFakeBoldText((fake & Typeface.BOLD) != 0);
    tp.setTextSkewX((fake & Typeface.ITALIC) != 0 ? -0.25f : 0);
    tp.setTextSize(textSize);
    // Only an explicitly styled letter spacing is set, so a paint's existing spacing is left alone
    // otherwise.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasLetterSpacing) {
      tp.setLetterSpacing(letterSpacing);
    }
  }
}
