/*
 * Shares one writable SQLite connection among the DAOs: the first openDatabase opens it through
 * the helper, later calls reuse it, and release closes it once every open has been matched.
 * Transaction calls pass straight to that connection.
 */
package app.messages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private static DatabaseManager instance;
    private static CampusNetDbHelper mCampusNetDbHelper;
    private SQLiteDatabase mDatabase;
    // Number of open users; the database is closed when the last one releases it.
    private final AtomicInteger openCount = new AtomicInteger();

    /**
     * The helper is built from the first caller's context only; contexts passed later are ignored.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager();
            mCampusNetDbHelper = new CampusNetDbHelper(context);
        }
        return instance;
    }

    public void beginTransaction() {
        this.mDatabase.beginTransaction();
    }

    public synchronized void release() {
        if (this.openCount.decrementAndGet() == 0) {
            this.mDatabase.close();
        }
    }

    public synchronized void endTransaction() {
        this.mDatabase.endTransaction();
    }

    /**
     * A count of 1 after incrementing means no connection is held yet.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (this.openCount.incrementAndGet() == 1) {
            this.mDatabase = mCampusNetDbHelper.getWritableDatabase();
        }
        return this.mDatabase;
    }

    public synchronized void setTransactionSuccessful() {
        this.mDatabase.setTransactionSuccessful();
    }
}
