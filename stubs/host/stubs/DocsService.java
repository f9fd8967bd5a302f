// Stand-in for the documents review service, for tests and the start launcher: in memory, JDK HTTP server only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agents sign in, fill packages, upload PDF scans and submit them; a reviewer answers through
 * POST /reviewer/packages/{id} or review(). Every change adds a history entry, and every status
 * change adds a notification for the package owner. Errors answer {"detail": "..."}.
 */
public final class DocsService {
    private static final String LAWYER = "Сидорова Анна Викторовна";
    private static final Locale RU = new Locale("ru", "RU");
    private static final String ID = "([a-zA-Z0-9-]+)";
    private static final String FIELDS = "{\"fields\":["
            + "{\"name\":\"client\",\"label\":\"Контрагент\",\"type\":\"counterparty\",\"required\":true},"
            + "{\"name\":\"address\",\"label\":\"Адрес\",\"type\":\"address\",\"required\":true},"
            + "{\"name\":\"contact\",\"label\":\"Контактное лицо\",\"type\":\"text\",\"required\":false},"
            + "{\"name\":\"comment\",\"label\":\"Комментарий\",\"type\":\"text\",\"required\":false}],"
            + "\"kinds\":[{\"id\":\"contract\",\"label\":\"Договор\"},{\"id\":\"act\",\"label\":\"Акт\"},"
            + "{\"id\":\"waybill\",\"label\":\"Товарная накладная\"},{\"id\":\"invoice\",\"label\":\"Счёт-фактура\"},"
            + "{\"id\":\"power_of_attorney\",\"label\":\"Доверенность\"},{\"id\":\"other\",\"label\":\"Другое\"}],"
            + "\"sites\":[{\"id\":\"main\",\"label\":\"Основная точка\"},{\"id\":\"branch\",\"label\":\"Филиал\"},"
            + "{\"id\":\"warehouse\",\"label\":\"Склад\"}]}";
    private static final String[] ADDRESSES = ("г. Москва, ул. Ленина, д. 12; г. Москва, Ленинский пр-т, д. 45; "
            + "г. Москва, ул. Тверская, д. 7; г. Москва, ул. Профсоюзная, д. 88; г. Санкт-Петербург, Невский пр-т, д. 28; "
            + "г. Санкт-Петербург, ул. Садовая, д. 15; г. Казань, ул. Баумана, д. 3; г. Казань, пр-т Победы, д. 141; "
            + "г. Екатеринбург, ул. Малышева, д. 51; г. Новосибирск, Красный пр-т, д. 17; "
            + "г. Нижний Новгород, ул. Большая Покровская, д. 20; г. Самара, ул. Ленинградская, д. 60; "
            + "г. Ростов-на-Дону, ул. Большая Садовая, д. 33; г. Воронеж, пр-т Революции, д. 9; "
            + "г. Краснодар, ул. Красная, д. 122; г. Тула, ул. Советская, д. 4").split("; ");

    /** A refusal, answered as {"detail": message} with the given HTTP code. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();     // login -> user with password
    private final Map<String, JSONObject> sessions = new HashMap<>();        // token -> user
    private final Map<String, JSONObject> packages = new LinkedHashMap<>();  // id -> package with owner
    private final Map<String, JSONArray> history = new HashMap<>();          // package id -> {time, text}
    private final Map<String, JSONObject> documents = new LinkedHashMap<>(); // id -> document with package_id
    private final Map<String, byte[]> files = new HashMap<>();               // document id -> bytes
    private final List<JSONObject> notifications = new ArrayList<>();        // newest first, with owner
    private final JSONArray counterparties = new JSONArray();
    private long nextUser = 1, nextNotification = 1, clock = 0;

    private DocsService(HttpServer server) throws JSONException {
        this.server = server;
        addUser("agent", "agent123", "Иванов Пётр", "agent");
        addUser("lawyer", "lawyer123", LAWYER, "lawyer");
        String[] words = {"Ромашка", "Берёзка", "Колос", "Радуга", "Весна", "Север", "Уют", "Калина", "Светлана",
                "Лето", "Рассвет", "Заря", "Надежда", "Волга", "Медведь", "Ладога", "Сокол", "Изобилие", "Дубрава", "Виктория"};
        for (int index = 0; index < 40; index += 1) {
            String name = index < 20 ? "ООО «" + words[index] + "»" : "ИП «" + words[index - 20] + "» Продукты";
            counterparties.put(new JSONObject().put("id", String.format("CP-%04d", index + 1)).put("name", name)
                    .put("inn", String.format("77%08d", 1234567 + index * 7919))
                    .put("address", ADDRESSES[index % ADDRESSES.length]));
        }
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "docs-service");
            thread.setDaemon(true); // never keeps a test run or the launcher alive
            return thread;
        });
        server.setExecutor(executor);
    }

    public static DocsService start() throws IOException {
        try {
            DocsService service = new DocsService(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
            service.server.start();
            return service;
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    /**
     * The reviewer's decision, exactly as POST /reviewer/packages/{id}. Throws a RuntimeException
     * with the Russian refusal text for an unknown package, an unknown status, or a package that is
     * not with the lawyer (status legal_review or legal_processing).
     */
    public synchronized void review(String packageId, String status, String message) {
        try {
            decide(packageId, status, message);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private void decide(String packageId, String status, String message) throws JSONException {
        JSONObject pack = packages.get(packageId);
        if (pack == null) throw new Fail(404, "Пакет не найден");
        String title, text;
        if ("legal_processing".equals(status)) { title = "Юрист проверяет"; text = "Юрист начал проверку документов"; }
        else if ("legal_revision".equals(status)) { title = "Требуется доработка"; text = "Исправьте замечания юриста"; }
        else if ("approved".equals(status)) { title = "Документы приняты"; text = "Юрист принял документы"; }
        else throw new Fail(400, "Недопустимый статус: " + status);
        if (!pack.optString("status").matches("legal_review|legal_processing")) {
            throw new Fail(400, "Пакет не находится на проверке у юриста");
        }
        if (message != null && !message.trim().isEmpty()) text = message.trim();
        pack.put("status", status).put("updated", now());
        record(pack, title + ": " + text);
        notice(pack, title, text);
    }

    private void addUser(String login, String password, String name, String role) throws JSONException {
        users.put(login, new JSONObject().put("id", "u-" + nextUser++).put("login", login)
                .put("password", password).put("name", name).put("role", role));
    }

    /** Strictly increasing milliseconds, so every change gets a later time than the one before. */
    private long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private void record(JSONObject pack, String text) throws JSONException {
        history.get(pack.getString("id")).put(new JSONObject().put("time", now()).put("text", text));
    }

    private void notice(JSONObject pack, String title, String message) throws JSONException {
        notifications.add(0, new JSONObject().put("id", nextNotification++).put("owner", pack.getString("owner"))
                .put("package_id", pack.getString("id")).put("title", title).put("message", message)
                .put("read", 0).put("status", "unread").put("created", now()));
    }

    private static boolean editable(JSONObject pack) {
        return pack.optString("status").matches("draft|legal_revision");
    }

    /** The package as its owner sees it: without owner, with its documents and permissions. */
    private JSONObject view(JSONObject pack) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject document : documents.values()) {
            if (document.getString("package_id").equals(pack.getString("id"))) list.put(copy(document, "package_id"));
        }
        boolean editable = editable(pack);
        return copy(pack, "owner").put("documents", list).put("permissions", new JSONObject()
                .put("edit", editable).put("upload", editable).put("delete_documents", editable));
    }

    private static JSONObject copy(JSONObject value, String hidden) throws JSONException {
        JSONObject result = new JSONObject(value.toString());
        result.remove(hidden);
        return result;
    }

    private static JSONObject find(JSONArray items, String id) throws JSONException {
        for (int index = 0; index < items.length(); index += 1) {
            if (id.equals(items.getJSONObject(index).optString("id"))) return items.getJSONObject(index);
        }
        return null;
    }

    /** Copies the known fields (and client_id) of body into pack, then checks the required ones. */
    private void apply(JSONObject pack, JSONObject body) throws JSONException {
        JSONArray fields = new JSONObject(FIELDS).getJSONArray("fields");
        for (int index = 0; index < fields.length(); index += 1) {
            String name = fields.getJSONObject(index).getString("name");
            if (body.has(name)) pack.put(name, body.optString(name).trim());
        }
        if (body.has("client_id")) {
            String client = body.optString("client_id").trim();
            if (!client.isEmpty() && find(counterparties, client) == null) throw new Fail(400, "Контрагент не найден в 1С");
            pack.put("client_id", client);
        }
        for (int index = 0; index < fields.length(); index += 1) {
            JSONObject field = fields.getJSONObject(index);
            if (field.getBoolean("required") && pack.optString(field.getString("name")).isEmpty()) {
                throw new Fail(400, "Заполните поле «" + field.getString("label") + "»");
            }
        }
    }

    private JSONObject own(JSONObject user, String packageId) throws JSONException {
        JSONObject pack = packages.get(packageId);
        if (pack == null || !pack.getString("owner").equals(user.getString("id"))) throw new Fail(404, "Пакет не найден");
        return pack;
    }

    private JSONObject ownDocument(JSONObject user, String documentId) throws JSONException {
        JSONObject document = documents.get(documentId);
        if (document == null) throw new Fail(404, "Документ не найден");
        own(user, document.getString("package_id"));
        return document;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object result;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes(); // the JDK server has already de-chunked it
            if (body.length > 30 * 1024 * 1024) throw new Fail(413, "Файл слишком большой");
            synchronized (this) {
                result = route(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath(), body);
            }
        } catch (Fail fail) {
            code = fail.code;
            result = "{\"detail\":" + JSONObject.quote(fail.getMessage()) + "}";
        } catch (JSONException error) {
            code = 400;
            result = "{\"detail\":\"Неверный формат JSON\"}";
        } catch (RuntimeException error) {
            code = 500;
            result = "{\"detail\":\"Внутренняя ошибка сервиса\"}";
        }
        // A document file comes back as bytes, and route has already set its Content-Type.
        byte[] data = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
        if (!(result instanceof byte[])) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }

    private static JSONObject json(byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** request is "METHOD /path"; returns the JSON value (or file bytes) to answer with 200. */
    private Object route(HttpExchange exchange, String request, byte[] body) throws JSONException {
        Matcher m;
        if ((m = match("POST /reviewer/packages/" + ID, request)) != null) {
            JSONObject decision = json(body);
            decide(m.group(1), decision.optString("status"), decision.optString("message"));
            return view(packages.get(m.group(1)));
        }
        if (request.equals("POST /api/register")) return register(json(body));
        if (request.equals("POST /api/login")) {
            JSONObject login = json(body);
            JSONObject user = users.get(login.optString("login").trim());
            if (user == null || !user.getString("password").equals(login.optString("password"))) {
                throw new Fail(400, "Неверный логин или пароль");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, user);
            return new JSONObject().put("token", token).put("user", copy(user, "password"));
        }
        if (!request.contains(" /api/")) throw new Fail(404, "Не найдено");
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        token = token != null && token.startsWith("Bearer ") ? token.substring(7).trim() : "";
        JSONObject user = sessions.get(token);
        if (user == null) throw new Fail(401, "Требуется вход");
        String owner = user.getString("id");
        if (request.equals("GET /api/me")) return copy(user, "password");
        if (request.equals("POST /api/logout")) return new JSONObject().put("ok", sessions.remove(token) != null);
        if (request.equals("GET /api/mobile/package-fields")) return new JSONObject(FIELDS);
        if (request.equals("POST /api/mobile/address-suggest")) {
            String q = json(body).optString("q").trim().toLowerCase(RU);
            JSONArray items = new JSONArray();
            for (String address : ADDRESSES) if (items.length() < 10 && address.toLowerCase(RU).contains(q)) items.put(address);
            return new JSONObject().put("items", items);
        }
        if (request.equals("GET /api/1c/counterparties")) return counterparties(exchange.getRequestURI().getRawQuery());
        if (request.equals("GET /api/packages")) {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject pack : packages.values()) if (pack.getString("owner").equals(owner)) mine.add(view(pack));
            mine.sort((a, b) -> Long.compare(b.optLong("updated"), a.optLong("updated")));
            return new JSONArray(mine);
        }
        if (request.equals("POST /api/packages")) {
            long time = now();
            JSONObject pack = new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("client", "").put("client_id", "").put("address", "");
            apply(pack, json(body));
            pack.put("status", "draft").put("created", time).put("updated", time).put("legal_reviewer", "").put("owner", owner);
            packages.put(pack.getString("id"), pack);
            history.put(pack.getString("id"), new JSONArray());
            record(pack, "Пакет создан");
            return view(pack);
        }
        if ((m = match("GET /api/packages/" + ID, request)) != null) return view(own(user, m.group(1)));
        if ((m = match("PUT /api/packages/" + ID, request)) != null) {
            JSONObject pack = own(user, m.group(1));
            if (!editable(pack)) throw new Fail(400, "Пакет нельзя изменить в текущем статусе");
            JSONObject changed = new JSONObject(pack.toString());
            apply(changed, json(body)); // a refused change leaves the stored package as it was
            packages.put(pack.getString("id"), changed.put("updated", now()));
            record(changed, "Данные пакета изменены");
            return view(changed);
        }
        if ((m = match("GET /api/packages/" + ID + "/history", request)) != null) {
            return history.get(own(user, m.group(1)).getString("id"));
        }
        if ((m = match("POST /api/packages/" + ID + "/documents", request)) != null) {
            return upload(own(user, m.group(1)), exchange, body);
        }
        if ((m = match("POST /api/packages/" + ID + "/submit", request)) != null) {
            JSONObject pack = own(user, m.group(1));
            if (!editable(pack)) throw new Fail(400, "Пакет уже отправлен юристу");
            if (view(pack).getJSONArray("documents").length() == 0) throw new Fail(400, "В пакете нет ни одного документа");
            pack.put("status", "legal_review").put("legal_reviewer", LAWYER).put("updated", now());
            record(pack, "Отправлен юристу: " + LAWYER);
            notice(pack, "Ожидает юриста", "Пакет передан юристу " + LAWYER);
            return new JSONObject().put("status", "legal_review").put("lawyer", LAWYER);
        }
        if ((m = match("GET /api/documents/" + ID, request)) != null) return ownDocument(user, m.group(1));
        if ((m = match("GET /api/documents/" + ID + "/file", request)) != null) {
            JSONObject document = ownDocument(user, m.group(1));
            exchange.getResponseHeaders().set("Content-Type", document.getString("content_type"));
            return files.get(document.getString("id"));
        }
        if ((m = match("DELETE /api/documents/" + ID, request)) != null) {
            JSONObject document = ownDocument(user, m.group(1));
            JSONObject pack = packages.get(document.getString("package_id"));
            if (!editable(pack)) throw new Fail(400, "Документы этого пакета нельзя удалять");
            documents.remove(document.getString("id"));
            files.remove(document.getString("id"));
            pack.put("updated", now());
            record(pack, "Удалён документ: " + document.getString("name"));
            return view(pack);
        }
        if (request.equals("GET /api/notifications")) {
            JSONArray result = new JSONArray();
            for (JSONObject item : notifications) if (item.getString("owner").equals(owner)) result.put(copy(item, "owner"));
            return result;
        }
        if ((m = match("POST /api/notifications/([0-9]{1,18})/read", request)) != null) {
            for (JSONObject item : notifications) {
                if (item.getLong("id") == Long.parseLong(m.group(1)) && item.getString("owner").equals(owner)) {
                    item.put("read", 1).put("status", "read");
                    return new JSONObject().put("ok", true);
                }
            }
            throw new Fail(404, "Уведомление не найдено");
        }
        throw new Fail(404, "Не найдено");
    }

    private static Matcher match(String pattern, String request) {
        Matcher matcher = Pattern.compile(pattern).matcher(request);
        return matcher.matches() ? matcher : null;
    }

    private JSONObject register(JSONObject request) throws JSONException {
        String login = request.optString("login").trim(), password = request.optString("password");
        String name = request.optString("name").trim();
        if (!login.matches("[a-zA-Z0-9_.-]{3,40}")) throw new Fail(400, "Логин: от 3 до 40 латинских букв, цифр, точек, дефисов");
        if (password.length() < 6) throw new Fail(400, "Пароль должен быть не короче 6 символов");
        if (users.containsKey(login)) throw new Fail(400, "Такой логин уже зарегистрирован");
        addUser(login, password, name.isEmpty() ? login : name, "agent");
        return new JSONObject().put("ok", true).put("message", "Учётная запись создана. Войдите с новым логином.");
    }

    /** Case-insensitive substring search on name or INN, paged by limit and offset. */
    private JSONObject counterparties(String query) throws JSONException {
        Map<String, String> params = new HashMap<>(Map.of("q", "", "limit", "30", "offset", "0"));
        for (String pair : String.valueOf(query).split("&")) {
            String[] part = pair.split("=", 2);
            if (part.length == 2) params.put(part[0], URLDecoder.decode(part[1], StandardCharsets.UTF_8));
        }
        String q = params.get("q").trim().toLowerCase(RU);
        if (!params.get("limit").matches("[0-9]{1,6}") || !params.get("offset").matches("[0-9]{1,6}")) {
            throw new Fail(400, "Неверные параметры запроса");
        }
        int limit = Math.max(1, Math.min(100, Integer.parseInt(params.get("limit")))), offset = Integer.parseInt(params.get("offset"));
        JSONArray found = new JSONArray(), page = new JSONArray();
        for (int index = 0; index < counterparties.length(); index += 1) {
            JSONObject item = counterparties.getJSONObject(index);
            if (item.getString("name").toLowerCase(RU).contains(q) || item.getString("inn").contains(q)) found.put(item);
        }
        for (int index = offset; index < found.length() && index < offset + limit; index += 1) page.put(found.get(index));
        return new JSONObject().put("items", page).put("total", found.length());
    }

    /** The X-Upload-ID header becomes the document id, so a repeated upload adds nothing. */
    private JSONObject upload(JSONObject pack, HttpExchange exchange, byte[] body) throws JSONException {
        if (!editable(pack)) throw new Fail(400, "В этот пакет нельзя добавлять документы");
        String id = exchange.getRequestHeaders().getFirst("X-Upload-ID");
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        if (!id.matches("[a-zA-Z0-9-]{1,80}")) throw new Fail(400, "Неверный идентификатор загрузки");
        JSONObject existing = documents.get(id);
        if (existing != null && !existing.getString("package_id").equals(pack.getString("id"))) {
            throw new Fail(409, "Документ уже загружен в другой пакет");
        }
        if (existing != null) return view(pack);
        Map<String, Object[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        Object[] file = parts.get("file");
        if (file == null || ((byte[]) file[2]).length == 0) throw new Fail(400, "Файл документа не передан");
        String kind = text(parts.get("kind")), site = text(parts.get("site"));
        String name = file[0].toString().isEmpty() ? "document.pdf" : file[0].toString();
        byte[] data = (byte[]) file[2];
        documents.put(id, new JSONObject().put("id", id).put("package_id", pack.getString("id")).put("kind", kind)
                .put("site", site).put("name", name).put("size", data.length).put("content_type", file[1])
                .put("created", now()));
        files.put(id, data);
        pack.put("updated", now());
        JSONObject known = find(new JSONObject(FIELDS).getJSONArray("kinds"), kind);
        record(pack, "Загружен документ: " + (known == null ? kind : known.getString("label")) + ", " + name);
        return view(pack);
    }

    private static String text(Object[] part) {
        return part == null ? "" : new String((byte[]) part[2], StandardCharsets.UTF_8).trim();
    }

    /** Parses multipart/form-data into field name -> {file name, content type, bytes}. */
    private static Map<String, Object[]> multipart(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(String.valueOf(contentType));
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !boundary.find()) {
            throw new Fail(400, "Ожидается multipart/form-data");
        }
        byte[] delimiter = ("\r\n--" + (boundary.group(1) != null ? boundary.group(1) : boundary.group(2)))
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2]; // a leading CRLF lets the first delimiter match like the others
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, Object[]> parts = new HashMap<>();
        for (int at = indexOf(data, delimiter, 0); at >= 0; ) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') return parts;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)content-disposition:[^\r\n]*[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Object[]{filename.find() ? filename.group(1) : "",
                        type.find() ? type.group(1).trim() : "application/pdf", Arrays.copyOfRange(data, headersEnd + 4, next)});
            }
            at = next;
        }
        throw new Fail(400, "Неполное тело multipart-запроса");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int index = from; index <= data.length - pattern.length; index += 1) {
            for (int offset = 0; offset < pattern.length; offset += 1) {
                if (data[index + offset] != pattern[offset]) continue outer;
            }
            return index;
        }
        return -1;
    }
}
