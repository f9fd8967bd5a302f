/*
 * Robolectric tests of the office exchange: sending ready order documents, loading the office's
 * data file, a refused FTP login, an exchange started by a push message, and masking of secrets in
 * the FTP diagnostics log. officeFile() prepares the office's data.json, exchange() runs the
 * exchange from the home's exchange page and returns the log text, and value() reads single
 * database values through the content provider. The tests then compare that log, the files the
 * office received and the rows written locally.
 */
package ru.albeno.mtrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.evitrade.app.R;
import stubs.Host;
import stubs.OfficeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExchangeTest extends HostTest {
    static String value(String table, String column, String where, String arg) {
        // Returns the first matching row's value for one column and a one-argument where clause,
        // or null when nothing matches, closing the cursor before it returns.
        Cursor c = Host.app().getContentResolver().query(DataProvider.uri(table), new String[]{column}, where, new String[]{arg}, null);
        String result = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return result;
    }

    /** The office's next file: the sample data with one more client, product and photo message (the photo
     *  missing on the server), and the given accepted uid. */
    void officeFile(String accepted) throws Exception {
        // The sample file is read from a path relative to the working directory, so the tests
        // depend on where they are run from.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/office/data.json")), StandardCharsets.UTF_8));
        data.getJSONArray("clients").put(new JSONObject().put("id", "C900").put("isFolder", 0).put("descr", "Новый клиент"));
        data.getJSONArray("nomenclature").put(new JSONObject().put("id", "P900").put("isFolder", 0).put("descr", "Новый товар"));
        data.getJSONArray("messages").put(new JSONObject().put("type", 1).put("text", "Нет фото").put("image_file", "missing.jpg"));
        // accepted lists the uid the office confirms, which the exchange then moves to the
        // accepted state.
        data.put("accepted", new JSONArray().put(accepted));
        office.put("data.json", data.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String exchange(final MainActivity home) throws Exception {
        click(home.findViewById(R.id.nav_exchange));
        click(home.findViewById(R.id.exchange));
        // The exchange button stays disabled while the exchange runs, so its re-enabling marks the
        // end; the log is the etTest text.
        await(() -> home.findViewById(R.id.exchange).isEnabled());
        return ((TextView) home.findViewById(R.id.etTest)).getText().toString();
    }

    @Test public void exchangeSendsReadyDocumentsAndLoadsTheOfficeFile() throws Exception {
        // One document is ready to send and one is already sent; only the first is uploaded, and
        // the office file accepts the second.
        OrdersTest.document("ready", 0, "1", "C001", 100, 1, Color.GREEN);
        OrdersTest.document("sent", 0, "2", "C001", 100, 2, 0);
        officeFile("sent");
        MainActivity home = home();
        String log = exchange(home);
        assertTrue(log, log.contains("Обмен завершён · отправлено документов: 1"));
        assertEquals("Новинки · 1", ((TextView) tag(home, "evi_home_new")).getText().toString());
        // The server password must not appear in the log.
        assertFalse(log.contains(OfficeServer.PASSWORD));
        JSONArray orders = new JSONArray(new String(office.file("orders.json"), StandardCharsets.UTF_8));
        assertEquals(1, orders.length());
        assertEquals("ready", orders.getJSONObject(0).getString("uid"));
        assertEquals("товар", orders.getJSONObject(0).getJSONArray("lines").getJSONObject(0).getString("descr"));
        // After the exchange the uploaded document has state 2, while the accepted one has state 3
        // and gray color.
        assertEquals("2", value("journal", "state", "uid=?", "ready"));
        assertEquals("3", value("journal", "state", "uid=?", "sent"));
        assertEquals(String.valueOf(Color.GRAY), value("journal", "color", "uid=?", "sent"));
        assertEquals("Новый клиент", value("clients", "descr", "id=?", "C900"));
        // A message photo is downloaded when the server has it; the missing one leaves no file.
        assertTrue(Files.size(EviExchange.photo(Host.app(), "shelf.jpg").toPath()) > 0);
        assertFalse(EviExchange.photo(Host.app(), "missing.jpg").exists());
        assertEquals("TN", PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("data_format", ""));
    }

    @Test public void aRefusedLoginChangesNothingAndTheLogIsSentMasked() throws Exception {
        OrdersTest.document("ready", 0, "1", "C001", 100, 1, Color.GREEN);
        // The wrong password makes the server refuse the login with FTP code 530.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("server_password", "wrong-pass").commit();
        MainActivity home = home();
        String log = exchange(home);
        assertTrue(log, log.contains("Вход отклонён · FTP 530"));
        assertTrue(log.contains("Проверьте логин, пароль"));
        // The ready document stays at state 1, so the refused login changed nothing.
        assertEquals("1", value("journal", "state", "uid=?", "ready"));
        ((TextView) home.findViewById(R.id.etTest)).append("\nпароль wrong-pass");
        tap(home.findViewById(R.id.page_exchange), "Отправить лог");
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The word after пароль is replaced by a placeholder before the log leaves the app.
        assertTrue(text.contains("Вход отклонён") && text.contains("пароль [пароль скрыт]"));
        assertFalse(text.contains("wrong-pass"));
    }

    @Test public void aDataPushRunsTheExchangeAndEveryPushNotifies() throws Exception {
        officeFile("none");
        // The service is created directly and given a data message built from a bundle; the
        // exchange it starts is awaited through the new client it loads.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle push = new Bundle();
        push.putString("title", "Новые цены");
        service.onMessageReceived(new RemoteMessage(push));
        await(() -> value("clients", "descr", "id=?", "C900") != null);
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification shows the push title as its text and opens the home when tapped.
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("Новые цены", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // A new token is stored in the app preferences under fcm_instanceId.
        service.onNewToken("token-1");
        assertEquals("token-1", Host.app().getSharedPreferences("MTradePreferences", 0).getString("fcm_instanceId", ""));
    }

    @Test public void diagnosticsMaskSecretsAndStopAt80Lines() throws Exception {
        ArrayList<String> log = new ArrayList<>();
        EviFtpDiagnostics.begin(log);
        org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
        // The login fails because the client is not connected; it is called to record the
        // credentials line that is checked below.
        try { EviFtpDiagnostics.login(client, "agent", "s3cret"); } catch (Exception notConnected) {}
        assertEquals("", EviFtpDiagnostics.clean(null));
        // Credentials inside a URL and the password given to login are masked, and the tab becomes
        // a space.
        assertEquals("ftp://[скрыто]@host/ [скрыто] x", EviFtpDiagnostics.clean("ftp://user:pw@host/ s3cret\tx"));
        // A 400-character line comes back cut to 301 characters.
        assertEquals(301, EviFtpDiagnostics.clean(new String(new char[400]).replace('\0', 'a')).length());
        for (int i = 0; i < 100; i++) EviFtpDiagnostics.note("строка " + i);
        EviFtpDiagnostics.end();
        EviFtpDiagnostics.note("после конца");
        // The log is capped at 80 lines although more than 100 notes were made.
        assertEquals(80, log.size());
        assertTrue(log.get(1).contains("Пароль: задано; значение скрыто"));
        for (String line : log) assertFalse(line.contains("s3cret"));
    }
}
