/*
 * Maps NewsFeed models to rows of the newsFeed table and back, with readFeed as the row-to-model
 * step that every lookup shares. Flags are stored as integers 0 or 1, and lastUpdate as text in
 * the pattern yyyy-MM-dd HH:mm:ss, which readFeed parses and insert, update and createFeed format.
 * open must be called before any query, since db is null until then, and close returns the handle
 * to DatabaseManager. Single lookups that miss return null, and list methods return an empty list.
 */
package app.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.campusnet.models.NewsFeed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NewsFeedDao {

	private final Context context;
	private SQLiteDatabase db;

	public NewsFeedDao(Context context) {
		this.context = context;
	}

	/**
	 * Reads whatever row the cursor currently points at, so callers position it first.
	 */
	private synchronized NewsFeed readFeed(Cursor cursor) {
		NewsFeed newsFeed = new NewsFeed();

		newsFeed.id = cursor.getInt(cursor.getColumnIndex("id"));
		newsFeed.link = cursor.getString(cursor.getColumnIndex("link"));
		newsFeed.title = cursor.getString(cursor.getColumnIndex("title"));

		// Any nonzero value reads as true, not only 1.
		newsFeed.displayFeed = cursor.getInt(cursor.getColumnIndex("displayFeed")) != 0;
		newsFeed.officialFeed = cursor.getInt(cursor
				.getColumnIndex("officialFeed")) != 0;

		// If the stored text is missing or does not match the pattern, the error is printed and
		// the year, month and day fields are zeroed, so one bad row does not stop a whole list
		// from loading.
		try {
			newsFeed.lastUpdate
					.setTime((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
							.parse(cursor.getString(cursor
									.getColumnIndex("lastUpdate"))));
		} catch (Exception ex) {
			ex.printStackTrace();
			newsFeed.lastUpdate.set(0, 0, 0);
		}
		
		return newsFeed;
	}

	public synchronized void close() {
		
		DatabaseManager.getInstance(context).release();
	}

	public synchronized int countUnofficial() {
		Cursor cursor = db.rawQuery(
				"SELECT COUNT(*) FROM newsFeed WHERE officialFeed = 0", null);

		// COUNT(*) always yields exactly one row, so moveToFirst succeeds and an empty table gives
		// 0.
		cursor.moveToFirst();
		int result = cursor.getInt(0);
		cursor.close();

		return result;
	}

	public synchronized void deleteById(int id) {
		String where = "id = " + id;
		db.delete("newsFeed", where, null);
	}

	public synchronized NewsFeed getById(int id) {
		
		Cursor cursor = db.query(true, "newsFeed", null,
				"id = " + String.valueOf(id), null, null, null, null, null);

		NewsFeed newsFeed = null;
		// Without this check the no-match case returns null instead of reading an empty cursor.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			newsFeed = readFeed(cursor);
		}
		cursor.close();

		return newsFeed;
	}

	public synchronized NewsFeed getByLink(String link) {
		
		// The link is a bound argument, so it must equal the stored text exactly.
		Cursor cursor = db.query(true, "newsFeed", null, "link = ?",
				new String[] { String.valueOf(link) }, null, null, null, null);

		NewsFeed newsFeed = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			newsFeed = readFeed(cursor);
		}
		cursor.close();

		return newsFeed;
	}

	public synchronized ArrayList<NewsFeed> getAll() {
		
		// Official feeds (1) come before unofficial ones (0), and each group is alphabetical by
		// title.
		Cursor cursor = db.query(true, "newsFeed", null, null, null, null,
				null, "officialFeed DESC, title ASC", null);

		ArrayList<NewsFeed> data = new ArrayList<NewsFeed>();

		cursor.moveToFirst();
		while (!(cursor.isAfterLast())) {
			data.add(readFeed(cursor));
			cursor.moveToNext();
		}
		cursor.close();

		return data;
	}

	public synchronized ArrayList<NewsFeed> getDisplayed() {
		
		// No ORDER BY is given, so rows arrive in whatever order SQLite returns.
		Cursor cursor = db.query(true, "newsFeed", null, "displayFeed = 1",
				null, null, null, null, null);

		ArrayList<NewsFeed> data = new ArrayList<NewsFeed>();

		cursor.moveToFirst();
		while (!(cursor.isAfterLast())) {
			data.add(readFeed(cursor));
			cursor.moveToNext();
		}
		cursor.close();

		return data;
	}

	public synchronized ArrayList<NewsFeed> getOfficial() {
		
		Cursor cursor = db.query(true, "newsFeed", null, "officialFeed = 1",
				null, null, null, null, null);

		ArrayList<NewsFeed> data = new ArrayList<NewsFeed>();

		cursor.moveToFirst();
		while (!(cursor.isAfterLast())) {
			data.add(readFeed(cursor));
			cursor.moveToNext();
		}
		cursor.close();

		return data;
	}

	public synchronized void insert(NewsFeed newsFeed) {

		ContentValues values = new ContentValues();
		values.put("displayFeed", newsFeed.displayFeed ? 1 : 0);
		values.put(
				"lastUpdate",
				(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
						.format(newsFeed.lastUpdate.getTime()));
		values.put("link", newsFeed.link);
		values.put("officialFeed", newsFeed.officialFeed ? 1 : 0);
		values.put("title", newsFeed.title);

		try {
			db.insert("newsFeed", null, values);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void createFeed(String link, boolean isOfficial) {

		ContentValues values = new ContentValues();
		// A created feed starts out displayed and with an empty title.
		values.put("displayFeed", 1);
		values.put("link", link);
		// isOfficial goes in as a Boolean here, whereas insert and update convert the flag to 1 or
		// 0 themselves.
		values.put("officialFeed", isOfficial);
		values.put("title", "");

		Calendar calendar = Calendar.getInstance();
		// lastUpdate starts at a fixed instant rather than the current time.
		calendar.setTimeInMillis(978307200000L);
		
		values.put("lastUpdate",
				(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(calendar
						.getTimeInMillis()));

		try {
			db.insert("newsFeed", null, values);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void open() {
		
		db = DatabaseManager.getInstance(context).openDatabase();
	}

	/**
	 * The row is matched by id, so a changed link is stored too.
	 */
	public synchronized void update(NewsFeed newsFeed) {
		// All five columns are rewritten, so the model must carry every current value, not just
		// the one that changed.
		ContentValues values = new ContentValues();
		values.put("displayFeed", newsFeed.displayFeed ? 1 : 0);
		values.put(
				"lastUpdate",
				(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
						.format(newsFeed.lastUpdate.getTime()));
		values.put("link", newsFeed.link);
		values.put("officialFeed", newsFeed.officialFeed ? 1 : 0);
		values.put("title", newsFeed.title);

		String where = "id=?";
		db.update("newsFeed", values, where,
				new String[] { String.valueOf(newsFeed.id) });
	}
}
