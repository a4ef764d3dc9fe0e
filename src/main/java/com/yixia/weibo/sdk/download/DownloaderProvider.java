/*
 * Exposes the download records as a ContentProvider over one SQLite table, videos, which it opens
 * through DownloaderDatabaseHelper. A UriMatcher maps the collection URI to code 10 and a single
 * row, videos/<id>, to code 11. query and update accept both codes, insert accepts only the
 * collection, and delete reuses query to find its rows. insert stamps created_time and update
 * stamps updated_time on the caller's ContentValues, and each write calls notifyChange so
 * observers reload. Static helpers build the download root on external storage and one file path
 * per URL.
 */
package com.yixia.weibo.sdk.download;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.yixia.weibo.sdk.util.Crypto;

import java.io.File;

/**
 * 下载器ContentProvider。主要管理DB的存取工作。
 */
public class DownloaderProvider extends ContentProvider {

    /**
     * Set from VDownloaderConfigHelper in the first static block. The UriMatcher block further
     * down reads it, and Java runs static initializers in source order, so that block must stay
     * below this one.
     */
    public static String AUTHORITY;

    public static final Uri CONTENT_URI;

    public static final String COL_ID = "_id";
    public static final String COL_DATA = "_data";
    public static final String COL_URL = "url";
    public static final String COL_TITLE = "title";
    public static final String COL_THUMB = "thumb";
    public static final String COL_CREATED_TIME = "created_time";
    public static final String COL_UPDATED_TIME = "updated_time";
    public static final String COL_PERCENT = "percent";
    public static final String COL_STATUS = "status";
    public static final String COL_WATCHED = "watched";
    public static final String COL_SIZE = "size";
    public static final String COL_DURATION = "duration";
    public static final String COL_DOWNLOAD_RATE = "download_rate";
    public static final String COL_DIRECTORY = "_directory";
    public static final String COL_EXTERNAL_ID = "external_id";
    public static final String COL_EXT1 = "ext1";
    public static final String COL_EXT2 = "ext2";
    public static final String COL_EXT3 = "ext3";
    public static final String COL_TYPE = "type";
    public static final String COL_CATEGORY = "category";

    /**
     * MIME types that getType returns for match codes 10 and 11.
     */
    public static final String CONTENT_TYPE_VIDEOS = "vnd.android.cursor.dir/vnd.yixia.videos";
    public static final String CONTENT_ITEM_TYPE_VIDEO = "vnd.android.cursor.item/vnd.yixia.video";

    /**
     * Ends in a slash so that generateVideoPath can append a file name directly.
     */
    public static final String DOWLADER_ROOT;
    public static final String DOWLADER_SUFIX = ".zip";

    static {
        AUTHORITY = VDownloaderConfigHelper.AUTHORITY;
        CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
        DOWLADER_ROOT = Environment.getExternalStorageDirectory() + "/Android/data/"
                + VDownloaderConfigHelper.PACKAGE_NAME + "/downloads/";
    }

    /**
     * Sorts by status ascending, so STATUS_DONE (0) rows come first and STATUS_INIT (4) rows last.
     * Ties go to lower watched values first, then to the newest created_time.
     */
    public static final String ORDER_DEFAULT = COL_STATUS + " ASC, " + COL_WATCHED + " ASC, "
            + COL_CREATED_TIME + " DESC";
    /**
     * Values for the status column; CREATE_TABLE_SQL gives new rows 4, which is STATUS_INIT.
     */
    public static final int STATUS_DONE = 0;
    public static final int STATUS_ING = 1;
    public static final int STATUS_PAUSE = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_INIT = 4;

	/**
	 * The same URL always maps to the same path: the Crypto md5 of the URL plus .zip, under
	 * DOWLADER_ROOT. A repeated download therefore reuses its file name.
	 */
	public static String generateVideoPath(String url){
		return DOWLADER_ROOT + Crypto.md5(url) + DOWLADER_SUFIX;
	}

    /**
     * mkdirs also creates any missing parent folders; its result is not checked.
     */
    public static void ensureDownloaderRoot() {
        File dir = new File(DOWLADER_ROOT);
        if (!dir.exists())
            dir.mkdirs();
    }

    /**
     * Created in onCreate; query, insert, delete and update all open the database through it.
     */
    private DownloaderDatabaseHelper dbHelper;
    public static final String DATABASE_NAME = "downloads.db";

    public static final int DATABASE_VERSION = 3;
    public static final String TABLE_VIDEOS = "videos";

    /**
     * Arguments fill the placeholders in order, so each inline note names the column at that
     * position. A new column needs its placeholder and its argument added at the same spot.
     * Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid alias.
     */
    static final String CREATE_TABLE_SQL = String
            .format("CREATE TABLE IF NOT EXISTS %s (" +
                            "%s INTEGER PRIMARY KEY, " +
                            "%s TEXT, " +//url
                            "%s TEXT, " +//_data
                            "%s TEXT, " +//title
                            "%s TEXT, " +//thumb
                            "%s INTEGER, " +//created_time
                            "%s INTEGER, " +//updated_time
                            "%s INTEGER, " +//percent
                            "%s INTEGER, " +//download_rate
                            "%s INTEGER DEFAULT 0, " + //watched
                            " %s INTEGER DEFAULT 4, " + //status
                            "%s TEXT, " + //_directory
                            "%s INTEGER DEFAULT 0, " + //external_id
                            "%s INTEGER DEFAULT 0, " + //ext1
                            "%s INTEGER DEFAULT 0, " + //size
                            "%s INTEGER DEFAULT 0, " + //duration
                            "%s INTEGER DEFAULT 0, " + //type
                            "%s TEXT, " + //category
                            "%s TEXT, " + //ext2
                            "%s TEXT" + //ext3
                            ");",
                    TABLE_VIDEOS, COL_ID, COL_URL, COL_DATA, COL_TITLE, COL_THUMB,
                    COL_CREATED_TIME, COL_UPDATED_TIME, COL_PERCENT, COL_DOWNLOAD_RATE,
                    COL_WATCHED, COL_STATUS, COL_DIRECTORY,
                    COL_EXTERNAL_ID, COL_EXT1, COL_SIZE, COL_DURATION, COL_TYPE, COL_CATEGORY, COL_EXT2,
                    COL_EXT3);

    /**
     * Cached in onCreate and used only for notifyChange after writes.
     */
    private ContentResolver resolver;

    private static final UriMatcher uriMatcher;
    static {
        // Code 10 matches the bare videos path, and code 11 matches videos/ followed by a number,
        // since # matches digits only. Any other URI gives NO_MATCH, and the methods below throw
        // IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, TABLE_VIDEOS, 10);
        uriMatcher.addURI(AUTHORITY, TABLE_VIDEOS + "/#", 11);
    }

    @Override
    public boolean onCreate() {
        ensureDownloaderRoot();
        resolver = getContext().getContentResolver();
        this.dbHelper = new DownloaderDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 10: {
                qb.setTables(TABLE_VIDEOS);
                break;
            }
            case 11: {
                qb.setTables(TABLE_VIDEOS);
                qb.appendWhere(COL_ID + "=" + uri.getPathSegments().get(1));
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 10:
                return CONTENT_TYPE_VIDEOS;
            case 11:
                return CONTENT_ITEM_TYPE_VIDEO;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowID;
        // add created timestamp
        values.put(COL_CREATED_TIME, System.currentTimeMillis());

        // Only the collection URI is accepted; an insert at videos/<id> throws.
        switch (uriMatcher.match(uri)) {
            case 10:
                rowID = db.insert(TABLE_VIDEOS, COL_TITLE, values);
                // if record is added successfully
                if (rowID > 0) {
                    // Observers get the new row's URI, which is also returned to the caller.
                    Uri newContentUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
                    resolver.notifyChange(newContentUri, null);
                    return newContentUri;
                }
                // db.insert returns -1 on failure, which ends up here.
                throw new SQLException("Failed to insert row into " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Cursor c = null;
        try {
            // Querying first applies the same URI rules and selection as a read. It yields each
            // row's id and file path, so the file can be removed along with the row.
            c = query(uri, new String[]{
                    COL_ID, COL_DATA
            }, selection, selectionArgs, null);
            if (c.moveToFirst()) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                do {
                    // Each row is deleted in its own transaction. Removing the file does not roll
                    // back the row, since File.delete reports failure by returning false rather
                    // than throwing.
                    db.beginTransaction();
                    try {
                        db.delete(TABLE_VIDEOS, COL_ID + "=" + c.getLong(0), null);
                        String path = c.getString(1);
                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path);
                            if (file.exists()) {
                                // A directory path is removed with all of its contents. A plain
                                // file also loses the sibling file whose name has .obj appended.
                                if (file.isDirectory()) {
                                    deleteDir(file);
                                } else {
                                    file.delete();
                                    File obj = new File(path + ".obj");
                                    obj.delete();
                                }
                            }
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } while (c.moveToNext());
            }
            // Observers are notified even when no rows matched.
            resolver.notifyChange(uri, null);
            // The count of rows the query matched, read before the cursor is closed in finally.
            return c.getCount();
        } finally {
            if (c != null)
                c.close();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result;
        // Adds updated_time to the caller's ContentValues, so every update sets it.
        values.put(COL_UPDATED_TIME, System.currentTimeMillis());
        switch (uriMatcher.match(uri)) {
            case 10:
                result = db.update(TABLE_VIDEOS, values, selection,
                        selectionArgs);
                break;
            case 11:
                // For videos/7 with the selection status=1, this gives _id=7 AND (status=1). The
                // parentheses keep an OR in the caller's selection inside the id filter.
                String where = COL_ID + "=" + uri.getPathSegments().get(1)
                        + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection
                        + ")");
                result = db.update(TABLE_VIDEOS, values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        resolver.notifyChange(uri, null);
        return result;
    }

    /**
     * Works depth first: child directories are emptied before they are deleted, because
     * File.delete removes only empty directories, and the parent is deleted last.
     */
    public static void deleteDir(File parent) {
        if (!parent.exists() || !parent.isDirectory())
            return;
        for (File child : parent.listFiles()) {
            if (child.isDirectory()) {
                deleteDir(child);
            }
            child.delete();
        }
        parent.delete();
    }

}
