/*
 * Keeps the stored work date current. Dates are "yyyy.MM.dd" strings, so comparing the strings
 * follows calendar order. A separate manual value records what the user picked, which lets refresh
 * tell a deliberate choice from a stale one.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EviWorkDate {
    static final String KEY = "work_date";
    static final String MANUAL = "evi_work_date_manual_value";

    static String today() {
        return new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date());
    }

    /**
     * A selected date is kept when it equals today or the manual choice, or when it is later than
     * today and no manual value exists. Anything else, such as a past date nobody chose, becomes
     * today.
     */
    static String next(String selected, String manual, String today) {
        if (selected == null || selected.equals(today) || selected.equals(manual)) return selected;
        // A future date is kept while no manual value is stored; otherwise the date falls back to today.
        if (manual == null && selected.compareTo(today) > 0) return selected;
        return today;
    }

    public static void refresh(SharedPreferences preferences, String key) {
        if (!KEY.equals(key)) return;
        String selected = preferences.getString(KEY, null);
        String next = next(selected, preferences.getString(MANUAL, null), today());
        // A second refresh over the written value finds it equal to today and writes nothing.
        if (next != null && !next.equals(selected)) preferences.edit().putString(KEY, next).apply();
    }

    public static void resume(Context context) {
        refresh(PreferenceManager.getDefaultSharedPreferences(context), KEY);
    }

    public static void selected(Preference preference, String value) {
        if (!KEY.equals(preference.getKey())) return;
        // Today's date is stored as an empty manual value.
        preference.getSharedPreferences().edit()
            .putString(MANUAL, value.equals(today()) ? "" : value).apply();
    }
}
