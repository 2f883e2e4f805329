/*
 * Stores and reads course events in the event table of the shared SQLite database, mapping each
 * row to an Event through readEvent. open fetches the shared connection from DatabaseManager and
 * release gives it back, and every query or insert in between uses the db field. search filters by
 * semester or by name and, when the stored actorType is "STD" or missing, hides events without
 * acceptedStatus 1. Flags are stored as integers and read back as true when above zero.
 */
package app.messages;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.campusnet.models.Event;

import java.util.ArrayList;

public class EventDao {
    private SQLiteDatabase db;
    private final Context context;
    /**
     * Read by search for the actorType setting.
     */
    private final SharedPreferences prefs;

    public EventDao(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("campusNet", Context.MODE_PRIVATE);
    }

    /**
     * Copies each column of the current row into a new Event; creditPoints is read as a float, and
     * infoPresent, listener, materialPresent and smallGroups become true for any value above 0.
     */
    private synchronized Event readEvent(Cursor cursor) {
        Event event = new Event();
        event.eventId = cursor.getString(cursor.getColumnIndex("eventId"));
        event.courseDataId = cursor.getString(cursor.getColumnIndex("courseDataId"));
        event.semesterId = cursor.getString(cursor.getColumnIndex("semesterId"));
        event.semesterName = cursor.getString(cursor.getColumnIndex("semesterName"));
        event.acceptedStatus = cursor.getInt(cursor.getColumnIndex("acceptedStatus"));
        event.category = cursor.getString(cursor.getColumnIndex("category"));
        event.creditPoints = cursor.getFloat(cursor.getColumnIndex("creditPoints"));
        event.facultyName = cursor.getString(cursor.getColumnIndex("facultyName"));
        event.hoursPerWeek = cursor.getInt(cursor.getColumnIndex("hoursPerWeek"));
        event.infoPresent = cursor.getInt(cursor.getColumnIndex("infoPresent")) > 0;
        event.instructor = cursor.getString(cursor.getColumnIndex("instructor"));
        event.language = cursor.getString(cursor.getColumnIndex("language"));
        event.listener = cursor.getInt(cursor.getColumnIndex("listener")) > 0;
        event.materialPresent = cursor.getInt(cursor.getColumnIndex("materialPresent")) > 0;
        event.maxStudents = cursor.getInt(cursor.getColumnIndex("maxStudents"));
        event.moduleName = cursor.getString(cursor.getColumnIndex("moduleName"));
        event.moduleNumber = cursor.getString(cursor.getColumnIndex("moduleNumber"));
        event.name = cursor.getString(cursor.getColumnIndex("name"));
        event.number = cursor.getString(cursor.getColumnIndex("number"));
        event.smallGroups = cursor.getInt(cursor.getColumnIndex("smallGroups")) > 0;
        event.smallGroupsMasterName = cursor.getString(cursor.getColumnIndex("smallGroupsMasterName"));
        event.type = cursor.getString(cursor.getColumnIndex("type"));
        return event;
    }

    public synchronized void release() {
        DatabaseManager.getInstance(this.context).release();
    }

    public synchronized void deleteAll() {
        this.db.delete("event", null, null);
    }

    /**
     * Only one filter is used: a non-null semesterName wins and needle is then ignored; with both
     * null only the role check below can filter. needle is wrapped in % so it matches anywhere in
     * the name.
     */
    public synchronized ArrayList<Event> search(String semesterName, String needle) {
        String selection = null;
        String[] selectionArgs = null;
        if (semesterName != null) {
            selection = "semesterName = ?";
            selectionArgs = new String[]{semesterName};
        } else if (needle != null) {
            selection = "name LIKE ?";
            selectionArgs = new String[]{"%" + needle + "%"};
        }
        // Students only see events they have been accepted to.
        if (this.prefs.getString("actorType", "STD").equals("STD")) {
            if (selection == null || selection.length() == 0) {
                selection = "acceptedStatus = 1";
            } else {
                selection = selection + " AND acceptedStatus = 1";
            }
        }
        // Sorted by semesterId descending as stored, then by group master name, group flag, name
        // and courseDataId.
        Cursor cursor = this.db.query("event", null, selection, selectionArgs, null, null, "semesterId DESC, smallGroupsMasterName, smallGroups, name, courseDataId");
        ArrayList<Event> events = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            events.add(readEvent(cursor));
        }
        cursor.close();
        return events;
    }

    /**
     * courseDataId is UNIQUE, so at most one row matches; null is returned when none does.
     */
    public synchronized Event findByCourseDataId(String courseDataId) {
        Cursor cursor = this.db.query("event", null, "courseDataId == ?", new String[]{courseDataId}, null, null, null);
        Event event = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            event = readEvent(cursor);
        }
        cursor.close();
        return event;
    }

    /**
     * DISTINCT applies to (semesterId, semesterName) pairs ordered by semesterId descending; only
     * names are returned, so one name stored under two ids appears twice.
     */
    public synchronized ArrayList<String> listSemesterNames() {
        ArrayList<String> semesterNames = new ArrayList<>();
        Cursor cursor = this.db.query(true, "event", new String[]{"semesterId", "semesterName"}, null, null, null, null, "semesterId DESC", null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            semesterNames.add(cursor.getString(cursor.getColumnIndex("semesterName")));
        }
        cursor.close();
        return semesterNames;
    }

    /**
     * A repeated courseDataId breaks the UNIQUE column, so SQLiteDatabase.insert stores nothing
     * and returns -1; exceptions that escape are printed and not rethrown.
     */
    public synchronized void insert(Event event) {
        ContentValues values = new ContentValues();
        values.put("eventId", event.eventId);
        values.put("courseDataId", event.courseDataId);
        values.put("semesterId", event.semesterId);
        values.put("semesterName", event.semesterName);
        values.put("acceptedStatus", event.acceptedStatus);
        values.put("category", event.category);
        values.put("creditPoints", event.creditPoints);
        values.put("facultyName", event.facultyName);
        values.put("hoursPerWeek", event.hoursPerWeek);
        values.put("infoPresent", event.infoPresent ? 1 : 0);
        values.put("instructor", event.instructor);
        values.put("language", event.language);
        values.put("listener", event.listener ? 1 : 0);
        values.put("materialPresent", event.materialPresent ? 1 : 0);
        values.put("maxStudents", event.maxStudents);
        values.put("moduleName", event.moduleName);
        values.put("moduleNumber", event.moduleNumber);
        values.put("name", event.name);
        values.put("number", event.number);
        values.put("smallGroups", event.smallGroups);
        values.put("smallGroupsMasterName", event.smallGroupsMasterName);
        values.put("type", event.type);
        try {
            this.db.insert("event", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must come before any call that touches db, and each call is paired with one release.
     */
    public synchronized void open() {
        this.db = DatabaseManager.getInstance(this.context).openDatabase();
    }
}
