package app.textstyle;

import android.graphics.Typeface;

/**
 * Told when the font of a {@link TextAppearance} has loaded or could not be loaded.
 */
public interface FontLoadCallback {

  void onFontLoaded(Typeface typeface, boolean fontResolvedSynchronously);

  void onFontLoadFailed(int reason);
}
