/*
 * Stores and queries appointment rows in the shared SQLite database: insert writes an Appointment
 * with its two times as "yyyy-MM-dd HH:mm:ss" text, and the search and find methods read rows back
 * through readAppointment. Callers call open first, which fetches the shared connection from
 * DatabaseManager into db, and release afterwards, which lowers that manager's open count; every
 * other public method uses db and fails while open has not been called. Because that time format
 * is fixed-width and zero-padded, string comparison and ordering on fromDate and toDate follow
 * chronological order, which the range queries rely on. Every method is synchronized on this DAO.
 */
package app.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.campusnet.models.Appointment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AppointmentDao {
    /**
     * Set by open; null until then.
     */
    private SQLiteDatabase db;
    private final Context context;

    public AppointmentDao(Context context) {
        this.context = context;
    }

    /**
     * Maps the current cursor row to a new Appointment by column name. A time that does not parse
     * is printed, and its calendar's year, month and day are set to 0, 0 (January) and 0, leaving
     * its time of day as it was. Any materialPresent value above 0 reads as true.
     */
    private synchronized Appointment readAppointment(Cursor cursor) {
        Appointment appointment = new Appointment();
        appointment.appointment_id = cursor.getString(cursor.getColumnIndex("appointmentId"));
        try {
            appointment.fromDate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex("fromDate"))));
        } catch (ParseException e) {
            e.printStackTrace();
            appointment.fromDate.set(0, 0, 0);
        }
        try {
            appointment.toDate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex("toDate"))));
        } catch (ParseException e) {
            e.printStackTrace();
            appointment.toDate.set(0, 0, 0);
        }
        appointment.instructor = cursor.getString(cursor.getColumnIndex("instructor"));
        boolean present = false;
        if (cursor.getInt(cursor.getColumnIndex("materialPresent")) > 0) {
            present = true;
        }
        appointment.materialPresent = present;
        appointment.name = cursor.getString(cursor.getColumnIndex("name"));
        appointment.nameShort = cursor.getString(cursor.getColumnIndex("nameShort"));
        appointment.room = cursor.getString(cursor.getColumnIndex("room"));
        appointment.typeName = cursor.getString(cursor.getColumnIndex("typeName"));
        return appointment;
    }

    public synchronized void release() {
        DatabaseManager.getInstance(this.context).release();
    }

    /**
     * Removes every appointment row; the table itself stays.
     */
    public synchronized void deleteAll() {
        this.db.delete("appointment", null, null);
    }

    /**
     * Matches names containing the given text anywhere, as the argument is wrapped in % on both
     * sides, so "math" matches "Applied Mathematics" because SQLite LIKE ignores ASCII case. A
     * null name applies no filter and returns every row. Results are ordered by start, end, name
     * and id, and an empty table gives an empty list.
     */
    public synchronized ArrayList<Appointment> searchByName(String name) {
        String[] selectionArgs;
        String selection = null;
        if (name != null) {
            selectionArgs = new String[]{"%" + name + "%"};
            selection = "name LIKE ?";
        } else {
            selectionArgs = null;
        }
        Cursor cursor = this.db.query("appointment", null, selection, selectionArgs, null, null, "fromDate, toDate, name, appointmentId");
        ArrayList<Appointment> appointments = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            appointments.add(readAppointment(cursor));
        }
        cursor.close();
        return appointments;
    }

    /**
     * Returns one Appointment per distinct fromDate value with only fromDate filled, so the list
     * carries start times rather than full appointments. Values that do not parse get the same 0,
     * 0, 0 date fallback as readAppointment.
     */
    public synchronized ArrayList<Appointment> listStartDates() {
        Cursor cursor = this.db.query(true, "appointment", new String[]{"fromDate"}, null, null, null, null, "fromDate, toDate, name, appointmentId", null);
        ArrayList<Appointment> appointments = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Appointment appointment = new Appointment();
            try {
                appointment.fromDate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(cursor.getColumnIndex("fromDate"))));
            } catch (ParseException e) {
                e.printStackTrace();
                appointment.fromDate.set(0, 0, 0);
            }
            appointments.add(appointment);
            cursor.moveToNext();
        }
        cursor.close();
        return appointments;
    }

    /**
     * appointmentId is UNIQUE in the schema, so at most one row matches; null is returned when
     * none does.
     */
    public synchronized Appointment findById(String appointmentId) {
        Cursor cursor = this.db.query("appointment", null, "appointmentId == ?", new String[]{appointmentId}, null, null, null);
        Appointment appointment = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            appointment = readAppointment(cursor);
        }
        cursor.close();
        return appointment;
    }

    /**
     * Returns null for a null date. The lower bound is the date's own time, not midnight, so a
     * date at 14:30 yields appointments starting from 14:30:00 through 23:59:59 of that day.
     */
    public synchronized ArrayList<Appointment> findByDate(Calendar date) {
        ArrayList<Appointment> appointments;
        if (date == null) {
            appointments = null;
        } else {
            Calendar endOfDay = Calendar.getInstance();
            // Only year, month and day are copied here; hour, minute and second are then forced to
            // 23:59:59, while the milliseconds stay from now but are dropped by the format.
            endOfDay.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            endOfDay.set(Calendar.HOUR_OF_DAY, 23);
            endOfDay.set(Calendar.MINUTE, 59);
            endOfDay.set(Calendar.SECOND, 59);
            Cursor cursor = this.db.query("appointment", null, "fromDate >= ? AND fromDate <= ?", new String[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime()), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endOfDay.getTime())}, null, null, "fromDate, toDate, name, appointmentId");
            appointments = new ArrayList<>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                appointments.add(readAppointment(cursor));
            }
            cursor.close();
        }
        return appointments;
    }

    /**
     * Period 0 selects appointments starting from now until 23:59:59 today, 1 from now until
     * 23:59:59 tomorrow, and 2 only the next appointment starting at or after now. Any other value
     * leaves selection, arguments and limit null and returns every row.
     */
    public synchronized ArrayList<Appointment> findByPeriod(int period) {
        Calendar today = Calendar.getInstance();
        Calendar rangeEnd = Calendar.getInstance();
        rangeEnd.set(Calendar.HOUR_OF_DAY, 23);
        rangeEnd.set(Calendar.MINUTE, 59);
        rangeEnd.set(Calendar.SECOND, 59);
        String selection = null;
        String[] selectionArgs = null;
        String limit = null;
        switch (period) {
            case 0:
                // Setting only the date fields keeps the 23:59:59 time set above, so the bound
                // stays at the end of today.
                rangeEnd.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                selection = "fromDate >= ? AND fromDate <= ?";
                selectionArgs = new String[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(today.getTime()), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rangeEnd.getTime())};
                break;
            case 1:
                rangeEnd.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                // Adding one day moves the bound to 23:59:59 tomorrow, with Calendar rolling over
                // month and year ends.
                rangeEnd.add(Calendar.DAY_OF_MONTH, 1);
                selection = "fromDate >= ? AND fromDate <= ?";
                selectionArgs = new String[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(today.getTime()), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rangeEnd.getTime())};
                break;
            case 2:
                selection = "fromDate >= ?";
                selectionArgs = new String[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(today.getTime())};
                // Combined with the fromDate ordering, a limit of one returns the earliest
                // upcoming appointment.
                limit = "1";
                break;
        }
        Cursor cursor = this.db.query("appointment", null, selection, selectionArgs, null, null, "fromDate, toDate, name, appointmentId", limit);
        ArrayList<Appointment> appointments = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            appointments.add(readAppointment(cursor));
        }
        cursor.close();
        return appointments;
    }

    /**
     * Counts appointments whose end time, not start time, lies between now and 23:59:59 today, so
     * one that began before now but ends later today is counted, while one ending before now is
     * not.
     */
    public synchronized int countToday() {
        Calendar today = Calendar.getInstance();
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        Cursor cursor = this.db.rawQuery("SELECT COUNT(*) FROM appointment WHERE toDate >= '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(today.getTime()) + "' AND toDate <= '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endOfDay.getTime()) + "'", null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Times are written in the same fixed format the queries compare against. A second appointment
     * with an existing appointmentId breaks the UNIQUE column, so SQLiteDatabase.insert stores no
     * row and returns -1; any exception that does escape is only printed.
     */
    public synchronized void insert(Appointment appointment) {
        ContentValues values = new ContentValues();
        values.put("appointmentId", appointment.appointment_id);
        values.put("fromDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(appointment.fromDate.getTime()));
        values.put("toDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(appointment.toDate.getTime()));
        values.put("instructor", appointment.instructor);
        values.put("materialPresent", appointment.materialPresent ? 1 : 0);
        values.put("name", appointment.name);
        values.put("nameShort", appointment.nameShort);
        values.put("room", appointment.room);
        values.put("typeName", appointment.typeName);
        try {
            this.db.insert("appointment", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call raises DatabaseManager's open count, so it is balanced by exactly one release; the
     * last release closes the connection this db field points to.
     */
    public synchronized void open() {
        this.db = DatabaseManager.getInstance(this.context).openDatabase();
    }
}
