/*
 * Creates and versions the SQLite file for download progress: one table whose rows keep a thread
 * id, a start and end position, a completed size and a url, with the column names coming from
 * DownloadColumns.
 */
package net.renrira.smail.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the update download: one download_info row per block of a download url.
 */
public class DownloadDatabaseHelper extends SQLiteOpenHelper implements DownloadColumns {
	private static final String DATABASE_NAME = "download.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on devices that hold an older file.
	 */
	private static final int DATABASE_VERSION = 1;

	public DownloadDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table download_info(" + COLUMN_ID + " integer primary key autoincrement, "
				+ COLUMN_THREAD_ID + " integer, " + COLUMN_START_POS + " integer, "
				+ COLUMN_END_POS + " integer, " + COLUMN_COMPLETE_SIZE + " integer, "
				+ COLUMN_URL + " text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards every stored row, so any saved progress is lost and the table starts
		// empty.
		db.execSQL("drop table if exists download_info");
		onCreate(db);
	}
}
