/*
 * Stores and reads rows of the miscellaneous table through a database handle taken from
 * DatabaseManager. Each row holds one entry (entryName, entryOrder, entryText) together with its
 * section's name, order and uniqueID. open must run before clear, getAll or insert, because db
 * stays null until then, and close hands the handle back.
 */
package app.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.campusnet.models.Miscellaneous;

import java.util.ArrayList;

public class MiscellaneousDao {

	private final Context context;
	private SQLiteDatabase db;

	public MiscellaneousDao(Context context) {
		this.context = context;
		
	}

	public synchronized void close() {
		
		DatabaseManager.getInstance(context).release();
	}

	public synchronized void clear() {
		
		db.delete("miscellaneous", null, null);
		
	}
	
	public synchronized ArrayList<Miscellaneous> getAll() {
		
		// distinct=true drops identical rows; sections come out in sectionOrder, entries within a
		// section by entryOrder, and entryName then uniqueID break ties.
		Cursor cursor = db
				.query(true, "miscellaneous", null,
						null, null, null,
						null,
						"sectionOrder, entryOrder, entryName, uniqueID",
						null);
		
		ArrayList<Miscellaneous> data = new ArrayList<Miscellaneous>();

		// On an empty result isAfterLast is already true, so the loop is skipped and an empty list
		// is returned.
		cursor.moveToFirst();
		while (!(cursor.isAfterLast())) {
			Miscellaneous misc = new Miscellaneous();
			
			misc.name = cursor.getString(cursor.getColumnIndex("name"));
			// The model's order field receives the section order, not the entry order.
			misc.order = cursor.getInt(cursor.getColumnIndex("sectionOrder"));
			misc.uniqueID = cursor.getString(cursor.getColumnIndex("uniqueID"));
			
			misc.entryName = cursor.getString(cursor.getColumnIndex("entryName"));
			misc.entryOrder = cursor.getInt(cursor.getColumnIndex("entryOrder"));
			misc.entryText = cursor.getString(cursor.getColumnIndex("entryText"));
			
			data.add(misc);

			cursor.moveToNext();
		}
		cursor.close();
		
		return data;
	}
	
	public synchronized void insert(Miscellaneous data) {
		
		ContentValues values = new ContentValues();
		values.put("name", data.name);
		values.put("sectionOrder", data.order);
		values.put("uniqueID", data.uniqueID);
		values.put("entryName", data.entryName);
		values.put("entryOrder", data.entryOrder);
		values.put("entryText", data.entryText);
		
		try {
			db.insert("miscellaneous", null, values);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	public synchronized void open() {
		db = DatabaseManager.getInstance(context).openDatabase();

	}

}
