/*
 * Forces the data_format preference to TN, writing synchronously with commit and only when the
 * stored value differs.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Принудительно устанавливает формат данных TN. */
public final class EviTn {
    public static void ensure(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        if (!"TN".equals(p.getString("data_format", ""))) {
            p.edit().putString("data_format", "TN").commit();
        }
    }
}
