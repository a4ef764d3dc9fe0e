/*
 * Builds the SQLite schema for the downloader provider: the videos table, four indexes and a
 * trigger that fires on row deletion.
 */
package com.yixia.weibo.sdk.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DownloaderDatabaseHelper extends SQLiteOpenHelper {
	DownloaderDatabaseHelper(Context context) {
		super(context, DownloaderProvider.DATABASE_NAME, null, DownloaderProvider.DATABASE_VERSION);
	}

	public final void onCreate(SQLiteDatabase sqlLiteDatabase) {
		sqlLiteDatabase.execSQL("DROP TRIGGER IF EXISTS video_cleanup");
		sqlLiteDatabase.execSQL("DROP TABLE IF EXISTS videos");
		sqlLiteDatabase.execSQL(DownloaderProvider.CREATE_TABLE_SQL);
		// url is unique, so a second row with the same URL fails to insert.
		sqlLiteDatabase.execSQL("CREATE UNIQUE INDEX index_videos_data ON videos(url);");
		sqlLiteDatabase.execSQL("CREATE INDEX index_videos_status ON videos(status);");
		sqlLiteDatabase.execSQL("CREATE INDEX index_videos_watched ON videos(watched);");
		sqlLiteDatabase.execSQL("CREATE INDEX index_videos_name_key ON videos(title);");

		// Each deleted row passes its _data path to the _DELETE_FILE SQL function.
		sqlLiteDatabase.execSQL("CREATE TRIGGER IF NOT EXISTS video_cleanup DELETE ON videos BEGIN SELECT _DELETE_FILE(old._data);END");
	}

	public final void onUpgrade(SQLiteDatabase sqlLiteDatabase, int oldVersion, int newVersion) {
		// Any version change drops and rebuilds the table, losing all stored rows.
		onCreate(sqlLiteDatabase);
	}
}
