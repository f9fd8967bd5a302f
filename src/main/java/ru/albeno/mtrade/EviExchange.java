/*
 * Runs one FTP session with the office using settings from the default preferences. It connects,
 * logs in, switches to passive binary mode and changes directory. It then uploads the state-1
 * journal documents with their lines as orders.json and marks them sent, downloads data.json and
 * any photos its messages name, and replaces local tables from that file. Each step reports
 * through EviFtpDiagnostics, and a failed step returns false at once. An exception ends the
 * session with a note naming it, and the finally block disconnects and closes the diagnostics in
 * every case.
 */
package ru.albeno.mtrade;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The exchange with the office over FTP: the documents ready to send go up as orders.json, the
 * office file data.json and the photos it names come down, and the file replaces the tables it
 * names. Every step is written to the log through EviFtpDiagnostics.
 */
public final class EviExchange {
    /** Runs one exchange session with the server_* settings; false when a step failed. */
    public static boolean run(Context context, ArrayList<String> log) {
        EviTn.ensure(context);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        FTPClient ftp = new FTPClient();
        EviFtpDiagnostics.begin(log);
        try {
            // The port setting is a string and defaults to 21. A non-numeric value throws
            // NumberFormatException, which the catch below records as an interrupted exchange.
            EviFtpDiagnostics.connect(ftp, p.getString("server_address", ""), Integer.parseInt(p.getString("server_port", "21").trim()));
            if (!EviFtpDiagnostics.login(ftp, p.getString("server_login", ""), p.getString("server_password", ""))) return false;
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            if (!EviFtpDiagnostics.directory(ftp, p.getString("server_directory", ""))) return false;
            // Collects the uids of exactly the documents written into orders.json, so only those
            // are marked sent.
            ArrayList<String> ready = new ArrayList<>();
            byte[] orders = orders(context, ready).toString().getBytes("UTF-8");
            if (!EviFtpDiagnostics.send(ftp, "orders.json", new ByteArrayInputStream(orders))) return false;
            ContentValues sent = new ContentValues();
            sent.put("state", 2);
            sent.put("color", 0);
            // Documents move to state 2 with colour 0 only after the upload succeeded. If the
            // upload fails they stay at state 1 and go again next time.
            for (String uid : ready) context.getContentResolver().update(DataProvider.uri("journal"), sent, "uid=?", new String[]{uid});
            ByteArrayOutputStream office = new ByteArrayOutputStream();
            // A download failure here returns false, but the documents uploaded above stay marked
            // sent and no office data is loaded.
            if (!EviFtpDiagnostics.receive(ftp, "data.json", office)) return false;
            JSONObject data = new JSONObject(office.toString("UTF-8"));
            JSONArray messages = data.optJSONArray("messages");
            // When data.json has no messages, the null check in the loop condition skips the loop.
            for (int i = 0; messages != null && i < messages.length(); i++) {
                String name = messages.getJSONObject(i).optString("image_file");
                if (name.isEmpty()) continue;
                File photo = photo(context, name);
                photo.getParentFile().mkdirs();
                OutputStream output = new FileOutputStream(photo);
                boolean received;
                // The finally closes the file even if receive throws. A failed receive deletes the
                // partial file so no broken photo is left.
                try { received = EviFtpDiagnostics.receive(ftp, name, output); } finally { output.close(); }
                if (!received) photo.delete();
            }
            // Photos are fetched before load, so the image_file paths that load writes point to
            // files already downloaded.
            load(context, data);
            EviFtpDiagnostics.note("Обмен завершён · отправлено документов: " + ready.size());
            return true;
        } catch (Exception e) {
            EviFtpDiagnostics.note("Обмен прерван · " + e.getClass().getSimpleName() + " · " + e.getMessage());
            return false;
        } finally {
            try { if (ftp.isConnected()) ftp.disconnect(); } catch (Exception ignored) {}
            EviFtpDiagnostics.end();
        }
    }

    /** The documents ready to send (state 1) with their lines; their uids are added to ready. */
    static JSONArray orders(Context context, ArrayList<String> ready) throws Exception {
        JSONArray result = new JSONArray();
        // A null projection returns all columns. Sorting by _id sends documents in the order they
        // were created.
        Cursor c = context.getContentResolver().query(DataProvider.uri("journal"), null, "state=?", new String[]{"1"}, "_id");
        try {
            while (c.moveToNext()) {
                JSONObject document = row(c);
                JSONArray lines = new JSONArray();
                Cursor l = context.getContentResolver().query(DataProvider.uri("lines"), null, "uid=?", new String[]{document.getString("uid")}, "_id");
                while (l.moveToNext()) lines.put(row(l));
                l.close();
                // put returns the same object, so the document, now with its lines array, is what
                // gets appended.
                result.put(document.put("lines", lines));
                ready.add(document.getString("uid"));
            }
        } finally { c.close(); }
        return result;
    }

    static JSONObject row(Cursor c) throws Exception {
        JSONObject row = new JSONObject();
        // Every column except _id is stored as a string, so a REAL such as 12.5 becomes "12.5". A
        // NULL column gives null, and org.json's put with a null value drops the key, so that
        // field is left out.
        for (int i = 0; i < c.getColumnCount(); i++) if (!c.getColumnName(i).equals("_id")) row.put(c.getColumnName(i), c.getString(i));
        return row;
    }

    /** Loads the office file data.json: each table it names is replaced by its rows, and accepted uids turn state 3. */
    static void load(Context context, JSONObject data) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        for (String schema : DataProvider.SCHEMA) {
            // For example, "clients(_id INTEGER ..." gives "clients".
            String table = schema.substring(0, schema.indexOf('('));
            JSONArray rows = data.optJSONArray(table);
            // A table that data.json does not name is left untouched. A named table is wiped and
            // refilled, even from an empty array.
            if (rows == null) continue;
            // The delete and each insert are separate provider calls, so an exception partway
            // through leaves the table holding only the rows inserted so far.
            resolver.delete(DataProvider.uri(table), null, null);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A JSON null becomes SQL NULL and a non-empty image_file name becomes the
                    // local photo path. Every other value is stored as its string form, and
                    // SQLite's column affinity converts numeric text in REAL and INTEGER columns.
                    if (row.isNull(key)) values.putNull(key);
                    else if (key.equals("image_file") && row.getString(key).length() > 0) values.put(key, photo(context, row.getString(key)).getPath());
                    else values.put(key, row.get(key).toString());
                }
                resolver.insert(DataProvider.uri(table), values);
            }
        }
        // Accepted uids become state 3 in grey. This runs after the journal is replaced, so it
        // also applies to journal rows that came from data.json.
        JSONArray accepted = data.optJSONArray("accepted");
        ContentValues state = new ContentValues();
        state.put("state", 3);
        state.put("color", Color.GRAY);
        for (int i = 0; accepted != null && i < accepted.length(); i++)
            resolver.update(DataProvider.uri("journal"), state, "uid=?", new String[]{accepted.getString(i)});
    }

    /** Where a photo named by the office is kept on the phone. */
    static File photo(Context context, String name) {
        // Only the last component of the office's name is used, so "a/b/p.jpg" is kept as
        // photos/p.jpg in the app files directory. Two names with the same last component share
        // one file.
        return new File(new File(context.getFilesDir(), "photos"), new File(name).getName());
    }
}
