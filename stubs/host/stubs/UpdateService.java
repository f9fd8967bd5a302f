// Stand-in for the update information service: serves {version, message, url} at /evi/version.json on this machine.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class UpdateService {
    private final HttpServer server;
    public volatile String json;

    private UpdateService(String json) throws IOException {
        this.json = json;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/evi/version.json", exchange -> {
            byte[] body = this.json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    /** Serves the given update information and points the app's evi.updates.url at it. */
    public static UpdateService start(String json) throws IOException {
        UpdateService service = new UpdateService(json);
        System.setProperty("evi.updates.url", "http://127.0.0.1:" + service.server.getAddress().getPort() + "/evi/version.json");
        return service;
    }

    public void stop() {
        server.stop(0);
    }
}
