/*
 * Stores and reads canteens, their dishes, food additives and the names of favourite dishes in the
 * shared SQLite database that DatabaseManager provides. A caller calls open() first to get the
 * database, then any query, insert or delete method, and finally close() to hand it back. Every
 * method is synchronized on the instance, so calls on one object do not interleave. Lists such as
 * business hours and a dish's additive ids are packed into JSON text columns on insert and
 * unpacked on read. getDishes calls getAdditives to turn the stored additive ids back into
 * Additive objects.
 */
package app.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.campusnet.models.Additive;
import de.dorsatro.campusnet.models.Canteen;
import de.dorsatro.campusnet.models.Dish;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Datenbankzugriffsobjekt für Mensen, Gerichte und Zusatzstoffe.
 */
public class CanteenDao {
    /**
     * Null until open() runs, so every query, insert or delete method throws NullPointerException
     * if it is called first. close() does not clear it.
     */
    private SQLiteDatabase database;
    private final Context context;

    public CanteenDao(Context context) {
        this.context = context;
    }

    /**
     * Hands the database back to DatabaseManager. The database field keeps its old reference
     * afterwards.
     */
    public synchronized void close() {
        DatabaseManager.getInstance(context).release();
    }

    /**
     * Removes every row of the additive table, across all groups.
     */
    public synchronized void deleteAdditives() {
        database.delete("additive", null, null);
    }

    /**
     * Removes every canteen row. Dishes stored for those canteens stay until deleteDishes is
     * called for each id.
     */
    public synchronized void deleteCanteens() {
        database.delete("canteen", null, null);
    }

    /**
     * The id is an int, so concatenating it yields only a number in the where clause, e.g.
     * "canteenId = 7".
     */
    public synchronized void deleteDishes(int canteenId) {
        database.delete("dish", "canteenId = " + canteenId, null);
    }

    /**
     * Deletes every favourite row whose name matches exactly, so a name stored twice is removed
     * completely.
     */
    public synchronized void deleteFavoriteDish(String name) {
        database.delete("favoriteDish", "name = ?", new String[]{name});
    }

    /**
     * Reads the additives of one group sorted by additiveId, with duplicate rows collapsed by the
     * distinct flag. An unknown group gives an empty list.
     */
    public synchronized ArrayList<Additive> getAdditives(int groupId) {
        Cursor cursor = database.query(true, "additive", null, "groupId=" + groupId, null, null, null, "additiveId ASC", null);
        ArrayList<Additive> list = new ArrayList<>();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Additive entry = new Additive();
            entry.additiveId = cursor.getString(cursor.getColumnIndex("additiveId"));
            entry.groupId = cursor.getInt(cursor.getColumnIndex("groupId"));
            entry.icon = cursor.getString(cursor.getColumnIndex("icon"));
            entry.name = cursor.getString(cursor.getColumnIndex("name"));
            list.add(entry);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns all canteens sorted by name and unpacks the businessHours JSON column into a list of
     * weekday strings, Monday first.
     */
    public synchronized ArrayList<Canteen> getCanteens() {
        Cursor cursor = database.query(true, "canteen", null, null, null, null, null, "name ASC", null);
        ArrayList<Canteen> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Canteen entry = new Canteen();
            entry.canteenId = cursor.getInt(cursor.getColumnIndex("canteenId"));
            entry.name = cursor.getString(cursor.getColumnIndex("name"));
            entry.city = cursor.getString(cursor.getColumnIndex("city"));
            entry.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            entry.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            entry.photo = cursor.getString(cursor.getColumnIndex("photo"));
            entry.street = cursor.getString(cursor.getColumnIndex("street"));
            entry.website = cursor.getString(cursor.getColumnIndex("website"));
            entry.menuURL = cursor.getString(cursor.getColumnIndex("menuURL"));
            entry.zipcode = cursor.getString(cursor.getColumnIndex("zipcode"));

            ArrayList<String> businessHours = new ArrayList<>();
            try {
                // The column holds the object written by insertCanteen, with one key per weekday.
                // A null or malformed value throws here, and the canteen keeps an empty hours
                // list.
                JSONObject jsonObject = new JSONObject(cursor.getString(cursor.getColumnIndex("businessHours")));
                /*
                Der JSONObject wurde erfolgreich geparst,
                jetzt können die Öffnungszeiten ausgelesen werden
                 */
                businessHours.add(jsonObject.get("monday").toString());
                // If a weekday key is missing, get throws. The days read before it stay in the
                // list, so a canteen can end up with fewer than seven entries.
                businessHours.add(jsonObject.get("tuesday").toString());
                businessHours.add(jsonObject.get("wednesday").toString());
                businessHours.add(jsonObject.get("thursday").toString());
                businessHours.add(jsonObject.get("friday").toString());
                businessHours.add(jsonObject.get("saturday").toString());
                businessHours.add(jsonObject.get("sunday").toString());
            } catch (Exception e) {
                // Errors in the hours are only logged. The canteen is still added below.
                e.printStackTrace();
            }
            entry.businessHours = businessHours;

            list.add(entry);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the dishes of one canteen ordered by day, then by category descending, then by name.
     * Because day is stored as yyyy-MM-dd text, text order is date order.
     */
    public synchronized ArrayList<Dish> getDishes(int canteenId) {
        Cursor cursor = database.query(true, "dish", null, "canteenId = " + canteenId, null, null, null, "day ASC, category DESC, name ASC", null);
        ArrayList<Dish> list = new ArrayList<>();

        // Loaded on the first row that gets this far and then reused for every later dish. All
        // dishes are therefore matched against the additive group of that first dish.
        ArrayList<Additive> allAdditives = null;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Any failure while reading a row, such as an unparsable day, skips only that dish and
            // continues with the next row.
            try {
                Dish entry = new Dish();
                entry.dishId = cursor.getInt(cursor.getColumnIndex("dishId"));
                entry.canteenId = cursor.getInt(cursor.getColumnIndex("canteenId"));
                entry.category = cursor.getString(cursor.getColumnIndex("category"));
                // Parses the yyyy-MM-dd text written by insertDish into the dish's day calendar.
                // The time of day comes out as midnight in the default time zone.
                entry.day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(cursor.getColumnIndex("day"))));
                entry.name = cursor.getString(cursor.getColumnIndex("name"));
                entry.photo = cursor.getString(cursor.getColumnIndex("photo"));
                entry.priceGuests = cursor.getString(cursor.getColumnIndex("priceGuest"));
                entry.priceOfficials = cursor.getString(cursor.getColumnIndex("priceOfficial"));
                entry.priceStudents = cursor.getString(cursor.getColumnIndex("priceStudent"));
                entry.additivesGroupId = cursor.getInt(cursor.getColumnIndex("additivesGroupId"));

                if (allAdditives == null)
                    allAdditives = getAdditives(entry.additivesGroupId);

                ArrayList<Additive> additives = new ArrayList<>();
                try {
                    // A null or malformed column, for example when insertDish could not build the
                    // JSON, lands in the catch below and leaves the dish with no additives.
                    JSONObject jsonObject = new JSONObject(cursor.getString(cursor.getColumnIndex("additiveIds")));
                    /*
                    Der JSONObject wurde erfolgreich geparst,
                    jetzt können die einzelnen Datensätze ausgelesen werden
                     */
                    JSONArray objectArray = jsonObject.getJSONArray("additiveIds");
                    // Each stored id is looked up by a linear scan, and the first additive with an
                    // equal id is taken. For example, ids ["1","3"] against a group holding "1"
                    // and "2" yield only additive "1". An id listed twice yields that additive
                    // twice.
                    for (int i = 0; i < objectArray.length(); i++) {
                        String id = objectArray.getString(i);
                        for (Additive additive : allAdditives) {
                            if (additive.additiveId.equals(id)) {
                                additives.add(additive);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                entry.additives = additives;

                list.add(entry);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the distinct favourite names in whatever order the database yields them, because no
     * ordering is given.
     */
    public synchronized ArrayList<String> getFavoriteDishes() {
        Cursor cursor = database.query(true, "favoriteDish", null, null, null, null, null, null, null);

        ArrayList<String> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursor.getString(cursor.getColumnIndex("name")));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing when an insert fails, and any other
     * exception is only logged. Callers are never told that a write failed.
     */
    public synchronized void insertAdditive(Additive entry) {
        ContentValues values = new ContentValues();
        values.put("additiveId", entry.additiveId);
        values.put("groupId", entry.groupId);
        values.put("icon", entry.icon);
        values.put("name", entry.name);
        // hineinschreiben
        try {
            database.insert("additive", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one canteen row and packs businessHours into a JSON object keyed monday to sunday,
     * the layout that getCanteens reads back.
     */
    public synchronized void insertCanteen(Canteen entry) {
        ContentValues values = new ContentValues();

        values.put("name", entry.name);
        values.put("city", entry.city);
        values.put("latitude", entry.latitude);
        values.put("longitude", entry.longitude);
        values.put("canteenId", entry.canteenId);
        values.put("photo", entry.photo);
        values.put("street", entry.street);
        values.put("website", entry.website);
        values.put("zipcode", entry.zipcode);
        values.put("menuURL", entry.menuURL);

        try {
            JSONObject bh = new JSONObject();
            String[] days = new String[]{"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
            // Always writes all seven keys and pads missing days with empty strings. A list of
            // five entries gives empty saturday and sunday values, so reading it back yields seven
            // strings.
            for (int i = 0; i < 7; ++i) {
                String hours = "";
                if (entry.businessHours.size() > i)
                    hours = entry.businessHours.get(i);
                bh.put(days[i], hours);
            }
            values.put("businessHours", bh.toString());
        } catch (Exception e) {
            // If businessHours is null the loop throws. The column is then left out, but the row
            // is still inserted.
            e.printStackTrace();
        }

        // hineinschreiben
        try {
            database.insert("canteen", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one dish row. day is stored as yyyy-MM-dd text, which getDishes parses back and sorts
     * on.
     */
    public synchronized void insertDish(Dish entry) {
        ContentValues values = new ContentValues();

        values.put("dishId", entry.dishId);
        values.put("canteenId", entry.canteenId);
        values.put("category", entry.category);
        values.put("day", new SimpleDateFormat("yyyy-MM-dd").format(entry.day.getTime()));
        values.put("name", entry.name);
        values.put("photo", entry.photo);
        values.put("priceGuest", entry.priceGuests);
        values.put("priceOfficial", entry.priceOfficials);
        values.put("priceStudent", entry.priceStudents);
        values.put("additivesGroupId", entry.additivesGroupId);

        try {
            // The ids are wrapped as {"additiveIds":[...]} so getDishes can take the array out by
            // that key. A null additives list throws here, and the column is skipped.
            JSONObject additiveIds = new JSONObject();
            JSONArray value = new JSONArray();
            for (Additive a : entry.additives)
                value.put(a.additiveId);
            additiveIds.put("additiveIds", value);
            values.put("additiveIds", additiveIds.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // hineinschreiben
        try {
            database.insert("dish", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a favourite as a bare name. getFavoriteDishes reads with the distinct flag, so a name
     * stored twice is listed once.
     */
    public synchronized void insertFavoriteDish(String name) {
        ContentValues values = new ContentValues();

        values.put("name", name);

        // hineinschreiben
        try {
            database.insert("favoriteDish", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before any other method, because it fills the database field that they all use.
     */
    public synchronized void open() {
        database = DatabaseManager.getInstance(context).openDatabase();
    }
}
