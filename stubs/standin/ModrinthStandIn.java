// Stand-in for the Modrinth version list: a loopback HTTP server answering
// GET <address>/project/<id>/version with the versions it was given, newest first.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ModrinthStandIn {
    /** The system property that UP reads the API address from. */
    public static final String ADDRESS_PROPERTY = "kothwars.modrinth.api";

    private final List<JSONObject> versions = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    @SuppressWarnings("unchecked")
    public ModrinthStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/v2/project/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            int status;
            // Every project id gets the same list, and query filters are ignored; Modrinth filters
            // by loaders and game_versions and answers 404 for an unknown project.
            if ("GET".equals(exchange.getRequestMethod()) && path.matches("/v2/project/[^/]+/version")) {
                JSONArray list = new JSONArray();
                list.addAll(versions);
                body = list.toJSONString().getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else {
                body = "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8);
                status = 404;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        System.setProperty(ADDRESS_PROPERTY, getAddress());
    }

    /** Lists a new version as the newest one. */
    @SuppressWarnings("unchecked")
    public void addVersion(String versionNumber, String changelog) {
        JSONObject version = new JSONObject();
        // A Modrinth version object holds many more fields than these two.
        version.put("version_number", versionNumber);
        version.put("changelog", changelog);
        versions.add(0, version);
    }

    public String getAddress() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/v2";
    }

    public void stop() {
        http.stop(0);
    }
}
