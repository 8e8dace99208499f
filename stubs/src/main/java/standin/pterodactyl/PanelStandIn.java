// Stand-in for a Pterodactyl panel (a server that commands other machines; none can be had here).
// It listens on 127.0.0.1, prints every request, and keeps a power state for each server id: an id
// it has not seen is offline. It answers the client API's resources and power calls, and the
// Application API's server creation.
package standin.pterodactyl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PanelStandIn {
    private static final Pattern RESOURCES = Pattern.compile("/api/client/servers/([^/]+)/resources");
    private static final Pattern POWER = Pattern.compile("/api/client/servers/([^/]+)/power");
    private static final Pattern SIGNAL = Pattern.compile("\"signal\"\\s*:\\s*\"(\\w+)\"");
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer http;
    /** Power state by server id. */
    public final Map<String, String> states = new ConcurrentHashMap<>();
    /** Each request as "METHOD path body", in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public PanelStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * No Authorization header is read, unlike the real panel, whose APIs need a Bearer API key.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = method + " " + path + " " + body;
        requests.add(request);
        System.out.println(request);
        Matcher m;
        if (method.equals("GET") && (m = RESOURCES.matcher(path)).matches()) {
            String state = states.getOrDefault(m.group(1), "offline");
            // Only current_state is sent; the real resources call also reports usage figures under
            // resources.
            reply(exchange, 200, "{\"object\":\"stats\",\"attributes\":{\"current_state\":\"" + state + "\"}}");
        } else if (method.equals("POST") && (m = POWER.matcher(path)).matches()) {
            Matcher signal = SIGNAL.matcher(body);
            String value = signal.find() ? signal.group(1) : "";
            // Only start and stop are accepted, and the state changes at once. The real panel also
            // takes restart and kill, and reports starting and stopping along the way.
            if (value.equals("start") || value.equals("stop")) {
                states.put(m.group(1), value.equals("start") ? "running" : "offline");
                reply(exchange, 204, null);
            } else {
                reply(exchange, 422, "{\"errors\":[{\"detail\":\"unknown signal\"}]}");
            }
        } else if (method.equals("POST") && path.equals("/api/application/servers")) {
            String uuid = UUID.randomUUID().toString();
            String identifier = uuid.substring(0, 8);
            Matcher name = NAME.matcher(body);
            // Any body is accepted and only name is read, whereas the real Application API checks
            // the required creation fields.
            states.put(identifier, "running");
            reply(exchange, 201, "{\"object\":\"server\",\"attributes\":{\"identifier\":\"" + identifier
                    + "\",\"uuid\":\"" + uuid + "\",\"name\":\"" + (name.find() ? name.group(1) : "") + "\"}}");
        } else {
            reply(exchange, 404, "{\"errors\":[{\"detail\":\"not found\"}]}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PanelStandIn panel = new PanelStandIn(Integer.parseInt(args[0]));
        System.out.println("Pterodactyl panel stand-in on http://127.0.0.1:" + panel.port());
    }
}
