/*
 * Shows the preferences from R.xml.settings under the current theme, and tells EviWorkDate about
 * each work-date choice.
 */
package ru.albeno.mtrade;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import ru.evitrade.app.R;

/** The app's settings: exchange server, work date, catalog search and appearance. */
public class SettingsActivity extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle saved) {
        MainActivity.theme(this);
        super.onCreate(saved);
        addPreferencesFromResource(R.xml.settings);
        findPreference(EviWorkDate.KEY).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override public boolean onPreferenceChange(Preference preference, Object value) {
                // Returning true lets the new value be saved.
                EviWorkDate.selected(preference, String.valueOf(value));
                return true;
            }
        });
    }
}
