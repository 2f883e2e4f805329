/*
 * Keeps exam records in the exam table of the shared database and maps rows to Exam objects and
 * back. open() gets the database from DatabaseManager and must come before the other calls, and
 * close() hands it back. Dates are stored as yyyy-MM-dd HH:mm:ss text, and an empty string means
 * no date. readExam, used by both methods that return exams, turns that text back into a Calendar
 * or null.
 */
package app.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.campusnet.models.Exam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Datenbankzugriffsobjekt für Prüfungen.
 */
public class ExamDao {
    /**
     * Null until open() runs, so every other method throws NullPointerException if it is called
     * first.
     */
    private SQLiteDatabase database;
    private final Context context;

    public ExamDao(Context context) {
        this.context = context;
    }

    /**
     * Reads the row the cursor is on without moving the cursor, so callers position it first.
     * Missing or unparsable date text leaves the date unset instead of failing the whole row.
     */
    private synchronized Exam readExam(Cursor cursor) {
        Exam entry = new Exam();
        entry.examId = cursor.getString(cursor.getColumnIndex("examId"));
        entry.semesterId = cursor.getString(cursor.getColumnIndex("semesterId"));
        entry.statusSystem = cursor.getInt(cursor.getColumnIndex("statusSystem"));
        entry.context = cursor.getString(cursor.getColumnIndex("context"));
        entry.contextType = cursor.getString(cursor.getColumnIndex("contextType"));
        entry.grade = cursor.getFloat(cursor.getColumnIndex("grade"));
        entry.gradeDescription = cursor.getString(cursor.getColumnIndex("gradeDescription"));
        entry.instructor = cursor.getString(cursor.getColumnIndex("instructor"));
        entry.name = cursor.getString(cursor.getColumnIndex("name"));
        entry.semesterName = cursor.getString(cursor.getColumnIndex("semesterName"));
        entry.status = cursor.getString(cursor.getColumnIndex("status"));
        entry.subject = cursor.getString(cursor.getColumnIndex("subject"));
        entry.attempt = cursor.getInt(cursor.getColumnIndex("attempt"));
        entry.participants = cursor.getInt(cursor.getColumnIndex("participants"));
        try {
            // insertExam writes an empty string when there is no date, so this check covers that
            // case as well as a null column.
            String dateText = cursor.getString(cursor.getColumnIndex("date"));
            if (dateText != null && dateText.length() > 0) {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                c.setTime(sdf.parse(dateText));
                entry.date = c;
            } else {
                entry.dueDate = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            entry.date = null;
        }
        try {
            // Has its own try, so a bad due date does not discard a date that parsed correctly.
            String dateText = cursor.getString(cursor.getColumnIndex("dueDate"));
            if (dateText != null && dateText.length() > 0) {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                c.setTime(sdf.parse(dateText));
                entry.dueDate = c;
            } else {
                entry.dueDate = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            entry.dueDate = null;
        }
        return entry;
    }

    public synchronized void close() {
        DatabaseManager.getInstance(context).release();
    }

    /**
     * Clears the whole exam table across all semesters.
     */
    public synchronized void deleteAll() {
        database.delete("exam", null, null);
    }

    /**
     * The semester name wins when both filters are given. The context filter is used only when the
     * semester name is null, and when both are null every exam is returned.
     */
    public synchronized ArrayList<Exam> getExams(String selectedSemesterName, String selectedContextName) {
        Cursor cursor;
        String whereCondition = null;
        String[] whereParameter = null;
        if(selectedSemesterName != null){
            whereCondition = "semesterName = ?";
            whereParameter = new String[1];
            whereParameter[0] = selectedSemesterName;
        }else if(selectedContextName != null){
            whereCondition = "context LIKE ?";
            whereParameter = new String[1];
            // Turns the text into a substring pattern, so "Math" becomes "%Math%" and matches any
            // context that contains it.
            whereParameter[0] = "%" + selectedContextName + "%";
        }

        // Newest semester id first, then grouped by context and name, with examId as the final tie
        // breaker so the order is fixed.
        cursor = database.query("exam", null, whereCondition, whereParameter, null, null, "semesterId DESC, context, name, examId");

        ArrayList<Exam> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(readExam(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the first row whose examId matches, or null when no row matches.
     */
    public synchronized Exam getExamById(String examId) {
        Cursor cursor = database.query(true, "exam", null, "examId = ?", new String[]{String.valueOf(examId)}, null, null, null, null);

        Exam exam = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            exam = readExam(cursor);
        }
        cursor.close();
        return exam;
    }

    public synchronized ArrayList<String> getSemesterNames() {
        ArrayList<String> list = new ArrayList<>();
        // The distinct flag works on the (semesterId, semesterName) pair, so each semester is
        // listed once, highest id first. A name shared by two ids would be listed twice.
        Cursor cursor = database.query(true, "exam", new String[]{"semesterId", "semesterName"}, null, null, null, null, "semesterId DESC", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursor.getString(cursor.getColumnIndex("semesterName")));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Null dates are stored as empty strings rather than SQL NULL. readExam treats both as no
     * date.
     */
    public synchronized void insertExam(Exam exam) {
        ContentValues values = new ContentValues();
        values.put("examId", exam.examId);
        values.put("context", exam.context);
        values.put("contextType", exam.contextType);
        values.put("date", exam.date != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(exam.date.getTime()) : "");
        values.put("dueDate", exam.dueDate != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(exam.dueDate.getTime()) : "");
        values.put("grade", exam.grade);
        values.put("gradeDescription", exam.gradeDescription);
        values.put("instructor", exam.instructor);
        values.put("name", exam.name);
        values.put("semesterId", exam.semesterId);
        values.put("semesterName", exam.semesterName);
        values.put("status", exam.status);
        values.put("statusSystem", exam.statusSystem);
        values.put("subject", exam.subject);
        values.put("attempt", exam.attempt);
        values.put("participants", exam.participants);

        // hineinschreiben
        try {
            // A failed insert shows up only as insert's return value or a logged exception.
            // Nothing is thrown to the caller.
            database.insert("exam", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void open() {
        database = DatabaseManager.getInstance(context).openDatabase();
    }
}
