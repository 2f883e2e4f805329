/*
 * Keeps material entries in the material table, each linked to a reference object by an id and a
 * type. open() must run before the other calls, and close() hands the database back to
 * DatabaseManager. readMaterial maps a row to a Material for both queries. updateMaterial rewrites
 * an existing row by materialId and keeps a stored file path when the new one is empty.
 */
package app.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dorsatro.campusnet.models.Material;

import java.util.ArrayList;

/**
 * Datenbankzugriffsobjekt für Materialien.
 */

public class MaterialDao {
    private final Context context;
    /**
     * Null until open() runs, so every other method throws NullPointerException if it is called
     * first.
     */
    private SQLiteDatabase database;

    public MaterialDao(Context context) {
        this.context = context;
    }

    /**
     * Reads the row the cursor is on without moving the cursor.
     */
    private synchronized Material readMaterial(Cursor cursor) {

        Material entry = new Material();

        entry.materialId = cursor.getString(cursor.getColumnIndex("materialId"));
        entry.description = cursor.getString(cursor.getColumnIndex("description"));
        entry.filename = cursor.getString(cursor.getColumnIndex("filename"));
        entry.pathAndFilename = cursor.getString(cursor.getColumnIndex("pathAndFilename"));
        entry.category = cursor.getString(cursor.getColumnIndex("category"));
        entry.subject = cursor.getString(cursor.getColumnIndex("subject"));
        entry.link = cursor.getString(cursor.getColumnIndex("link"));
        entry.referenceObjectID = cursor.getString(cursor.getColumnIndex("referenceObjectID"));
        entry.referenceObjectType = cursor.getString(cursor.getColumnIndex("referenceObjectType"));

        return entry;
    }

    public synchronized void close() {
        DatabaseManager.getInstance(context).release();
    }

    /**
     * Removes the row with this id. An unknown id deletes nothing.
     */
    public synchronized void deleteMaterial(String materialId) {
        database.delete("material", "materialId = ?", new String[]{materialId});
    }

    public synchronized ArrayList<Material> getMaterials(String referenceObjectID, String referenceObjectType) {
        // Both the id and the type must match, so the same id with a different type returns other
        // materials. Results are sorted by category, subject, then materialId.
        Cursor cursor = database.query("material", null, "referenceObjectID = ? AND referenceObjectType = ?", new String[]{referenceObjectID, referenceObjectType}, null, null, "category, subject, materialId");
        ArrayList<Material> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(readMaterial(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public synchronized ArrayList<Material> getMaterialsWithFiles() {
        // length() is NULL for a NULL column and 0 for an empty string, so both are excluded. Only
        // materials with a stored path remain.
        Cursor cursor = database.rawQuery("SELECT * FROM material WHERE length(pathAndFilename) > 0", null);
        ArrayList<Material> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(readMaterial(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public synchronized void insertMaterial(Material material) {
        ContentValues values = new ContentValues();
        values.put("materialId", material.materialId);
        values.put("filename", material.filename);
        values.put("pathAndFilename", material.pathAndFilename);
        values.put("category", material.category);
        values.put("link", material.link);
        values.put("subject", material.subject);
        values.put("description", material.description);
        values.put("referenceObjectID", material.referenceObjectID);
        values.put("referenceObjectType", material.referenceObjectType);

        // hineinschreiben
        try {
            database.insert("material", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void open() {
        database = DatabaseManager.getInstance(context).openDatabase();
    }

    /**
     * Updates by materialId only. If no row has that id, nothing is written and no row is created.
     * Unlike the inserts, errors here are not caught.
     */
    public synchronized void updateMaterial(Material material) {
        ContentValues values = new ContentValues();
        values.put("materialId", material.materialId);
        values.put("filename", material.filename);
        // A null or empty path leaves the stored pathAndFilename untouched, so refreshing a
        // material's other fields does not lose a path already recorded.
        if (material.pathAndFilename != null && material.pathAndFilename.length() > 0)
            values.put("pathAndFilename", material.pathAndFilename);
        values.put("category", material.category);
        values.put("link", material.link);
        values.put("subject", material.subject);
        values.put("description", material.description);
        values.put("referenceObjectID", material.referenceObjectID);
        values.put("referenceObjectType", material.referenceObjectType);

        // hineinschreiben
        database.update("material", values, "materialId = ?", new String[]{material.materialId});
    }
}
