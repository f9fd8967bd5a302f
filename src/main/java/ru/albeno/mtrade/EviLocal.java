/*
 * Keeps per-phone data in the private "evi_local" preferences: two favourite sets, one note per
 * key, and a JSON map "seen" from product id to the time the product was first noticed. read
 * serves both the favourite sets and the "new" set. For "new" it scans the catalog and records
 * unseen products as a side effect. favorite and toggle both work on the set returned by read.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Data kept only on this phone, in private preferences: favourite clients and goods, client notes
 * and the time this phone first saw each product in the catalog.
 */
public final class EviLocal {
    /**
     * Fourteen days in milliseconds: 14 × 24 × 3600 × 1000 = 1,209,600,000.
     */
    static final long FRESH = 14L * 24 * 3600 * 1000;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("evi_local", Context.MODE_PRIVATE);
    }

    public static String value(Cursor c, String col) {
        return EviModernUi.value(c, col);
    }

    /**
     * Clients are keyed by client_id, which ClientsActivity aliases from id. Every other row is
     * keyed by nomenclature_id.
     */
    public static String key(Cursor c, boolean clients) {
        return value(c, clients ? "client_id" : "nomenclature_id");
    }

    static String favorites(boolean clients) {
        return clients ? "favorites_clients" : "favorites_products";
    }

    /** "clients" and "products" give the favourites, "new" the goods first seen in the last 14 days. */
    public static Set<String> read(Context c, String kind) {
        // Returns a copy, because Android forbids changing a set returned by getStringSet in
        // place; toggle edits this copy.
        if (!"new".equals(kind)) return new HashSet<>(prefs(c).getStringSet(favorites("clients".equals(kind)), new HashSet<String>()));
        Set<String> result = new HashSet<>();
        try {
            JSONObject seen = seen(c);
            // The first catalog this phone sees counts as old.
            long now = prefs(c).contains("seen") ? System.currentTimeMillis() : 0;
            // The first scan always saves the map, even for an empty catalog, so the next call
            // counts as a later scan.
            boolean changed = !prefs(c).contains("seen");
            Cursor goods = c.getContentResolver().query(DataProvider.uri("nomenclature"),
                    new String[]{"id"}, "isFolder<>1", null, null);
            try {
                while (goods.moveToNext()) {
                    String id = goods.getString(0);
                    if (id == null) continue;
                    if (!seen.has(id)) { seen.put(id, now); changed = true; }
                    if (fresh(seen, id)) result.add(id);
                }
            } finally { goods.close(); }
            if (changed) prefs(c).edit().putString("seen", seen.toString()).apply();
        } catch (Exception ignored) {}
        return result;
    }

    static JSONObject seen(Context c) {
        // Stored JSON that cannot be parsed reads as empty. Because "seen" still exists, the next
        // scan then stamps every product with the current time, so all of them count as new.
        try { return new JSONObject(prefs(c).getString("seen", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static boolean fresh(JSONObject seen, String key) {
        // An id with no entry gives 0 and is never fresh. An id first seen 3 days ago differs from
        // now by less than FRESH, so it is fresh.
        return System.currentTimeMillis() - seen.optLong(key, 0) < FRESH;
    }

    public static boolean fresh(Context c, String key) {
        return fresh(seen(c), key);
    }

    public static boolean favorite(Context c, boolean clients, String key) {
        return read(c, clients ? "clients" : "products").contains(key);
    }

    public static void toggle(Context c, boolean clients, String key) {
        Set<String> set = read(c, clients ? "clients" : "products");
        // remove returns false when the key is absent, and the key is then added; a second toggle
        // removes it again.
        if (!set.remove(key)) set.add(key);
        prefs(c).edit().putStringSet(favorites(clients), set).apply();
    }

    public static String note(Context c, String key) {
        // Notes are stored under "note_" plus the key. An unset note reads as "".
        return prefs(c).getString("note_" + key, "");
    }

    public static void note(Context c, String key, String text) {
        prefs(c).edit().putString("note_" + key, text).apply();
    }
}
