/*
 * Downloads XML data for canteens, dishes, additives, news feeds and a miscellaneous menu over
 * HTTP, and refreshes the matching local database rows from it. requestData is the entry point: it
 * checks connectivity, builds a URL from string resources or the passed arguments, fetches the
 * body through fetchUrl and readStream, and then hands it to the parser for the same method name.
 * Each parser walks the document with an XmlPullParser, keeping the name of the most recent tag.
 * It writes through a DAO inside one transaction on the shared DatabaseManager, and a finally
 * block ends that transaction and closes the DAO. The single instance from getInstance holds the
 * application context and a private preferences file, where successful parses record their last
 * update time. Every instance method is synchronized on that instance, so only one request or
 * parse runs at a time.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.models.Additive;
import de.dorsatro.campusnet.models.Canteen;
import de.dorsatro.campusnet.models.Dish;
import de.dorsatro.campusnet.models.Miscellaneous;
import de.dorsatro.campusnet.models.NewsFeed;
import de.dorsatro.campusnet.models.NewsItem;
import de.dorsatro.campusnet.tuda.R;

import app.messages.CanteenDao;
import app.messages.DatabaseManager;
import app.messages.MiscellaneousDao;
import app.messages.NewsFeedDao;
import app.messages.NewsItemDao;
import app.background.DateParser;
import app.background.DiagnosticLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Obtained only through getInstance, because the constructor is private.
 */
public class DataSyncManager {

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static DataSyncManager instance = null;

    /**
     * Application context set in the constructor. It is used for DAOs, string resources, the
     * connectivity check and the database manager.
     */
    public Context context = null;

    /**
     * Preferences file "campusNet", opened in private mode. Parsers store last-update times in
     * milliseconds under keys such as "Canteen_Last_Update" and "Dish_Last_Update_" followed by
     * the canteen id.
     */
    private final SharedPreferences prefs;

    /**
     * Takes the application context, not a caller's context, so the singleton is not tied to any
     * one screen's lifetime.
     */
    private DataSyncManager() {
        context = CampusNetApplication.getAppContext();
        prefs = context.getSharedPreferences("campusNet", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and decodes all collected bytes at once with
     * the platform default charset. Because decoding happens only at the end, a multi-byte
     * character split across two chunks is still decoded whole. The stream is not closed here;
     * fetchUrl closes it.
     */
    private static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(output);

        byte[] buffer = new byte[4096];

        int count;
        do {
            // A count of -1 marks the end of the stream; any other count is appended as is.
            count = is.read(buffer);
            if (count == -1) {
                break;
            }

            writer.write(buffer, 0, count);
        } while (true);

        return new String(output.toByteArray());
    }

    /**
     * Performs a blocking GET with 45-second connect and read timeouts and returns the whole body
     * as one string. A SocketTimeoutException from either timeout propagates to the caller, and
     * requestData maps it to ServerUnavailable. For status codes of 400 and above,
     * HttpURLConnection.getInputStream throws an IOException, so those statuses also surface as
     * exceptions rather than as a returned body.
     */
    public static String fetchUrl(String url) throws IOException {
        InputStream is = null;
        try {
            URL downloadUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setReadTimeout(45000 /* milliseconds */);
            connection.setConnectTimeout(45000 /* milliseconds */);
            // HttpURLConnection follows redirects by itself only within the same protocol. A
            // redirect it does not follow, such as http to https, reaches the manual handling
            // below with a 3xx code.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");

            // Starts the query
            connection.connect();

            int responseCode = connection.getResponseCode();

            is = connection.getInputStream();

            String result = readStream(is);

            // For a 3xx status, the body already read is discarded and the URL in the Location
            // header is fetched with a fresh recursive call. The recursion continues for as long
            // as the responses are 3xx.
            if (responseCode >= 300 && responseCode < 400) {
                // Redirect
                String location = connection.getHeaderField("Location");
                result = fetchUrl(location);
            }

            return result;
        }
        finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls still create exactly one instance.
     */
    public synchronized static DataSyncManager getInstance() {
        if (instance == null) {
            instance = new DataSyncManager();
        }

        return instance;
    }

    /**
     * Returns true only when the system reports an active network that is connected. This says
     * nothing about whether a given server answers.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sends a HEAD request without following redirects and returns true only for status 200. A
     * 3xx, a 404 or any exception, including a malformed URL or a failed connection, gives false.
     * requestData uses this to probe whether a localized file exists before downloading it.
     */
    private synchronized boolean isUrlReachable(String address) {
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setInstanceFollowRedirects(false);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces all stored additives with those in the XML. Additive elements carry id and icon
     * attributes, and their text becomes the name. Each one takes the group id of the most recent
     * additivesGroup start tag, or -1 if none has appeared yet. A missing or non-numeric group
     * attribute throws a NumberFormatException, which is rethrown before setTransactionSuccessful
     * is reached.
     */
    private synchronized void parseAdditives(String xmlString) throws IOException, XmlPullParserException {
        CanteenDao canteenDao = new CanteenDao(context);

        // Try to parse the XML
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            // The string is encoded to UTF-8 bytes and the parser is told the same encoding, so
            // characters come through unchanged.
            parser.setInput(new ByteArrayInputStream(xmlString.getBytes("UTF-8")), "UTF-8");

            // The DAO is opened before the transaction begins; the finally block ends the
            // transaction before closing the DAO.
            canteenDao.open();

            // Execute the following operations in a single transaction
            DatabaseManager.getInstance(context).beginTransaction();

            // The delete runs in the same transaction as the inserts that follow.
            canteenDao.deleteAdditives();

            int eventType = parser.getEventType();

            // Holds the name of the last start or end tag seen, and TEXT events are matched
            // against it. For example, with an element of tag additive, id "1" and text "Gluten",
            // the start tag sets it to "additive", the text sets the name, and the end tag inserts
            // the additive.
            String currentTag = "";

            int additivesGroupId = -1;
            Additive currentAdditive = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        if (currentTag.equals("additivesGroup")) {
                            additivesGroupId = Integer.parseInt(parser.getAttributeValue(null, "group"));
                        } else if (currentTag.equals("additive")) {
                            currentAdditive = new Additive();
                            currentAdditive.groupId = additivesGroupId;
                            currentAdditive.additiveId = parser.getAttributeValue(null, "id");
                            currentAdditive.icon = parser.getAttributeValue(null, "icon");
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        currentTag = parser.getName();
                        if (currentTag.equals("additive")) {
                            // The additive is written when its end tag arrives, after its name
                            // text has been read.
                            canteenDao.insertAdditive(currentAdditive);
                        }

                        break;
                    case XmlPullParser.TEXT:
                        // Trimming turns the whitespace between elements into empty strings, which
                        // the length check then ignores.
                        String text = parser.getText().trim();
                        if (currentAdditive != null && text != null && text.length() > 0) {
                            switch (currentTag) {
                                case "additive":
                                    currentAdditive.name = text;
                                    break;
                            }
                        }

                        break;
                }

                eventType = parser.next();
            }

            // Reached only after END_DOCUMENT without an exception; any thrown exception skips
            // this call before endTransaction runs.
            DatabaseManager.getInstance(context).setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            // Runs on both the success path and the rethrow path.
            DatabaseManager.getInstance(context).endTransaction();

            canteenDao.close();
        }
    }

    /**
     * Replaces all canteens with those in the XML. Each canteen element needs a numeric id
     * attribute. Its child elements fill the address, coordinates, website, photo and menu URL,
     * and the weekday elements inside businessHours fill a seven-entry list. On success,
     * Canteen_Last_Update is set to the current time.
     */
    private synchronized void parseCanteens(String xmlString) throws IOException, XmlPullParserException {
        CanteenDao canteenDao = new CanteenDao(context);

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new ByteArrayInputStream(xmlString.getBytes("UTF-8")), "UTF-8");

            canteenDao.open();

            // Execute the following operations in a single transaction
            DatabaseManager.getInstance(context).beginTransaction();

            canteenDao.deleteCanteens();

            int eventType = parser.getEventType();

            String currentTag = "";

            Canteen currentCanteen = null;
            // The 7 is only an initial capacity; the list starts empty and is replaced for each
            // canteen, so opening hours do not carry over between canteens.
            ArrayList<String> businessHours = new ArrayList<>(7);

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        if (currentTag.equals("canteen")) {
                            currentCanteen = new Canteen();
                            currentCanteen.canteenId = Integer.parseInt(parser.getAttributeValue(null, "id"));
                            businessHours = new ArrayList<>(7);
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        currentTag = parser.getName();
                        if (currentTag.equals("canteen")) {
                            canteenDao.insertCanteen(currentCanteen);
                        } else if (currentTag.equals("businessHours")) {
                            if (currentCanteen != null) {
                                // The hours are attached when businessHours closes, and the
                                // canteen is inserted when canteen closes, so businessHours must
                                // close inside its canteen for the hours to be stored.
                                currentCanteen.businessHours = businessHours;
                            }
                        }

                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText().trim();
                        if (currentCanteen != null && text != null && text.length() > 0) {
                            switch (currentTag) {
                                case "name":
                                    currentCanteen.name = text;
                                    break;
                                case "street":
                                    currentCanteen.street = text;
                                    break;
                                case "zipcode":
                                    currentCanteen.zipcode = text;
                                    break;
                                case "city":
                                    currentCanteen.city = text;
                                    break;
                                case "monday":
                                    // add(index, element) requires the index to be no larger than
                                    // the current size, so the weekdays must arrive in order from
                                    // monday to sunday. Monday then tuesday gives sizes 1 and 2. A
                                    // tuesday with no monday before it calls add(1, ...) on an
                                    // empty list and throws IndexOutOfBoundsException, which
                                    // aborts the parse.
                                    businessHours.add(0, text);
                                    break;
                                case "tuesday":
                                    businessHours.add(1, text);
                                    break;
                                case "wednesday":
                                    businessHours.add(2, text);
                                    break;
                                case "thursday":
                                    businessHours.add(3, text);
                                    break;
                                case "friday":
                                    businessHours.add(4, text);
                                    break;
                                case "saturday":
                                    businessHours.add(5, text);
                                    break;
                                case "sunday":
                                    businessHours.add(6, text);
                                    break;
                                case "latitude":
                                    // Non-numeric coordinate text throws a NumberFormatException
                                    // and aborts the whole parse.
                                    currentCanteen.latitude = Double.valueOf(text);
                                    break;
                                case "longitude":
                                    currentCanteen.longitude = Double.valueOf(text);
                                    break;
                                case "website":
                                    currentCanteen.website = text;
                                    break;
                                case "photoURL":
                                    currentCanteen.photo = text;
                                    break;
                                case "menuURL":
                                    currentCanteen.menuURL = text;
                                    break;
                            }
                        }

                        break;
                }

                eventType = parser.next();
            }

            DatabaseManager.getInstance(context).setTransactionSuccessful();

            // Remember update
            prefs.edit().putLong("Canteen_Last_Update", System.currentTimeMillis()).apply();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            DatabaseManager.getInstance(context).endTransaction();

            canteenDao.close();
        }
    }

    /**
     * Replaces the dishes of one canteen. The dishes element needs a numeric additivesGroup
     * attribute, which every following dish inherits, and each dish needs a numeric id. Additive
     * codes listed for a dish are resolved against the stored additives of that group. Additives
     * must therefore already be stored for the links to be found, and codes with no stored match
     * are dropped.
     */
    private synchronized void parseDishes(String xmlString, int canteenId) throws IOException, ParseException, XmlPullParserException {
        CanteenDao canteenDao = new CanteenDao(context);

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new ByteArrayInputStream(xmlString.getBytes("UTF-8")), "UTF-8");

            canteenDao.open();

            // Execute the following operations in a single transaction
            DatabaseManager.getInstance(context).beginTransaction();

            // Only this canteen's dishes are deleted; dishes of other canteens stay untouched.
            canteenDao.deleteDishes(canteenId);

            int eventType = parser.getEventType();

            String currentTag = "";

            int additivesGroupId = -1;

            // Collects the raw additive ids of the current additives element and is reset at each
            // additives start tag.
            List<String> dishAdditives = new ArrayList<>();
            Dish currentDish = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        if (currentTag.equals("dishes")) {
                            additivesGroupId = Integer.parseInt(parser.getAttributeValue(null, "additivesGroup"));
                        } else if (currentTag.equals("dish")) {
                            currentDish = new Dish();
                            currentDish.canteenId = canteenId;
                            currentDish.additivesGroupId = additivesGroupId;
                            currentDish.dishId = Integer.parseInt(parser.getAttributeValue(null, "id"));
                        } else if (currentTag.equals("additives")) {
                            dishAdditives = new ArrayList<>();
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        currentTag = parser.getName();
                        if (currentTag.equals("dish")) {
                            // Inserted at the dish end tag, after its additives and text fields
                            // have been collected.
                            canteenDao.insertDish(currentDish);
                        } else if (currentTag.equals("additives")) {
                            if (currentDish != null) {
                                // For each collected id, in order, the first stored additive of
                                // the dish's group with an equal additiveId is taken, and ids with
                                // no match are skipped. For example, ids "1" and "9" against
                                // stored additives "1" and "2" give a list holding only additive
                                // "1".
                                List<Additive> availableAdditives = canteenDao.getAdditives(currentDish.additivesGroupId);

                                ArrayList<Additive> additives = new ArrayList<>();
                                for (String additiveId : dishAdditives) {
                                    for (Additive additive : availableAdditives) {
                                        if (additive.additiveId.equals(additiveId)) {
                                            additives.add(additive);
                                            break;
                                        }
                                    }
                                }

                                currentDish.additives = additives;
                            }
                        }

                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText().trim();
                        if (currentDish != null && text != null && text.length() > 0) {
                            switch (currentTag) {
                                case "name":
                                    currentDish.name = text;
                                    break;
                                case "category":
                                    currentDish.category = text;
                                    break;
                                case "priceStudent":
                                    currentDish.priceStudents = text;
                                    break;
                                case "priceGuest":
                                    currentDish.priceGuests = text;
                                    break;
                                case "priceOfficial":
                                    currentDish.priceOfficials = text;
                                    break;
                                case "photo":
                                    currentDish.photo = text;
                                    break;
                                case "day":
                                    // The pattern yyyy-MM-dd is read in the default locale and
                                    // time zone, so the day becomes local midnight. Text in any
                                    // other format throws a ParseException, which aborts the
                                    // parse.
                                    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    currentDish.day.setTime(isoFormat.parse(text));
                                    break;
                                case "additive":
                                    try {
                                        // The text is kept as an id string; it is resolved into
                                        // Additive objects when the additives element closes.
                                        dishAdditives.add(text);
                                    } catch (Exception e) {
                                        DiagnosticLog.logInfoDetail("ParseDishDataForCanteen", "Unable to parse additive with id '" + text + "'");
                                    }
                                    break;
                            }
                        }

                        break;
                }

                eventType = parser.next();
            }

            DatabaseManager.getInstance(context).setTransactionSuccessful();

            // Remember update
            prefs.edit().putLong("Dish_Last_Update_" + canteenId, System.currentTimeMillis()).apply();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            DatabaseManager.getInstance(context).endTransaction();

            canteenDao.close();
        }
    }

    /**
     * Replaces all miscellaneous entries. A section element gives a name and a numeric order, and
     * each entry inside it inherits both and adds its own name, numeric order and text. The
     * uniqueID joins the two orders: section order 2 and entry order 5 give "2_5". Two entries
     * with the same pair therefore get the same uniqueID.
     */
    private synchronized void parseMiscellaneous(String xmlString) throws IOException, XmlPullParserException {
        MiscellaneousDao miscellaneousDao = new MiscellaneousDao(context);

        try {

            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new ByteArrayInputStream(xmlString.getBytes("UTF-8")), "UTF-8");

            miscellaneousDao.open();

            // Execute the following operations in a single transaction
            DatabaseManager.getInstance(context).beginTransaction();

            miscellaneousDao.clear();

            // The values -1 and "" are what an entry receives if it appears before any section
            // element.
            int order = -1;
            String section = "";

            String currentTag = "";

            Miscellaneous currentMiscellaneous = null;

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        if (currentTag.equals("section")) {
                            section = parser.getAttributeValue(null, "name");
                            order = Integer.parseInt(parser.getAttributeValue(null, "order"));
                        } else if (currentTag.equals("entry")) {
                            currentMiscellaneous = new Miscellaneous();
                            currentMiscellaneous.name = section;
                            currentMiscellaneous.order = order;
                            currentMiscellaneous.entryName = parser.getAttributeValue(null, "name");
                            currentMiscellaneous.entryOrder = Integer.parseInt(parser.getAttributeValue(null, "order"));
                            currentMiscellaneous.uniqueID = currentMiscellaneous.order + "_" + currentMiscellaneous.entryOrder;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        currentTag = parser.getName();
                        if (currentTag.equals("entry")) {
                            miscellaneousDao.insert(currentMiscellaneous);
                        }

                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText().trim();

                        if (currentMiscellaneous != null && text != null && text.length() > 0) {
                            switch (currentTag) {
                                case "entry":
                                    currentMiscellaneous.entryText = text;
                                    break;
                            }
                        }

                        break;
                }

                eventType = parser.next();
            }

            DatabaseManager.getInstance(context).setTransactionSuccessful();

            // Remember update
            prefs.edit().putLong("Miscellaneous_Last_Update", System.currentTimeMillis()).apply();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            DatabaseManager.getInstance(context).endTransaction();

            miscellaneousDao.close();
        }
    }

    /**
     * Refreshes the items of one feed, matching parsed items to stored ones by link. RSS names
     * (item, description, pubDate, link text) and Atom names (entry, content, summary, published,
     * link href) are handled in the same pass. Matched items keep their stored id and read flag,
     * unmatched ones are inserted, and stored items not found in the document are deleted at the
     * end. Any exception is logged and reported as a CampusNetException of type UnableToParseData.
     */
    private synchronized void parseNewsFeed(String xmlString, NewsFeed newsFeed) throws CampusNetException {
        NewsFeedDao newsFeedDao = new NewsFeedDao(context);
        NewsItemDao newsItemDao = new NewsItemDao(context);

        try {
            newsItemDao.open();
            newsFeedDao.open();

            // Execute the following operations in a single transaction
            DatabaseManager.getInstance(context).beginTransaction();

            // A non-official feed with an empty title is inserted first and then reloaded by its
            // link, so that newsFeed carries the stored id that every item below references. The
            // reassignment changes only this local variable, not the caller's object.
            if (!newsFeed.officialFeed && (newsFeed.title == null || newsFeed.title.length() <= 0)) {
                // Insert this feed
                newsFeedDao.insert(newsFeed);
                newsFeed = newsFeedDao.getByLink(newsFeed.link);
            }

            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new ByteArrayInputStream(xmlString.getBytes("UTF-8")), "UTF-8");

            int eventType = parser.getEventType();

            // Separates item-level tags from feed-level ones: a title outside an item is the
            // feed's title, and a title inside one is the item's.
            boolean inItem = false;
            NewsItem currentNewsItem = null;
            String currentTag = "";

            // Items already stored for this feed and the content collected while parsing
            List<NewsItem> existingNewsItems = newsItemDao.getByFeedId(newsFeed.id);
            // Content and summary are kept apart so that content is chosen whenever it is present,
            // whichever of the two arrives first.
            String itemContent = "";
            String itemSummary = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        // The inItem check means an item or entry start tag inside an open item
                        // does not begin a new item.
                        if (!inItem && (currentTag.equals("item") || currentTag.equals("entry"))) {
                            inItem = true;
                            currentNewsItem = new NewsItem();
                            currentNewsItem.newsFeedId = newsFeed.id;
                            itemContent = "";
                            itemSummary = "";
                        } else if (inItem && currentTag.equals("link")) {
                            // Atom links carry the URL in href. RSS links use element text, which
                            // the TEXT branch takes only when href set nothing.
                            String text = parser.getAttributeValue(null, "href");
                            if (text != null && text.length() > 0) {
                                currentNewsItem.link = text;
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        currentTag = parser.getName();
                        if (inItem && (currentTag.equals("item") || currentTag.equals("entry"))) {
                            inItem = false;

                            // Insert/Update this item
                            if (itemContent.length() > 0) {
                                currentNewsItem.content = itemContent;
                            } else {
                                currentNewsItem.content = itemSummary;
                            }

                            // Html.fromHtml turns the markup into plain text. Leading characters
                            // up to the first letter or digit are then cut: "- * Mensa" has its
                            // first letter at index 4 and becomes "Mensa". If there is no letter
                            // or digit at all, cutIndex stays 0 and the text is kept whole. Empty
                            // text leaves strippedContent unset.
                            String text = Html.fromHtml(currentNewsItem.content).toString().trim();
                            if (text.length() > 0) {
                                // Skip everything before the first letter or digit
                                int cutIndex = 0;
                                for (int i = 0; i < text.length(); i++) {
                                    if (Character.isLetterOrDigit(text.charAt(i))) {
                                        cutIndex = i;
                                        break;
                                    }
                                }

                                // Substring if cutIndex is not equal to zero
                                text = (cutIndex != 0) ? text.substring(cutIndex) : text;

                                currentNewsItem.strippedContent = text;
                            }

                            // Check if this entry already exists - and perform an update instead of an insert
                            NewsItem existingNewsItemFound = null;
                            // Matching uses only the link. A parsed item with a null link matches
                            // nothing and is inserted, and a stored item with a null link is never
                            // matched, so it falls to the deletion pass.
                            for (NewsItem existingNewsItem : existingNewsItems) {
                                if (existingNewsItem.link != null && existingNewsItem.link.equals(currentNewsItem.link)) {
                                    existingNewsItemFound = existingNewsItem;
                                    break;
                                }
                            }

                            if (existingNewsItemFound != null) {
                                // Removing the match leaves only unseen items for the deletion
                                // pass. It also means a second parsed item with the same link
                                // finds no match and is inserted.
                                existingNewsItems.remove(existingNewsItemFound);

                                // The parsed item takes the stored row's id and read state.
                                currentNewsItem.id = existingNewsItemFound.id;
                                currentNewsItem.read = existingNewsItemFound.read;

                                newsItemDao.update(currentNewsItem);
                            } else {
                                newsItemDao.insert(currentNewsItem);
                            }
                        }

                        break;
                    case XmlPullParser.TEXT:
                        // Unlike the other parsers, text is handled even outside an item, because
                        // the feed-level title is needed.
                        String text = parser.getText().trim();

                        if (text.length() > 0) {
                            if (inItem) {
                                switch (currentTag) {
                                    case "title":
                                        currentNewsItem.title = text;
                                        break;
                                    case "link":
                                        // Element text is used only when no href attribute has
                                        // already supplied the link.
                                        if (currentNewsItem.link == null || currentNewsItem.link.length() <= 0) {
                                            // In case other aren't set yet, set the link-Tag as well
                                            // FIXME: find a better way
                                            currentNewsItem.link = text;
                                        }
                                        break;
                                    case "pubDate":
                                        if (text.length() > 0) {
                                            // RSS pubDate goes through DateParser.parseHttpDate;
                                            // Atom published, below, goes through parseIsoDate.
                                            currentNewsItem.date.setTime(DateParser.parseHttpDate(text));
                                        }
                                        break;
                                    case "published":
                                        if (text.length() > 0) {
                                            currentNewsItem.date.setTime(DateParser.parseIsoDate(text));
                                        }
                                        break;
                                    case "description":
                                        itemContent = text;
                                        break;
                                    case "content":
                                        itemContent = text;
                                        break;
                                    case "summary":
                                        itemSummary = text;
                                        break;
                                }
                            } else {
                                // Every title outside an item, including one nested in another
                                // feed-level element, overwrites the feed title, stamps lastUpdate
                                // with the current time and updates the feed row.
                                if (currentTag.equals("title")) {
                                    newsFeed.title = text;
                                    newsFeed.lastUpdate.setTime(new Date());

                                    newsFeedDao.update(newsFeed);
                                }
                            }
                        }
                        break;
                }

                eventType = parser.next();
            }

            // Delete outdated items
            for (NewsItem oldItem : existingNewsItems) {
                // Items still in the list were not matched by link in this document, so they are
                // deleted in the same transaction.
                newsItemDao.deleteById(oldItem.id);
            }

            DatabaseManager.getInstance(context).setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();

            DiagnosticLog.logWarningDetail("NewsParser", "Could not parse feed: '" + newsFeed.link + "' Exception: " + e);

            // The original exception is only logged. Callers receive this CampusNetException,
            // which requestData passes on unchanged together with its message naming the feed
            // link.
            throw new CampusNetException(CampusNetException.ErrorType.UnableToParseData, "Could not parse feed: " + newsFeed.link);
        }
        finally {
            DatabaseManager.getInstance(context).endTransaction();

            newsFeedDao.close();
            newsItemDao.close();
        }
    }

    /**
     * Brings the stored official feeds in line with a list whose feed elements each hold a feed
     * link as text. A link that already has a stored feed is kept, and a link with none is created
     * as an official feed through createFeed(link, true). Official feeds missing from the list are
     * deleted together with their items.
     */
    private synchronized void parseNewsFeedList(String xmlString) throws IOException, XmlPullParserException {
        NewsFeedDao newsFeedDao = new NewsFeedDao(context);
        NewsItemDao newsItemDao = new NewsItemDao(context);

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new ByteArrayInputStream(xmlString.getBytes("UTF-8")), "UTF-8");

            newsFeedDao.open();

            // Execute the following operations in a single transaction
            DatabaseManager.getInstance(context).beginTransaction();

            // Load the officials news feed items to be able to delete outdated ones
            List<NewsFeed> existingOfficialsFeedsFound = newsFeedDao.getOfficial();

            int eventType = parser.getEventType();

            String currentTag = "";
            // Holds the last non-empty feed text and is not cleared between feed elements, so an
            // empty feed element repeats the previous link.
            String currentData = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();

                        break;
                    case XmlPullParser.END_TAG:
                        currentTag = parser.getName();
                        if (currentTag.equals("feed") && currentData.length() > 0) {
                            // A stored feed with this link is taken off the deletion list; only
                            // links with no stored feed lead to a new feed.
                            NewsFeed existingNewsFeed = newsFeedDao.getByLink(currentData);
                            if (existingNewsFeed != null) {
                                NewsFeed toRemove = null;

                                // Remove existing feeds from list that will then be deleted
                                for (NewsFeed feed : existingOfficialsFeedsFound) {
                                    if (feed.link.equals(currentData)) {
                                        toRemove = feed;
                                        break;
                                    }
                                }

                                if (toRemove != null) {
                                    existingOfficialsFeedsFound.remove(toRemove);
                                }
                            } else {
                                newsFeedDao.createFeed(currentData, true);
                            }
                        }

                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText().trim();
                        if (text.length() > 0) {
                            switch (currentTag) {
                                case "feed":
                                    currentData = text;

                                    break;
                            }
                        }
                        break;
                }

                eventType = parser.next();
            }

            // The item DAO is opened only here, because items are touched only in the deletion
            // pass.
            newsItemDao.open();

            // Delete all outdated feed items
            for (NewsFeed feed : existingOfficialsFeedsFound) {
                // The feed's items are deleted before the feed row itself.
                newsItemDao.deleteByFeedId(feed.id);

                // Delete the feed
                newsFeedDao.deleteById(feed.id);
            }

            DatabaseManager.getInstance(context).setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DatabaseManager.getInstance(context).endTransaction();

            newsItemDao.close();
            newsFeedDao.close();
        }
    }

    /**
     * Runs one download-and-store cycle on the calling thread. The method selects one of six data
     * kinds. args must hold an Integer "canteenId" for GetDishData and a NewsFeed "NewsFeed" for
     * GetNewsFeedData; the other kinds ignore it. Failures arrive as CampusNetException:
     * NoInternetConnection when offline, ServerUnavailable on a socket timeout, InvalidResponse
     * for any other fetch failure or an empty body, and UnableToParseData for parse errors. A
     * missing or wrongly typed argument throws inside the first try and also ends as
     * InvalidResponse.
     */
    public synchronized void requestData(String method, LinkedHashMap<String, Object> args) throws CampusNetException {
        // Checked first, so no request is attempted while offline.
        if (!isNetworkAvailable(context)) {
            throw new CampusNetException(CampusNetException.ErrorType.NoInternetConnection);
        }

        // First query the server
        String queryResult = "";

        try {
            String url;
            switch (method) {
                case "GetCanteenData":
                    // Request canteens
                    url = context.getString(R.string.canteenURL) + "canteens.xml";
                    queryResult = fetchUrl(url);

                    break;

                case "GetDishData":
                    // Request dishes
                    int canteenId = (Integer) args.get("canteenId");
                    // For example, canteen 3 requests canteenURL followed by "dishes_3.xml".
                    url = context.getString(R.string.canteenURL) + "dishes_" + canteenId + ".xml";
                    queryResult = fetchUrl(url);

                    break;

                case "GetAdditiveData":
                    // Request additives
                    url = context.getString(R.string.canteenURL) + "additives.xml";
                    queryResult = fetchUrl(url);

                    break;

                case "GetNewsFeedListData":
                    // Request list of news feeds
                    url = context.getString(R.string.newsFeedURL);
                    queryResult = fetchUrl(url);

                    break;

                case "GetNewsFeedData":
                    // Request a single news feed
                    NewsFeed newsFeed = (NewsFeed) args.get("NewsFeed");
                    // The feed's own link is the download URL.
                    url = newsFeed.link;
                    queryResult = fetchUrl(url);

                    break;

                case "GetMiscellaneousData":
                    // Request the miscellaneous menu content
                    String baseURL = context.getString(R.string.miscellaneousURL);
                    String defaultLanguage = context.getString(R.string.university_default_language);
                    String language = Locale.getDefault().getLanguage();

                    // A device language other than the default is used only if its file answers a
                    // HEAD request with 200; otherwise the default file is fetched. For example,
                    // with default "de" and device language "en", misc_en.xml is probed and
                    // misc_de.xml is used if the probe fails. When the device language equals the
                    // default, no probe is sent.
                    if (!defaultLanguage.equals(language) && isUrlReachable(baseURL + "/misc_" + language + ".xml")) {
                        url = baseURL + "/misc_" + language + ".xml";
                    } else {
                        url = baseURL + "/misc_" + defaultLanguage + ".xml";
                    }

                    queryResult = fetchUrl(url);

                    break;
            }
        } catch (Exception e) {
            // Connect and read timeouts both raise SocketTimeoutException; every other exception,
            // including one from a bad argument, counts as an invalid response.
            if (e instanceof SocketTimeoutException) {
                throw new CampusNetException(CampusNetException.ErrorType.ServerUnavailable);
            } else {
                throw new CampusNetException(CampusNetException.ErrorType.InvalidResponse);
            }
        }

        // An unknown method name matches no case above and leaves the result empty, so it also
        // ends here as InvalidResponse.
        if (queryResult.length() <= 0) {
            throw new CampusNetException(CampusNetException.ErrorType.InvalidResponse);
        }

        try {
            // The result will be written into the corresponding table
            switch (method) {
                case "GetCanteenData":
                    parseCanteens(queryResult);

                    break;

                case "GetDishData":
                    // Reads the same canteenId entry as the download step, so the stored dishes
                    // and the timestamp key match the file that was fetched.
                    parseDishes(queryResult, (Integer) args.get("canteenId"));

                    break;

                case "GetAdditiveData":
                    parseAdditives(queryResult);

                    break;

                case "GetNewsFeedListData":
                    parseNewsFeedList(queryResult);

                    break;

                case "GetNewsFeedData":
                    // The same NewsFeed object whose link was downloaded above.
                    parseNewsFeed(queryResult, (NewsFeed) args.get("NewsFeed"));

                    break;

                case "GetMiscellaneousData":
                    parseMiscellaneous(queryResult);

                    break;
            }
        } catch (Exception e) {
            // Passes on the CampusNetException from parseNewsFeed with its message intact. Any
            // other exception, such as a NumberFormatException, ParseException, IOException or
            // XmlPullParserException, becomes UnableToParseData.
            if (e instanceof CampusNetException) {
                throw (CampusNetException) e;
            } else {
                throw new CampusNetException(CampusNetException.ErrorType.UnableToParseData);
            }
        }
    }

}
