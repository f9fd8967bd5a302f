/*
 * Checks whether a newer app version exists and offers it. open downloads a small JSON document on
 * a background thread, reading at most 65536 bytes, and passes the parsed object to show on the UI
 * thread. Any failure in the download or the parsing ends in a single toast. show compares the
 * "version" field with the installed versionName through newer. Only when the remote version is
 * greater does it fill the tagged banner, if the window has one, and pass the "url" field to
 * EviHome.link. addSettings puts a check action on a settings sheet that closes the dialog before
 * the check starts.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/** Checks the update information {version, message, url} and offers the newer version. */
public final class EviUpdates {
    static String url() {
        // When the system property evi.updates.url is set, its value replaces the built-in
        // address.
        return System.getProperty("evi.updates.url", "https://updates.service.example/evi/version.json");
    }

    public static void open(final Activity activity) {
        new Thread(new Runnable() { public void run() {
            try {
                InputStream input = new URL(url()).openStream();
                final JSONObject info;
                // The finally closes the stream even when reading or parsing throws, and the
                // exception still reaches the outer catch.
                try { info = new JSONObject(new String(EviDocsCore.read(input, 65536), "UTF-8")); }
                finally { input.close(); }
                activity.runOnUiThread(new Runnable() { public void run() { show(activity, info); } });
            } catch (Exception e) {
                activity.runOnUiThread(new Runnable() { public void run() {
                    Toast.makeText(activity, "Не удалось проверить обновления", Toast.LENGTH_LONG).show(); } });
            }
        }}, "EviTradeUpdates").start();
    }

    static void show(Activity activity, JSONObject info) {
        // The version stays empty if the package info can't be read. newer then reads it as 0, so
        // any remote version with a nonzero part counts as newer.
        String current = "";
        try { current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        String version = info.optString("version");
        if (!newer(version, current)) {
            Toast.makeText(activity, "Установлена актуальная версия EviTrade " + current, Toast.LENGTH_LONG).show();
            return;
        }
        View banner = activity.getWindow().getDecorView().findViewWithTag("evi_update_banner");
        if (banner instanceof TextView) {
            ((TextView) banner).setText("Доступна версия " + version + ". " + info.optString("message"));
            EviUpdateNotice.decorate((TextView) banner, true);
            banner.setVisibility(View.VISIBLE);
        }
        EviHome.link(activity, info.optString("url"));
    }

    /** Compares dotted version numbers part by part; a missing part counts as 0. */
    static boolean newer(String remote, String current) {
        // Example: remote 1.10 against current 1.9 gives parts 1=1, then 10>9, so the result is
        // true. Remote 1.2 against current 1.2.0 pads the shorter one with 0 and returns false.
        String[] r = remote.split("\\."), c = current.split("\\.");
        for (int i = 0; i < Math.max(r.length, c.length); i++) {
            int a = part(r, i), b = part(c, i);
            if (a != b) return a > b;
        }
        return false;
    }

    static int part(String[] parts, int i) {
        try { return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0; } catch (NumberFormatException e) { return 0; }
    }

    public static void addSettings(final Activity activity, LinearLayout sheet, final Dialog dialog) {
        EviHome.action(activity, sheet, "Проверить обновления", new Runnable() {
            @Override public void run() { dialog.dismiss(); open(activity); }
        });
    }
}
