/*
 * Exercises the news screens under Robolectric against static feeds served by CampusServer, which
 * is reset before each test. Helpers read rows through the adapter and query NewsFeedDao and
 * NewsItemDao directly, opening and closing a DAO on each call, so tests can check both what is
 * shown and what is stored. Flows pass through activity controllers in the order a user would
 * move: from the news list, via the filter button to the feeds list, then to the add/edit screen.
 * Earlier screens are paused and stopped, then restarted and resumed so they reload. Background
 * fetches are awaited by polling with StandInSession.await.
 */
package de.dorsatro.campusnet.activities;

import static de.dorsatro.campusnet.activities.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.messages.NewsFeedDao;
import app.messages.NewsItemDao;

import de.dorsatro.campusnet.models.NewsFeed;
import de.dorsatro.campusnet.models.NewsItem;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testsupport.CampusServer;
import testsupport.LoginSupport;

/** News list, details, official feeds and own feeds against the stand-in's static feeds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginSupport.CredentialsModeApplication.class)
public class NewsActivityTest {
  /**
   * Base address of the server's feeds. Every feed link the tests look up is this plus a file
   * name, so it must match the links stored for the feeds.
   */
  private static final String NEWS = "https://localhost:8443/news/";

  @Before
  public void setUp() throws Exception {
    CampusServer.fresh();
  }

  private static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Collects each row's title in adapter order. titleId picks the view id by list, because the
   * news list and the feeds list use different row layouts.
   */
  private static List<String> titles(ListView list) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      titles.add(text(row(list, i), titleId(list)));
    }
    return titles;
  }

  private static int titleId(ListView list) {
    return list.getId() == R.id.listNews ? R.id.txtNewsTitle : R.id.txtFeedTitle;
  }

  private static View row(ListView list, int position) {
    return list.getAdapter().getView(position, null, list);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** Starts the news screen and waits for its refresh on start. */
  private static ActivityController<NewsActivity> newsAfterSync(int items) {
    ActivityController<NewsActivity> news = Robolectric.buildActivity(NewsActivity.class).setup();
    ListView list = news.get().findViewById(R.id.listNews);
    // await polls until exactly this count appears, so callers must pass the number the refresh
    // yields: six for the two official feeds.
    await("news on start", () -> list.getAdapter().getCount() == items);
    return news;
  }

  private static NewsFeed feed(String link) {
    NewsFeedDao feeds = new NewsFeedDao(app());
    feeds.open();
    // Returns null when no stored feed has this link. The add and edit tests rely on that to prove
    // an address was not stored, or was replaced.
    NewsFeed feed = feeds.getByLink(link);
    feeds.close();
    return feed;
  }

  private static ArrayList<NewsItem> items(int feedId) {
    NewsItemDao dao = new NewsItemDao(app());
    dao.open();
    ArrayList<NewsItem> items = dao.getByFeedId(feedId);
    dao.close();
    return items;
  }

  /**
   * Searches one feed's items for an exact title match, returning null if none matches. The
   * refresh tests use this to prove an item was removed or renamed.
   */
  private static NewsItem item(int feedId, String title) {
    for (NewsItem item : items(feedId)) {
      if (title.equals(item.title)) {
        return item;
      }
    }
    return null;
  }

  private static int unread() {
    NewsItemDao dao = new NewsItemDao(app());
    dao.open();
    int count = dao.countUnread();
    dao.close();
    return count;
  }

  /** Types the address into the add/edit screen and taps its add or edit button. */
  private static NewsFeedAddEditActivity save(Intent intent, String url, int button) {
    NewsFeedAddEditActivity edit = Robolectric.buildActivity(NewsFeedAddEditActivity.class, intent).setup().get();
    ((EditText) edit.findViewById(R.id.editText)).setText(url);
    // Asserting the result makes the test fail if the menu button's click isn't handled, instead
    // of silently doing nothing.
    assertTrue(shadowOf(edit).clickMenuItem(button));
    return edit;
  }

  private static Intent addIntent() {
    return new Intent(app(), NewsFeedAddEditActivity.class);
  }

  @Test
  public void listShowsTheFeedsItemsAndATapOpensTheReadItem() {
    NewsActivity news = newsAfterSync(6).get();
    ListView list = news.findViewById(R.id.listNews);
    // With only official feeds stored, the feed spinner stays hidden. It becomes visible once an
    // own feed exists, as the own-feed test shows.
    assertEquals(View.GONE, ((Spinner) news.findViewById(R.id.spinner)).getVisibility());
    // Items of both official feeds appear in one list, and this expected order interleaves campus
    // and library items.
    assertEquals(Arrays.asList("New study rooms in the main building", "Longer opening hours during the exam weeks",
        "Registration for the summer courses", "New e-book collection", "Campus run on Sunday",
        "Workshop: finding literature"), titles(list));
    View first = row(list, 0);
    assertEquals("Twelve new study rooms are open on the second floor of the main building.", text(first, R.id.txtNewsSnippet));
    assertTrue(text(first, R.id.txtNewsDate).contains("2025"));
    assertEquals(View.VISIBLE, first.findViewById(R.id.imgNewsUnread).getVisibility());
    assertEquals(6, unread());

    // Tapping a row marks its item read before the details screen starts. The unread marker
    // becomes INVISIBLE and the stored unread count drops from 6 to 5.
    list.performItemClick(null, 0, 0);
    assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.imgNewsUnread).getVisibility());
    assertEquals(5, unread());
    Intent next = shadowOf(news).getNextStartedActivity();
    assertEquals(NewsDetailsActivity.class.getName(), next.getComponent().getClassName());

    NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, next).setup().get();
    // The details screen renders its page into the WebView. getLastLoadDataWithBaseURL returns the
    // HTML of the last such load, which holds the title, feed name, content and a "Read more" link
    // to the item.
    String html = shadowOf((WebView) details.findViewById(R.id.webView_content)).getLastLoadDataWithBaseURL().data;
    assertTrue(html, html.contains("<h1>New study rooms in the main building</h1>"));
    assertTrue(html.contains("Campus News"));
    assertTrue(html.contains("<p>Twelve new study rooms are open on the second floor of the main building.</p>"));
    assertTrue(html.contains("href=\"" + NEWS + "campus.xml#study-rooms\">Read more</a>"));
    assertFalse(html.contains("%"));
  }

  @Test
  public void dashboardBadgeDropsWhenAnItemIsRead() throws Exception {
    StandInSession.login("student", "student");
    StandInSession.acceptTermsAndQuietOtherAreas();
    // Marking messages as updated just now keeps that area from refreshing, so the News badge only
    // reflects the news sync.
    app().getSharedPreferences("campusNet", 0).edit().putLong("Message_Last_Update", System.currentTimeMillis()).commit();
    ActivityController<DashboardActivity> dashboardScreen = Robolectric.buildActivity(DashboardActivity.class).setup();
    DashboardActivity dashboard = dashboardScreen.get();
    await("NEWS from the dashboard", () -> "6".equals(StandInSession.badge(dashboard, "News")));

    // The dashboard is paused and stopped while the news screen runs, then restarted and resumed
    // so it reads the badge again. Reading one item takes the badge from 6 to 5.
    dashboardScreen.pause().stop();
    NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
    ((ListView) news.findViewById(R.id.listNews)).performItemClick(null, 0, 0);
    dashboardScreen.restart().resume();
    assertEquals("5", StandInSession.badge(dashboard, "News"));
  }

  @Test
  public void officialFeedsToggleAndTheAddButtonOpensTheEditor() {
    ActivityController<NewsActivity> newsScreen = newsAfterSync(6);
    NewsActivity news = newsScreen.get();
    assertTrue(shadowOf(news).clickMenuItem(R.id.btnFilter));
    Intent next = shadowOf(news).getNextStartedActivity();
    assertEquals(NewsFeedsActivity.class.getName(), next.getComponent().getClassName());
    newsScreen.pause().stop();

    ActivityController<NewsFeedsActivity> feedsScreen = Robolectric.buildActivity(NewsFeedsActivity.class, next).setup();
    NewsFeedsActivity feeds = feedsScreen.get();
    ListView list = feeds.findViewById(R.id.listViewFeeds);
    assertEquals(Arrays.asList("Campus News", "Library News"), titles(list));
    assertTrue(((CheckBox) row(list, 1).findViewById(R.id.chkFeedDisplayed)).isChecked());

    // Tapping the library row unticks its checkbox and stores displayFeed as false in the
    // database.
    list.performItemClick(null, 1, 1);
    assertFalse(((CheckBox) row(list, 1).findViewById(R.id.chkFeedDisplayed)).isChecked());
    assertFalse(feed(NEWS + "library.xml").displayFeed);

    assertTrue(shadowOf(feeds).clickMenuItem(R.id.btnAddFeed));
    assertEquals(NewsFeedAddEditActivity.class.getName(), shadowOf(feeds).getNextStartedActivity().getComponent().getClassName());

    feedsScreen.pause().stop().destroy();
    // Restarting and resuming the news screen, then giving it window focus, makes it reload. With
    // the library feed hidden, only the three campus items of the six remain.
    newsScreen.restart().resume().windowFocusChanged(true);
    ListView items = news.findViewById(R.id.listNews);
    assertEquals(Arrays.asList("New study rooms in the main building", "Registration for the summer courses",
        "Campus run on Sunday"), titles(items));
  }

  @Test
  public void anOwnFeedIsFetchedStoredAndShownUnderOwn() {
    ActivityController<NewsActivity> newsScreen = newsAfterSync(6);
    NewsActivity news = newsScreen.get();
    shadowOf(news).clickMenuItem(R.id.btnFilter);
    newsScreen.pause().stop();
    ActivityController<NewsFeedsActivity> feedsScreen =
        Robolectric.buildActivity(NewsFeedsActivity.class, shadowOf(news).getNextStartedActivity()).setup();
    NewsFeedsActivity feeds = feedsScreen.get();
    shadowOf(feeds).clickMenuItem(R.id.btnAddFeed);
    // The feeds screen is only paused, not stopped, so it can simply be resumed once the editor
    // finishes.
    feedsScreen.pause();

    NewsFeedAddEditActivity add = Robolectric.buildActivity(NewsFeedAddEditActivity.class,
        shadowOf(feeds).getNextStartedActivity()).setup().get();
    // In add mode no feed is passed in, so the delete button is gone.
    assertEquals(View.GONE, add.findViewById(R.id.btnDeleteFeed).getVisibility());
    ((EditText) add.findViewById(R.id.editText)).setText(NEWS + "sports.xml");
    assertTrue(shadowOf(add).clickMenuItem(R.id.btnAddFeed));
    // The editor finishes only after the address has been fetched and stored in the background, so
    // isFinishing marks completion.
    await("own feed fetched", add::isFinishing);

    NewsFeed own = feed(NEWS + "sports.xml");
    assertEquals("University Sports", own.title);
    // A feed added by the user is stored as not official and as displayed.
    assertFalse(own.officialFeed);
    assertTrue(own.displayFeed);
    feedsScreen.resume().windowFocusChanged(true);
    assertEquals(Arrays.asList("Campus News", "Library News", "University Sports"),
        titles(feeds.findViewById(R.id.listViewFeeds)));

    feedsScreen.pause().stop().destroy();
    newsScreen.restart().resume().windowFocusChanged(true);
    Spinner spinner = news.findViewById(R.id.spinner);
    assertEquals(View.VISIBLE, spinner.getVisibility());
    ListView list = news.findViewById(R.id.listNews);
    // Position 1 of the spinner selects the own feed, and its two items replace the list.
    spinner.setSelection(1);
    await("own feed items", () -> list.getAdapter().getCount() == 2);
    assertEquals(Arrays.asList("New yoga course", "Football tournament"), titles(list));
  }

  @Test
  public void addingRefusesAnInvalidAKnownAndAFeedlessAddress() {
    newsAfterSync(6);

    // An address that isn't a URL is refused at once with the invalid-URL toast, and the editor
    // stays open.
    NewsFeedAddEditActivity invalid = save(addIntent(), "no address", R.id.btnAddFeed);
    assertEquals(app().getString(R.string.news_invalid_url), ShadowToast.getTextOfLatestToast());
    assertFalse(invalid.isFinishing());

    // An address already stored as a feed is refused with the already-exists toast.
    NewsFeedAddEditActivity known = save(addIntent(), NEWS + "campus.xml", R.id.btnAddFeed);
    assertEquals(app().getString(R.string.news_url_already_exists), ShadowToast.getTextOfLatestToast());
    assertFalse(known.isFinishing());

    // The server answers, but there is no feed at this path. The message only comes after a
    // background attempt, so it is awaited, and nothing is stored.
    NewsFeedAddEditActivity feedless = save(addIntent(), NEWS + "missing.xml", R.id.btnAddFeed);
    String noFeed = app().getString(R.string.news_no_feed_found);
    await("no feed message", () -> noFeed.equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(feedless.isFinishing());
    assertNull(feed(NEWS + "missing.xml"));
  }

  @Test
  public void editKeepsTheNewAddressAndDeleteRemovesFeedAndItems() {
    NewsFeedAddEditActivity add = save(addIntent(), NEWS + "sports.xml", R.id.btnAddFeed);
    await("own feed fetched", add::isFinishing);
    NewsFeed own = feed(NEWS + "sports.xml");
    assertEquals(2, items(own.id).size());

    // Passing the stored feed under "newsFeed" opens the editor in edit mode, which uses
    // btnEditFeed and shows the delete button.
    Intent edit = addIntent().putExtra("newsFeed", own);
    NewsFeedAddEditActivity editor = save(edit, NEWS + "sports.xml?season=summer", R.id.btnEditFeed);
    await("edited feed fetched", editor::isFinishing);
    // After the edit the old link is gone and the same id carries the new link. The feed's two
    // items stay attached to that id.
    assertNull(feed(NEWS + "sports.xml"));
    NewsFeed edited = feed(NEWS + "sports.xml?season=summer");
    assertNotNull(edited);
    assertEquals(own.id, edited.id);
    assertEquals(2, items(own.id).size());

    NewsFeedAddEditActivity remove = Robolectric.buildActivity(NewsFeedAddEditActivity.class,
        addIntent().putExtra("newsFeed", edited)).setup().get();
    View delete = remove.findViewById(R.id.btnDeleteFeed);
    assertEquals(View.VISIBLE, delete.getVisibility());
    // Deleting runs without any fetch, so the screen is finishing right away. Both the feed and
    // its items are removed.
    delete.performClick();
    assertTrue(remove.isFinishing());
    assertNull(feed(NEWS + "sports.xml?season=summer"));
    assertEquals(0, items(own.id).size());
  }

  @Test
  public void rssAndAtomDatesAreRead() {
    newsAfterSync(6);
    NewsItem rss = item(feed(NEWS + "campus.xml").id, "New study rooms in the main building");
    // The RSS date must be exactly 24 March 2025, 11:00:00 GMT. clear() first zeroes the
    // milliseconds and all other fields, so the millisecond values compare exactly.
    Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    expected.clear();
    expected.set(2025, Calendar.MARCH, 24, 11, 0, 0);
    assertEquals(expected.getTimeInMillis(), rss.date.getTimeInMillis());

    NewsItem atom = item(feed(NEWS + "library.xml").id, "Longer opening hours during the exam weeks");
    // The Atom date is checked only by year, month and day in the default time zone, not as an
    // exact instant.
    assertEquals(2025, atom.date.get(Calendar.YEAR));
    assertEquals(Calendar.MARCH, atom.date.get(Calendar.MONTH));
    assertEquals(20, atom.date.get(Calendar.DAY_OF_MONTH));
  }

  @Test
  public void contentIsTakenBeforeSummaryForEachItem() {
    newsAfterSync(6);
    int library = feed(NEWS + "library.xml").id;
    // content keeps the HTML tags as the feed gives them, while strippedContent holds the text
    // alone, as the last check shows.
    assertEquals("<p>More than 2000 new e-books can be read online with your campus account.</p>",
        item(library, "New e-book collection").content);
    assertEquals("A one-hour workshop on searching the catalogue, every Wednesday at 14:00.",
        item(library, "Workshop: finding literature").content);
    assertEquals("The library stays open until midnight during the exam weeks.",
        item(library, "Longer opening hours during the exam weeks").strippedContent);
  }

  @Test
  public void itemsNoLongerInTheFeedAreRemovedOnRefresh() {
    NewsActivity news = newsAfterSync(6).get();
    int campus = feed(NEWS + "campus.xml").id;
    // This item is inserted into the database, but the campus feed doesn't contain it. The refresh
    // must delete it, leaving the feed's three items.
    NewsItem old = new NewsItem();
    old.title = "Old news";
    old.link = NEWS + "campus.xml#old";
    old.content = "gone";
    old.newsFeedId = campus;
    NewsItemDao dao = new NewsItemDao(app());
    dao.open();
    dao.insert(old);
    dao.close();
    assertNotNull(item(campus, "Old news"));

    SwipeRefreshLayout refresh = news.findViewById(R.id.refreshNews);
    news.onRefresh();
    // onRefresh turns the indicator on synchronously, so its going off marks the end of the sync.
    assertTrue(refresh.isRefreshing());
    await("NEWS", () -> !refresh.isRefreshing());
    assertNull(item(campus, "Old news"));
    assertEquals(3, items(campus).size());
  }

  @Test
  public void aChangedItemIsStoredOnRefresh() {
    NewsActivity news = newsAfterSync(6).get();
    int campus = feed(NEWS + "campus.xml").id;
    NewsItem stored = item(campus, "Campus run on Sunday");
    // The title is changed in the database only. The refresh must write the feed's title back onto
    // the same row, keeping its id.
    stored.title = "Old title";
    NewsItemDao dao = new NewsItemDao(app());
    dao.open();
    dao.update(stored);
    dao.close();

    SwipeRefreshLayout refresh = news.findViewById(R.id.refreshNews);
    news.onRefresh();
    await("NEWS", () -> !refresh.isRefreshing());
    assertNull(item(campus, "Old title"));
    assertEquals(stored.id, item(campus, "Campus run on Sunday").id);
  }

  @Test
  public void aSyncEndingWhileLeftLetsTheNextPullSync() {
    // News is marked as updated just now, so the start-up sync is skipped and only the helper's
    // pull runs.
    app().getSharedPreferences("campusNet", 0).edit().putLong("NewsItem_Last_Update", System.currentTimeMillis()).apply();
    StandInSession.refreshWhileLeft(Robolectric.buildActivity(NewsActivity.class).setup(), R.id.refreshNews, "NEWS");
  }
}
