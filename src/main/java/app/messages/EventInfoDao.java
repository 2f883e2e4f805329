/*
 * Keeps subject and description entries per event in the eventInfo table, with open and release
 * bracketing use of the shared connection from DatabaseManager. The table has no UNIQUE column, so
 * inserting the same entry twice stores two rows; deleteByEventId removes every entry of one
 * event.
 */
package app.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.campusnet.models.EventInfo;

import java.util.ArrayList;

public class EventInfoDao {
    private SQLiteDatabase db;
    private final Context context;

    public EventInfoDao(Context context) {
        this.context = context;
    }

    private synchronized EventInfo readEventInfo(Cursor cursor) {
        EventInfo eventInfo = new EventInfo();
        eventInfo.eventId = cursor.getString(cursor.getColumnIndex("eventId"));
        eventInfo.strSubject = cursor.getString(cursor.getColumnIndex("subject"));
        eventInfo.strDescription = cursor.getString(cursor.getColumnIndex("description"));
        return eventInfo;
    }

    public synchronized void release() {
        DatabaseManager.getInstance(this.context).release();
    }

    public synchronized void deleteByEventId(String eventId) {
        this.db.delete("eventInfo", "eventId = ?", new String[]{eventId});
    }

    /**
     * Entries come back sorted by subject, and an event without entries gives an empty list.
     */
    public synchronized ArrayList<EventInfo> findByEventId(String eventId) {
        // A null id matches nothing, as comparing with NULL never does.
        String selection = eventId != null ? "eventId = ?" : "eventId = NULL";
        String[] selectionArgs = eventId != null ? new String[]{eventId} : null;
        Cursor cursor = this.db.query("eventInfo", null, selection, selectionArgs, null, null, "subject");
        ArrayList<EventInfo> eventInfos = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            eventInfos.add(readEventInfo(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return eventInfos;
    }

    public synchronized void insert(EventInfo eventInfo) {
        ContentValues values = new ContentValues();
        values.put("eventId", eventInfo.eventId);
        values.put("subject", eventInfo.strSubject);
        values.put("description", eventInfo.strDescription);
        try {
            // On failure the exception is printed and the entry is not stored, with nothing
            // reported to the caller.
            this.db.insert("eventInfo", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void open() {
        this.db = DatabaseManager.getInstance(this.context).openDatabase();
    }
}
