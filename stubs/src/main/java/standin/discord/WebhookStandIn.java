// Stand-in for a Discord webhook (Discord cannot be reached here). It listens on 127.0.0.1, prints
// every request it gets and answers any POST with 204, as a webhook does.
package standin.discord;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebhookStandIn {
    private final HttpServer http;
    /** Each request as "METHOD path body", in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public WebhookStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body;
            requests.add(request);
            System.out.println(request);
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 204 : 405, -1);
            exchange.close();
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WebhookStandIn webhook = new WebhookStandIn(Integer.parseInt(args[0]));
        System.out.println("Discord webhook stand-in on http://127.0.0.1:" + webhook.port() + "/webhook");
    }
}
