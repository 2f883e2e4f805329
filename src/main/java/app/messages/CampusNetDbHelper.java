/*
 * Defines the schema of the app's SQLite file "campusNetDB.db" at version 6 for SQLiteOpenHelper,
 * which calls onCreate when the file is new and onUpgrade when it was written by a lower version.
 * An upgrade does no migration: it logs, clears the last-update markers in the "campusNet"
 * preferences, drops every table and rebuilds the schema through onCreate, so all stored rows are
 * lost.
 */
package app.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.background.DiagnosticLog;

import java.util.Map;

class CampusNetDbHelper extends SQLiteOpenHelper {
    private final Context context;

    public CampusNetDbHelper(Context context) {
        // Raising this version number is what makes SQLiteOpenHelper run onUpgrade on existing
        // files; the null factory gives default cursors.
        super(context, "campusNetDB.db", null, 6);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Thirteen tables are created in one pass. Columns marked UNIQUE (appointmentId, examId,
        // courseDataId, materialId and the newsFeed link) make an insert of a repeated key fail
        // instead of adding a second row, while tables such as message and eventInfo accept
        // duplicates.
        db.execSQL("Create table message ( id integer primary key autoincrement, messageId text, folder text, unread boolean, personFromId text, personFrom text, personToId text, personTo text, dateAndTime datetime, subject text, body text);");
        db.execSQL("Create table appointment ( id integer primary key autoincrement, appointmentId text UNIQUE, fromDate datetime, toDate datetime, instructor text, materialPresent boolean, name text, nameShort text, room text, typeName text);");
        db.execSQL("Create table exam ( id integer primary key autoincrement, examId text UNIQUE, context text, contextType text, date datetime, dueDate datetime, grade float, gradeDescription text, instructor text, name text, semesterId text, semesterName text, status text, statusSystem int, subject text, attempt int, participants int);");
        db.execSQL("Create table event ( id integer primary key autoincrement, eventId text, courseDataId text UNIQUE, semesterId text, semesterName text, acceptedStatus int, category text, creditPoints float, facultyName text, hoursPerWeek int, infoPresent int, instructor text, language text, listener int, materialPresent int, maxStudents int, moduleName text, moduleNumber text, name text, number text, smallGroups int, smallGroupsMasterName text, type text);");
        db.execSQL("Create table eventInfo ( id integer primary key autoincrement, eventId text, subject text, description text);");
        db.execSQL("Create table material ( id integer primary key autoincrement, materialId text UNIQUE, referenceObjectID text, referenceObjectType text, filename text, pathAndFilename text, category text, subject text, link text, description text);");
        db.execSQL("Create table newsFeed ( id integer primary key autoincrement, link text UNIQUE,title text,lastUpdate datetime,displayFeed int,officialFeed int);");
        db.execSQL("Create table newsItem ( id integer primary key autoincrement, title text,link text,content text,strippedContent text,read int,date datetime,newsFeedId int);");
        db.execSQL("CREATE TABLE canteen ( id integer primary key autoincrement, city text, latitude double, longitude double, name text, canteenId int, photo text, street text, website text, zipcode text, businessHours text, menuURL text );");
        db.execSQL("CREATE TABLE dish ( id integer primary key autoincrement, dishId int, canteenId int, category text, day datetime, name text, photo text, priceGuest text, priceOfficial text, priceStudent text, additivesGroupId int, additiveIds text );");
        db.execSQL("CREATE TABLE additive ( id integer primary key autoincrement, additiveId text, groupId int, icon text, name text );");
        db.execSQL("CREATE TABLE favoriteDish ( id integer primary key autoincrement, name text );");
        db.execSQL("CREATE TABLE miscellaneous ( id integer primary key autoincrement, uniqueID int, name text, sectionOrder int, entryName text, entryOrder int, entryText text );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The versions and the coming data loss are logged before anything is removed.
        DiagnosticLog.logInfoDetail("DataBaseVersion", "Upgrading database from version " + oldVersion + " to " + newVersion + " which will destroy all old data.");
        SharedPreferences settings = this.context.getSharedPreferences("campusNet", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        // Every preference key containing "_Last_Update" is removed, so no stored last-update
        // marker outlives the rows it referred to; apply writes the change asynchronously.
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            if (entry.getKey().contains("_Last_Update")) {
                settingsEditor.remove(entry.getKey());
            }
        }
        settingsEditor.apply();
        // The drop list names the same thirteen tables onCreate makes, and IF EXISTS lets a file
        // lacking some of them upgrade without error. A table added to onCreate also needs a drop
        // here, or the recreate fails because the table already exists.
        db.execSQL("DROP TABLE IF EXISTS message");
        db.execSQL("DROP TABLE IF EXISTS appointment");
        db.execSQL("DROP TABLE IF EXISTS exam");
        db.execSQL("DROP TABLE IF EXISTS event");
        db.execSQL("DROP TABLE IF EXISTS eventInfo");
        db.execSQL("DROP TABLE IF EXISTS material");
        db.execSQL("DROP TABLE IF EXISTS newsFeed");
        db.execSQL("DROP TABLE IF EXISTS newsItem");
        db.execSQL("DROP TABLE IF EXISTS canteen");
        db.execSQL("DROP TABLE IF EXISTS dish");
        db.execSQL("DROP TABLE IF EXISTS additive");
        db.execSQL("DROP TABLE IF EXISTS favoriteDish");
        db.execSQL("DROP TABLE IF EXISTS miscellaneous");
        // SQLiteOpenHelper runs onUpgrade inside a transaction, so the drops and this recreate
        // commit together.
        onCreate(db);
    }
}
