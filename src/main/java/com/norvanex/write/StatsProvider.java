/*
 * Stores per-character stats rows in one SQLite table and serves them through a content provider
 * with two URI forms: the whole table, and one row by id. Queries and inserts accept only the
 * table URI, updates accept either form, and delete always throws. The database helper is created
 * in onCreate. Each insert and update notifies observers of the URI it touched, and query
 * registers its cursor for those notifications. Because that registration also covers descendant
 * URIs, a cursor read from the table URI hears about changes to single rows.
 */
package com.norvanex.write;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Keeps each character's stats (StatsData JSON in "data") per user and workbook, in SQLite.
 */
public class StatsProvider extends ContentProvider {
    /**
     * Both the URI matcher and CONTENT_URI are built from this authority, so a content URI reaches
     * this provider only through it.
     */
    public static final String AUTHORITY = "com.norvanex.write.StatsProvider";

    /**
     * Column names and the table URI that callers such as Util.getStatsEntry build their queries
     * from; _ID comes from BaseColumns.
     */
    public static final class Stats implements BaseColumns {
        public static final String TABLE = "stats";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

        public static final String USER = "user";
        public static final String WORKBOOK = "workbook";
        public static final String CHARACTER_CODE = "characterCode";
        public static final String NUM_FONT_STROKES = "numFontStrokes";
        public static final String DATA = "data";

        /**
         * Private so the class only carries constants.
         */
        private Stats() {
        }
    }

    /**
     * Match codes returned by sUriMatcher; anything else matches as NO_MATCH, which every method
     * rejects with IllegalArgumentException.
     */
    private static final int STATS = 1;
    private static final int STATS_ID = 2;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, Stats.TABLE, STATS);
        // "#" matches only a numeric segment, so "stats/7" gives STATS_ID while "stats/abc" gives
        // NO_MATCH.
        sUriMatcher.addURI(AUTHORITY, Stats.TABLE + "/#", STATS_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "stats.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Nothing in the schema makes user, workbook and character unique. Two inserts for the
            // same triple therefore leave two rows, and a query by those columns returns both.
            db.execSQL("CREATE TABLE " + Stats.TABLE + " ("
                    + Stats._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Stats.USER + " TEXT, "
                    + Stats.WORKBOOK + " TEXT, "
                    + Stats.CHARACTER_CODE + " TEXT, "
                    + Stats.NUM_FONT_STROKES + " INTEGER, "
                    + Stats.DATA + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // A row URI such as stats/7 is known to the matcher but still throws here, so callers
        // select rows by column values on the table URI.
        if (sUriMatcher.match(uri) != STATS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = mHelper.getReadableDatabase().query(Stats.TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to the queried URI so it is told of later notifyChange calls on it or
        // its rows.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case STATS:
                // MIME types follow the platform's dir/item convention for a table and a single
                // row.
                return "vnd.android.cursor.dir/vnd.norvanex.stats";
            case STATS_ID:
                return "vnd.android.cursor.item/vnd.norvanex.stats";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Values may be null: an empty row is made, to be filled by update. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != STATS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Passing DATA as the null-column hack lets SQLite insert a row when values is null or
        // empty, by writing NULL into data.
        long id = mHelper.getWritableDatabase().insert(Stats.TABLE, Stats.DATA, values);
        Uri rowUri = ContentUris.withAppendedId(Stats.CONTENT_URI, id);
        // Notifying the row URI also reaches cursors registered on the table URI, since their
        // registration covers descendants.
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case STATS:
                count = db.update(Stats.TABLE, values, selection, selectionArgs);
                break;
            case STATS_ID:
                // The id comes from the URI's last segment; in this case the caller's selection
                // and arguments are not used.
                count = db.update(Stats.TABLE, values, Stats._ID + " = ?",
                        new String[] { String.valueOf(ContentUris.parseId(uri)) });
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Nothing deletes stats. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete call ends here, whatever the URI.
        throw new UnsupportedOperationException();
    }
}
