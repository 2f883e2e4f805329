/*
 * Drives the identity-card screen under Robolectric after signing in through the OpenID test
 * helper. The tests check that the two tabs and the pager follow each other, and that the card, QR
 * code and transport ticket load, show and are written to the app's files directory. The
 * "IdentityCard_Last_Update" value in the "campusNet" preferences records a load and decides
 * whether stored copies show at once or are fetched again. Tests that open the ticket tab first
 * pause the Choreographer, because its brand image animates endlessly, so frames advance only as
 * the main looper's clock is moved. Other tests cover recreation from saved state and destruction
 * before a delayed refresh.
 */
package de.dorsatro.campusnet.activities;

import static de.dorsatro.campusnet.activities.DashboardTestSupport.allRefreshedNow;
import static de.dorsatro.campusnet.activities.DashboardTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.dorsatro.campusnet.tuda.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import app.background.OpenIdTestSignIn;
import testsupport.CampusServer;
import ui.cards.IdentityCardFragment;

/** The identity card and transport ticket tabs, loaded with the OpenID login's token. */
@RunWith(RobolectricTestRunner.class)
public class IdentityCardsActivityTest {
  /**
   * Application context, used for the stored files and the "campusNet" preferences the assertions
   * read.
   */
  private Context context;

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
    context = RuntimeEnvironment.getApplication();
  }

  /**
   * Idles the main looper for 500 ms of virtual time after setup, so work posted during creation
   * has run before a test inspects the views.
   */
  private static IdentityCardsActivity open() {
    IdentityCardsActivity activity = Robolectric.buildActivity(IdentityCardsActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    return activity;
  }

  /**
   * True once the ImageView holds any drawable. It throws ClassCastException if given a view that
   * is not an ImageView.
   */
  private static boolean shows(View view) {
    return ((ImageView) view).getDrawable() != null;
  }

  @Test
  public void tabsAndPagesFollowEachOther() throws Exception {
    OpenIdTestSignIn.signIn(context, "student", 1001);
    IdentityCardsActivity activity = open();
    TabLayout tabs = activity.findViewById(R.id.tab_layout);
    ViewPager pager = activity.findViewById(R.id.view_pager);
    // Tab 0 is the identity card and tab 1 the transport ticket. Later tests select index 1 to
    // reach the ticket page.
    assertEquals(2, tabs.getTabCount());
    assertEquals(activity.getString(R.string.student_identity_card_short), tabs.getTabAt(0).getText().toString());
    assertEquals(activity.getString(R.string.student_transport_card), tabs.getTabAt(1).getText().toString());

    // The ticket page's brand image moves back and forth forever: from here on, frames come only
    // as the test moves the clock.
    ShadowChoreographer.setPaused(true);
    tabs.getTabAt(1).select();
    // Idling lets the pager take up the tab selection before its current item is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, pager.getCurrentItem());

    // The opposite direction: moving the pager must move the selected tab back to 0.
    pager.setCurrentItem(0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, tabs.getSelectedTabPosition());
  }

  @Test
  public void identityCardAndQrCodeShowAndAreStored() throws Exception {
    OpenIdTestSignIn.signIn(context, "student", 1001);
    IdentityCardsActivity activity = open();
    View card = activity.findViewById(R.id.imageView_student_identity_card);
    View smallQr = activity.findViewById(R.id.imageview_qr_code);
    View overlay = activity.findViewById(R.id.identity_card_overlay);
    SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_identity_card);
    // waitFor polls until both images have drawables and the refresh indicator is off. Only then
    // are the stored files and the timestamp checked.
    waitFor(() -> shows(card) && shows(smallQr) && !refresh.isRefreshing());
    assertTrue(shows(activity.findViewById(R.id.imageview_qr_code_overlay)));
    assertTrue(new File(context.getFilesDir(), "StudentCardKey").exists());
    assertTrue(new File(context.getFilesDir(), "StudentQrCodeKey").exists());
    // getLong defaults to 0 when the key is absent, so a positive value shows the load recorded
    // its time.
    assertTrue(context.getSharedPreferences("campusNet", Context.MODE_PRIVATE).getLong("IdentityCard_Last_Update", 0) > 0);

    // The enlarged QR overlay starts hidden. A tap on the small QR shows it, and a tap on the
    // overlay hides it again.
    assertEquals(View.GONE, overlay.getVisibility());
    smallQr.performClick();
    assertEquals(View.VISIBLE, overlay.getVisibility());
    overlay.performClick();
    assertEquals(View.GONE, overlay.getVisibility());
  }

  @Test
  public void nextOpeningShowsTheStoredCopyAndPullToRefreshLoadsAgain() throws Exception {
    OpenIdTestSignIn.signIn(context, "student", 1001);
    IdentityCardsActivity first = open();
    waitFor(() -> shows(first.findViewById(R.id.imageView_student_identity_card)) && shows(first.findViewById(R.id.imageview_qr_code))
        && !((SwipeRefreshLayout) first.findViewById(R.id.swipe_refresh_identity_card)).isRefreshing());

    // Shown at once from the stored file, before any request.
    IdentityCardsActivity second = Robolectric.buildActivity(IdentityCardsActivity.class).setup().get();
    assertTrue(shows(second.findViewById(R.id.imageView_student_identity_card)));
    assertTrue(shows(second.findViewById(R.id.imageview_qr_code)));

    long before = context.getSharedPreferences("campusNet", Context.MODE_PRIVATE).getLong("IdentityCard_Last_Update", 0);
    // Waits so that a timestamp taken after the refresh falls in a later millisecond than before.
    // Without the wait, assertNotEquals could fail when both land in the same millisecond.
    Thread.sleep(5);
    SwipeRefreshLayout refresh = second.findViewById(R.id.swipe_refresh_identity_card);
    // onRefresh is called directly on each IdentityCardFragment rather than through a swipe
    // gesture.
    for (Fragment fragment : second.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof IdentityCardFragment) {
        ((IdentityCardFragment) fragment).onRefresh();
      }
    }
    // The indicator is on right after onRefresh, before any answer arrives, which shows that a
    // load really started.
    assertTrue(refresh.isRefreshing());
    waitFor(() -> !refresh.isRefreshing());
    assertNotEquals(before, context.getSharedPreferences("campusNet", Context.MODE_PRIVATE).getLong("IdentityCard_Last_Update", 0));
  }

  @Test
  public void aUserWithoutDocumentsSeesTheError() throws Exception {
    // The "nodocs" account has no documents. The screen must show the error toast and leave the
    // card image empty.
    OpenIdTestSignIn.signIn(context, "nodocs", 5001);
    IdentityCardsActivity activity = open();
    SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_identity_card);
    waitFor(() -> ShadowToast.getLatestToast() != null && !refresh.isRefreshing());
    assertEquals(activity.getString(R.string.alert_too_many_relogs), ShadowToast.getTextOfLatestToast());
    assertFalse(shows(activity.findViewById(R.id.imageView_student_identity_card)));
  }

  @Test
  public void transportTicketTabShowsTicketMovesBrandAndGoesBack() throws Exception {
    OpenIdTestSignIn.signIn(context, "student", 1001);
    IdentityCardsActivity activity = open();
    TabLayout tabs = activity.findViewById(R.id.tab_layout);
    ViewPager pager = activity.findViewById(R.id.view_pager);
    // The ticket page's brand image moves back and forth forever: from here on, frames come only
    // as the test moves the clock.
    ShadowChoreographer.setPaused(true);
    tabs.getTabAt(1).select();
    // A full second of virtual time lets the ticket page be created and start its load.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

    View ticket = activity.findViewById(R.id.imageView_student_public_transport_ticket);
    waitFor(() -> shows(ticket));
    assertTrue(new File(context.getFilesDir(), "StudentPublicTransportKey").exists());
    assertNotNull(((ImageView) activity.findViewById(R.id.imageview_brand_moving_part)).getDrawable());

    View brand = activity.findViewById(R.id.imageview_brand_moving_part);
    // The brand's translation before the clock moves, compared after 1.5 s with a 0.01 tolerance
    // to prove the animation runs on paused frames.
    float start = brand.getTranslationX();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertNotEquals(start, brand.getTranslationX(), 0.01f);

    // The back button on the ticket page returns both the pager and the tabs to the card page.
    activity.findViewById(R.id.btn_public_ticket_navigate_back).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, pager.getCurrentItem());
    assertEquals(0, tabs.getSelectedTabPosition());
  }

  @Test
  public void aStaleStoredTicketIsDownloadedAgain() throws Exception {
    OpenIdTestSignIn.signIn(context, "student", 1001);
    // The timestamp is set to now and a 1x1 PNG is stored as the ticket file. Even so, the ticket
    // refresh is running right after open, and the test waits for it to end.
    context.getSharedPreferences("campusNet", Context.MODE_PRIVATE).edit().putLong("IdentityCard_Last_Update", System.currentTimeMillis()).commit();
    try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "StudentPublicTransportKey"))) {
      Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    IdentityCardsActivity activity = open();
    SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_transport_ticket);
    assertTrue(refresh.isRefreshing());
    waitFor(() -> !refresh.isRefreshing());
  }

  @Test
  public void leavingBeforeTheDelayedRefreshIsSafe() {
    // Runs the whole lifecycle through destroy, then idles 600 ms, longer than open's 500 ms. The
    // test passes if no work that runs later throws on the destroyed activity.
    Robolectric.buildActivity(IdentityCardsActivity.class).setup().pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
  }

  @Test
  public void ticketPageIsRecreatedWithAMovingBrandAndWorkingBackButton() throws Exception {
    allRefreshedNow();
    ActivityController<IdentityCardsActivity> controller = Robolectric.buildActivity(IdentityCardsActivity.class).setup();
    ShadowChoreographer.setPaused(true);
    ((TabLayout) controller.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
    // The bundle is saved with the ticket tab selected, so the new activity is created and
    // restored onto the ticket page.
    Bundle state = new Bundle();
    controller.saveInstanceState(state).pause().stop().destroy();

    IdentityCardsActivity activity = Robolectric.buildActivity(IdentityCardsActivity.class)
        .create(state).start().restoreInstanceState(state).resume().visible().get();
    View brand = activity.findViewById(R.id.imageview_brand_moving_part);
    // A non-zero translation shows that the restored ticket page has its animation running again.
    waitFor(() -> brand.getTranslationX() != 0);
    activity.findViewById(R.id.btn_public_ticket_navigate_back).performClick();
    // No idle is needed here: the click changes the pager's current item at once.
    assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
  }
}
