/*
 * Stores messages in the message table and reads them back by folder, by id, by search text or as
 * unread counts. After open() gets the database from DatabaseManager, each method works on it
 * until close() hands it back. Times are written as yyyy-MM-dd HH:mm:ss text, so text order equals
 * time order for sorting and for the comparison in getUnreadCountSince. A boolean resource decides
 * whether messages whose sender is System are left out of lists and counts.
 */
package app.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.campusnet.models.Message;
import de.dorsatro.campusnet.tuda.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Datenbankzugriffsobjekt für Nachrichten.
 */
public class MessageDao {
    private final Context context;
    /**
     * Null until open() runs, so every other method throws NullPointerException if it is called
     * first.
     */
    private SQLiteDatabase database;

    public MessageDao(Context context) {
        this.context = context;
    }

    /**
     * Reads the row the cursor is on without moving the cursor. unread is stored as 1 or 0, and
     * any positive value becomes true.
     */
    private synchronized Message readMessage(Cursor cursor) {

        // Datum auslesen
        String dateAndTimeString = cursor.getString(cursor.getColumnIndex("dateAndTime"));
        // The pattern stops at minutes, and parse ignores the seconds that insertMessage writes,
        // so read times have zero seconds. If parsing fails, the time stays at the moment of the
        // call.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar dateAndTime = Calendar.getInstance();
        try {
            dateAndTime.setTime(df.parse(dateAndTimeString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Message entry = new Message();
        entry.messageId = cursor.getString(cursor.getColumnIndex("messageId"));
        entry.folder = cursor.getString(cursor.getColumnIndex("folder"));
        entry.unread = cursor.getInt(cursor.getColumnIndex("unread")) > 0;
        entry.personFromId = cursor.getString(cursor.getColumnIndex("personFromId"));
        entry.personFrom = cursor.getString(cursor.getColumnIndex("personFrom"));
        entry.personToId = cursor.getString(cursor.getColumnIndex("personToId"));
        entry.personTo = cursor.getString(cursor.getColumnIndex("personTo"));
        entry.dateAndTime = dateAndTime;
        entry.subject = cursor.getString(cursor.getColumnIndex("subject"));
        entry.body = cursor.getString(cursor.getColumnIndex("body"));

        return entry;
    }

    public synchronized void close() {
        DatabaseManager.getInstance(context).release();
    }

    public synchronized void deleteAll() {
        database.delete("message", null, null);
    }

    public synchronized void deleteMessage(String messageId) {
        String where = "messageId = ?";
        database.delete("message", where, new String[]{messageId});
    }

    public synchronized Message getMessageById(String messageId) {

        // "==" is SQLite's equality operator, the same as "=". The first matching row is returned,
        // or null when no row matches.
        Cursor cursor = database.query("message", null, "messageId == ?", new String[]{messageId}, null, null, null);

        Message message = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            message = readMessage(cursor);
        }
        cursor.close();
        return message;
    }

    /**
     * Gibt alle Nachrichten zu einem Ordner zurück und lässt optional nach Text filtern.
     *
     * @param folder         Ordner
     * @param phraseToSearch Text, nach dem gefiltert werden soll. Ist dieser Text <code>null</code>,
     *                       wird ohne Filter gesucht.
     * @return Nachrichten
     */
    public synchronized ArrayList<Message> getMessages(String folder, String phraseToSearch) {

        String removeSystemMessages = "";

        // The extra condition uses a literal instead of a placeholder, so appending it after the
        // main condition keeps the args array in step with the placeholders.
        if (context.getResources().getBoolean(R.bool.university_remove_system_messages))
            removeSystemMessages = " AND personFrom != \'System\'";

        Cursor cursor;
        String condition;
        String[] args;

        if (phraseToSearch == null) {
            condition = "folder = ?";
            args = new String[]{folder};
        } else {
            // The phrase is bound twice, once for body and once for subject. For example, "exam"
            // becomes "%exam%" in both, so a match in either field counts.
            args = new String[]{folder, "%" + phraseToSearch + "%", "%" + phraseToSearch + "%"};
            condition = "folder = ? AND (body LIKE ? OR subject LIKE ?)";
        }

        // Newest first. subject and messageId break ties, so messages with the same time come in a
        // fixed order.
        cursor = database
                .query("message", null, condition + removeSystemMessages, args, null, null, "dateAndTime DESC, subject, messageId");

        ArrayList<Message> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(readMessage(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Gibt die Anzahl der ungelesenen Nachrichten im Posteingang, die seit einem bestimmten Zeitpunkt erhalten wurden, zurück.
     *
     * @param sinceTime Millisekunden seit 1970
     * @return Anzahl
     */
    public synchronized int getUnreadCountSince(long sinceTime) {
        String removeSystemMessages = "";

        if (context.getResources().getBoolean(R.bool.university_remove_system_messages))
            removeSystemMessages = " AND personFrom != \'System\'";

        // format accepts the millisecond count as a Number and renders it in the default time
        // zone, the same form that insertMessage uses for dateAndTime.
        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sinceTime);
        // datetime() returns text in the same yyyy-MM-dd HH:mm:ss form, so >= compares text in an
        // order that matches time order.
        String sql = "SELECT COUNT(*) FROM message WHERE folder = 'inbox' AND dateAndTime >= datetime('"
                + dateString + "') AND unread = 1 " + removeSystemMessages;
        Cursor cursor = database.rawQuery(sql, null);
        // COUNT(*) always yields exactly one row, so reading column 0 is valid even when no
        // message matches; the result is then 0.
        cursor.moveToFirst();
        int anz = cursor.getInt(0);
        cursor.close();
        return anz;
    }

    /**
     * Gibt die Anzahl an ungelesenen Nachrichten zurück.
     *
     * @return Anzahl
     */
    public synchronized int getUnreadCount() {
        String removeSystemMessages = "";

        if (context.getResources().getBoolean(R.bool.university_remove_system_messages))
            removeSystemMessages = " AND personFrom != \'System\'";

        // Counts only inbox messages with unread = 1, whatever their arrival time.
        String sql = "SELECT COUNT(*) FROM message WHERE folder = 'inbox' AND unread = 1"+removeSystemMessages;
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        int anz = cursor.getInt(0);
        cursor.close();
        return anz;
    }

    public synchronized void insertMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("messageId", message.messageId);
        values.put("folder", message.folder);
        values.put("unread", message.unread ? 1 : 0);
        values.put("personFrom", message.personFrom);
        values.put("personTo", message.personTo);
        values.put("personFromId", message.personFromId);
        values.put("personToId", message.personToId);
        // dateAndTime must be set here. The seconds written are dropped again when readMessage
        // parses the value.
        values.put("dateAndTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(message.dateAndTime.getTime()));
        values.put("subject", message.subject);
        values.put("body", message.body);

        // hineinschreiben
        try {
            database.insert("message", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void open() {
        database = DatabaseManager.getInstance(context).openDatabase();
    }

    /**
     * Writes an integer into the named column of one message. For example, fieldName "unread" with
     * value 0 makes readMessage return unread as false.
     */
    public synchronized void updateField(String messageId, String fieldName, int value) {
        String sql = "UPDATE message SET " + fieldName + " = " + Integer.toString(value) + " WHERE messageId = ?";
        database.execSQL(sql, new Object[]{messageId});
    }
}
