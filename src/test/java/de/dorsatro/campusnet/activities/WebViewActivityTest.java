/*
 * Checks that WebViewActivity shows asset pages. The intents come from clicks on the settings
 * rows, so the extras under test are the ones settings really sends. Each page is checked for the
 * toolbar title taken from HeaderTitle and for the HTML loaded into the web view.
 */
package de.dorsatro.campusnet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.tuda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.CampusServer;

/** Web pages: the pages of the assets in the web view. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
  }

  /**
   * Builds the web screen from the given intent and checks that the toolbar shows HeaderTitle. It
   * returns the data given to the web view's last loadDataWithBaseURL call.
   */
  private static String shownPage(Intent page) {
    WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
    assertEquals(page.getStringExtra("HeaderTitle"), ((Toolbar) web.findViewById(R.id.toolbar)).getTitle().toString());
    return shadowOf((WebView) web.findViewById(R.id.webView_content)).getLastLoadDataWithBaseURL().data;
  }

  @Test
  public void theSettingsPagesShowTheirAssetsInTheTemplate() {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    settings.findViewById(R.id.relativeAcknowledgement).performClick();
    Intent acknowledgement = shadowOf(settings).getNextStartedActivity();
    settings.findViewById(R.id.relativeTermOfUse).performClick();
    Intent terms = shadowOf(settings).getNextStartedActivity();

    String shown = shownPage(acknowledgement);
    // The acknowledgement is wrapped in a full HTML document template, so the page starts with a
    // doctype and still holds its own heading.
    assertTrue(shown, shown.startsWith("<!DOCTYPE html>"));
    assertTrue(shown, shown.contains("<h2>Acknowledgement</h2>"));
    String termsShown = shownPage(terms);
    // The terms page must hold the German license asset with each %UNIVERSITY% placeholder
    // replaced by "Campus University".
    assertTrue(termsShown, termsShown.contains(WebViewActivity.readAsset(settings, "license_agreement_de.html")
        .replaceAll("%UNIVERSITY%", "Campus University")));
  }
}
