package ru.albeno.mtrade;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** The exchange with the office: the office file replaces the tables it names and accepts documents. */
public final class EviExchange {
    /** Loads the office file data.json: each table it names is replaced by its rows, and accepted uids turn state 3. */
    public static void load(Context context, JSONObject data) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        for (String schema : DataProvider.SCHEMA) {
            String table = schema.substring(0, schema.indexOf('('));
            JSONArray rows = data.optJSONArray(table);
            if (rows == null) continue;
            resolver.delete(DataProvider.uri(table), null, null);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (row.isNull(key)) values.putNull(key);
                    else if (key.equals("image_file") && row.getString(key).length() > 0) values.put(key, photo(context, row.getString(key)).getPath());
                    else values.put(key, row.get(key).toString());
                }
                resolver.insert(DataProvider.uri(table), values);
            }
        }
        JSONArray accepted = data.optJSONArray("accepted");
        ContentValues state = new ContentValues();
        state.put("state", 3);
        state.put("color", Color.GRAY);
        for (int i = 0; accepted != null && i < accepted.length(); i++)
            resolver.update(DataProvider.uri("journal"), state, "uid=?", new String[]{accepted.getString(i)});
    }

    /** Where a photo named by the office is kept on the phone. */
    static File photo(Context context, String name) {
        return new File(new File(context.getFilesDir(), "photos"), new File(name).getName());
    }
}
