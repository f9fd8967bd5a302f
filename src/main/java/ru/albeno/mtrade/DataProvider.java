/*
 * Serves one SQLite database through content URIs whose last path segment names the table. uri
 * builds those URIs and table reads them back; query, insert, update and delete each run directly
 * on that table. Every write notifies ROOT, and every query cursor watches ROOT, so a change to
 * any table refreshes every open cursor from this provider. The schema is created only when the
 * helper first makes the database file.
 */
package ru.albeno.mtrade;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The phone's data store: one SQLite table per path segment of content://ru.evitrade.app.data/. */
public class DataProvider extends ContentProvider {
    public static final String AUTHORITY = "ru.evitrade.app.data";
    public static final Uri ROOT = Uri.parse("content://" + AUTHORITY);
    public static final String DATABASE = "mtrade.db";

    /**
     * Each entry is a table name followed by its column list. EviExchange.load relies on the part
     * before '(' being the table name. Editing a column here does not change an existing database,
     * because the version stays 1 and onUpgrade does nothing.
     */
    static final String[] SCHEMA = {
        "clients(_id INTEGER PRIMARY KEY, id TEXT, parent_id TEXT, isFolder INTEGER, code TEXT, descr TEXT, address TEXT, phone TEXT, saldo TEXT, saldo_past TEXT)",
        "nomenclature(_id INTEGER PRIMARY KEY, id TEXT, parent_id TEXT, isFolder INTEGER, code TEXT, descr TEXT, edIzm TEXT, nom_quantity REAL, price REAL, weight REAL)",
        "saldo_extended_journal(_id INTEGER PRIMARY KEY, client_id TEXT, agreement_id TEXT, client_descr TEXT, agreement_descr TEXT, saldo TEXT, saldo_past TEXT)",
        "journal(_id INTEGER PRIMARY KEY, uid TEXT, iddocdef INTEGER, docno TEXT, datedoc TEXT, client_id TEXT, client_descr TEXT, sum_doc REAL, weight_doc REAL, state INTEGER, color INTEGER)",
        "lines(_id INTEGER PRIMARY KEY, uid TEXT, nomenclature_id TEXT, descr TEXT, edIzm TEXT, quantity REAL, total REAL)",
        "messages(_id INTEGER PRIMARY KEY, type INTEGER, text TEXT, datetime TEXT, image_file TEXT, read INTEGER)",
        "equipment_rests(_id INTEGER PRIMARY KEY, client_id TEXT, descr TEXT, quantity REAL)"};

    private SQLiteOpenHelper helper;

    public static Uri uri(String table) {
        return Uri.withAppendedPath(ROOT, table);
    }

    @Override public boolean onCreate() {
        // The tables are created only when mtrade.db does not exist yet; an existing file is used
        // as it is.
        helper = new SQLiteOpenHelper(getContext(), DATABASE, null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                for (String table : SCHEMA) db.execSQL("CREATE TABLE " + table);
            }
            @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}
        };
        return true;
    }

    /**
     * Only the last segment counts. The URI returned by insert ends in the row id, so passing it
     * back here would read the id as the table name.
     */
    static String table(Uri uri) {
        return uri.getLastPathSegment();
    }

    /**
     * Every write notifies ROOT, the same URI that query cursors watch, so a write to any table
     * reaches all of them.
     */
    private void changed() {
        Context context = getContext();
        context.getContentResolver().notifyChange(ROOT, null);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // There is no grouping. Callers pass their own selection, arguments and sort order, for
        // example the "descr LIKE ?" filter in ClientsActivity.
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, args, null, null, sort);
        cursor.setNotificationUri(getContext().getContentResolver(), ROOT);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row is not inserted, so the returned URI then
        // ends in "-1". Observers are notified either way.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        changed();
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, args);
        changed();
        return count;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        // A null selection deletes every row of the table; EviExchange.load does this before it
        // refills a table.
        int count = helper.getWritableDatabase().delete(table(uri), selection, args);
        changed();
        return count;
    }

    @Override public String getType(Uri uri) {
        // For example, uri("clients") gives
        // vnd.android.cursor.dir/vnd.ru.evitrade.app.data.clients.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
    }
}
