/*
 * Persists NewsItem rows of the newsItem table, each tied to a feed through newsFeedId, and turns
 * rows back into models through readItem. Queries that depend on a feed's flags join with
 * newsFeed: getFiltered picks items by the feed's official and display flags, and countUnread
 * counts unread items of displayed feeds. Dates are stored as yyyy-MM-dd HH:mm:ss text, which
 * sorts in time order because each field is zero-padded and the most significant comes first. open
 * must precede every other call.
 */
package app.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.campusnet.models.NewsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NewsItemDao {

	private final Context context;
	private SQLiteDatabase db;

	public NewsItemDao(Context context) {
		this.context = context;
	}

	private synchronized NewsItem readItem(Cursor cursor) {
		
		NewsItem newsItem = new NewsItem();
		
		// In getFiltered's join only newsItem.* and an aliased feed title are selected, so id and
		// title here are the item's own.
		newsItem.id = cursor.getInt(cursor.getColumnIndex("id"));

		newsItem.title = cursor.getString(cursor.getColumnIndex("title"));
		newsItem.link = cursor.getString(cursor.getColumnIndex("link"));
		newsItem.content = cursor.getString(cursor.getColumnIndex("content"));
		newsItem.strippedContent = cursor.getString(cursor.getColumnIndex("strippedContent"));

		newsItem.read = cursor.getInt(cursor.getColumnIndex("read")) != 0;
		newsItem.newsFeedId = cursor.getInt(cursor.getColumnIndex("newsFeedId"));

		try {
			newsItem.date.setTime((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
					.parse(cursor.getString(cursor.getColumnIndex("date"))));
		} catch (Exception e) {
			e.printStackTrace();
			// An unparsable or missing date is printed and the year, month and day fields are
			// zeroed, keeping the item in the result.
			newsItem.date.set(0, 0, 0);
		}

		return newsItem;
	}
	
	public synchronized void close() {
		
		DatabaseManager.getInstance(context).release();
	}
	
	public synchronized void deleteById(int id) {
		String where = "id = " + id;
		db.delete("newsItem", where, null);
	}

	/**
	 * Removes all items of one feed; the feed row itself is left in place.
	 */
	public synchronized void deleteByFeedId(int newsFeedId) {
		String where = "newsFeedId = " + newsFeedId;
		db.delete("newsItem", where, null);
	}

	public synchronized ArrayList<NewsItem> getFiltered(boolean official,
			boolean display) {
		
		// rawQuery takes its arguments as strings, so each flag is passed as the text 1 or 0;
		// items come newest first, then by title and link.
		Cursor cursor = db
				.rawQuery(
						"SELECT newsItem.*, newsFeed.title AS 'newsFeedTitle' "
								+ "FROM newsItem JOIN newsFeed ON newsFeedId = newsFeed.id "
								+ "WHERE officialFeed = ? AND displayFeed = ? "
								+ "ORDER BY date DESC, title, link",
						new String[] { "" + (official ? 1 : 0),
								"" + (display ? 1 : 0) });

		ArrayList<NewsItem> data = new ArrayList<NewsItem>();
		
		if(cursor != null) {
			cursor.moveToFirst();
			while (!(cursor.isAfterLast())) {
				data.add(readItem(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}

		return data;
	}

	public synchronized ArrayList<NewsItem> getByFeedId(int newsFeedId) {
		
		Cursor cursor = db.query(true, "newsItem", null, "newsFeedId = "
				+ newsFeedId, null, null, null, null, null);

		ArrayList<NewsItem> data = new ArrayList<NewsItem>();

		cursor.moveToFirst();
		while (!(cursor.isAfterLast())) {
			data.add(readItem(cursor));
			cursor.moveToNext();
		}
		cursor.close();

		return data;
	}

	public synchronized int countUnread() {
		// COUNT(read) over rows already filtered to read = 0 counts each unread item of a
		// displayed feed, and one row comes back even when nothing matches.
		Cursor cursor = db
				.rawQuery(
						"SELECT COUNT(read) FROM newsItem JOIN newsFeed ON newsFeedId = newsFeed.id "
								+ "WHERE newsFeed.displayFeed = 1 AND read = 0",
						new String[] {});
		
		cursor.moveToFirst();
		int result = cursor.getInt(0);
		cursor.close();
		
		return result;
	}

	public synchronized void insert(NewsItem item) {

		ContentValues values = new ContentValues();
		values.put("title", item.title);
		values.put("link", item.link);
		values.put("content", item.content);
		values.put("strippedContent", item.strippedContent);
		values.put("read", item.read ? 1 : 0);
		values.put("date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
				.format(item.date.getTime()));
		values.put("newsFeedId", item.newsFeedId);

		try {
			db.insert("newsItem", null, values);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public synchronized void open() {
		
		db = DatabaseManager.getInstance(context).openDatabase();
	}
	
	public synchronized void update(NewsItem item) {
		ContentValues values = new ContentValues();
		values.put("title", item.title);
		values.put("link", item.link);
		values.put("content", item.content);
		values.put("strippedContent", item.strippedContent);
		values.put("read", item.read ? 1 : 0);
		values.put("date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
				.format(item.date.getTime()));
		values.put("newsFeedId", item.newsFeedId);

		// Rows are matched by id, so every other column, newsFeedId included, is replaced from the
		// model.
		String where = "id = " + item.id;
		db.update("newsItem", values, where, null);
	}
}
