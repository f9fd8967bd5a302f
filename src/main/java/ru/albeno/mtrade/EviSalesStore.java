/*
 * Keeps a JSON file in app storage that maps each document uid to a record of its journal fields
 * and lines. sync loads the file, marks every record not present, groups lines by uid, overwrites
 * the record of each journal row with present true, and writes the file back. read returns the
 * stored records. Both methods hold one static lock, so within this process a sync and a read
 * never interleave on the file. Documents deleted from the journal keep their last values with
 * present false.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone's archive of documents for the statistics: the journal and its lines are mirrored
 * into a file, and documents that left the journal stay there marked not present.
 */
public final class EviSalesStore {
    /**
     * The lock is static so that instances from separate get calls share it.
     */
    private static final Object LOCK = new Object();
    private final Context context;

    private EviSalesStore(Context context) {
        this.context = context;
    }

    public static EviSalesStore get(Context context) {
        // Uses the application context, so the store holds no activity.
        return new EviSalesStore(context.getApplicationContext());
    }

    File file() {
        return new File(context.getFilesDir(), "evi_sales_archive.json");
    }

    JSONObject archive() throws Exception {
        // A missing file gives an empty archive, so the first sync starts from nothing.
        if (!file().exists()) return new JSONObject();
        InputStream input = new FileInputStream(file());
        try { return new JSONObject(new String(EviDocsCore.read(input, 16 * 1024 * 1024), "UTF-8")); }
        finally { input.close(); }
    }

    /** Mirrors the journal into the archive; returns how many documents are ready to send (green). */
    public int sync() throws Exception {
        synchronized (LOCK) {
            JSONObject archive = archive();
            // Every record starts as not present; the journal loop below sets present back to true
            // for the uids it still finds.
            for (Iterator<String> keys = archive.keys(); keys.hasNext(); ) archive.getJSONObject(keys.next()).put("present", false);
            JSONObject lines = new JSONObject();
            Cursor l = context.getContentResolver().query(DataProvider.uri("lines"), null, null, null, "_id");
            try {
                while (l.moveToNext()) {
                    String uid = EviModernUi.value(l, "uid");
                    // Lines are grouped by uid in _id order, ready to attach to their documents
                    // below.
                    if (!lines.has(uid)) lines.put(uid, new JSONArray());
                    lines.getJSONArray(uid).put(new JSONObject().put("id", EviModernUi.value(l, "nomenclature_id"))
                            .put("name", EviModernUi.value(l, "descr")).put("unit", EviModernUi.value(l, "edIzm"))
                            .put("quantity", l.getDouble(l.getColumnIndex("quantity"))).put("total", l.getDouble(l.getColumnIndex("total"))));
                }
            } finally { l.close(); }
            int green = 0;
            Cursor c = context.getContentResolver().query(DataProvider.uri("journal"), null, null, null, "_id");
            try {
                while (c.moveToNext()) {
                    String uid = EviModernUi.value(c, "uid");
                    int kind = c.getInt(c.getColumnIndex("iddocdef")), color = c.getInt(c.getColumnIndex("color"));
                    int state = c.getInt(c.getColumnIndex("state"));
                    String date = EviModernUi.value(c, "datedoc");
                    // Each journal row replaces its whole record. eligible means state 2 or
                    // higher. A datedoc longer than eight characters keeps only its first eight,
                    // the yyyyMMdd part that EviSalesRules compares. A document with no lines gets
                    // an empty array.
                    archive.put(uid, new JSONObject().put("id", uid).put("kind", kind).put("color", color).put("state", state)
                            .put("eligible", state >= 2).put("present", true).put("date", date.length() < 8 ? date : date.substring(0, 8))
                            .put("number", EviModernUi.value(c, "docno")).put("client", EviModernUi.value(c, "client_descr"))
                            .put("client_id", EviModernUi.value(c, "client_id")).put("sum", c.getDouble(c.getColumnIndex("sum_doc")))
                            .put("weight", EviModernUi.value(c, "weight_doc")).put("lines", lines.optJSONArray(uid) == null ? new JSONArray() : lines.getJSONArray(uid)));
                    // Counts kind 0 and kind 1 documents whose colour is green, the same test the
                    // statistics use.
                    if (EviSalesRules.green(kind, color)) green++;
                }
            } finally { c.close(); }
            // The whole archive is rewritten. Records are never removed, so the file keeps every
            // document sync has ever seen.
            EviDocsCore.write(file(), archive);
            return green;
        }
    }

    public List<JSONObject> read() throws Exception {
        synchronized (LOCK) {
            List<JSONObject> records = new ArrayList<>();
            JSONObject archive = archive();
            // The order follows JSONObject key iteration, not journal order.
            for (Iterator<String> keys = archive.keys(); keys.hasNext(); ) records.add(archive.getJSONObject(keys.next()));
            return records;
        }
    }
}
