/*
 * Tests the settings dialog reached from the home screen and the tiles beside it, using
 * Robolectric shadows to see each row's effect: the next started activity, the latest toast, the
 * finishing flag or a saved preference. Each test gets its screen from the inherited home() helper
 * and drives it with the shared tap, click, tag, text and await helpers. The update test runs
 * against a local UpdateService that answers with the JSON it is given, and it stops that service
 * in a finally block.
 */
package ru.albeno.mtrade;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends HostTest {
    /**
     * Opens the dialog through the view tagged "settings" and checks its header, so the next tap
     * always starts from an open dialog; the first test calls it again before every row.
     */
    static void settings(MainActivity home) {
        click(tag(home, "settings"));
        assertNotNull(text(dialog(), "‹  Настройки"));
    }

    @Test public void rowsOpenConnectionSupportAboutBackupAndLog() {
        MainActivity home = home();
        settings(home);
        tap(dialog(), "Подключение и параметры");
        // getNextStartedActivity removes the intent it returns, so each later assertion reads the
        // intent started by the row that was just tapped.
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        settings(home);
        tap(dialog(), "Канал и чат поддержки");
        tap(dialog(), "Чат · задать вопрос");
        assertEquals("https://chat.example/join/support", shadowOf(home).getNextStartedActivity().getDataString());
        settings(home);
        tap(dialog(), "EviTrade 5.0");
        assertNotNull(text(dialog(), "EviTrade · 5.0"));
        settings(home);
        tap(dialog(), "Отправить лог разработчику");
        assertEquals("Журнал обмена пока пуст", ShadowToast.getTextOfLatestToast());
        settings(home);
        tap(dialog(), "Резервная копия");
        String told = ShadowToast.getTextOfLatestToast();
        // The toast must hold a file path that starts at its first '/', and that file must be
        // non-empty; a toast without any '/' makes substring(-1) throw and the test fail.
        assertTrue(told, new File(told.substring(told.indexOf('/'))).length() > 0);
        settings(home);
        tap(dialog(), "Выход");
        assertTrue(home.isFinishing());
    }

    @Test public void appearanceRecreatesInTheChosenTheme() {
        MainActivity home = home();
        settings(home);
        tap(dialog(), "Внешний вид");
        tap(dialog(), "Светлая");
        assertEquals("LIGHT", PreferenceManager.getDefaultSharedPreferences(home).getString("app_theme", ""));
        // A fresh activity is built after the preference is written, so its theme comes from
        // "app_theme"; the 0 passed to themed is the fallback when the attribute is missing.
        MainActivity light = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0xFFF2F5F9, EviModernUi.themed(light, "mtSurface", 0));
    }

    @Test public void updateCheckShowsTheBannerAndOffersItBeforeCreating() throws Exception {
        // The service's json field is replaced later in the test, so the second check sees version
        // 5.0.
        UpdateService updates = UpdateService.start("{\"version\":\"5.1\",\"message\":\"Новые отчёты\",\"url\":\"https://updates.service.example/evi.apk\"}");
        try {
            final MainActivity home = home();
            settings(home);
            tap(dialog(), "Проверить обновления");
            // The check finishes off the test thread, so the banner has to be polled rather than
            // read at once.
            await(() -> tag(home, "evi_update_banner").getVisibility() == View.VISIBLE);
            assertEquals("Доступна версия 5.1. Новые отчёты", ((TextView) tag(home, "evi_update_banner")).getText().toString());
            assertEquals("https://updates.service.example/evi.apk", shadowOf(home).getNextStartedActivity().getDataString());
            click(tag(home, "create"));
            assertNotNull(text(dialog(), "Доступна новая версия EviTrade"));
            tap(dialog(), "Продолжить создание");
            assertNotNull(text(dialog(), "Новый документ"));
            updates.json = "{\"version\":\"5.0\"}";
            // Called directly with a null argument, without reopening the dialog.
            home.eviCheckUpdates(null);
            // String.valueOf turns a missing toast into "null", so polling never throws before the
            // toast appears.
            await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals("Установлена актуальная версия EviTrade 5.0"));
        } finally { updates.stop(); }
    }

    @Test public void workDateKeepsAManualChoiceAndDropsAStaleOne() {
        // The activity is set up only to reach the default preferences; the old date written here
        // is replaced by today on the next home().
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Robolectric.setupActivity(MainActivity.class));
        prefs.edit().putString("work_date", "2020.01.01").commit();
        home();
        assertEquals(EviWorkDate.today(), prefs.getString("work_date", ""));
        SettingsActivity screen = Robolectric.setupActivity(SettingsActivity.class);
        @SuppressWarnings("deprecation") EditTextPreference date = (EditTextPreference) screen.findPreference("work_date");
        // Android's setText does not call the change listener, so the listener is called by hand
        // first, as the preference screen would do.
        date.getOnPreferenceChangeListener().onPreferenceChange(date, "2020.01.01");
        date.setText("2020.01.01");
        home();
        assertEquals("2020.01.01", prefs.getString("work_date", ""));
    }

    @Test public void aiTileOpensTheChat() {
        MainActivity home = home();
        click(tag(home, "evi_ai"));
        EviAiActivity chat = next(home, EviAiActivity.class);
        WebView web = (WebView) ((android.view.ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://chat-service.example/ai/", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient() instanceof EviAiWebClient);
    }
}
