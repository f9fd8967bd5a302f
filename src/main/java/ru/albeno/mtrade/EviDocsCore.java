/*
 * Keeps an agent's document-package workflow on the phone: sign-in, a local queue of scans,
 * uploads, package submission and background alerts. The session token is encrypted with an
 * Android Keystore key and stored with the owner id in private preferences, and every network call
 * goes through connection, response and request. Scans wait as .job descriptor files beside their
 * scan files in one directory until upload confirms them on the server. list and check also cache
 * a per-owner home summary and record which workflow events were already alerted. The summary
 * lives in preferences, and check runs from the periodic job that login schedules.
 */
package ru.albeno.mtrade;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every member is static and all shared state lives in the preferences file and the scan
 * directory, so callers on different threads share them; only cache and check are synchronized.
 */
public final class EviDocsCore {
    public static final String BASE = System.getProperty("evi.docs.base", "https://docs.service.example");
    /**
     * The same job id is used to schedule and to cancel, so each new schedule replaces the
     * previous periodic job rather than adding another.
     */
    static final int JOB = 7407;

    /**
     * Holds the keys session, owner and name, plus the per-owner keys home_, approved_viewed_ and
     * workflow_notice_ written further below.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("evi_docs_v1", Context.MODE_PRIVATE);
    }

    /**
     * Called on every file access, and the result of mkdirs is ignored, so a directory that cannot
     * be created only shows up later as a failing file operation.
     */
    static File root(Context context) {
        File directory = new File(context.getFilesDir(), "docs/evi_docs");
        directory.mkdirs();
        return directory;
    }

    /**
     * The name must be non-empty and made only of letters, digits, underscore, dot and hyphen, so
     * names containing a slash are rejected before any File is built.
     */
    static File child(Context context, String name) throws Exception {
        if (!name.matches("[a-zA-Z0-9_.-]+")) {
            throw new Exception("Неверное имя файла");
        }
        return new File(root(context), name);
    }

    /**
     * Creates the AES/GCM key under a fixed alias on first use and returns the same key on later
     * calls, which lets token decrypt what login encrypted in another process run.
     */
    static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("evi_docs_session_v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    "evi_docs_session_v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("evi_docs_session_v1", null);
    }

    /**
     * Returns an empty string when no session is stored. Any failure, such as a malformed value, a
     * lost key or a failed GCM tag check, removes the stored session, so later calls also see no
     * session.
     */
    static String token(Context context) {
        try {
            String encoded = prefs(context).getString("session", "");
            if (encoded.length() == 0) {
                return "";
            }
            // Splits the value into the IV and the ciphertext, in the order written by login.
            String[] part = encoded.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
                    128, Base64.decode(part[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(part[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception error) {
            prefs(context).edit().remove("session").commit();
            return "";
        }
    }

    /**
     * The role is checked before anything is encrypted or stored, so a rejected account leaves any
     * previous session untouched.
     */
    static void login(Context context, JSONObject response) throws Exception {
        String token = response.getString("token");
        JSONObject user = response.getJSONObject("user");
        if (!"agent".equals(user.getString("role"))) {
            throw new Exception("Этот раздел предназначен для торговых представителей. Используйте учётную запись торгового.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher supplies its own, which is read back with getIV and
        // stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // Stored as "<iv>:<ciphertext>", both Base64 without line breaks
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(token.getBytes("UTF-8")), Base64.NO_WRAP);
        // commit writes synchronously and returns false on failure. Throwing here stops schedule
        // from running without a stored session.
        if (!prefs(context).edit()
                .putString("session", stored)
                .putString("owner", user.getString("id"))
                .putString("name", user.getString("name"))
                .commit()) {
            throw new Exception("Не удалось сохранить вход");
        }
        schedule(context);
    }

    /**
     * Only the session is removed. owner and name stay, so the queued scans and the cached summary
     * keyed by that owner survive for the next sign-in.
     */
    static void clear(Context context) {
        prefs(context).edit().remove("session").commit();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB);
    }

    static String owner(Context context) {
        return prefs(context).getString("owner", "");
    }

    /**
     * The size check runs before each write, so the result never exceeds limit. For example, with
     * a limit of 4194304, 4194300 bytes already read and an 8-byte chunk arriving, it throws. An
     * empty stream gives an empty array.
     */
    static byte[] read(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int size;
        while ((size = input.read(buffer)) != -1) {
            if (result.size() + size > limit) {
                throw new Exception("Ответ или файл превышает допустимый размер");
            }
            result.write(buffer, 0, size);
        }
        return result.toByteArray();
    }

    /**
     * Only paths matching this fixed pattern are accepted, and anything else throws before a
     * connection is opened. With redirects disabled, a 3xx answer reaches response as a non-2xx
     * code and is reported as an error.
     */
    static HttpURLConnection connection(Context context, String path, String method) throws Exception {
        if (!path.matches("/api/(1c/counterparties\\?limit=30&q=[a-zA-Z0-9%+_.~*-]*&offset=[0-9]{1,6}|mobile/package-fields|mobile/address-suggest|login|register|me|logout|packages(?:/[a-zA-Z0-9-]+(?:/documents|/submit|/history)?)?|documents/[a-zA-Z0-9-]+(?:/file)?|notifications(?:/[0-9]+/read)?)")) {
            throw new Exception("Недопустимый запрос");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(90000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // The Authorization header is added only when a session is stored, so login and register
        // go out without one.
        String value = token(context);
        if (!value.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + value);
        }
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * Reads up to 4 MiB of the body from the input stream for 2xx codes and from the error stream
     * otherwise. The error stream may be null, which is treated as an empty body.
     */
    static String response(Context context, HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 300
                ? connection.getInputStream() : connection.getErrorStream();
        String text = stream == null ? "" : new String(read(stream, 4194304), "UTF-8");
        if (stream != null) {
            stream.close();
        }
        if (code >= 200 && code < 300) {
            return text;
        }
        // A 401 ends the session and cancels the periodic job through clear. Queued scans stay on
        // disk.
        if (code == 401) {
            clear(context);
            throw new Exception("Сессия закончилась или вход не подтверждён. Войдите снова; сканы сохранены.");
        }
        // The generic text with the code is kept when the body is not JSON or has no usable
        // detail. A string detail replaces it, and an array detail is appended to a field-check
        // prefix.
        String message = "Ошибка сервиса: " + code;
        try {
            Object detail = new JSONObject(text).opt("detail");
            if (detail instanceof String) message = (String) detail;
            else if (detail instanceof JSONArray) message = "Проверьте заполнение полей: " + detail.toString();
        } catch (Exception ignored) {
        }
        throw new Exception(message);
    }

    /**
     * Returns whatever JSON value the body starts with, so callers cast to JSONObject or JSONArray
     * according to the endpoint. The connection is disconnected even when response throws.
     */
    static Object request(Context context, String path, String method, JSONObject body) throws Exception {
        HttpURLConnection connection = connection(context, path, method);
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The exact length is known, so the body is streamed with a Content-Length header
                // instead of being buffered by the connection.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream output = connection.getOutputStream();
                output.write(data);
                output.close();
            }
            return new JSONTokener(response(context, connection)).nextValue();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes and fsyncs a .tmp sibling first and then renames it over target, so target is only
     * replaced once the full content is on disk. If the rename fails, the .tmp file is left
     * behind.
     */
    static void write(File target, JSONObject value) throws Exception {
        File temporary = new File(target.getPath() + ".tmp");
        FileOutputStream output = new FileOutputStream(temporary);
        try {
            output.write(value.toString().getBytes("UTF-8"));
            output.getFD().sync();
        } finally {
            output.close();
        }
        if (!temporary.renameTo(target)) {
            throw new Exception("Не удалось сохранить скан на телефоне");
        }
    }

    /**
     * Descriptor files are capped at 1 MiB, and read throws past that.
     */
    static JSONObject json(File file) throws Exception {
        FileInputStream input = new FileInputStream(file);
        try {
            return new JSONObject(new String(read(input, 1048576), "UTF-8"));
        } finally {
            input.close();
        }
    }

    /**
     * Lists only .job files for the current owner, in file-name order from Arrays.sort. A
     * descriptor that fails to parse aborts the whole listing.
     */
    static JSONArray queue(Context context) throws Exception {
        JSONArray result = new JSONArray();
        File[] files = root(context).listFiles();
        if (files == null) return result;
        Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().endsWith(".job")) continue;
            JSONObject item = json(file);
            if (!owner(context).equals(item.optString("owner"))) continue;
            item = new JSONObject(item.toString());
            // Adds the scan size under bytes; File.length gives 0 when the scan file is missing.
            item.put("bytes", child(context, item.getString("file")).length());
            result.put(item);
        }
        return result;
    }

    /**
     * The queue identifier is also sent as X-Upload-ID and compared with server document ids, so
     * an upload retried after a lost reply is detected by the GET below rather than sent again.
     */
    static JSONObject upload(Context context, String identifier) throws Exception {
        if (token(context).isEmpty()) throw new Exception("Войдите перед отправкой");
        File jobFile = child(context, identifier + ".job");
        JSONObject job = json(jobFile);
        if (!owner(context).equals(job.getString("owner"))) {
            throw new Exception("Скан принадлежит другой учётной записи");
        }
        File scanFile = child(context, job.getString("file"));
        if (!scanFile.exists() || scanFile.length() == 0) {
            throw new Exception("Файл скана не найден");
        }
        // A scan already stored on the server is only removed from the local queue
        JSONObject existing = (JSONObject) request(context, "/api/packages/"
                + job.getString("package_id"), "GET", null);
        JSONArray existingDocuments = existing.optJSONArray("documents");
        if (existingDocuments != null) {
            for (int index = 0; index < existingDocuments.length(); index += 1) {
                if (identifier.equals(existingDocuments.getJSONObject(index).optString("id"))) {
                    // The descriptor is always deleted before the scan. If that delete fails, the
                    // scan is kept and the job can be retried.
                    if (!jobFile.delete()) throw new Exception(
                            "Скан уже на сервере, но очередь не обновлена. Повторите отправку.");
                    scanFile.delete();
                    return existing;
                }
            }
        }
        HttpURLConnection connection = connection(context, "/api/packages/"
                + job.getString("package_id") + "/documents", "POST");
        // A random boundary makes it unlikely that the bytes of the PDF contain the delimiter.
        String boundary = "EviDoc" + UUID.randomUUID().toString().replace("-", "");
        connection.setRequestProperty("X-Upload-ID", identifier);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setDoOutput(true);
        // Chunked mode streams the scan in 64 KiB pieces instead of buffering the whole body to
        // compute a length.
        connection.setChunkedStreamingMode(65536);
        try {
            OutputStream output = connection.getOutputStream();
            // Absent kind or site values are sent as empty strings, because optString returns an
            // empty string for missing keys.
            for (String field : new String[]{"kind", "site"}) {
                output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                        + "\"\r\n\r\n" + job.optString(field) + "\r\n").getBytes("UTF-8"));
            }
            output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; "
                    + "filename=\"scan.pdf\"\r\nContent-Type: application/pdf\r\n\r\n")
                    .getBytes("UTF-8"));
            FileInputStream scan = new FileInputStream(scanFile);
            try {
                byte[] buffer = new byte[65536];
                int size;
                while ((size = scan.read(buffer)) != -1) output.write(buffer, 0, size);
            } finally {
                scan.close();
            }
            // The leading CRLF ends the file part before the closing delimiter.
            output.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            output.close();
            JSONObject response = new JSONObject(response(context, connection));
            JSONArray documents = response.optJSONArray("documents");
            boolean confirmed = false;
            // Success needs both the returned package id to equal the queued package_id and the
            // documents list to contain this identifier. Any other 2xx reply throws and keeps the
            // scan queued.
            if (documents != null && job.getString("package_id").equals(response.optString("id"))) {
                for (int index = 0; index < documents.length(); index += 1) {
                    if (identifier.equals(documents.getJSONObject(index).optString("id"))) {
                        confirmed = true;
                    }
                }
            }
            if (!confirmed) {
                throw new Exception("Сервер не подтвердил сохранение скана. Файл остаётся на телефоне; повторите отправку.");
            }
            // As above, the descriptor goes first, so a retry after this error finds the document
            // on the server and only cleans up.
            if (!jobFile.delete()) {
                throw new Exception("Файл загружен, но очередь не обновлена. Повторите отправку: дубликата не будет.");
            }
            scanFile.delete();
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Statuses treated as already handed to a lawyer. Both the pre-check and the post-submit check
     * in sendPackage use this test.
     */
    static boolean sentStatus(String status) {
        return "legal_review".equals(status) || "legal_processing".equals(status)
                || "approved".equals(status);
    }

    /**
     * Mirrors the fields that sendPackage returns after a fresh submit (status, lawyer, message,
     * package), so callers read one shape either way.
     */
    static JSONObject sentResult(JSONObject package_) throws Exception {
        JSONObject result = new JSONObject();
        result.put("status", package_.optString("status"));
        result.put("lawyer", package_.optString("legal_reviewer"));
        result.put("message", "Пакет отправлен юристу");
        result.put("package", package_);
        return result;
    }

    /**
     * The id is checked against the same character set as the package paths before it is
     * concatenated into a URL.
     */
    static JSONObject sendPackage(Context context, String packageId) throws Exception {
        if (!packageId.matches("[a-zA-Z0-9-]+")) {
            throw new Exception("Неверный идентификатор пакета");
        }
        JSONObject package_ = (JSONObject) request(context, "/api/packages/" + packageId,
                "GET", null);
        String status = package_.optString("status");
        JSONArray queue = queue(context);
        // An already-sent package still gets its queued scans uploaded, then succeeds only if the
        // server reports a reviewer.
        if (sentStatus(status)) {
            for (int index = 0; index < queue.length(); index += 1) {
                if (packageId.equals(queue.getJSONObject(index).optString("package_id"))) {
                    upload(context, queue.getJSONObject(index).getString("id"));
                }
            }
            if (package_.optString("legal_reviewer").isEmpty()) {
                throw new Exception("Сервер не подтвердил назначение юриста. Обновите статус пакета.");
            }
            return sentResult(package_);
        }
        // Only draft and legal_revision packages can be submitted. Every other status throws
        // before any upload.
        if (!"draft".equals(status) && !"legal_revision".equals(status)) {
            throw new Exception("Пакет нельзя отправить в текущем статусе: " + status);
        }
        for (int index = 0; index < queue.length(); index += 1) {
            JSONObject item = queue.getJSONObject(index);
            if (packageId.equals(item.optString("package_id"))) {
                // Each upload returns the server's current package, so after the loop package_
                // holds the latest document list. With no queued scans, the GET result is used
                // unchanged.
                package_ = upload(context, item.getString("id"));
            }
        }
        if (package_.optJSONArray("documents") == null
                || package_.getJSONArray("documents").length() == 0) {
            throw new Exception("Добавьте и сохраните хотя бы один скан документа.");
        }
        // The submit call sends an empty JSON object as its body.
        JSONObject response = (JSONObject) request(context, "/api/packages/" + packageId
                + "/submit", "POST", new JSONObject());
        if (!sentStatus(response.optString("status")) || response.optString("lawyer").isEmpty()) {
            throw new Exception("Сервер не подтвердил отправку назначенному юристу. Обновите статус и повторите отправку.");
        }
        response.put("message", "Пакет отправлен юристу");
        // The cached package is updated from the submit reply, and edit, upload and document
        // deletion are all marked as not permitted.
        package_.put("status", response.getString("status"));
        package_.put("legal_reviewer", response.getString("lawyer"));
        package_.put("permissions", new JSONObject().put("edit", false)
                .put("upload", false).put("delete_documents", false));
        response.put("package", package_);
        return response;
    }

    /**
     * Periodic every 900000 ms on any network and persisted across reboots. Reusing JOB replaces
     * an existing schedule.
     */
    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context,
                EviDocsJob.class)).setPeriodic(15 * 60 * 1000).setRequiredNetworkType(
                JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build());
    }

    /**
     * Falls back to an empty object both when nothing is cached for this owner and when the stored
     * text does not parse.
     */
    static JSONObject summary(Context context) {
        try {
            return new JSONObject(prefs(context).getString("home_" + owner(context), "{}"));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * Returns without writing when the signed-in owner changed since expectedOwner was read, so
     * one account's list is never cached under another.
     */
    static synchronized void cache(Context context, JSONArray packages, String expectedOwner,
            boolean markRead) throws Exception {
        if (!owner(context).equals(expectedOwner)) return;
        SharedPreferences store = prefs(context);
        SharedPreferences.Editor editor = store.edit();
        String[] statuses = new String[packages.length()];
        long[] updates = new long[packages.length()];
        long[] read = new long[packages.length()];
        for (int index = 0; index < packages.length(); index += 1) {
            JSONObject package_ = packages.getJSONObject(index);
            statuses[index] = package_.optString("status");
            // The update time falls back to created and then to 1, so a package with neither still
            // has a non-zero time.
            updates[index] = package_.optLong("updated", package_.optLong("created", 1));
            String readKey = "approved_viewed_" + expectedOwner + "_" + package_.getString("id");
            read[index] = store.getLong(readKey, 0);
            // With markRead, approved and accepted packages get their read time set to their
            // update time in both the array passed to summarize and the stored key.
            if (markRead && (statuses[index].equals("approved")
                    || statuses[index].equals("accepted"))) {
                read[index] = updates[index];
                editor.putLong(readKey, updates[index]);
            }
        }
        EviDocsIndicator.Result result = EviDocsIndicator.summarize(statuses, updates, read);
        JSONObject home = new JSONObject();
        home.put("status", result.status);
        home.put("count", result.count);
        home.put("checked", System.currentTimeMillis());
        // One commit stores both the read marks and the new home summary.
        editor.putString("home_" + expectedOwner, home.toString()).commit();
    }

    /**
     * The owner is captured before the network call so cache can detect a sign-in switch that
     * happened during it.
     */
    static JSONArray list(Context context, boolean markRead) throws Exception {
        String expectedOwner = owner(context);
        JSONArray packages = (JSONArray) request(context, "/api/packages", "GET", null);
        cache(context, packages, expectedOwner, markRead);
        return packages;
    }

    static JSONArray events(Context context) throws Exception {
        return (JSONArray) request(context, "/api/notifications", "GET", null);
    }

    /**
     * Marks the package read locally, then posts a read call for each unread server event of that
     * package. After that it records the viewed time for approved or accepted packages and
     * refreshes the cache without markRead.
     */
    static void readPackage(Context context, String packageId) throws Exception {
        EviDocsAttention.read(context, packageId);
        JSONArray notifications = events(context);
        for (int index = 0; index < notifications.length(); index += 1) {
            JSONObject notification = notifications.getJSONObject(index);
            if (!packageId.equals(notification.optString("package_id"))
                    || notification.optInt("read") != 0) continue;
            request(context, "/api/notifications/" + notification.getLong("id")
                    + "/read", "POST", new JSONObject());
        }
        JSONObject package_ = (JSONObject) request(context, "/api/packages/" + packageId,
                "GET", null);
        if (package_.optString("status").equals("approved")
                || package_.optString("status").equals("accepted")) {
            prefs(context).edit().putLong("approved_viewed_" + owner(context)
                    + "_" + packageId, package_.optLong("updated", package_.optLong("created", 1)))
                    .commit();
        }
        // The notification id is computed exactly as in check, so the alert posted for this
        // package is the one removed.
        list(context, false);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel((owner(context) + ":" + packageId).hashCode() & Integer.MAX_VALUE);
    }

    /**
     * Both checks of the session bracket the network calls. A 401 inside list clears it, and a
     * sign-in switch during the calls changes the owner, and either case stops the method before
     * anything is alerted or marked.
     */
    static synchronized void check(Context context, boolean silent) throws Exception {
        if (token(context).isEmpty()) return;
        String expectedOwner = owner(context);
        JSONArray packages = list(context, false);
        JSONArray notifications = events(context);
        if (!owner(context).equals(expectedOwner) || token(context).isEmpty()) return;
        EviDocsAttention.record(context, packages, notifications);
        SharedPreferences store = prefs(context);
        SharedPreferences.Editor editor = store.edit();
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and creating the same id again keeps the existing
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("evi_docs",
                    "Проверка документов", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Set<String> packageIds = new HashSet<String>();
        int shown = 0;
        // Alerts only the first unread, not yet alerted event per package, at most five per check
        for (int index = 0; index < notifications.length(); index += 1) {
            JSONObject event = notifications.getJSONObject(index);
            String packageId = event.optString("package_id", "");
            // The key combines owner and event id, so each account tracks its own alerted events.
            String key = "workflow_notice_" + expectedOwner + "_" + event.getLong("id");
            boolean unread = event.optInt("read") == 0;
            // add returns true only the first time a package id is seen, so the event that comes
            // first in the server list is the one considered for that package.
            boolean latestForPackage = packageIds.add(packageId);
            boolean alreadyAlerted = store.getBoolean(key, false);
            if (!silent && !packageId.isEmpty() && unread && latestForPackage && !alreadyAlerted
                    && shown < 5) {
                JSONObject package_ = null;
                for (int item = 0; item < packages.length(); item += 1) {
                    if (packageId.equals(packages.getJSONObject(item).optString("id"))) {
                        package_ = packages.getJSONObject(item);
                        break;
                    }
                }
                // An event whose package is missing from the list shows nothing, but it is still
                // marked as alerted below.
                if (package_ != null) {
                Intent intent = new Intent(context, EviDocsActivity.class);
                intent.putExtra("package_id", packageId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Clearing the sign bit gives a non-negative id; for example, a hash of -5 becomes
                // 2147483643. The same value is the request code and the notification id, so later
                // alerts for the package replace earlier ones.
                int reference = (expectedOwner + ":" + packageId).hashCode() & Integer.MAX_VALUE;
                PendingIntent pending = PendingIntent.getActivity(context, reference,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Notification.Builder(context, "evi_docs")
                        : new Notification.Builder(context);
                String message = package_.optString("client") + " · " + event.optString("message");
                // Long messages are cut to 1500 characters before being used as both the short and
                // the expanded text.
                if (message.length() > 1500) message = message.substring(0, 1500);
                builder.setSmallIcon(android.R.drawable.ic_menu_info_details);
                String title = event.optString("title", "Документы на проверку");
                EviDocsAttention.tune(context, builder, title);
                builder.setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pending).setAutoCancel(true);
                // A SecurityException from notify is swallowed and not counted toward the limit of
                // five.
                try {
                    manager.notify(reference, builder.build());
                    shown += 1;
                } catch (SecurityException ignored) {
                }
                }
            }
            // Every event is marked, including silent runs and skipped or failed ones, so a silent
            // check keeps existing events from ever alerting later.
            editor.putBoolean(key, true);
        }
        // All alerted marks are saved in one commit after the loop.
        editor.commit();
    }
}
