/*
 * Stores reach contents in a local SQLite table so they survive until they are answered or
 * dropped. The constructor opens the database and one cursor over the whole table, and close
 * releases both, so no other method may be called after close. save assigns each content its row
 * id, delete removes a row by that id, and loadAll re-runs the cursor's query and streams rows to
 * a callback.
 */
package com.evriza.ermin.android.sdk.reach;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class ContentStore {

	private static final class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context, String name) {
			super(context, name, null, 1);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE content (local_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, xml TEXT, jid TEXT);");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	private SQLiteDatabase database;
	private Cursor cursor;

	ContentStore(Context context) {
		DbHelper dbHelper = new DbHelper(context, "ermin.reach.db");
		database = dbHelper.getWritableDatabase();
		cursor = database.query("content", null, null, null, null, null, null);
	}

	final void close() {
		cursor.close();
		database.close();
	}

	final void save(ErminReachContent content) {
		ContentValues values = new ContentValues();
		values.put("id", content.getId());
		values.put("xml", content.getXml());
		values.put("jid", content.getJid());
		// SQLiteDatabase.insert returns -1 on failure, so the content's local id is -1 then.
		long localId = database.insert("content", null, values);
		content.setLocalId(localId);
	}

	final void delete(long localId) {
		database.delete("content", "local_id = '" + localId + "'", null);
	}

	final void loadAll(ErminReachAgent.ContentCallback callback) {
		// Requery refreshes the cursor so rows saved since the last scan are seen; the scan stops
		// as soon as onRow returns false.
		cursor.requery();
		boolean rowFound = true;
		while (rowFound && cursor.moveToNext()) {
			// Columns follow the CREATE TABLE order because the query selects all columns: 0 is
			// local_id, 2 is xml, 3 is jid.
			long localId = cursor.getLong(0);
			String xml = cursor.getString(2);
			String sender = cursor.getString(3);
			rowFound = callback.onRow(localId, xml, sender);
		}
	}

}
