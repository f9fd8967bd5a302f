/*
 * Robolectric tests of the documents screen, a WebView page that talks to the activity through a
 * JavaScript bridge named EviDocs. The helpers play the page's part: send() calls the bridge's
 * call(id, action, json) with a fresh id, and reply() waits until the last script evaluated in the
 * WebView is a window.nativeResult call carrying that id, then parses its argument. ok() and
 * refused() wrap call(), assert the reply's ok flag and return the data or the error text. The
 * tests cover agent-only sign-in and session storage, scanning photos into a PDF, upload and
 * submission, loss of the session, revision alerts, and EviDocsCore's size, path and HTTP-error
 * rules.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DocsTest extends HostTest {
    /**
     * The counter is shared by every test in the class and is never reset here, so each bridge
     * call in a run gets a distinct id.
     */
    static int calls;

    /**
     * Opens the documents screen from a new home's documents tile.
     */
    static EviDocsActivity screen() {
        MainActivity home = home();
        click(tag(home, "evi_docs_home"));
        return next(home, EviDocsActivity.class);
    }

    /** Calls the bridge as the page does and returns the reply {id, ok, data, error}. */
    static JSONObject call(EviDocsActivity docs, String action, JSONObject body) throws Exception {
        // The call is split into send and reply so that scan() can send pick and answer the picker
        // before it waits.
        String id = send(docs, action, body);
        return reply(docs, id);
    }

    static String send(EviDocsActivity docs, String action, JSONObject body) {
        // The pre-increment makes the first id call-1.
        String id = "call-" + (++calls);
        ((EviDocsActivity.Bridge) shadowOf(web(docs)).getJavascriptInterface("EviDocs")).call(id, action, body.toString());
        return id;
    }

    static WebView web(EviDocsActivity docs) {
        // The WebView is taken as the first child of the activity's content view.
        return (WebView) ((ViewGroup) docs.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for the reply the activity hands to the page's window.nativeResult. */
    static JSONObject reply(EviDocsActivity docs, final String id) throws Exception {
        final WebView web = web(docs);
        // Only the last evaluated script can be seen, so the wait matches on this call's id; a
        // reply to another call would replace it.
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"id\":\"" + id + "\""));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The window.nativeResult( prefix and the final parenthesis are cut off, so
        // window.nativeResult({...}) leaves {...} to parse.
        return new JSONObject(script.substring("window.nativeResult(".length(), script.length() - 1));
    }

    static Object ok(EviDocsActivity docs, String action, JSONObject body) throws Exception {
        JSONObject reply = call(docs, action, body);
        // The failure message carries the server's error text, so a failed action shows why it
        // failed.
        assertTrue(action + ": " + reply.opt("error"), reply.getBoolean("ok"));
        return reply.get("data");
    }

    static String refused(EviDocsActivity docs, String action, JSONObject body) throws Exception {
        JSONObject reply = call(docs, action, body);
        assertFalse(reply.getBoolean("ok"));
        return reply.getString("error");
    }

    static JSONObject login(EviDocsActivity docs) throws Exception {
        // Signs in with the agent account; the reply data is the state object with its loggedIn
        // flag.
        return (JSONObject) ok(docs, "login", new JSONObject().put("login", "agent").put("password", "agent123"));
    }

    static String pack(EviDocsActivity docs) throws Exception {
        // Creates a package for a client and address and returns the id from the create reply.
        return ((JSONObject) ok(docs, "create", new JSONObject().put("client", "ООО «Ромашка»")
                .put("address", "г. Тверь, ул. Советская, 12"))).getString("id");
    }

    /** Starts a scan of the package and picks the given number of photos for it. */
    static JSONObject scan(EviDocsActivity docs, String packageId, int photos) throws Exception {
        // Order matters: startScan opens the draft first, then pick is only sent, because its
        // reply arrives after the picker result.
        ok(docs, "startScan", new JSONObject().put("package_id", packageId).put("kind", "contract").put("site", "main"));
        String id = send(docs, "pick", new JSONObject());
        final Intent[] asked = new Intent[1];
        // Other activities may have been started before; each pass takes the next one until an
        // ACTION_OPEN_DOCUMENT request appears.
        await(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(docs).getNextStartedActivityForResult();
            if (next != null && Intent.ACTION_OPEN_DOCUMENT.equals(next.intent.getAction())) asked[0] = next.intent;
            return asked[0] != null;
        });
        Intent pick = asked[0];
        ClipData clip = null;
        for (int i = 0; i < photos; i++) {
            File photo = new File(docs.getCacheDir(), "photo" + i + ".jpg");
            // Each photo differs in width (400, 600 and 800 px for i = 0, 1, 2) and in its red
            // channel, so the pages are distinct images.
            Bitmap bitmap = Bitmap.createBitmap(400 + i * 200, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * i, 120, 200));
            try (FileOutputStream out = new FileOutputStream(photo)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
            // The first file creates the ClipData and later ones are appended, as a multi-select
            // picker returns them.
            if (clip == null) clip = ClipData.newRawUri("photos", Uri.fromFile(photo));
            else clip.addItem(new ClipData.Item(Uri.fromFile(photo)));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Delivering the result answers the pending pick call, whose reply data is the state
        // holding the draft.
        shadowOf(docs).receiveResult(pick, Activity.RESULT_OK, picked);
        return reply(docs, id).getJSONObject("data");
    }

    @Test public void onlyAnAgentSignsInAndTheSessionIsKeptEncrypted() throws Exception {
        EviDocsActivity docs = screen();
        // The page HTML loaded with a base URL must contain the bridge calls.
        assertTrue(shadowOf(web(docs)).getLastLoadDataWithBaseURL().data.contains("EviDocs.call("));
        assertFalse(((JSONObject) ok(docs, "state", new JSONObject())).getBoolean("loggedIn"));
        JSONObject lawyer = new JSONObject().put("login", "lawyer").put("password", "lawyer123");
        // A non-agent account is refused with an explanation, before any session exists.
        assertTrue(refused(docs, "login", lawyer).startsWith("Этот раздел предназначен для торговых представителей"));
        assertTrue(login(docs).getBoolean("loggedIn"));
        String token = EviDocsCore.token(docs), stored = EviDocsCore.prefs(docs).getString("session", "");
        // The stored session value contains a colon and never contains the token text itself.
        assertTrue(token.length() > 0 && stored.contains(":") && !stored.contains(token));
        // Signing in schedules a periodic, persisted job served by EviDocsJob; the first pending
        // job is the one checked.
        JobInfo job = ((JobScheduler) docs.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(EviDocsJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
        // A refused second login leaves the existing session token unchanged.
        refused(docs, "login", lawyer);
        assertEquals(token, EviDocsCore.token(docs));
    }

    @Test public void scansBecomeAPdfThatIsUploadedOnceAndSubmitted() throws Exception {
        EviDocsActivity docs = screen();
        login(docs);
        String id = pack(docs);
        JSONObject state = scan(docs, id, 2);
        // Two picked photos become two draft pages, and page index 1, the second, comes back as a
        // JPEG data URI.
        assertEquals(2, state.getJSONObject("draft").getJSONArray("pages").length());
        assertTrue(((String) ok(docs, "page", new JSONObject().put("index", 1))).startsWith("data:image/jpeg;base64,"));
        // Submission is blocked while the package still has an open scan draft.
        assertTrue(refused(docs, "submit", new JSONObject().put("id", id)).startsWith("Есть незавершённый скан этого пакета"));
        // finishScan turns the draft into a queued job whose file is the PDF, with the job record
        // kept beside it as id.job.
        JSONObject job = ((JSONObject) ok(docs, "finishScan", new JSONObject())).getJSONArray("queue").getJSONObject(0);
        File pdf = EviDocsCore.child(docs, job.getString("file")), jobFile = EviDocsCore.child(docs, job.getString("id") + ".job");
        // The first five bytes must be the PDF signature.
        byte[] head = new byte[5];
        try (java.io.InputStream in = new java.io.FileInputStream(pdf)) { in.read(head); }
        assertEquals("%PDF-", new String(head, StandardCharsets.US_ASCII));
        ok(docs, "openJob", new JSONObject().put("id", job.getString("id")));
        idle();
        Intent view;
        // Other started activities are skipped until the VIEW intent for the PDF is reached.
        do view = shadowOf(docs).getNextStartedActivity(); while (!Intent.ACTION_VIEW.equals(view.getAction()));
        // The PDF is handed out as a content uri under the app's file provider authority with the
        // PDF mime type.
        assertEquals(Intent.ACTION_VIEW + " content://ru.evitrade.app.files application/pdf",
                view.getAction() + " " + view.getData().getScheme() + "://" + view.getData().getAuthority() + " " + view.getType());
        // Copies of the PDF and job file are kept so the queued job can be put back after the
        // upload removes it.
        File pdfCopy = new File(docs.getCacheDir(), "copy.pdf"), jobCopy = new File(docs.getCacheDir(), "copy.job");
        Files.copy(pdf.toPath(), pdfCopy.toPath());
        Files.copy(jobFile.toPath(), jobCopy.toPath());
        JSONObject uploaded = (JSONObject) ok(docs, "upload", new JSONObject().put("id", job.getString("id")));
        assertEquals(1, uploaded.getJSONArray("documents").length());
        // the reply was lost: the job is still queued, and the retry only cleans up
        Files.copy(pdfCopy.toPath(), pdf.toPath());
        Files.copy(jobCopy.toPath(), jobFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // One document rather than two shows that the retry did not upload again, and the queue is
        // empty afterwards.
        assertEquals(1, ((JSONObject) ok(docs, "upload", new JSONObject().put("id", job.getString("id")))).getJSONArray("documents").length());
        assertEquals(0, ((JSONObject) ok(docs, "state", new JSONObject())).getJSONArray("queue").length());
        JSONObject sent = (JSONObject) ok(docs, "submit", new JSONObject().put("id", id));
        // A successful submit moves the package to legal_review with a lawyer assigned.
        assertEquals("legal_review", sent.getString("status"));
        assertTrue(sent.getString("lawyer").length() > 0);
    }

    @Test public void anEndedSessionKeepsTheScans() throws Exception {
        EviDocsActivity docs = screen();
        login(docs);
        scan(docs, pack(docs), 1);
        ok(docs, "finishScan", new JSONObject());
        // The session is ended on the server with the app's own bearer token, so the app learns of
        // it only on its next request.
        HttpURLConnection logout = (HttpURLConnection) new URL(EviDocsCore.BASE + "/api/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("Authorization", "Bearer " + EviDocsCore.token(docs));
        assertEquals(200, logout.getResponseCode());
        // The next authorised call fails with the session-ended message; state then reports signed
        // out while the finished scan stays queued.
        assertTrue(refused(docs, "list", new JSONObject()).startsWith("Сессия закончилась"));
        JSONObject state = (JSONObject) ok(docs, "state", new JSONObject());
        assertFalse(state.getBoolean("loggedIn"));
        assertEquals(1, state.getJSONArray("queue").length());
    }

    @Test public void aRevisionIsAlertedOnTheHomeAndReadOnOpening() throws Exception {
        EviDocsActivity docs = screen();
        login(docs);
        String id = pack(docs);
        scan(docs, id, 1);
        ok(docs, "finishScan", new JSONObject());
        ok(docs, "submit", new JSONObject().put("id", id));
        // The package is set to legal_revision with a comment on the documents service side.
        Host.docs().review(id, "legal_revision", "Нет подписи на второй странице");
        EviDocsJob job = Robolectric.setupService(EviDocsJob.class);
        // The job is started directly with null parameters and awaited until it reports finished;
        // it posts one notification.
        job.onStartJob(null);
        await(() -> shadowOf(job).getIsJobFinished());
        NotificationManager notifications = (NotificationManager) docs.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        final MainActivity home = home();
        // the home polls the documents service every 30 s while it is shown
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        // Both the tile's revision count and the alert dialog must appear before the test goes on.
        await(() -> String.valueOf(((android.widget.TextView) tag(home, "evi_docs_home")).getText()).contains("Требуется доработка · 1")
                && org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && text(dialog(), "Документы требуют исправления") != null);
        tap(dialog(), "Открыть пакет");
        Intent open = shadowOf(home).getNextStartedActivity();
        // Open package starts the documents screen with the package id as an extra.
        assertEquals(id, open.getStringExtra("package_id"));
        // A new activity is built from that intent so the extra is present at creation; its state
        // then names the package as openPackage.
        EviDocsActivity opened = Robolectric.buildActivity(EviDocsActivity.class, open).setup().get();
        assertEquals(id, ((JSONObject) ok(opened, "state", new JSONObject())).getString("openPackage"));
        // Reading the package clears the notification.
        ok(opened, "readPackage", new JSONObject().put("id", id));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        JSONArray events = (JSONArray) ok(opened, "events", new JSONObject());
        // Every event for this package must have read set to 1; events of other packages are not
        // checked.
        for (int i = 0; i < events.length(); i++)
            if (id.equals(events.getJSONObject(i).getString("package_id"))) assertEquals(1, events.getJSONObject(i).getInt("read"));
    }

    @Test public void readLimitsRefusedPathsAndErrorTexts() throws Exception {
        // read accepts up to the limit: 4 bytes at limit 4 pass, an empty stream gives an empty
        // array, and 5 bytes at limit 4 throw.
        assertEquals(4, EviDocsCore.read(new ByteArrayInputStream(new byte[4]), 4).length);
        assertEquals(0, EviDocsCore.read(new ByteArrayInputStream(new byte[0]), 4).length);
        try { EviDocsCore.read(new ByteArrayInputStream(new byte[5]), 4); throw new AssertionError(); }
        catch (Exception e) { assertEquals("Ответ или файл превышает допустимый размер", e.getMessage()); }
        // Paths that climb with .., add extra segments or leave /api are all refused with the same
        // message.
        for (String path : new String[]{"/api/packages/../users", "/api/packages/a/b", "/other"}) {
            try { EviDocsCore.connection(Host.app(), path, "GET"); throw new AssertionError(path); }
            catch (Exception e) { assertEquals("Недопустимый запрос", e.getMessage()); }
        }
        // A local HTTP server on a free port (port 0) replies with the status named by the request
        // path and the body stored for it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final java.util.Map<String, String> bodies = new java.util.HashMap<>();
        bodies.put("404", "{\"detail\":\"Пакет не найден\"}");
        bodies.put("422", "{\"detail\":[\"address\"]}");
        bodies.put("500", "oops");
        bodies.put("401", "{}");
        server.createContext("/", exchange -> {
            String code = exchange.getRequestURI().getPath().substring(1);
            byte[] body = bodies.get(code).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(code), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // A string detail is shown as it is, a detail array follows a fill-in hint, and a
            // non-JSON body gives a generic message with the code.
            assertEquals("Пакет не найден", error(base + "404"));
            assertEquals("Проверьте заполнение полей: [\"address\"]", error(base + "422"));
            assertEquals("Ошибка сервиса: 500", error(base + "500"));
            // A stored session is needed for the 401 case, which must give the session-ended
            // message and delete that preference.
            EviDocsCore.prefs(Host.app()).edit().putString("session", "a:b").commit();
            assertTrue(error(base + "401").startsWith("Сессия закончилась"));
            assertFalse(EviDocsCore.prefs(Host.app()).contains("session"));
        } finally { server.stop(0); }
    }

    static String error(String url) throws Exception {
        // Returns null when response accepts the reply, otherwise the thrown message, which is
        // what the tests compare.
        try { EviDocsCore.response(Host.app(), (HttpURLConnection) new URL(url).openConnection()); return null; }
        catch (Exception e) { return e.getMessage(); }
    }
}
